/*
 * Event passing one frame's ImageData to VideoBeforeShowFrameListener; the data is set at
 * construction and only exposed through a getter.
 */
package com.torrerio.videomap.listener;

import com.torrerio.videomap.videoplay.ImageData;

import java.util.EventObject;

public class VideoBeforeShowFrameEvent extends EventObject {

	private ImageData imageData;

	public VideoBeforeShowFrameEvent(Object source, ImageData imageData) {
		super(source);
		this.imageData = imageData;

	}

	public ImageData getImageData() {
		return imageData;
	}

}
