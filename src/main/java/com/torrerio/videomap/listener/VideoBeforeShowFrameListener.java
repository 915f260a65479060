/*
 * Listener invoked with a VideoBeforeShowFrameEvent before a frame image is shown.
 */
package com.torrerio.videomap.listener;

import java.util.EventListener;

public interface VideoBeforeShowFrameListener extends EventListener {

	/**
	 * 在图片显示前对帧图片进行处理
	 * 
	 * @param event
	 *            将要显示的帧图片
	 */
	void beforeShowFrame(VideoBeforeShowFrameEvent event);
}
