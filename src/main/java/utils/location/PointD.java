/*
 * Mutable pair of double coordinates; toString gives them space-separated.
 */
package utils.location;

public class PointD {
	public double	x;
	public double	y;

	public PointD(double aX, double aY) {
		x = aX;
		y = aY;
	}

	@Override
	public String toString() {
		return " " + x + "  " + y;
	}
}
