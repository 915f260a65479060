/*
 * Runs the library end to end as a host program would. It writes a short clip and stores it as a
 * record in an in-memory video dataset. It calibrates the record's first keyframe camera from
 * control points and saves it, then reads it back through a second manager to convert a ground
 * point to a pixel and back. The same dataset then feeds a yaw search and a flat scene. OpenCV is
 * loaded before the clip is written, and the workspace exists before the datasource and the scene
 * that use it.
 */
package com.torrerio.videomap.example;

import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.DatasourceConnectionInfo;
import com.torrerio.data.EngineType;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.Point3D;
import com.torrerio.data.Workspace;
import com.torrerio.realspace.LayerVideoDataset;
import com.torrerio.realspace.SceneType;
import com.torrerio.videomap.caliberation.CalibrationPoint;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.VideoToolKit;
import com.torrerio.videomap.caliberation.auxiliarycalibration.CameraParameterType;
import com.torrerio.videomap.scene.VideoManagers;
import com.torrerio.videomap.scene.VideoMap;
import com.torrerio.videomap.scene.VideoMapControl;
import com.torrerio.videomap.videosearch.VideoSearchBuilder;
import com.torrerio.videomap.videosearch.VideoSearchCameraParameter;
import com.torrerio.videomap.videosearch.VideoSearchParameter;
import com.torrerio.videomap.videosearch.VideoSearchResult;
import com.torrerio.videomap.videosearch.VideoTimeRange;

import java.awt.Point;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.videoio.VideoWriter;

/**
 * Uses the library as a host program would: a video dataset, a calibrated camera, a coordinate
 * conversion, a search and a scene. Control points are "u,v,x,y,z" arguments (pixel y counted from
 * the bottom), or the built-in ones of a camera 40 m above (1000, 2000).
 */
public class VideoMapExample {
	private static final int WIDTH = 320;
	private static final int HEIGHT = 240;
	/**
	 * Seven built-in control points in u,v,x,y,z form; the last two lie above the ground, at
	 * heights 4 and 2.
	 */
	private static final String[] BUILT_IN_POINTS = {"207,151,1060,2070,0", "17,134,1000,2090,0", "124,183,1050,2120,0",
			"188,187,1080,2110,0", "66,165,1020,2110,0", "138,175,1045,2095,4", "197,176,1070,2090,2"};

	public static void main(String[] args) throws Exception {
		// The host's part: OpenCV, an in-memory workspace and datasource, a small clip.
		nu.pattern.OpenCV.loadLocally();
		Workspace workspace = new Workspace();
		Datasource datasource = workspace.getDatasources().create(new DatasourceConnectionInfo("memory", EngineType.MEMORY, "example"));
		File clip = new File(Files.createTempDirectory("videomap").toFile(), "example.avi");
		// The file is registered before its directory, and deleteOnExit removes entries in reverse
		// order of registration, so the file goes first and the then empty directory can be
		// deleted.
		clip.deleteOnExit();
		clip.getParentFile().deleteOnExit();
		// Twenty MJPG frames at 10 frames per second make a two second clip of 320 by 240; the
		// blue value steps by 10 each frame, from 0 to 190.
		VideoWriter writer = new VideoWriter(clip.getPath(), VideoWriter.fourcc('M', 'J', 'P', 'G'), 10, new Size(WIDTH, HEIGHT), true);
		for (int i = 0; i < 20; i++) {
			writer.write(new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, new Scalar(i * 10, 90, 160)));
		}
		writer.release();

		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(datasource, "Videos");
		int id = VideoToolKit.addNewVideo(dataset, clip.getPath(), true);
		System.out.println("video record " + id + " in dataset " + dataset.getName() + ": " + VideoToolKit.getVideoName(dataset, id));

		ArrayList<CalibrationPoint> points = new ArrayList<>();
		// Four or more arguments replace the built-in points, and fewer are ignored; each text
		// needs five comma-separated numbers, or the split and parse calls throw.
		for (String text : args.length >= 4 ? args : BUILT_IN_POINTS) {
			String[] values = text.split(",");
			points.add(new CalibrationPoint(new Point(Integer.parseInt(values[0]), Integer.parseInt(values[1])),
					new Point3D(Double.parseDouble(values[2]), Double.parseDouble(values[3]), Double.parseDouble(values[4]))));
		}
		VideoManager videoManager = new VideoManager(dataset, id);
		VideoParameter keyframe = videoManager.getVideoParameters().getAt(0);
		// The cast expects the first keyframe's model to be a PinHoleCamera; any other model
		// raises ClassCastException.
		PinHoleCamera camera = (PinHoleCamera) keyframe.getCalibrationModel();
		// The lens's field of view is known; the pose comes from the control points.
		camera.setCustomIntrinsic(true);
		camera.setFovX(60);
		// The focal length derived from the 60 degree horizontal view is turned into the vertical
		// view, so both axes share one focal length; the principal point is the frame centre,
		// (160, 120).
		camera.setFovY(camera.fyToFOVy(camera.fovXToFx(60)));
		camera.setCenterX(WIDTH / 2.0);
		camera.setCenterY(HEIGHT / 2.0);
		camera.setCalibrationPoints(points);
		// build comes last, after the intrinsics and the control points are all set.
		camera.build();
		System.out.println("calibrated " + camera.getCameraLocation());
		System.out.println("saved: " + videoManager.save());

		// A second manager over the same record shows what save stored, and its parameters are
		// built before the conversions use them.
		VideoManager reloaded = new VideoManager(dataset, id);
		reloaded.build();
		GeoPoint ground = new GeoPoint(1050, 2100);
		// The pixel is in frame rows counted from the top.
		GeoPoint pixel = (GeoPoint) VideoToolKit.toVideoCoordinate(reloaded.getVideoParameters(), ground, 0);
		// Converting the pixel back lets the printout compare the result with the starting ground
		// point (1050, 2100).
		GeoPoint back = (GeoPoint) VideoToolKit.toSpatialCoordinate(reloaded.getVideoParameters(), pixel, 0);
		System.out.println("ground (1050, 2100) -> pixel (" + pixel.getX() + ", " + pixel.getY() + ") -> ground (" + back.getX() + ", " + back.getY() + ")");

		VideoSearchParameter byYaw = new VideoSearchParameter();
		// Only frames whose yaw falls between 20 and 40 are matched; each result lists the frame
		// ranges found in one video record.
		byYaw.addSearchCameraParameterTypes(new VideoSearchCameraParameter(CameraParameterType.YAW, 20, 40));
		for (VideoSearchResult result : new VideoSearchBuilder(new VideoManagers(dataset)).addVideoSearch(byYaw).search()) {
			for (VideoTimeRange range : result.getVideoTimeRanges()) {
				System.out.println("yaw 20..40 in " + VideoToolKit.getVideoCaption(result.getVideoManager()) + ": "
						+ result.frameIndexToTimeText(range.getStartFrameIndex()) + " - " + result.frameIndexToTimeText(range.getEndFrameIndex()));
			}
		}

		VideoMapControl control = new VideoMapControl(SceneType.FLAT);
		VideoMap videoMap = control.getVideoMap();
		// The workspace is set on the map before the video dataset layer is added to it.
		videoMap.setWorkspace(workspace);
		videoMap.getLayers().add(new LayerVideoDataset(dataset, dataset.getName()));
		System.out.println("scene shows layer " + videoMap.getActiveVideoLayer().getName() + ", current video record "
				+ videoMap.getVideoManager().getId());
	}
}
