/*
 * Holds one game object whose position is worked out from a spawn point, a velocity and a start
 * time, not stepped frame by frame. spawn fills it, reset puts the name back to "NULL" and the
 * position to zero, and hits tests a horizontal line against its box.
 */
package Shadow;

public class Sprite {
	public String name = "NULL";
	public int startX;
	public int startY;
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
	public long startTime;

	Sprite(long startTime) {
		this.startX = 0;
		this.y = 0;
		this.startY = 0;
		this.vx = 0;
		this.vy = 0;
		this.bobId = -1;
		this.health = 0;
		this.damage = 0;
		this.startTime = startTime;
	}

	public void spawn(String name, int x, int y, int vx, int vy,
			int bobId, int health, int damage, long startTime) {
		this.name = name;
		this.x = x;
		this.y = y;
		this.startX = x;
		this.startY = y;
		this.vx = vx;
		this.vy = vy;
		this.bobId = bobId;
		this.health = health;
		this.damage = damage;
		this.startTime = startTime;
	}

	public void reset(long startTime) {
		this.name = "NULL";
		this.x = 0;
		this.y = 0;
		this.startX = 0;
		this.startY = 0;
		this.vx = 0;
		this.vy = 0;
		this.bobId = 0;
		this.startTime = startTime;
	}

	/**
	 * Velocities are in pixels per second of game time: with vx 60 and 500 ms since startTime, x
	 * becomes 60 * 500 / 1000 = 30 past startX. The elapsed time is narrowed to int before the
	 * multiply.
	 */
	public void move(long gameTime) {
		this.x = ((int) (gameTime - this.startTime) * this.vx) / 1000
				+ this.startX;
		this.y = ((int) (gameTime - this.startTime) * this.vy) / 1000
				+ this.startY;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public void setBox(int x1, int y1, int x2, int y2) {
		this.boundLeft = x1;
		this.boundTop = y1;
		this.boundRight = x2;
		this.boundBottom = y2;
	}

	/**
	 * True when the segment from min to max at height py touches the box offset by x and y, with
	 * the bounds included; min and max may arrive in either order.
	 */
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
