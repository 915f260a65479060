// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoLine3D extends GeoParts3D {
	public GeoLine3D() {
	}

	public GeoLine3D(Point3Ds points) {
		addPart(points);
	}

	@Override
	public Point2D getInnerPoint() {
		return Jts.innerPoint(Jts.line(flatParts()));
	}

	@Override
	public GeoLine3D clone() {
		GeoLine3D copy = new GeoLine3D();
		for (Point3Ds part : parts) {
			copy.addPart(part);
		}
		return withStylesOf(copy);
	}
}
