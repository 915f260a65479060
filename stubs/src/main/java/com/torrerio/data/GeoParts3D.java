// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;

/**
 * The parts of a 3D line or region; each part is kept as a copy.
 */
abstract class GeoParts3D extends Geometry3D {
	final ArrayList<Point3Ds> parts = new ArrayList<>();

	GeoParts3D() {
	}

	public int addPart(Point3Ds part) {
		parts.add(part.clone());
		return parts.size() - 1;
	}

	public Point3Ds getPart(int index) {
		return parts.get(index).clone();
	}

	public int getPartCount() {
		return parts.size();
	}

	/**
	 * The parts without their heights.
	 */
	ArrayList<Point2Ds> flatParts() {
		ArrayList<Point2Ds> flat = new ArrayList<>();
		for (Point3Ds part : parts) {
			Point2Ds point2Ds = new Point2Ds();
			for (int i = 0; i < part.getCount(); i++) {
				point2Ds.add(new Point2D(part.getItem(i).x, part.getItem(i).y));
			}
			flat.add(point2Ds);
		}
		return flat;
	}

	@Override
	public Rectangle2D getBounds() {
		GeoLine line = new GeoLine();
		for (Point2Ds part : flatParts()) {
			line.addPart(part);
		}
		return line.getBounds();
	}

	@Override
	public void dispose() {
		super.dispose();
		parts.clear();
	}
}
