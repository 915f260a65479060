// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import java.util.EventListener;

public interface Layer3DAddedListener extends EventListener {
	void layer3DAdded(Layer3DAddedEvent event);
}
