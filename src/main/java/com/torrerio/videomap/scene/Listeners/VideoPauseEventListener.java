/*
 * Listener interface whose onPause receives a plain EventObject for a pause of the video control.
 */
package com.torrerio.videomap.scene.Listeners;

import java.util.EventListener;
import java.util.EventObject;

/**
 * 视频控件 暂停事件监听
 *
 */
public interface VideoPauseEventListener extends EventListener {
    void onPause(EventObject event);
}
