package com.torrerio.videomap.videosearch;

import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoToolKit;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

/**
 * 保存视频数据以及该视频数据中包含的帧 (以 {@link VideoTimeRange} 形式存储) 的数据类。
 */
public class VideoSearchResult {
	
	private VideoManager videoManager;
	private ArrayList<VideoTimeRange> videoTimeRanges = new ArrayList<>(); 
	
	private int framesPerSecond = 0;
	/**
	 * Milliseconds per frame, with the fraction kept. At 30 fps it is 33.33.
	 */
	private double timeInterval = 0;
	private int frameCount = 0;
	/**
	 * Set before the capture opens, so a failed open is never retried and the values stay at
	 * whatever it returned.
	 */
	private boolean initialized = false;
	
	/**
	 * 构造一个VideoSearchResult的实例。
	 * @param videoManager
	 */
	public VideoSearchResult(VideoManager videoManager) {
		this.videoManager = videoManager;
	}
	
	/**
	 * 获取搜索到的视频数据。
	 * @return
	 */
	public VideoManager getVideoManager() {
		return videoManager;
	}
	
	/**
	 * 获取搜索到的视频数据中包含帧的信息。
	 * @return
	 */
	public List<VideoTimeRange> getVideoTimeRanges() {
		// Returns a read-only view. Clearing or adding ranges changes what an earlier caller sees.
		return Collections.unmodifiableList(videoTimeRanges);
	}
	
	/**
	 * 获取视频每秒的帧数。
	 * @return
	 */
	public int getFramesPerSecond(){
		loadVideoInfo();
		return framesPerSecond;
	}
	
	/**
	 * 获取帧的时间间隔，单位毫秒。
	 * @return
	 */
	public double getTimeInterval(){
		loadVideoInfo();
		return timeInterval;
	}
	
	/**
	 * 获取帧总数
	 * @return
	 */
	public int getFrameCount(){
		loadVideoInfo();
		return frameCount;
	}
	
	private void loadVideoInfo() {
		if(!initialized){
			initialized = true;
			VideoCapture videoCapture = new VideoCapture();
			videoCapture.open(getVideoManager().getAddress());
			// 5: 帧率属性
			double fps = videoCapture.get(Videoio.CAP_PROP_FPS);
			// fps is rounded for framesPerSecond; timeInterval keeps its fraction, so frame indexes
			// do not drift over long spans. For 29.97 fps that gives 30 and 33.37 ms.
			this.framesPerSecond = (int) Math.round(fps);
			this.timeInterval = 1000.0 / fps;
			// 7: 帧总数属性
			this.frameCount = (int) videoCapture.get(Videoio.CAP_PROP_FRAME_COUNT);
			videoCapture.release();
		}
	}
	
	/**
	 * 添加 videoTimeRanges 到搜索结果。
	 * @param willAddVideoTimeRanges
	 */
	public void addVideoTimeRanges(VideoTimeRange...willAddVideoTimeRanges) {
		videoTimeRanges.addAll(Arrays.asList(willAddVideoTimeRanges));
	}
	
	/**
	 * 添加 videoTimeRanges 到搜索结果。
	 * @param willAddVideoTimeRanges
	 */
	public void addVideoTimeRanges(List<VideoTimeRange> willAddVideoTimeRanges) {
		videoTimeRanges.addAll(willAddVideoTimeRanges);
	}
	
	/**
	 * 从搜索结果中删除指定的videoTimeRange
	 * @param videoTimeRange
	 */
	public void removeVideoTimeRange(VideoTimeRange videoTimeRange){
		videoTimeRanges.remove(videoTimeRange);
	}
	
	/**
	 * 清空搜索结果数据
	 */
	public void clearVideoTimeRanges(){
		videoTimeRanges.clear();
	}
	
	/**
	 * 将帧号转换成视频时间文本
	 * @param frameIndex
	 * @return
	 */
	public String frameIndexToTimeText(int frameIndex){
		// Reads the field directly without calling loadVideoInfo. It is only correct after one of
		// the getters has loaded the video info.
		int second = (int) (frameIndex * 1.0 / framesPerSecond);
		return VideoToolKit.secondToVideoTimeString(second);
	}
}
