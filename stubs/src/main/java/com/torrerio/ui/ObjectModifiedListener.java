// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.ui;

import java.util.EventListener;

public interface ObjectModifiedListener extends EventListener {
	void objectModified(ObjectModifiedEvent event);
}
