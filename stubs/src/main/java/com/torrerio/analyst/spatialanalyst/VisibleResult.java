// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.analyst.spatialanalyst;

import com.torrerio.data.Point3D;

public class VisibleResult {
	private final boolean visible;
	private final Point3D barrierPoint;

	VisibleResult(boolean visible, Point3D barrierPoint) {
		this.visible = visible;
		this.barrierPoint = barrierPoint;
	}

	public boolean getVisible() {
		return visible;
	}

	/**
	 * The first point whose terrain rises above the sight line, with the terrain height; null when
	 * visible.
	 */
	public Point3D getBarrierPoint() {
		return barrierPoint;
	}
}
