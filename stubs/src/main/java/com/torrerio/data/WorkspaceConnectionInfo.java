// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

/**
 * The workspace file's path; nothing is written there.
 */
public class WorkspaceConnectionInfo {
	private String server = "";

	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}
}
