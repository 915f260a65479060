// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.ui;

import java.util.EventObject;

/**
 * An object of the scene was edited.
 */
public class ObjectModifiedEvent extends EventObject {
	public ObjectModifiedEvent(Object source) {
		super(source);
	}
}
