// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class Datasource {
	private final Workspace workspace;
	private final DatasourceConnectionInfo connectionInfo;
	private final Datasets datasets = new Datasets(this);

	Datasource(Workspace workspace, DatasourceConnectionInfo connectionInfo) {
		this.workspace = workspace;
		this.connectionInfo = connectionInfo;
	}

	public Workspace getWorkspace() {
		return workspace;
	}

	public DatasourceConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public EngineType getEngineType() {
		return connectionInfo.getEngineType();
	}

	public String getAlias() {
		return connectionInfo.getAlias();
	}

	public Datasets getDatasets() {
		return datasets;
	}
}
