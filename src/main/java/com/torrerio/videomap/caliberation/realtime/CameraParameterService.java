/*
 * Single shared registry of camera samples grouped by camera id. parseCameraParameter reads the
 * "properties" object of an incoming JSON message, builds a CameraParameter and appends it to that
 * camera's CameraParameters list. getCameraParameter answers from that local list first and only
 * asks the optional extra provider for cameras never parsed. cameraIDField must be set before
 * parsing, because it names the JSON key that holds the id.
 */
package com.torrerio.videomap.caliberation.realtime;

import com.alibaba.fastjson.JSONObject;

import java.util.concurrent.ConcurrentHashMap;

public class CameraParameterService {

	/**
	 * 相机id到该相机参数集合的映射
	 */
	private ConcurrentHashMap<Integer, CameraParameters> cameraParametersMap = new ConcurrentHashMap<>();
	/**
	 * 相机id字段，根据json的不同设置此字段
	 */
	private volatile String cameraIDField;

	/**
	 * Optional fallback; while null, unknown cameras simply yield null.
	 */
	private ICameraParameterExtraProvider cameraParameterExtraProvider;

	public String getCameraIDField() {
		return cameraIDField;
	}

	public void setCameraIDField(String cameraIDField) {
		this.cameraIDField = cameraIDField;
	}

	public void setCameraParameterExtraProvider(ICameraParameterExtraProvider cameraParameterExtraProvider) {
		this.cameraParameterExtraProvider = cameraParameterExtraProvider;
	}

	private CameraParameterService() {

	}

	/**
	 * Created lazily on the first getInstance call.
	 */
	private static CameraParameterService instance = null;

	public static CameraParameterService getInstance() {
		if (CameraParameterService.instance == null) {
			CameraParameterService.instance = new CameraParameterService();
		}
		return CameraParameterService.instance;
	}

	/**
	 * 解析json中"properties"下的相机信息：时间戳、视场角、姿态角和位置信息
	 * 
	 * @param jsonObject
	 */
	public void parseCameraParameter(JSONObject jsonObject) {
		JSONObject jsonProperties = jsonObject.getJSONObject("properties");
		// The key is whatever cameraIDField holds; with fastjson's getIntValue a missing key reads
		// as 0, so such messages all land under camera 0.
		int cameraID = jsonProperties.getIntValue(cameraIDField);
		// The first message for a camera creates its container; later messages reuse it.
		if (!cameraParametersMap.containsKey(cameraID)) {
			cameraParametersMap.put(cameraID, new CameraParameters());
		}
		CameraParameter cameraParameter = new CameraParameter();
		cameraParameter.setTimestamp(jsonProperties.getLongValue("timestamp"));
		cameraParameter.setFovX(jsonProperties.getDouble("fovX"));
		cameraParameter.setFovY(jsonProperties.getDouble("fovY"));

		cameraParameter.setYaw(jsonProperties.getDouble("yaw"));
		cameraParameter.setPitch(jsonProperties.getDouble("pitch"));
		cameraParameter.setRoll(jsonProperties.getDouble("roll"));
		cameraParameter.setX(jsonProperties.getDouble("x"));
		cameraParameter.setY(jsonProperties.getDouble("y"));
		cameraParameter.setZ(jsonProperties.getDouble("z"));
		// Samples are appended in arrival order, and CameraParameters searches them assuming
		// ascending timestamps.
		cameraParametersMap.get(cameraID).addCameraParameter(cameraParameter);
	}

	/**
	 * 根据时间戳和cameraID获取相机参数，本地没有该相机时从额外的提供者获取
	 * 
	 * @param cameraID
	 * @param timestamp
	 * @return
	 */
	public CameraParameter getCameraParameter(int cameraID, long timestamp) {
		// A camera already seen locally never falls through to the provider, even when its own
		// lookup returns null.
		if (this.cameraParametersMap.containsKey(cameraID)) {
			return this.cameraParametersMap.get(cameraID).getCameraParameter(timestamp);
		}
		if (this.cameraParameterExtraProvider != null) {
			return this.cameraParameterExtraProvider.getCameraParameter(cameraID, timestamp);
		}

		// Reached only for an unknown camera with no provider configured.
		System.out.println("this.cameraParametersHashMap size:" + this.cameraParametersMap.size());
		return null;
	}

	/**
	 * 重置寻找索引头为-1，之后重新通过时间戳匹配
	 * 
	 * @param cameraID
	 */
	public void resetCameraParametersHead(int cameraID) {
		// Ids never parsed are ignored, so resetting an unknown camera does nothing.
		if (cameraParametersMap.containsKey(cameraID)) {
			cameraParametersMap.get(cameraID).reset();
		}
	}
}
