// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.EventObject;

/**
 * Progress of a long task; a listener may set cancel to ask the task to stop.
 */
public class SteppedEvent extends EventObject {
	private final int percent;
	private final long remainTime;
	private final String title;
	private final String message;
	private final String subTitle;
	private boolean cancel;

	public SteppedEvent(Object source, int percent, long remainTime, String title, String message, String subTitle) {
		super(source);
		this.percent = percent;
		this.remainTime = remainTime;
		this.title = title;
		this.message = message;
		this.subTitle = subTitle;
	}

	public int getPercent() {
		return percent;
	}

	public long getRemainTime() {
		return remainTime;
	}

	public String getTitle() {
		return title;
	}

	public String getMessage() {
		return message;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public boolean getCancel() {
		return cancel;
	}

	public void setCancel(boolean cancel) {
		this.cancel = cancel;
	}
}
