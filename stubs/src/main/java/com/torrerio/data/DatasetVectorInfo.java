// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class DatasetVectorInfo {
	private String name;
	private DatasetType type;

	public DatasetVectorInfo() {
	}

	public DatasetVectorInfo(String name, DatasetType type) {
		this.name = name;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DatasetType getType() {
		return type;
	}

	public void setType(DatasetType type) {
		this.type = type;
	}
}
