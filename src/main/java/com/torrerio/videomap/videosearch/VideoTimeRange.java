/*
 * Closed range of frame indexes: both ends belong to it, so [8,8] is a single frame. Only the end
 * can change after construction, and the search filters use this to grow a run frame by frame.
 */
package com.torrerio.videomap.videosearch;

/**
 * 视频时间段数据类，表示时间（帧）轴上某个时间段，包含开始位置和结束位置。以此记录视频中哪些帧有相应的数据。
 */
public class VideoTimeRange {
	private int startFrameIndex;
	private int endFrameIndex;
	
	/**
	 * 构造一个视频数据时间段对象，其中 startFrameIndex/endFrameIndex 以帧索引标识，以此为凭据确定视频中存在哪些数据。
	 * @param startFrameIndex
	 * @param endFrameIndex
	 */
	public VideoTimeRange(int startFrameIndex, int endFrameIndex) {
		this.startFrameIndex = startFrameIndex;
		this.endFrameIndex = endFrameIndex;
	}
	
	/**
	 * 获取时间段的起始帧索引。
	 * @return
	 */
	public int getStartFrameIndex() {
		return startFrameIndex;
	}

	/**
	 * 设置时间段的结束帧索引。
	 * @param endFrameIndex
	 */
	public void setEndFrameIndex(int endFrameIndex) {
		this.endFrameIndex = endFrameIndex;
	}
	
	/**
	 * 获取时间段的结束帧索引。
	 * @return
	 */
	public int getEndFrameIndex() {
		return endFrameIndex;
	}
}
