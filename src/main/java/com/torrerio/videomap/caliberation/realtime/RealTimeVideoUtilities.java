/*
 * Turns the camera sample matching a video frame into a pin-hole calibration model and records it
 * on a VideoManager. The sample comes from CameraParameterService, its field of view and attitude
 * go straight into the camera, and its x/y are reprojected from WGS84 into the dataset's
 * coordinate system. One VideoParameter is appended per successful call.
 */
package com.torrerio.videomap.caliberation.realtime;

import com.torrerio.data.CoordSysTransMethod;
import com.torrerio.data.CoordSysTransParameter;
import com.torrerio.data.CoordSysTranslator;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;

import java.awt.Rectangle;

/**
 * 实时视频转小孔模型信息工具类
 * 
 */
public class RealTimeVideoUtilities {

	/**
	 * Coordinate system of the x/y values in incoming JSON.
	 */
	private static final PrjCoordSys wgs84CoordSys = PrjCoordSys.fromEPSG(4326);

	private RealTimeVideoUtilities() {

	}

	/**
	 * 填充小孔模型信息和每帧时间
	 * 
	 * @param cameraID
	 *            相机id
	 * @param timestamp
	 *            当前帧的时间戳
	 * @param frameCount
	 *            当前帧序号
	 * @param fps
	 *            帧率
	 * @param videoWidth
	 *            实时视频的宽度
	 * @param videoHeight
	 *            实时视频的高度
	 * @param videoManager
	 *            {@link VideoManager}
	 */
	public static void fillOnlineVideoParameter(int cameraID, long timestamp,int frameCount,int fps,int videoWidth, int videoHeight,
			VideoManager videoManager) {

		// For a locally tracked camera each call after the first match advances that camera's
		// cursor by one sample.
		CameraParameter cameraParameter = CameraParameterService.getInstance().getCameraParameter(cameraID, timestamp);

		// Without a sample this frame adds nothing to the manager.
		if (cameraParameter == null) {
			return;
		}

		VideoParameter videoParameter = new VideoParameter();
		// Frame time in seconds, e.g. frame 75 at 25 fps gives 3.0; multiplying by 1.0 avoids
		// integer division, and fps 0 gives Infinity or NaN.
		videoParameter.setTime(frameCount * 1.0/fps);
		videoParameter.setVideoHeight(videoHeight);
		videoParameter.setVideoWidth(videoWidth);
		videoParameter.setValidBounds(new Rectangle(0, 0, videoWidth, videoHeight));
		PinHoleCamera pinHoleCamera = new PinHoleCamera(videoWidth, videoHeight);
		pinHoleCamera.setCustomExtrinsic(true);
		pinHoleCamera.setCustomIntrinsic(true);
		pinHoleCamera.setFovX(cameraParameter.getFovX());
		pinHoleCamera.setFovY(cameraParameter.getFovY());
		// Principal point at the image centre, e.g. 1920x1080 gives (960.0, 540.0).
		pinHoleCamera.setCenterX(videoWidth / 2.0);
		pinHoleCamera.setCenterY(videoHeight / 2.0);

		pinHoleCamera.getCameraLocation().setYaw(cameraParameter.getYaw());

		pinHoleCamera.getCameraLocation().setPitch(cameraParameter.getPitch());
		pinHoleCamera.getCameraLocation().setRoll(cameraParameter.getRoll());

		Point2D srcPoint = new Point2D(cameraParameter.getX(), cameraParameter.getY());
		Point2Ds srcPoints = new Point2Ds();
		srcPoints.add(srcPoint);
		// Converts the point in place inside srcPoints, using geocentric translation with default
		// parameters; z is not part of this conversion.
		CoordSysTranslator.convert(srcPoints, wgs84CoordSys, videoManager.getDataset().getPrjCoordSys(),
				new CoordSysTransParameter(), CoordSysTransMethod.MTH_GEOCENTRIC_TRANSLATION);
		pinHoleCamera.getCameraLocation().setX(srcPoints.getItem(0).x);
		pinHoleCamera.getCameraLocation().setY(srcPoints.getItem(0).y);
		pinHoleCamera.getCameraLocation().setZ(cameraParameter.getZ());
		// Called only after every intrinsic and extrinsic value above has been set.
		pinHoleCamera.build();
		videoParameter.setCalibrationModel(pinHoleCamera);

		// Appended, so repeated calls accumulate one entry per frame.
		videoManager.getVideoParameters().add(videoParameter);

	}

}
