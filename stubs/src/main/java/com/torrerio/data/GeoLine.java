// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoLine extends GeoParts2D {
	public GeoLine() {
	}

	public GeoLine(Point2Ds points) {
		addPart(points);
	}

	@Override
	public Point2D getInnerPoint() {
		return Jts.innerPoint(Jts.line(parts));
	}

	@Override
	public GeoLine clone() {
		GeoLine copy = new GeoLine();
		for (Point2Ds part : parts) {
			copy.addPart(part);
		}
		return withStylesOf(copy);
	}
}
