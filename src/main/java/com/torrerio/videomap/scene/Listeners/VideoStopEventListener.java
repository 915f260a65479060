/*
 * Listener interface whose onStop receives a plain EventObject when the video control stops
 * playing.
 */
package com.torrerio.videomap.scene.Listeners;

import java.util.EventListener;
import java.util.EventObject;

/**
 * 视频控件 停止播放事件监听
 *
 */
public interface VideoStopEventListener extends EventListener {
    void onStop(EventObject event);
}
