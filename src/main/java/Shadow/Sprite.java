package Shadow;

public class Sprite {
	public String name = "NULL";
	public int targetX;
	public int baseY;
	public int x = 0;
	public int y;
	public int vx;
	public int vy;
	public int health;
	public int damage;
	public int bobId;
	public int boundLeft;
	public int boundTop;
	public int boundRight;
	public int boundBottom;
	public long spawnTime;

	Sprite(long spawnTime) {
		this.targetX = 0;
		this.y = 0;
		this.baseY = 0;
		this.vx = 0;
		this.vy = 0;
		this.bobId = -1;
		this.health = 0;
		this.damage = 0;
		this.spawnTime = spawnTime;
	}

	public void spawn(String name, int x, int y, int vx, int vy,
			int bobId, int health, int damage, long spawnTime) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.targetX = x;
		this.baseY = y;
		this.vx = vx;
		this.vy = vy;
		this.bobId = bobId;
		this.health = health;
		this.damage = damage;
		this.spawnTime = spawnTime;
	}

	public void resetTime(long spawnTime) {
		this.name = "NULL";
		this.x = 0;
		this.y = 0;
		this.targetX = 0;
		this.baseY = 0;
		this.vx = 0;
		this.vy = 0;
		this.bobId = 0;
		this.spawnTime = spawnTime;
	}

	public void move(long gameTime) {
		this.x = ((int) (gameTime - this.spawnTime) * this.vx) / 1000
				+ this.targetX;
		this.y = ((int) (gameTime - this.spawnTime) * this.vy) / 1000
				+ this.baseY;
	}

	public void animate(long spawnTime) {
		this.spawnTime = spawnTime;
	}

	public void setBox(int x1, int y1, int x2, int y2) {
		this.boundLeft = x1;
		this.boundTop = y1;
		this.boundRight = x2;
		this.boundBottom = y2;
	}

	public boolean hits(int min, int max, int py) {
		if ((py < this.y + this.boundTop) || (py > this.y + this.boundBottom)) {
			return false;
		}

		if (min > max) {
			int tmp;
			tmp = min;
			min = max;
			max = tmp;
		}
		if ((max < this.x + this.boundLeft) || (min > this.x + this.boundRight)) {
			return false;
		}
		return true;
	}
}
