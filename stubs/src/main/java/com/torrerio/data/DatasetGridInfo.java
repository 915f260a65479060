// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

/**
 * A grid of width columns by height rows spread over bounds.
 */
public class DatasetGridInfo {
	private final String name;
	private final int width;
	private final int height;
	private final Rectangle2D bounds;

	public DatasetGridInfo(String name, int width, int height, Rectangle2D bounds) {
		this.name = name;
		this.width = width;
		this.height = height;
		this.bounds = bounds;
	}

	public String getName() {
		return name;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public Rectangle2D getBounds() {
		return bounds;
	}
}
