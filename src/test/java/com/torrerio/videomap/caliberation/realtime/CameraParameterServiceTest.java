/*
 * Tests of the real-time pose service and of turning a pose into a keyframe. Poses arrive as JSON
 * objects whose properties map carries the camera ID under a configurable field name. The service
 * files them per camera and reads them by timestamp through a per-camera head that later reads
 * continue from. RealTimeVideoUtilities turns a stored pose into one keyframe, with the camera
 * location projected into the dataset's coordinate system. The service is a shared singleton, so
 * each test sets its ID field first and uses its own camera IDs.
 */
package com.torrerio.videomap.caliberation.realtime;

import com.alibaba.fastjson.JSONObject;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.videomap.TestVideos;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.VideoToolKit;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CameraParameterServiceTest {
	/**
	 * The singleton keeps poses between tests, which is why the camera IDs differ from test to
	 * test.
	 */
	private final CameraParameterService service = CameraParameterService.getInstance();

	private static JSONObject pose(String idField, int cameraId, long timestamp, double yaw) {
		JSONObject properties = new JSONObject();
		// The ID sits under whichever field name the service was told to read.
		properties.put(idField, cameraId);
		properties.put("timestamp", timestamp);
		properties.put("fovX", 50);
		properties.put("fovY", 30);
		properties.put("yaw", yaw);
		properties.put("pitch", -20);
		properties.put("roll", 1);
		properties.put("x", 116.39);
		properties.put("y", 39.9);
		properties.put("z", 35);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("properties", properties);
		return jsonObject;
	}

	@Test
	void posesAreFiledByCameraAndSteppedThroughFromTheTimestamp() {
		service.setCameraIDField("deviceId");
		// Camera 901 gets poses at timestamps 1000, 2000, 3000 and 4000, with yaw 10, 20, 30 and
		// 40.
		for (int i = 1; i <= 4; i++) {
			service.parseCameraParameter(pose("deviceId", 901, i * 1000, i * 10));
		}
		service.parseCameraParameter(pose("deviceId", 902, 1000, 77));
		service.parseCameraParameter(pose("deviceId", 902, 2000, 78));

		// Timestamp 2500 finds the pose at 2000 (yaw 20), the latest one not after it.
		assertEquals(20, service.getCameraParameter(901, 2500).getYaw());
		// Later reads go on from the head, so yaw comes back as 30, then 40, then stays at 40 on
		// the last pose.
		assertEquals(30, service.getCameraParameter(901, 0).getYaw());
		assertEquals(40, service.getCameraParameter(901, 0).getYaw());
		assertEquals(40, service.getCameraParameter(901, 0).getYaw());
		// After the head is reset, timestamp 1500 again finds the pose at 1000, with yaw 10.
		service.resetCameraParametersHead(901);
		assertEquals(10, service.getCameraParameter(901, 1500).getYaw());
		// Camera 902 has its own list and head, unaffected by reads of 901.
		assertEquals(77, service.getCameraParameter(902, 1500).getYaw());
		assertEquals(35, service.getCameraParameter(902, 1500).getZ());

		assertNull(service.getCameraParameter(903, 1500));
		CameraParameter fallback = new CameraParameter();
		// The extra provider is asked only for a camera with no stored pose.
		service.setCameraParameterExtraProvider((cameraID, timestamp) -> cameraID == 903 ? fallback : null);
		try {
			assertSame(fallback, service.getCameraParameter(903, 1500));
		} finally {
			// Cleared in finally, so that the shared singleton does not keep the provider for
			// other tests.
			service.setCameraParameterExtraProvider(null);
		}
	}

	@Test
	void onlineVideosGetAKeyframeFromThePoseInTheDatasetsCoordinates() throws Exception {
		service.setCameraIDField("cameraId");
		service.parseCameraParameter(pose("cameraId", 911, 1000, 45));
		service.parseCameraParameter(pose("cameraId", 911, 2000, 46));
		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(TestVideos.memoryDatasource(), "Online");
		dataset.setPrjCoordSys(PrjCoordSys.fromEPSG(3857));
		VideoManager videoManager = new VideoManager(dataset, VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 10).getPath(), false));

		// The keyframe takes the pose at 1000 (yaw 45), its fields of view and height, and valid
		// bounds 640 wide.
		RealTimeVideoUtilities.fillOnlineVideoParameter(911, 1500, 50, 25, 640, 480, videoManager);
		assertEquals(1, videoManager.getVideoParameters().size());
		VideoParameter keyframe = videoManager.getVideoParameters().getAt(0);
		assertEquals(2.0, keyframe.getTime());
		assertEquals(640, keyframe.getValidBounds().width);
		PinHoleCamera camera = (PinHoleCamera) keyframe.getCalibrationModel();
		assertTrue(camera.isValid());
		assertEquals(50, camera.getFovX(), 1e-9);
		assertEquals(30, camera.getFovY(), 1e-9);
		assertEquals(45, camera.getCameraLocation().getYaw());
		assertEquals(-20, camera.getCameraLocation().getPitch());
		assertEquals(35, camera.getCameraLocation().getZ());
		// EPSG:3857 of 116.39 E, 39.9 N.
		assertEquals(12956475.5, camera.getCameraLocation().getX(), 1);
		assertEquals(4851421.2, camera.getCameraLocation().getY(), 1);

		// Camera 912 has no pose, so no keyframe is added and the count stays at 1.
		RealTimeVideoUtilities.fillOnlineVideoParameter(912, 1500, 75, 25, 640, 480, videoManager);
		assertEquals(1, videoManager.getVideoParameters().size());
	}
}
