/*
 * Event carrying the BufferedImage of a repainted video frame to VideoFrameRepaintListener; the
 * image is fixed at construction with only a getter.
 */
package com.torrerio.videomap.listener;

import java.awt.image.BufferedImage;
import java.util.EventObject;

public class VideoFrameRepaintEvent extends EventObject {

	private BufferedImage bufferedImage;
	public VideoFrameRepaintEvent(Object source,BufferedImage bufferedImage) {
		super(source);
		this.bufferedImage = bufferedImage;
	}
	
	public BufferedImage getBufferedImage(){
		return bufferedImage;
	}

}
