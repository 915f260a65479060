/*
 * Filters frames by camera parameters. For every frame in each current range, it looks up the
 * camera state at that frame's time and keeps the frame only if its values fall inside all
 * configured bounds. addSearchCameraParameterTypes installs the bounds and valid() reports whether
 * any are set. search rewrites a VideoSearchResult's ranges into runs of consecutive matching
 * frames. Frames are tested one at a time, so cost grows with the length of each range.
 */
package com.torrerio.videomap.videosearch;

import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.VideoParameters;
import com.torrerio.videomap.caliberation.auxiliarycalibration.CameraParameterType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 每个视频数据有 “FOV_X, FOV_Y, YAW,
 * PITCH, ROLL, X, Y, Z” 这几项相机参数（见 {@link CameraParameterType}
 * 类），通过此类可以对这些相机参数进行搜索。开启、停止搜索方法继承自{@link IVideoSearch}接口，
 * 请详见{@link #valid()}、{@link #search(VideoSearchResult)}方法的文档说明。<br/>
 * 注意，此类支持对多个相机参数的查询，若只查询一个，请使用{@link VideoSearchCameraParameter}类。
 * <p>
 * 举例：搜索海拔范围在100-200之间，经纬度范围在 F-K 之间的视频数据对应的帧。<br/>
 * 第一步，新建类 VideoSearchParameter，results 为 VideoSearchResult 集合。
 *
 * <pre>
 * VideoSearchParameter videoSearchParameter = new VideoSearchParameter();
 *
 * VideoSearchCameraParameter videoSearchCameraParameterX = new VideoSearchCameraParameter(
 * CameraParameterType.X, 114 + 12.0 / 60, 114 + 18.0 / 60);
 * VideoSearchCameraParameter videoSearchCameraParameterY = new VideoSearchCameraParameter(
 * CameraParameterType.Y, 22 + 30.0 / 60, 22 + 36.0 / 60);
 * VideoSearchCameraParameter videoSearchCameraParameterZ = new VideoSearchCameraParameter(
 * CameraParameterType.Z, 100, 200);
 * videoSearchParameter.addSearchCameraParameterTypes(videoSearchCameraParameterX,
 * videoSearchCameraParameterY, videoSearchCameraParameterZ);
 *
 * VideoSearchBuilder videoSearchBuilder = new VideoSearchBuilder(videoManagers);
 * videoSearchBuilder.addVideoSearch(videoSearchParameter);
 * ArrayList &lt;VideoSearchResult&gt; results = videoSearchBuilder.search();
 * </pre>
 *
 * 第二步，遍历 results，将 results.get(i).getVideoTimeRanges() 所包含帧按一定顺序播放生成视频。<br/>
 * </p>
 */
public class VideoSearchParameter implements IVideoSearch {

	/**
	 * Lists the eight parameter types that matches() can test; addSearchCameraParameterTypes
	 * rejects any other type.
	 */
	private static CameraParameterType[] supportedCameraParameterTypes = new CameraParameterType[] {
			CameraParameterType.FOV_X, CameraParameterType.FOV_Y,
			CameraParameterType.YAW, CameraParameterType.PITCH,
			CameraParameterType.ROLL, CameraParameterType.X,
			CameraParameterType.Y, CameraParameterType.Z };
	/**
	 * Every entry must hold for a frame to match; addSearchCameraParameterTypes replaces the list
	 * as a whole rather than appending to it.
	 */
	private ArrayList<VideoSearchCameraParameter> searchCameraParameters = new ArrayList<>();

	/**
	 * 设置相机参数搜索类型，即搜索的对象为哪项参数，如FOV_X, FOV_Y, YAW, PITCH, ROLL, X, Y,
	 * Z等相机参数。<br/>
	 * 如果设置成功，此方法返回true；否则保留之前设置的数据，返回false。
	 *
	 * @param videoSearchCameraParametersTemp
	 * @return
	 */
	public boolean addSearchCameraParameterTypes(VideoSearchCameraParameter... videoSearchCameraParametersTemp) {
		// Every argument is checked before the list is touched, so one bad entry leaves the
		// earlier setting intact. A null entry throws NullPointerException, and calling with no
		// arguments clears the list and makes valid() false.
		ArrayList<Object> supportedTypes = new ArrayList<>();
		Collections.addAll(supportedTypes,
				VideoSearchParameter.getSupportedCameraParameterTypes());
		for (VideoSearchCameraParameter videoSearchCameraParameter : videoSearchCameraParametersTemp) {
			if (!supportedTypes.contains(videoSearchCameraParameter
					.getCameraParameterType())) {
				return false;
			}

			// Bounds must satisfy start strictly below end; a pair such as 100 and 100 is
			// rejected.
			if (!videoSearchCameraParameter.valueValid()) {
				return false;
			}
		}
		searchCameraParameters.clear();
		Collections.addAll(searchCameraParameters, videoSearchCameraParametersTemp);
		return true;
	}

	@Override
	public boolean valid() {
		// Only an empty bound list fails here, since the bounds themselves were checked when they
		// were added.
		return !searchCameraParameters.isEmpty();
	}

	@Override
	public void search(VideoSearchResult videoSearchResult) {
		List<VideoTimeRange> videoTimeRanges = videoSearchResult
				.getVideoTimeRanges();
		// With no earlier ranges, the search covers the whole video, frames 0 to frameCount - 1.
		if (videoTimeRanges.isEmpty()) {
			VideoTimeRange videoTimeRange = new VideoTimeRange(0, videoSearchResult.getFrameCount()-1);
			videoSearchResult.addVideoTimeRanges(videoTimeRange);
			videoTimeRanges = videoSearchResult
					.getVideoTimeRanges();
		}
		VideoManager videoManager = videoSearchResult.getVideoManager();
		VideoParameters videoParameters = videoManager.getVideoParameters();
		List<VideoTimeRange> results = new ArrayList<>();
		for (int j = 0; j < videoTimeRanges.size(); j++) {
			VideoTimeRange videoTimeRangeSource = videoTimeRanges.get(j);
			List<VideoTimeRange> videoTimeRangesTemp = new ArrayList<>();
			for (int i = videoTimeRangeSource.getStartFrameIndex(); i <= videoTimeRangeSource
					.getEndFrameIndex(); i++) {
				// The frame index becomes seconds through the rounded integer frame rate; for
				// example, frame 45 at 30 fps is 1.5 s.
				double time = i * 1.0 / videoSearchResult.getFramesPerSecond();
				VideoParameter videoParameter = videoParameters.get(time);
				// A matching frame extends the run ending at i - 1, or else starts a single-frame
				// run, so matches at 3, 4, 5 and 8 give [3,5] and [8,8]. Because i only rises,
				// only the newest run can end at i - 1.
				if (matches(videoParameter)) {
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
			// Runs from one source range are never merged with runs from another, even when they
			// touch.
			results.addAll(videoTimeRangesTemp);
		}
		// The old ranges are replaced by the matched sub-ranges, stored in the order of their
		// source ranges.
		videoSearchResult.clearVideoTimeRanges();
		videoSearchResult.addVideoTimeRanges(results);
	}

	public static CameraParameterType[] getSupportedCameraParameterTypes() {
		return supportedCameraParameterTypes;
	}

	/**
	 * Tests the frame's calibration model, which is cast to PinHoleCamera, so any other model type
	 * throws ClassCastException. Returns false at the first bound that fails, with both ends
	 * inclusive, and true when every bound holds or none are set.
	 */
	private boolean matches(VideoParameter videoParameter) {
		PinHoleCamera pinHoleCamera = (PinHoleCamera) videoParameter
				.getCalibrationModel();

		for (VideoSearchCameraParameter videoSearchCameraParameter : searchCameraParameters) {
			// Field of view is read from the camera itself, while yaw, pitch, roll and X, Y, Z
			// come from its location.
			if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.FOV_X) {
				if (!(pinHoleCamera.getFovX() >= videoSearchCameraParameter
						.getStartValue()
						&& pinHoleCamera.getFovX() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}
			} else if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.FOV_Y) {
				if (!(pinHoleCamera.getFovY() >= videoSearchCameraParameter
						.getStartValue()
						&& pinHoleCamera.getFovY() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}
			} else if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.YAW) {
				if (!(pinHoleCamera.getCameraLocation().getYaw() >= videoSearchCameraParameter
						.getStartValue()
						&& pinHoleCamera.getCameraLocation().getYaw() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}

			} else if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.PITCH) {
				if (!(pinHoleCamera.getCameraLocation().getPitch() >= videoSearchCameraParameter
						.getStartValue()
						&& pinHoleCamera.getCameraLocation().getPitch() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}

			} else if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.ROLL) {
				if (!(pinHoleCamera.getCameraLocation().getRoll() >= videoSearchCameraParameter
						.getStartValue()
						&& pinHoleCamera.getCameraLocation().getRoll() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}
			} else if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.X) {
				if (!(pinHoleCamera.getCameraLocation().getX() >= videoSearchCameraParameter
						.getStartValue()
						&& pinHoleCamera.getCameraLocation().getX() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}

			} else if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.Y) {
				if (!(pinHoleCamera.getCameraLocation().getY() >= videoSearchCameraParameter
						.getStartValue()
						&& pinHoleCamera.getCameraLocation().getY() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}

			} else if (videoSearchCameraParameter.getCameraParameterType() == CameraParameterType.Z) {
				// Written as two negated tests joined by or, which by De Morgan is the same
				// inclusive range check as the other branches.
				if (!(pinHoleCamera.getCameraLocation().getZ() >= videoSearchCameraParameter
						.getStartValue())
						|| !(pinHoleCamera.getCameraLocation().getZ() <= videoSearchCameraParameter
								.getEndValue())) {
					return false;
				}
			}
		}
		return true;
	}

}
