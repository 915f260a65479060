// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

/**
 * A text placed at an anchor point; getInnerPoint() is the live anchor, so moving it moves the text.
 */
public class GeoText extends Geometry {
	private String text;
	private final Point2D anchor;

	public GeoText() {
		this("", new Point2D());
	}

	public GeoText(String text, Point2D anchor) {
		this.text = text;
		this.anchor = new Point2D(anchor.x, anchor.y);
	}

	public GeoText(GeoText other) {
		this(other.text, other.anchor);
		setStyle(other.getStyle());
	}

	public String getText() {
		return text;
	}

	@Override
	public Point2D getInnerPoint() {
		return anchor;
	}

	@Override
	public Rectangle2D getBounds() {
		return new Rectangle2D(anchor.x, anchor.y, anchor.x, anchor.y);
	}

	@Override
	public GeoText clone() {
		return new GeoText(this);
	}

	@Override
	public void dispose() {
		super.dispose();
		text = "";
	}
}
