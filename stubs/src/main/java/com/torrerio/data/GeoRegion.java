// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoRegion extends GeoParts2D {
	public GeoRegion() {
	}

	public GeoRegion(Point2Ds points) {
		addPart(points);
	}

	@Override
	public Point2D getInnerPoint() {
		return Jts.innerPoint(Jts.region(parts));
	}

	@Override
	public GeoRegion clone() {
		GeoRegion copy = new GeoRegion();
		for (Point2Ds part : parts) {
			copy.addPart(part);
		}
		return withStylesOf(copy);
	}
}
