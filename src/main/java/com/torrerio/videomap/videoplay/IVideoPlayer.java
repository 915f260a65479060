/*
 * Player-side contract for opening and disposing a video, pushing images and status text to the
 * display, and holding the VideoManager and analysis environment. Its VideoPlayProvider points
 * back to it through getVideoPlayer.
 */
package com.torrerio.videomap.videoplay;

import com.torrerio.videomap.caliberation.VideoManager;

import java.awt.image.BufferedImage;

public interface IVideoPlayer {

    void openVideo();

    void openVideoNotShowFirstFrame();

    VideoPlayProvider getVideoPlayProvider();

    VideoManager getVideoManager();

    void setVideoManager(VideoManager videoManager);

    void setVideoShowInformation(String message);

    void setImage(BufferedImage image);

    void checkoutBottomComponentEnable();

    IVideoAnalystEnvironmentBasic getVideoAnalystEnvironment();

    void setVideoAnalystEnvironment(IVideoAnalystEnvironmentBasic videoAnalystEnvironment);

    boolean isLoadPythonProcess();

    void dispose();

    boolean isDisposed();
}
