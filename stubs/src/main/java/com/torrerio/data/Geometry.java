// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public abstract class Geometry {
	private GeoStyle style;

	public GeoStyle getStyle() {
		return style;
	}

	public void setStyle(GeoStyle style) {
		this.style = style == null ? null : style.clone();
	}

	/**
	 * A point on or inside the geometry.
	 */
	public abstract Point2D getInnerPoint();

	public abstract Rectangle2D getBounds();

	@Override
	public abstract Geometry clone();

	/**
	 * Frees the geometry's content; it holds nothing afterwards.
	 */
	public void dispose() {
		style = null;
	}

	/**
	 * Copies the styles of this geometry onto the given copy and returns it.
	 */
	<T extends Geometry> T withStylesOf(T copy) {
		copy.setStyle(style);
		return copy;
	}

	static Rectangle2D boundsOf(double[] xs, double[] ys, int count) {
		double left = Double.MAX_VALUE, bottom = Double.MAX_VALUE, right = -Double.MAX_VALUE, top = -Double.MAX_VALUE;
		for (int i = 0; i < count; i++) {
			left = Math.min(left, xs[i]);
			right = Math.max(right, xs[i]);
			bottom = Math.min(bottom, ys[i]);
			top = Math.max(top, ys[i]);
		}
		return count == 0 ? new Rectangle2D(0, 0, 0, 0) : new Rectangle2D(left, bottom, right, top);
	}
}
