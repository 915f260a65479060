/*
 * Contract for the engine behind an IVideoPlayer. It opens a video source, drives play and pause,
 * reads and seeks frames, and reports size, frame rate, timing and codec. It also holds a cache of
 * ImageData that addImageData fills and clearImageDataCache empties. Listeners for opening,
 * per-frame processing, before-show, show, playing, pause, stop, cache clearing and repaint are
 * added and removed in matching pairs, each pair taking the same listener type. getVideoPlayer
 * leads back to the owning player. close ends the current video and dispose releases the rest,
 * with separate methods for the two steps.
 */
package com.torrerio.videomap.videoplay;

import com.torrerio.videomap.listener.ImageDataCacheClearListener;
import com.torrerio.videomap.listener.VideoBeforeShowFrameListener;
import com.torrerio.videomap.listener.VideoFrameRepaintListener;
import com.torrerio.videomap.listener.VideoProcessFrameListener;
import com.torrerio.videomap.listener.VideoShowFrameListener;
import com.torrerio.videomap.scene.Listeners.VideoOpenedListener;
import com.torrerio.videomap.scene.Listeners.VideoPauseEventListener;
import com.torrerio.videomap.scene.Listeners.VideoPlayingEventListener;
import com.torrerio.videomap.scene.Listeners.VideoStopEventListener;
import com.torrerio.videomap.scene.VideoSpecialEffects;

import java.awt.image.BufferedImage;

import org.opencv.core.Mat;

public interface VideoPlayProvider {

    /**
     * showFirstFrame chooses whether the first frame is displayed right after opening, and the
     * result is a boolean.
     */
    boolean openVideo(String videoFilePath, boolean showFirstFrame);

    /**
     * Opened and shown are separate states: a video can be open while isShowVideo is false.
     */
    boolean isOpenedVideo();

    boolean isShowVideo();

    void setShowVideo(boolean showVideo);

    /**
     * The codec is a four-character code packed into an int, in the form OpenCV reports it.
     */
    int getFOURCC();

    boolean isLocal();

    void playing();

    void pause();

    boolean isPlaying();

    boolean isSupportControl();

    /**
     * Returns the frame wrapped in a FrameData, whose release() frees the native Mat.
     */
    FrameData readFrame(boolean normalPlay);

    FrameData toNextFrame();

    int getPlayFrameIndex();

    /**
     * Seeks by frame index and answers with a boolean, whereas setCurrentTime seeks by
     * milliseconds.
     */
    boolean toFrame(int frameIndex);

    /**
     * The skip count is set by hand here, while setAutoSkipFrame and recalculateAutoSkip govern
     * automatic skipping.
     */
    int getSkipFrame();

    void setSkipFrame(int skipFrame);

    int getFrameCount();

    /**
     * The integer frame rate is kept apart from the measured average and realtime rates, which are
     * doubles.
     */
    void setFramesPerSecond(int fps);

    int getFramesPerSecond();

    void setVideoWidth(int width);

    int getVideoWidth();

    void setVideoHeight(int height);

    int getVideoHeight();

    void setCurrentFrameIndex(int index);

    int getCurrentFrameIndex();

    // 获取精确的当前播放时间
    double getAccurateCurrentTime();

    // 跳到指定的播放时刻
    void setCurrentTime(double msec);

    /**
     * Gives the play position as text, while getAccurateCurrentTime gives it as a number.
     */
    String getPlayTimeText();

    // 返回所在的IVideoPlayer对象
    IVideoPlayer getVideoPlayer();

    // 清空已有缓存图像
    void clearImageDataCache();

    // 添加图像数据
    void addImageData(ImageData imageData);

    // 获取代表本次播放的视频源的类别。
    int getFrameType();

    // 获取当前图像
    BufferedImage getBufferedImage();

    // 获取当前帧
    Mat getFrame();

    // 获取视频后期特效
    VideoSpecialEffects getVideoSpecialEffects();

    // 暂停时显示暂停的当前帧
    void showPausedFrame();

    // 是否自动跳帧
    boolean isAutoSkipFrame();

    void setAutoSkipFrame(boolean frameSkip);

    // 是否循环播放
    boolean isLoopPlay();

    void setLoopPlay(boolean loopPlay);

    // 重新计算是否跳帧
    void recalculateAutoSkip();

    // 获取平均帧率
    double getAverageFramesPerSecond();

    // 获取实时帧播放率
    double getRealtimeFramesPerSecond();

    // 重新绘制视频图层
    void repaint();

    // 关闭当前视频文件
    void close();

    // 释放相关资源
    void dispose();

    // 视频打开的监听器
    void addVideoOpenedListener(VideoOpenedListener listener);
    void removeVideoOpenedListener(VideoOpenedListener listener);

    // 视频帧播放监听器
    void addVideoShowFrameListener(VideoShowFrameListener listener);
    void removeVideoShowFrameListener(VideoShowFrameListener listener);

    // 视频播放时触发的事件监听器
    void addVideoPlayingListener(VideoPlayingEventListener listener);
    void removeVideoPlayingListener(VideoPlayingEventListener listener);

    // 视频暂停时触发的事件监听器
    void addVideoPauseListener(VideoPauseEventListener listener);
    void removeVideoPauseListener(VideoPauseEventListener listener);

    // 处理视频的每一帧时触发的事件监听器
    void addVideoProcessFrameListener(VideoProcessFrameListener listener);
    void removeVideoProcessFrameListener(VideoProcessFrameListener listener);

    // 每一帧图像显示前触发的事件监听器
    void addVideoWillShowFrameListener(VideoBeforeShowFrameListener listener);
    void removeVideoWillShowFrameListener(VideoBeforeShowFrameListener listener);

    // 视频结束时触发的事件监听器
    void addVideoStoppedListener(VideoStopEventListener listener);
    void removeVideoStoppedListener(VideoStopEventListener listener);

    // 清空视频缓存触发的事件监听器
    void addImageDataCacheClearListener(ImageDataCacheClearListener listener);
    void removeImageDataCacheClearListener(ImageDataCacheClearListener listener);

    // 视频需要重新绘制时触发的事件监听器
    void addVideoFrameRepaintListener(VideoFrameRepaintListener listener);
    void removeVideoFrameRepaintListener(VideoFrameRepaintListener listener);
}
