package com.torrerio.videomap;

import com.torrerio.data.Datasource;
import com.torrerio.data.DatasourceConnectionInfo;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.EngineType;
import com.torrerio.data.Workspace;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.VideoToolKit;

import com.torrerio.data.Point3D;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.videoio.VideoWriter;

/**
 * The host's part for tests: OpenCV, an in-memory workspace and datasource, small MJPG clips and
 * video datasets whose records carry a calibrated camera.
 */
public final class TestVideos {
	public static final int WIDTH = 320;
	public static final int HEIGHT = 240;

	static {
		nu.pattern.OpenCV.loadLocally();
	}

	private TestVideos() {
	}

	public static Datasource datasource(EngineType engineType, String server) {
		Workspace workspace = new Workspace();
		return workspace.getDatasources().create(new DatasourceConnectionInfo(server, engineType, "videos"));
	}

	public static Datasource memoryDatasource() {
		return datasource(EngineType.MEMORY, "memory");
	}

	/**
	 * Writes a clip of solid frames whose blue value is the frame index times 10.
	 */
	public static File writeClip(int frames, double fps) throws IOException {
		Scalar[] colours = new Scalar[frames];
		for (int i = 0; i < frames; i++) {
			colours[i] = new Scalar(i * 10 % 256, 80, 160);
		}
		return writeClip(fps, colours);
	}

	/**
	 * Writes a clip of one solid frame per BGR colour.
	 */
	public static File writeClip(double fps, Scalar... colours) throws IOException {
		// A name without a run of digits, which OpenCV would first try as an image sequence.
		File file = new File(tempDirectory(), "clip.avi");
		file.deleteOnExit();
		VideoWriter writer = new VideoWriter(file.getPath(), VideoWriter.fourcc('M', 'J', 'P', 'G'), fps, new Size(WIDTH, HEIGHT), true);
		for (Scalar colour : colours) {
			writer.write(new Mat(HEIGHT, WIDTH, CvType.CV_8UC3, colour));
		}
		writer.release();
		return file;
	}

	public static File tempDirectory() throws IOException {
		File directory = Files.createTempDirectory("videos").toFile();
		directory.deleteOnExit();
		return directory;
	}

	/**
	 * A camera 40 m up at (1000, 2000), looking along yaw with pitch -30 and a 60 degree field of
	 * view.
	 */
	public static PinHoleCamera camera(double yaw) {
		PinHoleCamera camera = new PinHoleCamera(WIDTH, HEIGHT);
		camera.setCustomIntrinsic(true);
		camera.setCustomExtrinsic(true);
		camera.setFovX(60);
		camera.setFovY(camera.fyToFOVy(camera.fovXToFx(60)));
		camera.setCenterX(WIDTH / 2.0);
		camera.setCenterY(HEIGHT / 2.0);
		camera.getCameraLocation().setX(1000);
		camera.getCameraLocation().setY(2000);
		camera.getCameraLocation().setZ(40);
		camera.getCameraLocation().setYaw(yaw);
		camera.getCameraLocation().setPitch(-30);
		camera.build();
		return camera;
	}

	/**
	 * Ground points, at whole metres on z = 0, that the camera sees over the near three quarters of
	 * its view: one under every 40th column and 30th row.
	 */
	public static List<Point3D> groundGrid(PinHoleCamera camera) {
		List<Point3D> points = new ArrayList<>();
		for (int u = 20; u < WIDTH; u += 40) {
			for (int v = 75; v < HEIGHT; v += 30) {
				Point3D ground = camera.toSpatialCoordinate(new Point(u, v));
				points.add(new Point3D(Math.rint(ground.getX()), Math.rint(ground.getY()), 0));
			}
		}
		return points;
	}

	public static VideoParameter keyframe(double time, PinHoleCamera camera) {
		VideoParameter videoParameter = new VideoParameter();
		videoParameter.setTime(time);
		videoParameter.setVideoWidth(WIDTH);
		videoParameter.setVideoHeight(HEIGHT);
		videoParameter.setValidBounds(new Rectangle(0, 0, WIDTH, HEIGHT));
		videoParameter.setCalibrationModel(camera);
		return videoParameter;
	}

	/**
	 * Adds a clip to the dataset and stores a calibrated keyframe at the given time; returns the id.
	 */
	public static int addCalibratedVideo(DatasetVector dataset, File clip, double time, double yaw) {
		int id = VideoToolKit.addNewVideo(dataset, clip.getPath(), false);
		VideoManager videoManager = new VideoManager(dataset, id);
		videoManager.getVideoParameters().add(keyframe(time, camera(yaw)));
		videoManager.save();
		return id;
	}
}
