// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class GeoStyle3D {
	private double lineWidth = 1;

	public double getLineWidth() {
		return lineWidth;
	}

	public void setLineWidth(double lineWidth) {
		this.lineWidth = lineWidth;
	}

	@Override
	public GeoStyle3D clone() {
		GeoStyle3D copy = new GeoStyle3D();
		copy.lineWidth = lineWidth;
		return copy;
	}
}
