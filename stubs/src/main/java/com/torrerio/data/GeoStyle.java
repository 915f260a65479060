// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoStyle {
	private double lineWidth = 0.1;

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public GeoStyle clone() {
		GeoStyle copy = new GeoStyle();
		copy.lineWidth = lineWidth;
		return copy;
	}
}
