/*
 * Event passing one frame's ImageData to VideoProcessFrameListener; the data is set at
 * construction and only exposed through a getter.
 */
package com.torrerio.videomap.listener;

import com.torrerio.videomap.videoplay.ImageData;

import java.util.EventObject;

public class VideoProcessFrameEvent extends EventObject{

	private ImageData imageData;

	public VideoProcessFrameEvent(Object source,ImageData imageData) {
		super(source);
		this.imageData = imageData;
		
	}
	
	public ImageData getImageData(){
		return imageData;
	}

}
