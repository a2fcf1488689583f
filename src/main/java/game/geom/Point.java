/*
 * Mutable integer x/y pair; the private no-argument constructor leaves only the two-argument one
 * for other classes.
 */
package game.geom;

// 点
public final class Point {

	public int x;
	public int y;

	private Point() {
	}

	public Point(int x_, int y_) {
		x = x_;
		y = y_;
	}

}
