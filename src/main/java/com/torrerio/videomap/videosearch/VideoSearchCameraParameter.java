package com.torrerio.videomap.videosearch;

import com.torrerio.videomap.caliberation.auxiliarycalibration.CameraParameterType;

/**
 * 每个视频数据有“FOV_X, FOV_Y, YAW, PITCH, ROLL, X, Y, Z” 这几项相机参数（见{@link CameraParameterType}类），
 * 通过此类可以描述对其中一项相机参数的搜索范围。<br/>
 * 注意，此类的作用是封装对单一相机参数的查询，若查询多个，请使用{@link VideoSearchParameter}类。
 * <p>
 * 举例：搜索海拔范围在100-200之间，经纬度范围在 F-K 之间的视频数据对应的帧。<br/>
 * 第一步，新建类 VideoSearchParameter，results 为 VideoSearchResult 集合。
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
 * ArrayList&lt;VideoSearchResult&gt; results = videoSearchBuilder.search();
 * </pre>
 * 第二步，遍历 results，将 results.get(i).getVideoTimeRanges() 所包含帧按一定顺序播放生成视频。<br/>
 * </p>
 */
public class VideoSearchCameraParameter {

	/**
	 * Only the single type, lower bound and upper bound are held; valueValid checks the bounds but
	 * not the type.
	 */
	private CameraParameterType cameraParameterType;
	private double startValue;
	private double endValue;
	
	/**
	 * 构造一个对{@link VideoManager#getVideoParameters()}中{@link VideoParameters}视频相机参数的封装类，
	 * 利用该类可以搜索视频中某项相机参数的变化。
	 * @param cameraParameterType 想要搜索的视频相机参数成员，如 FOV_X, Z 等。
	 * @param startValue
	 * @param endValue
	 */
	public VideoSearchCameraParameter(CameraParameterType cameraParameterType,
			double startValue, double endValue) {
		this.cameraParameterType = cameraParameterType;
		this.startValue = startValue;
		this.endValue = endValue;
	}

	/**
	 * 获取搜索的类型。
	 * @return
	 */
	public CameraParameterType getCameraParameterType() {
		return cameraParameterType;
	}

	/**
	 * 设置搜索的类型。
	 * @param cameraParameterType
	 */
	public void setCameraParameterType(CameraParameterType cameraParameterType) {
		this.cameraParameterType = cameraParameterType;
	}

	/**
	 * 获取搜索下限。
	 * @return
	 */
	public double getStartValue() {
		return startValue;
	}

	/**
	 * 设置搜索下限。
	 * @param startValue
	 */
	public void setStartValue(double startValue) {
		this.startValue = startValue;
	}

	/**
	 * 获取搜索上限。
	 * @return
	 */
	public double getEndValue() {
		return endValue;
	}

	/**
	 * 设置搜索上限。
	 * @param endValue
	 */
	public void setEndValue(double endValue) {
		this.endValue = endValue;
	}
	
	/**
	 * Requires startValue to be strictly below endValue. Equal bounds are rejected even though
	 * matching treats both ends as inclusive.
	 */
	public boolean valueValid(){
		if(startValue == endValue){
			return false;
		}else if(startValue > endValue){
			return false;
		}
		return true;
	}
}
