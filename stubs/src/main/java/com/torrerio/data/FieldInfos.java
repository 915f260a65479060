// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.ArrayList;

/**
 * A dataset's fields; names are matched without regard to case.
 */
public class FieldInfos {
	private final ArrayList<FieldInfo> fields = new ArrayList<>();

	/**
	 * Adds a copy; -1 when the name is empty or taken.
	 */
	public int add(FieldInfo fieldInfo) {
		if (fieldInfo.getName() == null || fieldInfo.getName().isEmpty() || get(fieldInfo.getName()) != null) {
			return -1;
		}
		FieldInfo copy = new FieldInfo(fieldInfo.getName(), fieldInfo.getType());
		copy.setCaption(fieldInfo.getCaption());
		fields.add(copy);
		return fields.size() - 1;
	}

	public FieldInfo get(String name) {
		for (FieldInfo fieldInfo : fields) {
			if (fieldInfo.getName().equalsIgnoreCase(name)) {
				return fieldInfo;
			}
		}
		return null;
	}
}
