package com.torrerio.videomap.videosearch;

import com.torrerio.videomap.caliberation.VideoManager;

/**
 * <p>
 * 按时间搜索的类，继承自 {@link IVideoSearch}，实现了该接口的{@link #valid()}、 {@link #search(VideoSearchResult)} 方法。<br/>
 * </p>
 * <p>
 * 举例：搜索某天 9:00~12:00 之间的视频数据对应的帧。<br/>
 * 第一步，新建类 VideoSearchTime，results 为 VideoSearchResult 集合。
 * <pre>
 * VideoSearchTime videoSearchTime = new VideoSearchTime();
 * videoSearchTime.setStartTime(minDate.getTime().getTime());
 * videoSearchTime.setEndTime(maxDate.getTime().getTime());
 *
 * VideoSearchBuilder videoSearchBuilder = new VideoSearchBuilder(videoManagers);
 * videoSearchBuilder.addVideoSearch(videoSearchTime);
 * ArrayList&lt;VideoSearchResult&gt; results = videoSearchBuilder.search();
 * </pre>
 * 第二步，遍历 results，将 results.get(i).getVideoTimeRanges() 所包含帧按一定顺序播放生成视频。<br/>
 * </p>
 */
public class VideoSearchTime implements IVideoSearch {

	private long startTime = 0;
	private long endTime = 0;

	/**
	 * 获取搜索的开始时间。
	 *
	 * @return 搜索的开始时间
	 */
	public long getStartTime() {
		return startTime;
	}

	/**
	 * 设置搜索的开始时间（毫秒时间戳），例如传参 date.getTime().getTime()。
	 *
	 * @param startTime 搜索的开始时间
	 */
	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	/**
	 * 获取搜索的结束时间。
	 *
	 * @return 搜索的结束时间
	 */
	public long getEndTime() {
		return endTime;
	}

	/**
	 * 设置搜索的结束时间（毫秒时间戳），例如传参 date.getTime().getTime()。
	 *
	 * @param endTime 搜索的结束时间
	 */
	public void setEndTime(long endTime) {
		this.endTime = endTime;
	}

	@Override
	public boolean valid() {
		// Requires 0 <= startTime < endTime, in millisecond timestamps.
		if (startTime == endTime) {
			return false;
		} else if (startTime > endTime) {
			return false;
		} else if (startTime < 0) {
			return false;
		}
		return true;
	}

	@Override
	public void search(VideoSearchResult videoSearchResult) {
		VideoManager videoManager = videoSearchResult.getVideoManager();
		// Videos without a start or end time are left without ranges, so the builder drops them.
		if(videoManager.getStartTime() != null && videoManager.getEndTime() != null){
			long videoStartTime = videoManager.getStartTime().getTime();
			// Intersects the video's time span with the searched span; both ends are inclusive.
			long[] intersection = intersect(videoStartTime, videoManager.getEndTime().getTime(), startTime, endTime);
			if(intersection != null){
				double timeInterval = videoSearchResult.getTimeInterval();
				// This search adds a range and does not intersect with existing ones. The builder
				// always runs it first, when no ranges exist yet.
				VideoTimeRange videoTimeRange = new VideoTimeRange(toFrameIndex(
						intersection[0], videoStartTime, timeInterval),
						toFrameIndex(intersection[1], videoStartTime, timeInterval));
				videoSearchResult.addVideoTimeRanges(videoTimeRange);
			}
		}
	}

	/**
	 * 求区间交集。如{2,5},{3,6}返回{3,5}; 若区间无交集或输入有问题，返回null
	 *
	 * @param start1
	 * @param end1
	 * @param start2
	 * @param end2
	 * @return
	 */
	private long[] intersect(long start1, long end1, long start2, long end2) {
		if (end1 >= start2 && end2 >= start1) {
			long intersectionStart = Math.max(start1, start2);
			long intersectionEnd = Math.min(end1, end2);
			return new long[] { intersectionStart, intersectionEnd };
		}
		return null;
	}

	/**
	 * 将视频中的某个时间转换成帧索引
	 *
	 * @param time
	 * @param videoStartTime
	 * @param timeInterval 帧的时间间隔，单位毫秒
	 * @return
	 */
	private int toFrameIndex(long time, long videoStartTime, double timeInterval) {
		if (time == videoStartTime) {
			return 0;
		} else {
			long allTimeInterval = time - videoStartTime;
			return (int) (allTimeInterval * 1.0 / timeInterval);
		}
	}

}
