// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;
import java.util.List;

import org.locationtech.jts.geom.Coordinate;
import org.locationtech.jts.geom.GeometryFactory;
import org.locationtech.jts.geom.LineString;
import org.locationtech.jts.geom.Polygon;

/**
 * Turns parts into JTS geometries and back, for the work JTS does: overlap and inner points.
 */
final class Jts {
	private static final GeometryFactory FACTORY = new GeometryFactory();

	private Jts() {
	}

	private static Coordinate[] coordinates(Point2Ds part, boolean closed) {
		int count = part.getCount();
		Coordinate[] coordinates = new Coordinate[closed ? count + 1 : count];
		for (int i = 0; i < count; i++) {
			coordinates[i] = new Coordinate(part.getItem(i).x, part.getItem(i).y);
		}
		if (closed && count > 0) {
			coordinates[count] = new Coordinate(coordinates[0]);
		}
		return coordinates;
	}

	/**
	 * The union of the parts taken as polygons; parts of fewer than three points are left out.
	 */
	static org.locationtech.jts.geom.Geometry region(List<Point2Ds> parts) {
		org.locationtech.jts.geom.Geometry result = FACTORY.createPolygon();
		for (Point2Ds part : parts) {
			if (part.getCount() >= 3) {
				Polygon polygon = FACTORY.createPolygon(coordinates(part, true));
				// buffer(0) mends a self-crossing ring into a valid polygon.
				result = result.union(polygon.isValid() ? polygon : polygon.buffer(0));
			}
		}
		return result;
	}

	static org.locationtech.jts.geom.Geometry line(List<Point2Ds> parts) {
		ArrayList<LineString> lines = new ArrayList<>();
		for (Point2Ds part : parts) {
			if (part.getCount() >= 2) {
				lines.add(FACTORY.createLineString(coordinates(part, false)));
			} else if (part.getCount() == 1) {
				lines.add(FACTORY.createLineString(new Coordinate[]{coordinates(part, false)[0], coordinates(part, false)[0]}));
			}
		}
		return FACTORY.createMultiLineString(lines.toArray(new LineString[0]));
	}

	/**
	 * Null for an empty geometry.
	 */
	static Point2D innerPoint(org.locationtech.jts.geom.Geometry geometry) {
		if (geometry.isEmpty()) {
			return null;
		}
		Coordinate coordinate = geometry.getInteriorPoint().getCoordinate();
		return new Point2D(coordinate.x, coordinate.y);
	}

	/**
	 * The polygons of a JTS result as a region, one part per outer ring, without the closing point;
	 * null when the result has no area.
	 */
	static GeoRegion toRegion(org.locationtech.jts.geom.Geometry geometry) {
		if (geometry.isEmpty() || geometry.getArea() <= 0) {
			return null;
		}
		GeoRegion region = new GeoRegion();
		for (int i = 0; i < geometry.getNumGeometries(); i++) {
			if (geometry.getGeometryN(i) instanceof Polygon) {
				Coordinate[] ring = ((Polygon) geometry.getGeometryN(i)).getExteriorRing().getCoordinates();
				Point2Ds part = new Point2Ds();
				for (int j = 0; j < ring.length - 1; j++) {
					part.add(new Point2D(ring[j].x, ring[j].y));
				}
				region.addPart(part);
			}
		}
		return region;
	}
}
