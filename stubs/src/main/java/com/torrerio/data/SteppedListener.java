// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.EventListener;

public interface SteppedListener extends EventListener {
	void stepped(SteppedEvent event);
}
