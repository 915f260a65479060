// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import java.util.EventObject;

public class Layer3DAddedEvent extends EventObject {
	private final Layer3D layer3D;

	public Layer3DAddedEvent(Object source, Layer3D layer3D) {
		super(source);
		this.layer3D = layer3D;
	}

	public Layer3D getLayer3D() {
		return layer3D;
	}
}
