// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.ui;

import com.torrerio.mapping.Map;

/**
 * A control showing one map view.
 */
public class MapControl {
	private final Map map = new Map();

	public Map getMap() {
		return map;
	}
}
