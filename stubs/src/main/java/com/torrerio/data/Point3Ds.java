// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;

public class Point3Ds {
	private final ArrayList<Point3D> items = new ArrayList<>();

	public Point3Ds() {
	}

	/**
	 * Stores a copy of the point and returns its index.
	 */
	public int add(Point3D point) {
		items.add(new Point3D(point.x, point.y, point.z));
		return items.size() - 1;
	}

	public int getCount() {
		return items.size();
	}

	public Point3D getItem(int index) {
		return items.get(index);
	}

	public void setItem(int index, Point3D point) {
		items.set(index, new Point3D(point.x, point.y, point.z));
	}

	@Override
	public Point3Ds clone() {
		Point3Ds copy = new Point3Ds();
		for (Point3D point : items) {
			copy.add(point);
		}
		return copy;
	}
}
