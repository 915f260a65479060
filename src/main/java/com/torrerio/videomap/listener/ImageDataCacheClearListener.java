/*
 * Listener type with a single no-argument clear() callback.
 */
package com.torrerio.videomap.listener;

import java.util.EventListener;

public interface ImageDataCacheClearListener extends EventListener{

	void clear();
}
