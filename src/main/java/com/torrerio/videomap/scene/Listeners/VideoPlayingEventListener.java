/*
 * Listener interface whose onPlaying receives a plain EventObject when the video control starts
 * playing.
 */
package com.torrerio.videomap.scene.Listeners;

import java.util.EventListener;
import java.util.EventObject;

/**
 * 视频控件 开始播放事件监听
 *
 */
public interface VideoPlayingEventListener extends EventListener {
    void onPlaying(EventObject event);
}
