/*
 * Listener invoked with a VideoProcessFrameEvent for each processed frame.
 */
package com.torrerio.videomap.listener;

import java.util.EventListener;

public interface VideoProcessFrameListener extends EventListener{

	void processFrame(VideoProcessFrameEvent event);
}
