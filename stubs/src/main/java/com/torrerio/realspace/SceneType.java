// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

public enum SceneType {
	GLOBE,
	FLAT
}
