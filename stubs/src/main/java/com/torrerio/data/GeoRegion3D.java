// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoRegion3D extends GeoParts3D {
	public GeoRegion3D() {
	}

	public GeoRegion3D(Point3Ds points) {
		addPart(points);
	}

	@Override
	public Point2D getInnerPoint() {
		return Jts.innerPoint(Jts.region(flatParts()));
	}

	@Override
	public GeoRegion3D clone() {
		GeoRegion3D copy = new GeoRegion3D();
		for (Point3Ds part : parts) {
			copy.addPart(part);
		}
		return withStylesOf(copy);
	}
}
