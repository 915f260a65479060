/*
 * Listener invoked with a VideoShowFrameEvent when a frame is shown.
 */
package com.torrerio.videomap.listener;

import com.torrerio.videomap.videoplay.VideoShowFrameEvent;

import java.util.EventListener;

public interface VideoShowFrameListener extends EventListener{

	void showFrame(VideoShowFrameEvent event);
}
