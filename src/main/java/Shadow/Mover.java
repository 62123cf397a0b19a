package Shadow;

public class Mover {
	public String name = "NULL";
	public int startX;
	public int startY;
	public int x = 0;
	public int y;
	public int velocityX;
	public int velocityY;
	public int flags;
	public int group;
	public int state;
	public int hitX1;
	public int hitY1;
	public int hitX2;
	public int hitY2;
	public long startTime;

	Mover(long startTime) {
		this.startX = 0;
		this.y = 0;
		this.startY = 0;
		this.velocityX = 0;
		this.velocityY = 0;
		this.state = -1;
		this.flags = 0;
		this.group = 0;
		this.startTime = startTime;
	}

	public void setAll(String name, int x, int y, int velocityX, int velocityY,
			int state, int flags, int group, long startTime) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.startX = x;
		this.startY = y;
		this.velocityX = velocityX;
		this.velocityY = velocityY;
		this.state = state;
		this.flags = flags;
		this.group = group;
		this.startTime = startTime;
	}

	public void reset(long startTime) {
		this.name = "NULL";
		this.x = 0;
		this.y = 0;
		this.startX = 0;
		this.startY = 0;
		this.velocityX = 0;
		this.velocityY = 0;
		this.state = 0;
		this.startTime = startTime;
	}

	public void update(long gameTime) {
		this.x = ((int) (gameTime - this.startTime) * this.velocityX) / 1000
				+ this.startX;
		this.y = ((int) (gameTime - this.startTime) * this.velocityY) / 1000
				+ this.startY;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setHitBox(int x1, int y1, int x2, int y2) {
		this.hitX1 = x1;
		this.hitY1 = y1;
		this.hitX2 = x2;
		this.hitY2 = y2;
	}

	public boolean overlapsRange(int min, int max, int py) {
		if ((py < this.y + this.hitY1) || (py > this.y + this.hitY2)) {
			return false;
		}

		if (min > max) {
			int tmp;
			tmp = min;
			min = max;
			max = tmp;
		}
		if ((max < this.x + this.hitX1) || (min > this.x + this.hitX2)) {
			return false;
		}
		return true;
	}
}
