/*
 * Listener type with a single no-argument callback for settings changes.
 */
package com.torrerio.videomap.listener;

import java.util.EventListener;

public interface VideoAdvanceSettingsListener extends EventListener{
	
	void advanceSettingChanged();
}
