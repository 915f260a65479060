// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import org.locationtech.proj4j.CoordinateReferenceSystem;
import org.locationtech.proj4j.CoordinateTransform;
import org.locationtech.proj4j.CoordinateTransformFactory;
import org.locationtech.proj4j.ProjCoordinate;

public class CoordSysTranslator {
	private static final CoordinateTransformFactory TRANSFORM_FACTORY = new CoordinateTransformFactory();

	private CoordSysTranslator() {
	}

	/**
	 * Moves the points in place from one EPSG system to the other through proj4j. The method and
	 * parameter are passed through unused. False, with the points unchanged, when either system has
	 * no EPSG code.
	 */
	public static boolean convert(Point2Ds points, PrjCoordSys sourcePrjCoordSys, PrjCoordSys targetPrjCoordSys,
								  CoordSysTransParameter parameter, CoordSysTransMethod method) {
		CoordinateReferenceSystem source = sourcePrjCoordSys == null ? null : sourcePrjCoordSys.toCRS();
		CoordinateReferenceSystem target = targetPrjCoordSys == null ? null : targetPrjCoordSys.toCRS();
		if (points == null || source == null || target == null) {
			return false;
		}
		CoordinateTransform transform = TRANSFORM_FACTORY.createTransform(source, target);
		for (int i = 0; i < points.getCount(); i++) {
			ProjCoordinate result = transform.transform(new ProjCoordinate(points.getItem(i).x, points.getItem(i).y), new ProjCoordinate());
			points.setItem(i, new Point2D(result.x, result.y));
		}
		return true;
	}
}
