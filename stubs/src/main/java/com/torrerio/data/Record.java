// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.Map;
import java.util.TreeMap;

/**
 * One row of a vector dataset: its id (SmID), geometry and field values.
 */
class Record {
	int id;
	Geometry geometry;
	final TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	Record(int id, Geometry geometry, Map<String, Object> values) {
		this.id = id;
		this.geometry = geometry == null ? null : geometry.clone();
		this.values.putAll(values);
	}

	Record copy() {
		return new Record(id, geometry, values);
	}

	/**
	 * Takes over the geometry and values of an edited copy.
	 */
	void assign(Record edited) {
		geometry = edited.geometry;
		values.clear();
		values.putAll(edited.values);
	}
}
