/*
 * Callback interface, taking no arguments, for listeners told that a video opened.
 */
package com.torrerio.videomap.scene.Listeners;

import java.util.EventListener;

/**
 * 描述：视频打开事件监听器
 *
 */
public interface VideoOpenedListener extends EventListener {

    public void videoOpened();
}
