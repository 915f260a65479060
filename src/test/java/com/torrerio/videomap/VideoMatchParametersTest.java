/*
 * Checks VideoMatchParameters on key entries built from a known pinhole camera. It covers the
 * homography and OpenCV mappings between pixels and ground, calibration from control points with
 * and without outliers, and the text stretch measures. It also covers the ground outline of a
 * clip, warping a frame onto a map, match points made from a custom camera, and the manager's
 * angle and translation helpers. Expected values come from the same PinHoleCamera, so each check
 * compares two routes to one answer within a small tolerance.
 */
package com.torrerio.videomap;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.Point3D;
import com.torrerio.data.Rectangle2D;
import com.torrerio.ui.MapControl;
import com.torrerio.videomap.caliberation.PinHoleCamera;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoMatchParametersTest {
	static final int W = TestVideos.WIDTH;
	static final int H = TestVideos.HEIGHT;
	/**
	 * Ground points that TestVideos.camera(30) sees.
	 */
	static final double[][] GROUND = {{1030, 2060}, {1050, 2080}, {1020, 2090}, {1070, 2070}, {1040, 2110}, {1005, 2070}};

	/**
	 * A key entry whose match points are the ground points and their pixels in the given camera,
	 * rows counted from the top.
	 */
	static VideoMatchParameters entry(PinHoleCamera camera, int frame, int algorithm) {
		// Projects each GROUND point through the camera and stores ground, pixel and a zero height
		// side by side, so index i in each list refers to the same point.
		ArrayList<Point2D> map = new ArrayList<>();
		ArrayList<Point2D> video = new ArrayList<>();
		ArrayList<Double> heights = new ArrayList<>();
		for (double[] ground : GROUND) {
			Point pixel = camera.toVideoCoordinate(new Point2D(ground[0], ground[1]));
			map.add(new Point2D(ground[0], ground[1]));
			video.add(new Point2D(pixel.x, pixel.y));
			heights.add(0.0);
		}
		VideoMatchParameters videoMatchParameters = new VideoMatchParameters();
		videoMatchParameters.setMapMatchPointArrayList(map);
		videoMatchParameters.setVideoMatchPointArrayList(video);
		videoMatchParameters.setObjectHeightArrayList(heights);
		videoMatchParameters.setVideoTrueBounds(new Rectangle(0, 0, W, H));
		videoMatchParameters.setVideoValidBounds(new Rectangle(0, 0, W, H));
		videoMatchParameters.setCurrentFrame(frame);
		// Time is the frame times 40, so frame 10 gets 400.
		videoMatchParameters.setTime(frame * 40);
		videoMatchParameters.setVideoAlgorithm(algorithm);
		// reset is called after all setters; tests that change a setting later call it again.
		videoMatchParameters.reset();
		return videoMatchParameters;
	}

	/**
	 * Builds the 3 by 3 intrinsic matrix from the camera: focal lengths on the diagonal, the
	 * principal point in the last column and 1 in the corner; for the test camera the principal
	 * point is (160, 120).
	 */
	static Mat intrinsic(PinHoleCamera camera) {
		Mat matrix = Mat.zeros(3, 3, CvType.CV_64FC1);
		matrix.put(0, 0, camera.fovXToFx(camera.getFovX()));
		matrix.put(1, 1, camera.fovYToFy(camera.getFovY()));
		matrix.put(0, 2, camera.getCenterX());
		matrix.put(1, 2, camera.getCenterY());
		matrix.put(2, 2, 1);
		return matrix;
	}

	private static void assertNear(double x, double y, double[] actual, double tolerance) {
		assertEquals(x, actual[0], tolerance);
		assertEquals(y, actual[1], tolerance);
	}

	@Test
	void groundMatchPointsConvertThroughTheHomographies() {
		PinHoleCamera camera = TestVideos.camera(30);
		VideoMatchParameters homography = entry(camera, 0, 0);
		// Algorithm 0 makes no OpenCV camera, so conversions use the match points alone.
		assertNull(homography.getVideoOpenCVParameters());
		Point pixel = camera.toVideoCoordinate(new Point2D(1060, 2100));
		// The 1.5 tolerance allows for toVideoCoordinate returning whole pixels.
		assertNear(1060, 2100, homography.convertToWorld(pixel.x, pixel.y), 1.5);
		assertNear(pixel.x, pixel.y, homography.convertToPixel(1060, 2100), 1);
		Point2D world = homography.convertToWorldPoint(pixel.x, pixel.y);
		assertNear(1060, 2100, new double[]{world.getX(), world.getY()}, 1.5);

		// Fewer than four ground points: no mapping at all.
		VideoMatchParameters tooFew = entry(camera, 0, 0);
		// Three of the six points get height 2, leaving three on the ground.
		tooFew.setObjectHeightArrayList(new ArrayList<>(Arrays.asList(0.0, 0.0, 0.0, 2.0, 2.0, 2.0)));
		tooFew.reset();
		assertNull(tooFew.convertToWorldPoint(pixel.x, pixel.y));
		// Without a mapping, convertToWorld returns (0, 0) while convertToWorldPoint returns null.
		assertNear(0, 0, tooFew.convertToWorld(pixel.x, pixel.y), 0);

		// Algorithm 1 with the lens known: the OpenCV camera, whose pose comes from the points.
		VideoMatchParameters openCV = entry(camera, 0, 1);
		// The custom intrinsic flag and matrix are set before reset, and the OpenCV camera exists
		// after it.
		openCV.setUseCustomIntrinsic(true);
		openCV.setCameraMatrix(intrinsic(camera));
		openCV.reset();
		assertNotNull(openCV.getVideoOpenCVParameters());
		assertNear(1060, 2100, openCV.convertToWorld(pixel.x, pixel.y), 1.5);
		// A point 5 above the ground checks that height enters the projection, compared with the
		// pinhole camera within one pixel.
		java.awt.geom.Point2D top = openCV.convertToPixel(new Point3D(1060, 2100, 5));
		Point cameraTop = camera.toVideoCoordinate(new Point3D(1060, 2100, 5));
		assertEquals(cameraTop.x, top.getX(), 1);
		assertEquals(cameraTop.y, top.getY(), 1);
		// The intrinsic text starts with the fx that the matrix was given.
		assertTrue(openCV.getVideoOpenCVParameters().displayIntrinsicParameters().startsWith("Fx: " + camera.fovXToFx(camera.getFovX())));
	}

	@Test
	void theOpenCvCameraCalibratesFromControlPoints() {
		PinHoleCamera camera = TestVideos.camera(30);
		ArrayList<Point3> objectPoints = new ArrayList<>();
		ArrayList<org.opencv.core.Point> imagePoints = new ArrayList<>();
		// groundGrid gives 8 columns (u 20 to 300) by 6 rows (v 75 to 225), 48 points, all at z 0.
		for (Point3D ground : TestVideos.groundGrid(camera)) {
			Point pixel = camera.toVideoCoordinate(ground);
			objectPoints.add(new Point3(ground.getX(), ground.getY(), 0));
			imagePoints.add(new org.opencv.core.Point(pixel.x, pixel.y));
		}
		VideoOpenCVParameters openCV = new VideoOpenCVParameters();
		openCV.calibrateCamera(objectPoints, imagePoints, new Size(W, H));
		assertTrue(openCV.displayIntrinsicParameters().startsWith("Fx: "));
		// Mode 0 solves the pose from all points; each reprojected point must land within 3
		// pixels.
		openCV.calculateExtrinsic(objectPoints, imagePoints, 0);
		for (int i = 0; i < objectPoints.size(); i++) {
			Point2D pixel = openCV.convertToPixel(new Point3D(objectPoints.get(i).x, objectPoints.get(i).y, 0));
			assertEquals(imagePoints.get(i).x, pixel.getX(), 3);
			assertEquals(imagePoints.get(i).y, pixel.getY(), 3);
		}

		// RANSAC (mode 1) finds the pose of the good points past a third of wrong ones.
		ArrayList<org.opencv.core.Point> wrong = new ArrayList<>(imagePoints);
		// Shifts points 0, 3, 6 and so on by (+50, -30), which moves 16 of the 48 points.
		for (int i = 0; i < wrong.size(); i += 3) {
			wrong.set(i, new org.opencv.core.Point(wrong.get(i).x + 50, wrong.get(i).y - 30));
		}
		openCV.calculateExtrinsic(objectPoints, wrong, 1);
		// Only the untouched points are checked, starting at index 1 in steps of 3.
		for (int i = 1; i < objectPoints.size(); i += 3) {
			Point2D pixel = openCV.convertToPixel(new Point3D(objectPoints.get(i).x, objectPoints.get(i).y, 0));
			assertEquals(imagePoints.get(i).x, pixel.getX(), 3);
			assertEquals(imagePoints.get(i).y, pixel.getY(), 3);
		}

		// Points off the ground with no intrinsic guess: calibration fails and leaves no matrix.
		objectPoints.set(0, new Point3(objectPoints.get(0).x, objectPoints.get(0).y, 5));
		VideoOpenCVParameters failed = new VideoOpenCVParameters();
		failed.calibrateCamera(objectPoints, imagePoints, new Size(W, H));
		assertNull(failed.getCameraMatrix());
	}

	@Test
	void textStretchIsMeasuredUpAColumnAndAlongARow() {
		// Higher rows see farther ground, so the vertical scale grows; along a row it stays.
		VideoMatchParameters videoMatchParameters = entry(TestVideos.camera(30), 0, 0);
		videoMatchParameters.calculateCameraRatio();
		assertEquals(2, videoMatchParameters.getVerticalTextIncrease());
		assertTrue(videoMatchParameters.getVerticalPercentage() > 0.05);
		assertEquals(0, videoMatchParameters.getHorizontalPercentage(), 0.01);
	}

	@Test
	void resetOutlinesTheClipOnTheGroundAndFramesWarpOntoTheMap() {
		PinHoleCamera camera = TestVideos.camera(30);
		VideoMatchParameters videoMatchParameters = entry(camera, 0, 0);
		// Without a clip: the valid bounds grown by 10 pixels.
		Point2D corner = videoMatchParameters.getGeometeryPointArrayList().get(2);
		double[] expected = videoMatchParameters.convertToWorld(W + 10, H + 10);
		assertNear(expected[0], expected[1], new double[]{corner.getX(), corner.getY()}, 1e-6);

		ArrayList<java.awt.geom.Point2D> clip = new ArrayList<>();
		clip.add(new Point(40, 100));
		// The clip reaches x 400, past the 320 wide frame, so its intersection with the valid
		// bounds must be cut back.
		clip.add(new Point(400, 100));
		clip.add(new Point(400, 200));
		clip.add(new Point(40, 200));
		videoMatchParameters.setClipPoint2DS(clip);
		videoMatchParameters.reset();
		assertEquals(4, videoMatchParameters.getGeometeryPointArrayList().size());
		for (Point2D point : videoMatchParameters.getClipPointIntersection()) {
			assertTrue(point.getX() <= W, "the clip is cut to the valid bounds");
		}
		// The centre is recomputed for the new outline and must lie inside its x range.
		videoMatchParameters.reCalculateCenterPoint();
		Point2D center = videoMatchParameters.getCenterPoint();
		double left = Double.MAX_VALUE, right = -Double.MAX_VALUE;
		for (Point2D point : videoMatchParameters.getGeometeryPointArrayList()) {
			left = Math.min(left, point.getX());
			right = Math.max(right, point.getX());
		}
		assertTrue(center.getX() > left && center.getX() < right);

		// Dropping the clip and resetting restores the full-frame outline before warping.
		videoMatchParameters.resetClipBounds();
		videoMatchParameters.reset();
		MapControl mapControl = new MapControl();
		// The view covers 500 by 500 map units on a 300 by 300 image, about 1.67 units a pixel,
		// with the camera at (1000, 2000) inside it.
		mapControl.getMap().setViewBounds(new Rectangle2D(900, 1950, 1400, 2450));
		mapControl.getMap().setImageSize(new Dimension(300, 300));
		Mat frame = new Mat(H, W, CvType.CV_8UC3, new Scalar(128, 128, 128));
		// In BGR, the top quarter (rows 0 to 59) is red and the bottom quarter (rows 180 to 239)
		// is blue, with grey between.
		frame.rowRange(0, H / 4).setTo(new Scalar(0, 0, 255));
		frame.rowRange(H * 3 / 4, H).setTo(new Scalar(255, 0, 0));
		BufferedImage image = new BufferedImage(300, 300, BufferedImage.TYPE_3BYTE_BGR);
		videoMatchParameters.convertImageToMap(frame, image, mapControl);
		Point cameraPixel = mapControl.getMap().mapToPixel(new Point2D(1000, 2000));
		// getRGB gives red as 0xFF0000 and blue as 0x0000FF, so red pixels must average more than
		// 20 pixels farther from the camera than blue ones.
		assertTrue(meanDistance(image, 0xFF0000, cameraPixel) > meanDistance(image, 0x0000FF, cameraPixel) + 20,
				"the top rows lie farther from the camera than the bottom rows");
	}

	/**
	 * The mean distance of one colour's pixels from a map pixel.
	 */
	private static double meanDistance(BufferedImage image, int rgb, Point from) {
		double sum = 0;
		int count = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				// The mask drops the alpha byte that getRGB adds.
				if ((image.getRGB(x, y) & 0xFFFFFF) == rgb) {
					sum += from.distance(x, y);
					count++;
				}
			}
		}
		// More than 50 pixels of the colour are required, so a colour missing from the map fails
		// here instead of dividing by zero.
		assertTrue(count > 50);
		return sum / count;
	}

	@Test
	void matchPointsComeFromACustomCamera() {
		PinHoleCamera camera = TestVideos.camera(30);
		// Starts with no match points, only the bounds and a custom intrinsic and pose taken from
		// the pinhole camera.
		VideoMatchParameters videoMatchParameters = new VideoMatchParameters();
		videoMatchParameters.setVideoValidBounds(new Rectangle(0, 0, W, H));
		videoMatchParameters.setVideoTrueBounds(new Rectangle(0, 0, W, H));
		videoMatchParameters.setVideoMatchPointArrayList(new ArrayList<>());
		videoMatchParameters.setVideoAlgorithm(1);
		videoMatchParameters.setUseCustomIntrinsic(true);
		videoMatchParameters.setUseCustomExtrinsic(true);
		videoMatchParameters.setCameraMatrix(intrinsic(camera));
		videoMatchParameters.setRvecs(camera.getRotationMatrix());
		videoMatchParameters.setTvecs(camera.getTranslationMatrix());
		videoMatchParameters.reset();

		// Four map points come back, and point 2 must equal the pinhole camera's ground point for
		// its pixel to within 1e-6.
		assertTrue(videoMatchParameters.createMatchPointsFromCameraParameters());
		assertEquals(4, videoMatchParameters.getMapMatchPointArrayList().size());
		Point2D corner = videoMatchParameters.getVideoMatchPointArrayList().get(2);
		Point3D ground = camera.toSpatialCoordinate(new Point((int) corner.getX(), (int) corner.getY()));
		assertEquals(ground.getX(), videoMatchParameters.getMapMatchPointArrayList().get(2).getX(), 1e-6);
		assertEquals(ground.getY(), videoMatchParameters.getMapMatchPointArrayList().get(2).getY(), 1e-6);

		// Two pixels are too few and give false, as does an entry with no camera set.
		assertFalse(videoMatchParameters.createMatchPointsFromCameraParameters(new Point2Ds(new Point2D[]{new Point2D(10, 200), new Point2D(300, 200)})));
		assertFalse(new VideoMatchParameters().createMatchPointsFromCameraParameters());
	}

	@Test
	void anglesAndPositionHelpersInvertEachOther() {
		// Only the manager's angle and translation helpers are used, so the recordset of an empty
		// video dataset is enough.
		DatasetVector dataset = TestVideos.memoryDatasource().getDatasets().create(new DatasetVectorInfo("Videos", DatasetType.VIDEO));
		VideoMatchParametersManager helpers = new VideoMatchParametersManager(dataset.getRecordset(true, CursorType.STATIC));
		double[] angles = {0.3, -0.2, 1.1};
		Mat rvec = helpers.eulerAnglesToRotationalMatrix(angles);
		// Angles to rotation and back must give the same three values within 1e-9.
		double[] back = helpers.rotationalMatrixToEulerAngles(rvec);
		for (int i = 0; i < 3; i++) {
			assertEquals(angles[i], back[i], 1e-9);
		}
		Mat position = new Mat(3, 1, CvType.CV_64FC1);
		position.put(0, 0, 1000, 2000, 40);
		// A clone is passed so that position stays as written; the round trip must return (1000,
		// 2000, 40) within 1e-6.
		Mat tvec = helpers.coordinateToTranslationMatrix(position.clone(), rvec);
		Mat again = helpers.translationMatrixToCoordinates(tvec, rvec);
		assertEquals(1000, again.get(0, 0)[0], 1e-6);
		assertEquals(2000, again.get(1, 0)[0], 1e-6);
		assertEquals(40, again.get(2, 0)[0], 1e-6);
	}
}
