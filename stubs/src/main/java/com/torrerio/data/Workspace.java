// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds datasources by alias. Its handle is non-zero while it is open.
 */
public class Workspace {
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private final Datasources datasources = new Datasources(this);
	private final WorkspaceConnectionInfo connectionInfo = new WorkspaceConnectionInfo();
	private long handle = NEXT_HANDLE.getAndIncrement();

	public Datasources getDatasources() {
		return datasources;
	}

	public WorkspaceConnectionInfo getConnectionInfo() {
		return connectionInfo;
	}

	public void close() {
		handle = 0;
	}

	long getHandle() {
		return handle;
	}
}
