// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.awt.Point;
import java.util.Arrays;

/**
 * A raster of values over its bounds; row 0 is the top row.
 */
public class DatasetGrid extends Dataset {
	private final int width;
	private final int height;
	private final Rectangle2D bounds;
	private final double noValue = -9999;
	private final double[][] values;

	DatasetGrid(DatasetGridInfo info, Datasource datasource) {
		super(info.getName(), DatasetType.GRID, datasource);
		this.width = info.getWidth();
		this.height = info.getHeight();
		this.bounds = info.getBounds();
		this.values = new double[height][width];
		for (double[] row : values) {
			Arrays.fill(row, noValue);
		}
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

	public double getNoValue() {
		return noValue;
	}

	double getCellWidth() {
		return bounds.getWidth() / width;
	}

	double getCellHeight() {
		return bounds.getHeight() / height;
	}

	/**
	 * The cell (column, row) that holds the point; it may lie outside the grid.
	 */
	public Point xyToGrid(Point2D point) {
		int column = (int) Math.floor((point.x - bounds.getLeft()) / getCellWidth());
		int row = (int) Math.floor((bounds.getTop() - point.y) / getCellHeight());
		return new Point(column, row);
	}

	/**
	 * Throws IndexOutOfBoundsException outside the grid.
	 */
	public double getValue(int column, int row) {
		return values[row][column];
	}

	public void setValue(int column, int row, double value) {
		values[row][column] = value;
	}
}
