// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;

public class Point2Ds {
	private final ArrayList<Point2D> items = new ArrayList<>();

	public Point2Ds() {
	}

	public Point2Ds(Point2D[] points) {
		for (Point2D point : points) {
			add(point);
		}
	}

	/**
	 * Stores a copy of the point and returns its index.
	 */
	public int add(Point2D point) {
		items.add(new Point2D(point.x, point.y));
		return items.size() - 1;
	}

	public int getCount() {
		return items.size();
	}

	public Point2D getItem(int index) {
		return items.get(index);
	}

	public void setItem(int index, Point2D point) {
		items.set(index, new Point2D(point.x, point.y));
	}

	@Override
	public Point2Ds clone() {
		Point2Ds copy = new Point2Ds();
		for (Point2D point : items) {
			copy.add(point);
		}
		return copy;
	}
}
