// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

public class InternalHandle {
	private InternalHandle() {
	}

	/**
	 * Non-zero while the workspace is open.
	 */
	public static long getHandle(Workspace workspace) {
		return workspace.getHandle();
	}
}
