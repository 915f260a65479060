// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import java.util.EventListener;

public interface Layer3DRemovedListener extends EventListener {
	void layer3DRemoved(Layer3DRemovedEvent event);
}
