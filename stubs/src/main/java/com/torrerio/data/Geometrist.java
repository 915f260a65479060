// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class Geometrist {
	private Geometrist() {
	}

	/**
	 * The overlap of two regions, through JTS; null when they do not overlap or either is not a
	 * region.
	 */
	public static Geometry intersect(Geometry geometry1, Geometry geometry2) {
		if (!(geometry1 instanceof GeoRegion) || !(geometry2 instanceof GeoRegion)) {
			return null;
		}
		return Jts.toRegion(Jts.region(((GeoRegion) geometry1).parts).intersection(Jts.region(((GeoRegion) geometry2).parts)));
	}
}
