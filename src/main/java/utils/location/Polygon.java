package utils.location;

import java.util.ArrayList;

public class Polygon {

	ArrayList<PointD> iPoints = new ArrayList<PointD>();

	public Polygon(ArrayList<PointD> points) {
		// The list is kept by reference, so later changes to it change the polygon.
		iPoints = points;
	}

	/**
	 * This method will return <b>true</b> if the specified coordinate is inside this polygon, otherwise returns
	 * <b>false</b><BR>
	 * Uses the ray casting (odd nodes) test over all the polygon sides.
	 */
	public boolean isPointInside(double aX, double aY) {
		int polyCorners = count();
		// j starts at the last corner, so the first edge closes the ring from last to first. An
		// empty polygon skips the loop and returns false.
		int i, j = polyCorners - 1;
		boolean oddNodes = false;

		for (i = 0; i < polyCorners; i++) {
			// The half-open y test counts a vertex lying on the ray only once. It also guarantees
			// the two y values differ, so the division below never divides by zero.
			if ((iPoints.get(i).y < aY && iPoints.get(j).y >= aY || iPoints.get(j).y < aY && iPoints.get(i).y >= aY)) {
				if (iPoints.get(i).x + (aY - iPoints.get(i).y) / (iPoints.get(j).y - iPoints.get(i).y)
						* (iPoints.get(j).x - iPoints.get(i).x) < aX) {
					oddNodes = !oddNodes;
				}
			}
			j = i;
		}

		return oddNodes;
	}

	public int count() {
		return iPoints.size();
	}
}
