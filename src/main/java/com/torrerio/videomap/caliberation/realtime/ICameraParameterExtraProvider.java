/*
 * Fallback source of camera parameters for ids the service holds no samples for.
 */
package com.torrerio.videomap.caliberation.realtime;

public interface ICameraParameterExtraProvider {
	CameraParameter getCameraParameter(int cameraID, long timestamp);
}
