// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoPoint3D extends Geometry3D {
	private double x;
	private double y;
	private double z;

	public GeoPoint3D() {
	}

	public GeoPoint3D(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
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

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}

	public Point3D getInnerPoint3D() {
		return new Point3D(x, y, z);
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
	public GeoPoint3D clone() {
		return withStylesOf(new GeoPoint3D(x, y, z));
	}
}
