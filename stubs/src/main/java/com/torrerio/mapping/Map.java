// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.mapping;

import com.torrerio.data.Point2D;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.Rectangle2D;

import java.awt.Dimension;
import java.awt.Point;

/**
 * A map view: the view bounds in map units drawn onto an image of the given size, y down.
 */
public class Map {
	private PrjCoordSys prjCoordSys = new PrjCoordSys();
	private boolean dynamicProjection;
	private Rectangle2D viewBounds;
	private Dimension imageSize = new Dimension(0, 0);

	public PrjCoordSys getPrjCoordSys() {
		return prjCoordSys;
	}

	public void setPrjCoordSys(PrjCoordSys prjCoordSys) {
		this.prjCoordSys = prjCoordSys;
	}

	public boolean isDynamicProjection() {
		return dynamicProjection;
	}

	public void setDynamicProjection(boolean dynamicProjection) {
		this.dynamicProjection = dynamicProjection;
	}

	public void setViewBounds(Rectangle2D viewBounds) {
		this.viewBounds = viewBounds;
	}

	public void setImageSize(Dimension imageSize) {
		this.imageSize = imageSize;
	}

	/**
	 * Null until the view bounds and image size are set.
	 */
	public Point mapToPixel(Point2D point) {
		if (viewBounds == null || viewBounds.getWidth() <= 0 || viewBounds.getHeight() <= 0 || imageSize.width <= 0 || imageSize.height <= 0) {
			return null;
		}
		double x = (point.x - viewBounds.getLeft()) / viewBounds.getWidth() * imageSize.width;
		double y = (viewBounds.getTop() - point.y) / viewBounds.getHeight() * imageSize.height;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}
}
