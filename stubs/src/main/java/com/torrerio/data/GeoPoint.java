// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoPoint extends Geometry {
	private double x;
	private double y;

	public GeoPoint() {
	}

	public GeoPoint(double x, double y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	@Override
	public Point2D getInnerPoint() {
		return new Point2D(x, y);
	}

	@Override
	public Rectangle2D getBounds() {
		return new Rectangle2D(x, y, x, y);
	}

	@Override
	public GeoPoint clone() {
		return withStylesOf(new GeoPoint(x, y));
	}
}
