// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.EventObject;

/**
 * Progress of a long task; a listener may set cancel to ask the task to stop.
 */
public class SteppedEvent extends EventObject {
	private final String message;
	private boolean cancel;

	/**
	 * Percent done, time left, title and sub-title are shown by the host's progress dialog; the
	 * stand-in keeps only the message.
	 */
	public SteppedEvent(Object source, int percent, long remainTime, String title, String message, String subTitle) {
		super(source);
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public boolean getCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
