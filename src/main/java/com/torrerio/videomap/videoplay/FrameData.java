/*
 * Mutable holder for one decoded frame: the OpenCV Mat, an AWT image, the video parameters and the
 * frame index. Setters fill it piecemeal, and release() puts it back in the empty state.
 */
package com.torrerio.videomap.videoplay;

import com.torrerio.videomap.caliberation.VideoParameter;

import java.awt.image.BufferedImage;

import org.opencv.core.Mat;

public class FrameData {
    private Mat originMat = null;
    private BufferedImage bufferedImage = null;
    private VideoParameter videoParameter = null;
    /**
     * -1 means no frame index is assigned, and release() restores this value.
     */
    private int frameIndex = -1;

    public FrameData() {

    }

    public Mat getOriginMat() {
        return originMat;
    }

    public void setOriginMat(Mat originMat) {
        this.originMat = originMat;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public void setBufferedImage(BufferedImage bufferedImage) {
        this.bufferedImage = bufferedImage;
    }

    public VideoParameter getVideoParameter() {
        return videoParameter;
    }

    public void setVideoParameter(VideoParameter videoParameter) {
        this.videoParameter = videoParameter;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    public void setFrameIndex(int frameIndex) {
        this.frameIndex = frameIndex;
    }

    /**
     * Calls Mat.release() to free the Mat's native OpenCV memory, then drops every reference. The
     * image is only dereferenced. A second call is harmless because originMat was set to null.
     */
    public void release(){
        if (originMat != null) {
            originMat.release();
            originMat = null;
        }
        bufferedImage = null;
        videoParameter = null;
        frameIndex = -1;
    }
}
