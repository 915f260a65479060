// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;

/**
 * The parts of a line or region; each part is kept as a copy.
 */
abstract class GeoParts2D extends Geometry {
	final ArrayList<Point2Ds> parts = new ArrayList<>();

	GeoParts2D() {
	}

	public int addPart(Point2Ds part) {
		parts.add(part.clone());
		return parts.size() - 1;
	}

	public Point2Ds getPart(int index) {
		return parts.get(index).clone();
	}

	public int getPartCount() {
		return parts.size();
	}

	@Override
	public Rectangle2D getBounds() {
		int count = 0;
		for (Point2Ds part : parts) {
			count += part.getCount();
		}
		double[] xs = new double[count];
		double[] ys = new double[count];
		int n = 0;
		for (Point2Ds part : parts) {
			for (int i = 0; i < part.getCount(); i++, n++) {
				xs[n] = part.getItem(i).x;
				ys[n] = part.getItem(i).y;
			}
		}
		return boundsOf(xs, ys, count);
	}

	@Override
	public void dispose() {
		super.dispose();
		parts.clear();
	}
}
