// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class FieldInfo {
	private String name;
	private String caption;
	private FieldType type = FieldType.WTEXT;

	public FieldInfo() {
	}

	public FieldInfo(String name, FieldType type) {
		this.name = name;
		this.caption = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getCaption() {
		return caption;
	}

	public void setCaption(String caption) {
		this.caption = caption;
	}

	public FieldType getType() {
		return type;
	}

	public void setType(FieldType type) {
		this.type = type;
	}
}
