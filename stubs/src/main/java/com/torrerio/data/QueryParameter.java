// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class QueryParameter {
	private Rectangle2D spatialQueryObject;
	private SpatialQueryMode spatialQueryMode = SpatialQueryMode.INTERSECT;

	public Rectangle2D getSpatialQueryObject() {
		return spatialQueryObject;
	}

	public void setSpatialQueryObject(Rectangle2D spatialQueryObject) {
		this.spatialQueryObject = spatialQueryObject;
	}

	public void setSpatialQueryMode(SpatialQueryMode spatialQueryMode) {
		this.spatialQueryMode = spatialQueryMode;
	}
}
