/*
 * Filters frames by place. For every frame in each current range, it builds that frame's spatial
 * region from the camera state at that time and keeps the frame if the region intersects the
 * configured one. valid() requires a region whose first part has points. search rewrites the
 * result's ranges into runs of consecutive hits, built the same way as in the camera-parameter
 * filter.
 */
package com.torrerio.videomap.videosearch;

import com.torrerio.data.GeoRegion;
import com.torrerio.data.Geometrist;
import com.torrerio.data.Geometry;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.VideoParameters;
import com.torrerio.videomap.caliberation.VideoToolKit;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>
 * 查询经过 Region 范围内或者与其相交的视频帧对应在时间（帧）轴上的时间段。
 * </p>
 */
public class VideoSearchRange implements IVideoSearch {

	/**
	 * Null until setGeoRegion is called, which leaves valid() false.
	 */
	private GeoRegion geoRegion = null;

	/**
	 * 获取搜索的空间范围，该范围中的视频帧即为查询结果。
	 *
	 * @return 搜索的空间范围
	 */
	public GeoRegion getGeoRegion() {
		return geoRegion;
	}

	/**
	 * 设置搜索的空间范围，该范围中的视频帧即为查询结果。
	 *
	 * @param geoRegion 空间范围属性
	 */
	public void setGeoRegion(GeoRegion geoRegion) {
		this.geoRegion = geoRegion;
	}

	@Override
	public boolean valid() {
		// The short-circuit order keeps getPart(0) from running on a null region or on one with no
		// parts; only the first part's point count is checked.
		return geoRegion != null && geoRegion.getPartCount() > 0
				&& geoRegion.getPart(0).getCount() > 0;
	}

	@Override
	public void search(VideoSearchResult videoSearchResult) {
		List<VideoTimeRange> videoTimeRanges = videoSearchResult
				.getVideoTimeRanges();
		// With no ranges yet, frames 0 to frameCount - 1 are searched.
		if (videoTimeRanges.isEmpty()) {
			VideoTimeRange videoTimeRange = new VideoTimeRange(0, videoSearchResult.getFrameCount()-1);
			videoSearchResult.addVideoTimeRanges(videoTimeRange);
			videoTimeRanges = videoSearchResult
					.getVideoTimeRanges();
		}
		VideoManager videoManager = videoSearchResult.getVideoManager();
		// The cameras are built before their keyframes are projected, as VideoMap.setVideoManager
		// does for the current video.
		videoManager.build();
		VideoParameters videoParameters = videoManager.getVideoParameters();
		List<VideoTimeRange> results = new ArrayList<>();
		for (int j = 0; j < videoTimeRanges.size(); j++) {
			VideoTimeRange videoTimeRangeSource = videoTimeRanges.get(j);
			List<VideoTimeRange> videoTimeRangesTemp = new ArrayList<>();
			for (int i = videoTimeRangeSource.getStartFrameIndex(); i <= videoTimeRangeSource
					.getEndFrameIndex(); i++) {
				// Seconds come from the rounded integer frame rate; for example, frame 60 at 30
				// fps is 2.0 s.
				double time = i * 1.0 / videoSearchResult.getFramesPerSecond();
				VideoParameter videoParameter = videoParameters.get(time);
				GeoRegion spatialRegion = VideoToolKit.getSpatialRegion(videoParameter);
				Geometry intersect = Geometrist.intersect(geoRegion, spatialRegion);
				// Any non-null intersection counts as a hit, however small. A hit extends the run
				// ending at i - 1 or starts a new single-frame run.
				if (intersect != null) {
					if (!videoTimeRangesTemp.isEmpty()) {
						VideoTimeRange videoTimeRangeTemp = null;
						for (VideoTimeRange videoTimeRange : videoTimeRangesTemp) {
							if (videoTimeRange.getEndFrameIndex() + 1 == i) {
								videoTimeRangeTemp = videoTimeRange;
								break;
							}
						}
						if (videoTimeRangeTemp != null) {
							videoTimeRangeTemp.setEndFrameIndex(i);
						} else {
							videoTimeRangeTemp = new VideoTimeRange(i, i);
							videoTimeRangesTemp.add(videoTimeRangeTemp);
						}
					} else {
						VideoTimeRange videoTimeRangeTemp = new VideoTimeRange(
								i, i);
						videoTimeRangesTemp.add(videoTimeRangeTemp);
					}
				}
			}
			// Runs stay grouped by their source range and are not merged across ranges.
			results.addAll(videoTimeRangesTemp);
		}
		videoSearchResult.clearVideoTimeRanges();
		videoSearchResult.addVideoTimeRanges(results);
	}

}
