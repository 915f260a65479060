/*
 * Event carrying the image and frame index of a shown frame, plus whether it came from normal
 * playback. All fields are set in the constructor and only read afterwards.
 */
package com.torrerio.videomap.videoplay;

import java.awt.image.BufferedImage;
import java.util.EventObject;

/**
 * 描述：视频帧播放事件
 *
 */
public class VideoShowFrameEvent extends EventObject {
    private BufferedImage bufferedImage;
    private int frameIndex;
    /**
     * The true default never survives, because the constructor always overwrites it.
     */
    private boolean normalPlay = true;

    public VideoShowFrameEvent(Object source, BufferedImage image, int frameIndex, boolean isNormalPlay) {
        super(source);
        this.bufferedImage = image;
        this.frameIndex = frameIndex;
        this.normalPlay = isNormalPlay;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    // 是否为正常播放
    public boolean isNormalPlay() {
        return normalPlay;
    }
}
