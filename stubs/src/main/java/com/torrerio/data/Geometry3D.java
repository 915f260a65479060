// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public abstract class Geometry3D extends Geometry {
	private GeoStyle3D style3D;

	public GeoStyle3D getStyle3D() {
		return style3D;
	}

	public void setStyle3D(GeoStyle3D style3D) {
		this.style3D = style3D == null ? null : style3D.clone();
	}

	@Override
	public void dispose() {
		super.dispose();
		style3D = null;
	}

	@Override
	<T extends Geometry> T withStylesOf(T copy) {
		super.withStylesOf(copy);
		((Geometry3D) copy).setStyle3D(style3D);
		return copy;
	}
}
