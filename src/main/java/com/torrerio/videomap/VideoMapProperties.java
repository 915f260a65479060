/*
 * Looks up interface texts by key in the VideoMapProperties bundle for the default locale.
 */
package com.torrerio.videomap;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * 界面文本资源，取自 com/torrerio/videomap/VideoMapProperties.properties
 */
public class VideoMapProperties {
	private static final String BUNDLE_NAME = "com.torrerio.videomap.VideoMapProperties";

	private VideoMapProperties() {
	}

	/**
	 * 缺少的键原样返回，便于发现
	 */
	public static String getString(String key) {
		// A missing bundle and a missing key both raise MissingResourceException, so either way
		// the key itself comes back.
		try {
			return ResourceBundle.getBundle(BUNDLE_NAME).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
