// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

/**
 * Where a datasource lives: its file path (just a string here), engine and alias.
 */
public class DatasourceConnectionInfo {
	private final String server;
	private final EngineType engineType;
	private final String alias;

	public DatasourceConnectionInfo(String server, EngineType engineType, String alias) {
		this.server = server;
		this.engineType = engineType;
		this.alias = alias;
	}

	public String getServer() {
		return server;
	}

	public EngineType getEngineType() {
		return engineType;
	}

	public String getAlias() {
		return alias;
	}
}
