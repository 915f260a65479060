// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.LinkedHashMap;

public class Datasources {
	private final Workspace workspace;
	private final LinkedHashMap<String, Datasource> byAlias = new LinkedHashMap<>();

	Datasources(Workspace workspace) {
		this.workspace = workspace;
	}

	/**
	 * A new empty datasource; null when the alias is taken.
	 */
	public Datasource create(DatasourceConnectionInfo connectionInfo) {
		if (byAlias.containsKey(connectionInfo.getAlias())) {
			return null;
		}
		Datasource datasource = new Datasource(workspace, connectionInfo);
		byAlias.put(connectionInfo.getAlias(), datasource);
		return datasource;
	}

	public Datasource get(String alias) {
		return byAlias.get(alias);
	}
}
