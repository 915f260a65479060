// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import com.torrerio.data.Geometry;

import java.util.ArrayList;

/**
 * Temporary objects drawn over a scene, each with a tag.
 */
public class TrackingLayer3D {
	private final ArrayList<Geometry> geometries = new ArrayList<>();
	private final ArrayList<String> tags = new ArrayList<>();

	public int add(Geometry geometry, String tag) {
		geometries.add(geometry);
		tags.add(tag);
		return tags.size() - 1;
	}

	/**
	 * The index of the first object with this tag, or -1.
	 */
	public int indexOf(String tag) {
		return tags.indexOf(tag);
	}

	public boolean remove(int index) {
		if (index < 0 || index >= tags.size()) {
			return false;
		}
		geometries.remove(index);
		tags.remove(index);
		return true;
	}

	public int getCount() {
		return tags.size();
	}
}
