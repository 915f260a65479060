// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public abstract class Dataset {
	private final String name;
	private final DatasetType type;
	private final Datasource datasource;
	private PrjCoordSys prjCoordSys = new PrjCoordSys();
	private boolean disposed;

	Dataset(String name, DatasetType type, Datasource datasource) {
		this.name = name;
		this.type = type;
		this.datasource = datasource;
	}

	public String getName() {
		return name;
	}

	public DatasetType getType() {
		return type;
	}

	public Datasource getDatasource() {
		return datasource;
	}

	public PrjCoordSys getPrjCoordSys() {
		return prjCoordSys;
	}

	public void setPrjCoordSys(PrjCoordSys prjCoordSys) {
		this.prjCoordSys = prjCoordSys == null ? new PrjCoordSys() : new PrjCoordSys(prjCoordSys);
	}

	public boolean isDisposed() {
		return disposed;
	}

	void dispose() {
		disposed = true;
	}
}
