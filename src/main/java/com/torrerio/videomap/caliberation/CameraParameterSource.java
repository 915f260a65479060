/*
 * Describes where camera parameters come from: KLV video, a camera parameter service identified by
 * camera ID, or a custom source. It also holds four integer bounds of a time area. When no source
 * flag is set, the source is the video dataset itself. The setters raise a modified flag only when
 * a value actually changes. toBytes writes all eight fields as UTF-8 comma-separated key=value
 * text in a fixed order, and parseCameraParameterSource reads them back by position.
 */
package com.torrerio.videomap.caliberation;

import java.nio.charset.StandardCharsets;

/**
 * 类名称：CameraParameterSource
 * 类所在包：com.torrerio.videomap.caliberation
 */
public class CameraParameterSource {
    private boolean klvVideo;
    private boolean cameraParameterService;
    private int cameraID;
    private int timeAreaMinX;
    private int timeAreaMinY;
    private int timeAreaMaxX;
    private int timeAreaMaxY;
    private boolean customSource;
    private boolean modified;

    public CameraParameterSource() {
        klvVideo = false;
        cameraParameterService = false;
        // -1 is the camera ID used when no camera has been chosen.
        cameraID = -1;

        timeAreaMinX = 0;
        timeAreaMinY = 0;
        timeAreaMaxX = 0;
        timeAreaMaxY = 0;

        customSource = false;
        modified = false;
    }

    public boolean isKlvVideo() {
        return klvVideo;
    }

    public void setKlvVideo(boolean klvVideo) {
        // The modified flag is raised only when the value changes, so setting the same value again
        // leaves it untouched.
        if (this.klvVideo != klvVideo) {
            this.klvVideo = klvVideo;
            setModified(true);
        }
    }

    public boolean isCameraParameterService() {
        return cameraParameterService;
    }

    public void setCameraParameterService(boolean cameraParameterService) {
        if (this.cameraParameterService != cameraParameterService) {
            this.cameraParameterService = cameraParameterService;
            setModified(true);
        }
    }

    public int getCameraID() {
        return cameraID;
    }

    public void setCameraID(int cameraID) {
        if (this.cameraID != cameraID) {
            this.cameraID = cameraID;
            setModified(true);
        }
    }

    public int getTimeAreaMinX() {
        return timeAreaMinX;
    }

    public void setTimeAreaMinX(int timeAreaMinX) {
        if (this.timeAreaMinX != timeAreaMinX) {
            this.timeAreaMinX = timeAreaMinX;
            setModified(true);
        }
    }

    public int getTimeAreaMinY() {
        return timeAreaMinY;
    }

    public void setTimeAreaMinY(int timeAreaMinY) {
        if (this.timeAreaMinY != timeAreaMinY) {
            this.timeAreaMinY = timeAreaMinY;
            setModified(true);
        }
    }

    public int getTimeAreaMaxX() {
        return timeAreaMaxX;
    }

    public void setTimeAreaMaxX(int timeAreaMaxX) {
        if (this.timeAreaMaxX != timeAreaMaxX) {
            this.timeAreaMaxX = timeAreaMaxX;
            setModified(true);
        }
    }

    public int getTimeAreaMaxY() {
        return timeAreaMaxY;
    }

    public void setTimeAreaMaxY(int timeAreaMaxY) {
        if (this.timeAreaMaxY != timeAreaMaxY) {
            this.timeAreaMaxY = timeAreaMaxY;
            setModified(true);
        }
    }

    public boolean isCustomSource() {
        return customSource;
    }

    public void setCustomSource(boolean customSource) {
        if (this.customSource != customSource) {
            this.customSource = customSource;
            setModified(true);
        }
    }

    public boolean isVideoDataset() {
        // True only when none of the three source flags is set; a default-constructed instance is
        // therefore a video dataset.
        return !klvVideo && !cameraParameterService && !customSource;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public byte[] toBytes() {
        // With default values this gives
        // "KLV=false,CameraParameterService=false,CameraID=-1,TimeAreaMinX=0,TimeAreaMinY=0,TimeAreaMaxX=0,TimeAreaMaxY=0,CustomSource=false".
        // The parser depends on this exact order.
        String result = "KLV=" + klvVideo + ',' +
                "CameraParameterService=" + cameraParameterService + ',' +
                "CameraID=" + cameraID + ',' +
                "TimeAreaMinX=" + timeAreaMinX + ',' +
                "TimeAreaMinY=" + timeAreaMinY + ',' +
                "TimeAreaMaxX=" + timeAreaMaxX + ',' +
                "TimeAreaMaxY=" + timeAreaMaxY + ',' +
                "CustomSource=" + customSource;
        return result.getBytes(StandardCharsets.UTF_8);
    }

    public static CameraParameterSource parseCameraParameterSource(byte[] bytes) {
        // Null or empty input yields a default instance.
        if (bytes != null && bytes.length > 0) {
            try {
                String cameraParameterSourceStr = new String(bytes, StandardCharsets.UTF_8);
                // Fields are read by position, and the key prefix is removed with replace.
                // Boolean.parseBoolean gives false for any text other than "true" in any letter
                // case, and never throws.
                String[] split = cameraParameterSourceStr.split(",");
                CameraParameterSource cameraParameterSource = new CameraParameterSource();
                // Values pass through the setters, so the result is marked modified whenever any
                // field differs from its default. For example, "CameraID=5" leaves it modified,
                // while an all-default string leaves it unmodified.
                cameraParameterSource.setKlvVideo(Boolean.parseBoolean(split[0].replace("KLV=", "")));
                cameraParameterSource.setCameraParameterService(Boolean.parseBoolean(split[1].replace("CameraParameterService=", "")));
                cameraParameterSource.setCameraID(Integer.parseInt(split[2].replace("CameraID=", "")));
                cameraParameterSource.setTimeAreaMinX(Integer.parseInt(split[3].replace("TimeAreaMinX=", "")));
                cameraParameterSource.setTimeAreaMinY(Integer.parseInt(split[4].replace("TimeAreaMinY=", "")));
                cameraParameterSource.setTimeAreaMaxX(Integer.parseInt(split[5].replace("TimeAreaMaxX=", "")));
                cameraParameterSource.setTimeAreaMaxY(Integer.parseInt(split[6].replace("TimeAreaMaxY=", "")));
                cameraParameterSource.setCustomSource(Boolean.parseBoolean(split[7].replace("CustomSource=", "")));
                return cameraParameterSource;
            } catch (Exception e) {
                // A bad integer or fewer than eight fields lands here, and the values parsed so
                // far are discarded in favour of a fresh default instance.
                return new CameraParameterSource();
            }
        }
        return new CameraParameterSource();
    }
}
