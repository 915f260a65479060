/*
 * Listener invoked with a VideoFrameRepaintEvent whenever a frame image is repainted.
 */
package com.torrerio.videomap.listener;

import java.util.EventListener;

public interface VideoFrameRepaintListener extends EventListener{

	/**
	 * 视频帧图片重绘时调用
	 * @param event
	 */
	void videoFrameRepaint(VideoFrameRepaintEvent event);
}
