// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

/**
 * An axis-aligned rectangle in map units, y growing upwards.
 */
public class Rectangle2D {
	private final double left;
	private final double bottom;
	private final double right;
	private final double top;

	public Rectangle2D(double left, double bottom, double right, double top) {
		this.left = left;
		this.bottom = bottom;
		this.right = right;
		this.top = top;
	}

	public double getLeft() {
		return left;
	}

	public double getBottom() {
		return bottom;
	}

	public double getRight() {
		return right;
	}

	public double getTop() {
		return top;
	}

	public double getWidth() {
		return right - left;
	}

	public double getHeight() {
		return top - bottom;
	}

	/**
	 * Touching edges count as meeting.
	 */
	public boolean intersectsWith(Rectangle2D other) {
		return other != null && left <= other.right && other.left <= right && bottom <= other.top && other.bottom <= top;
	}
}
