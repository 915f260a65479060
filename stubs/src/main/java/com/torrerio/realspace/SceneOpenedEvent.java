// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import java.util.EventObject;

public class SceneOpenedEvent extends EventObject {
	private final Scene scene;

	public SceneOpenedEvent(Object source, Scene scene) {
		super(source);
		this.scene = scene;
	}

	public Scene getScene() {
		return scene;
	}
}
