// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import java.util.EventObject;

public class Layer3DRemovedEvent extends EventObject {
	private final String name;

	public Layer3DRemovedEvent(Object source, String name) {
		super(source);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
