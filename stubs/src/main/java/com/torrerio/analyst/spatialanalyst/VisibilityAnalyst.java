// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.analyst.spatialanalyst;

import com.torrerio.data.DatasetGrid;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point3D;

import java.awt.Point;

public class VisibilityAnalyst {
	private VisibilityAnalyst() {
	}

	/**
	 * Walks the sight line from one point to the other in steps no longer than a cell; the first
	 * sample whose terrain is above the line there blocks the view. Samples off the grid or on
	 * no-value cells never block.
	 */
	public static VisibleResult isVisible(DatasetGrid grid, Point3D from, Point3D to) {
		double dx = to.x - from.x;
		double dy = to.y - from.y;
		double cell = Math.min(grid.getBounds().getWidth() / grid.getWidth(), grid.getBounds().getHeight() / grid.getHeight());
		int steps = Math.max(1, (int) Math.ceil(Math.hypot(dx, dy) / cell));
		for (int i = 1; i < steps; i++) {
			double t = (double) i / steps;
			Point2D sample = new Point2D(from.x + t * dx, from.y + t * dy);
			Point gridPoint = grid.xyToGrid(sample);
			if (gridPoint.x < 0 || gridPoint.y < 0 || gridPoint.x >= grid.getWidth() || gridPoint.y >= grid.getHeight()) {
				continue;
			}
			double terrain = grid.getValue(gridPoint.x, gridPoint.y);
			if (terrain != grid.getNoValue() && terrain > from.z + t * (to.z - from.z)) {
				return new VisibleResult(false, new Point3D(sample.x, sample.y, terrain));
			}
		}
		return new VisibleResult(true, null);
	}
}
