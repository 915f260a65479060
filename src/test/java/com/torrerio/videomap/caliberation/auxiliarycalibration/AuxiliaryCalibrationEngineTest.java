/*
 * Tests of the auxiliary calibration that recovers one PTZ camera from keyframes shot at several
 * pan, tilt and zoom directions. ptzVideo builds a video with one keyframe per direction. Each
 * keyframe holds only control points, projected by the known camera turned to that direction, plus
 * optionally the first direction's points it also sees. ptzVideo also sets the search ranges on
 * the collection's AuxiliaryCalibrationParameter. The engine searches for one camera and writes a
 * turned copy of it into every keyframe. The tests compare the result with the known pose, check
 * the result datasets, height search, listener cancelling and the failure when no points are
 * shared, and check the rules of isEnabled.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration;

import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.Point3D;
import com.torrerio.data.SteppedEvent;
import com.torrerio.videomap.TestVideos;
import com.torrerio.videomap.caliberation.CalibrationPoint;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.VideoToolKit;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.OneDirectionPoints;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.PointPairCalculatorPSOIterationCameraParameter;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.PointPairCalculatorPSOIterationCameraParameterContainerZ;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.PointPairCalculatorPSOIterationCameraParameterNotZ;

import java.awt.Point;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AuxiliaryCalibrationEngineTest {
	private static final int W = TestVideos.WIDTH;
	private static final int H = TestVideos.HEIGHT;
	/**
	 * Pan, tilt and zoom of each direction, the last two zoomed; pan grows clockwise and tilt grows
	 * up.
	 */
	private static final double[][] DIRECTIONS = {{0, 0, 1}, {20, 0, 1}, {10, -10, 2}, {25, -5, 2}};

	/**
	 * JUnit 5 makes a new test instance per test method, so each test gets its own in-memory
	 * datasource.
	 */
	private final Datasource datasource = TestVideos.memoryDatasource();

	/**
	 * The PTZ camera turned to a direction: TestVideos.camera(30) with yaw and pitch offset by the
	 * pan and tilt and the focal length scaled by the zoom.
	 */
	private static PinHoleCamera turned(double[] direction) {
		// Yaw is 30 plus the pan; direction {20, 0, 1} gives yaw 50.
		PinHoleCamera camera = TestVideos.camera(30 + direction[0]);
		// Pitch is -30 plus the tilt; direction {10, -10, 2} gives pitch -40.
		camera.getCameraLocation().setPitch(-30 + direction[1]);
		// The 60 degree lens is turned into a focal length in pixels, multiplied by the zoom and
		// turned back into degrees. Zoom 2 thus doubles fx and narrows the field of view.
		camera.setFovX(camera.fxToFOVx(camera.fovXToFx(60) * direction[2]));
		// The same scaled focal length, which comes from the horizontal 60 degrees, is turned into
		// the vertical field of view.
		camera.setFovY(camera.fyToFOVy(camera.fovXToFx(60) * direction[2]));
		// Built after all settings change, so the projections made from this camera use them.
		camera.build();
		return camera;
	}

	/**
	 * A control point, the pixel given with y up, rows counted from the bottom.
	 */
	private static CalibrationPoint controlPoint(PinHoleCamera camera, Point3D ground) {
		Point pixel = camera.toVideoCoordinate(ground);
		// Ground that does not project, or lands outside the W by H image, gives no control point.
		if (pixel == null || pixel.x < 0 || pixel.x >= W || pixel.y < 0 || pixel.y >= H) {
			return null;
		}
		// Rows are flipped: a pixel at row y is stored at H - y, so row 0 becomes H.
		return new CalibrationPoint(new Point(pixel.x, H - pixel.y), ground);
	}

	/**
	 * A video whose keyframes are the directions, each with control points of its own and those of
	 * the first direction it also sees (when shared is true).
	 */
	private VideoManager ptzVideo(boolean shared, boolean supportHeight, int iterations, int samples) throws Exception {
		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(datasource, "Videos");
		// A dataset named Videos holds one video record, and its manager owns the keyframe
		// collection filled below.
		VideoManager videoManager = new VideoManager(dataset, VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 10).getPath(), false));
		List<Point3D> firstGround = new ArrayList<>();
		for (int d = 0; d < DIRECTIONS.length; d++) {
			PinHoleCamera camera = turned(DIRECTIONS[d]);
			ArrayList<CalibrationPoint> points = new ArrayList<>();
			// A pixel grid every 80 columns from 40 and every 45 rows from 60 covers the image.
			for (int u = 40; u < W; u += 80) {
				for (int v = 60; v < H; v += 45) {
					Point3D ground = camera.toSpatialCoordinate(new Point(u, v));
					// Each pixel's ground point is rounded to whole units at height 0, and x is
					// shifted by d * 0.25 (0, 0.25, 0.5, 0.75). The shift keeps each direction's
					// own points apart from every other direction's.
					points.add(controlPoint(camera, new Point3D(Math.rint(ground.getX()) + d * 0.25, Math.rint(ground.getY()), 0)));
				}
			}
			// The first direction's ground points are kept so that later directions can share
			// them.
			if (d == 0) {
				for (CalibrationPoint point : points) {
					firstGround.add(point.getSpatialPoint());
				}
			} else if (shared) {
				for (Point3D ground : firstGround) {
					CalibrationPoint point = controlPoint(camera, ground);
					if (point != null) {
						points.add(point);
					}
				}
			}
			// The model holds only the image size and points, with no pose; the failing test
			// checks that it stays that way.
			PinHoleCamera model = new PinHoleCamera(W, H);
			model.setCalibrationPoints(points);
			// Direction d becomes the keyframe at time d.
			VideoParameter keyframe = TestVideos.keyframe(d, model);
			// The keyframe records the direction it was shot at, which the engine reads back.
			keyframe.setPan(DIRECTIONS[d][0]);
			keyframe.setTilt(DIRECTIONS[d][1]);
			keyframe.setZoom(DIRECTIONS[d][2]);
			videoManager.getVideoParameters().add(keyframe);
		}
		AuxiliaryCalibrationParameter parameter = videoManager.getVideoParameters().getAuxiliaryCalibrationParameter();
		// The swarm moves at most 3 units a step and sticks at a bound it runs into: ranges of 80 m
		// around the camera converge on every run, narrower ones do not.
		parameter.getCameraIteratorParameterX().setMinValue(960);
		parameter.getCameraIteratorParameterX().setMaxValue(1040);
		parameter.getCameraIteratorParameterY().setMinValue(1960);
		parameter.getCameraIteratorParameterY().setMaxValue(2040);
		// The lens is known; position, centre, angles and roll are searched.
		PinHoleCamera lens = TestVideos.camera(0);
		// setValue fixes a parameter so that it is not searched; the true lens is given here.
		parameter.getCameraIteratorParameterFovX().setValue(lens.getFovX());
		parameter.getCameraIteratorParameterFovY().setValue(lens.getFovY());
		parameter.setSupportHeight(supportHeight);
		// The height is either searched between 35 and 45 or fixed at 40, the true value.
		if (supportHeight) {
			parameter.getCameraIteratorParameterZ().setMinValue(35);
			parameter.getCameraIteratorParameterZ().setMaxValue(45);
		} else {
			parameter.getCameraIteratorParameterZ().setValue(40);
		}
		parameter.setIterationCount(iterations);
		parameter.setSamplesCount(samples);
		return videoManager;
	}

	/**
	 * The largest ground distance between a control point and where the direction's camera puts
	 * its pixel.
	 */
	private static double largestMiss(VideoManager videoManager) {
		double largest = 0;
		for (int d = 0; d < DIRECTIONS.length; d++) {
			// Each direction's model, after calibration, is checked against its own control
			// points.
			PinHoleCamera camera = (PinHoleCamera) videoManager.getVideoParameters().getAt(d).getCalibrationModel();
			for (CalibrationPoint point : camera.getCalibrationPoints()) {
				// The stored row is flipped back with H - y before the pixel is turned into
				// ground, which undoes the flip in controlPoint.
				Point3D ground = camera.toSpatialCoordinate(new Point(point.getVideoPoint().x, H - point.getVideoPoint().y));
				// Only the horizontal distance counts; every control point lies at height 0.
				largest = Math.max(largest, Math.hypot(ground.getX() - point.getSpatialPoint().getX(), ground.getY() - point.getSpatialPoint().getY()));
			}
		}
		return largest;
	}

	@Test
	void recoversThePtzCameraFromItsDirections() throws Exception {
		// Shared points, fixed height, 150 iterations and 50 samples: enough for the pose to come
		// within 2 units.
		VideoManager videoManager = ptzVideo(true, false, 150, 50);
		AuxiliaryCalibrationParameter parameter = videoManager.getVideoParameters().getAuxiliaryCalibrationParameter();
		// Set to false so that the check after the run shows the engine found the direction from
		// the data and wrote it back.
		parameter.setPanGrowsClockwise(false);
		assertTrue(parameter.isEnabled());
		AuxiliaryCalibrationEngine engine = new AuxiliaryCalibrationEngine(videoManager, W, H);
		assertTrue(engine.executeAuxiliaryCalibration());

		assertTrue(parameter.isPanGrowsClockwise());
		assertTrue(parameter.isTiltGrowsUp());
		PinHoleCamera first = (PinHoleCamera) videoManager.getVideoParameters().getAt(0).getCalibrationModel();
		// The known camera stands at (1000, 2000) with yaw 30 and pitch -30.
		assertEquals(1000, first.getCameraLocation().getX(), 2);
		assertEquals(2000, first.getCameraLocation().getY(), 2);
		assertEquals(30, first.getCameraLocation().getYaw(), 2);
		assertEquals(-30, first.getCameraLocation().getPitch(), 2);
		// Every keyframe shares the first camera's centre, position, height and roll and differs
		// only by its pan and tilt. Direction 2, for example, has yaw first + 10 and pitch first -
		// 10.
		for (int d = 0; d < DIRECTIONS.length; d++) {
			PinHoleCamera camera = (PinHoleCamera) videoManager.getVideoParameters().getAt(d).getCalibrationModel();
			assertTrue(camera.isCustomExtrinsic() && camera.isCustomIntrinsic());
			assertEquals(first.getCenterX(), camera.getCenterX());
			assertEquals(first.getCameraLocation().getX(), camera.getCameraLocation().getX());
			assertEquals(first.getCameraLocation().getZ(), camera.getCameraLocation().getZ());
			assertEquals(first.getCameraLocation().getRoll(), camera.getCameraLocation().getRoll());
			assertEquals(first.getCameraLocation().getYaw() + DIRECTIONS[d][0], camera.getCameraLocation().getYaw(), 1e-9);
			assertEquals(first.getCameraLocation().getPitch() + DIRECTIONS[d][1], camera.getCameraLocation().getPitch(), 1e-9);
		}
		PinHoleCamera zoomed = (PinHoleCamera) videoManager.getVideoParameters().getAt(2).getCalibrationModel();
		// Zoom 2 doubles the focal length in pixels relative to the first direction.
		assertEquals(first.fovXToFx(first.getFovX()) * 2, zoomed.fovXToFx(zoomed.getFovX()), 1e-6);
		assertTrue(largestMiss(videoManager) < 3, "largest miss " + largestMiss(videoManager));

		// The per-point error stays below 1.
		assertTrue(engine.getAllError() > 0);
		assertTrue(engine.getEveryPointError() > 0 && engine.getEveryPointError() < 1);
		// Results are stored per direction in datasets named P<pan>T<tilt>Z<zoom> with the suffix
		// Result or Source. Each has one record per control point of that direction, and the
		// Result dataset has an Error field.
		DatasetVector result = (DatasetVector) datasource.getDatasets().get("P0.0T0.0Z1.0Result");
		assertNotNull(result.getFieldInfos().get("Error"));
		assertEquals(first.getCalibrationPoints().size(), result.getRecordCount());
		assertEquals(first.getCalibrationPoints().size(), ((DatasetVector) datasource.getDatasets().get("P0.0T0.0Z1.0Source")).getRecordCount());
		assertNotNull(datasource.getDatasets().get("P10.0T-10.0Z2.0Result"));
	}

	@Test
	void withHeightSupportTheHeightIsSearchedToo() throws Exception {
		// Fewer iterations (40) and samples (30) suffice here, since only the height range is
		// checked.
		VideoManager videoManager = ptzVideo(true, true, 40, 30);
		AuxiliaryCalibrationEngine engine = new AuxiliaryCalibrationEngine(videoManager, W, H);
		assertTrue(engine.executeAuxiliaryCalibration());
		double z = videoManager.getVideoParameters().getAt(1).getCalibrationModel().getCameraLocation().getZ();
		// The searched height stays inside the 35 to 45 range.
		assertTrue(z >= 35 && z <= 45, "z " + z);
		assertTrue(engine.getEveryPointError() > 0 && !Double.isInfinite(engine.getEveryPointError()));
	}

	@Test
	void calculatorsWithoutADatasetSumTheirErrorAndRunAgainWithOtherParameters() {
		// Pixels are stored unflipped here, straight from the camera's projection of the ground
		// grid.
		PinHoleCamera camera = turned(DIRECTIONS[0]);
		OneDirectionPoints direction = new OneDirectionPoints(0, 0, 1);
		for (Point3D ground : TestVideos.groundGrid(camera)) {
			Point pixel = camera.toVideoCoordinate(ground);
			direction.addPointPair(new PointPair(pixel.x, pixel.y, ground.getX(), ground.getY(), 0));
		}
		// Both calculators are built with a null last argument and given the same one-direction
		// points.
		PointPairCalculatorPSOIterationCameraParameter[] calculators = {new PointPairCalculatorPSOIterationCameraParameterNotZ(W, H, null),
				new PointPairCalculatorPSOIterationCameraParameterContainerZ(W, H, null)};
		for (PointPairCalculatorPSOIterationCameraParameter calculator : calculators) {
			AuxiliaryCalibrationParameter parameter = new AuxiliaryCalibrationParameter();
			parameter.getCameraIteratorParameterX().setMinValue(960);
			parameter.getCameraIteratorParameterX().setMaxValue(1040);
			parameter.getCameraIteratorParameterY().setMinValue(1960);
			parameter.getCameraIteratorParameterY().setMaxValue(2040);
			parameter.getCameraIteratorParameterFovX().setValue(camera.getFovX());
			parameter.getCameraIteratorParameterFovY().setValue(camera.getFovY());
			parameter.getCameraIteratorParameterZ().setValue(40);
			// Five generations of ten particles keep each run short; only a positive summed error
			// is checked.
			calculator.setGenMax(5);
			calculator.setParticleNum(10);
			calculator.run(parameter.getCameraIteratorParameters(), Collections.singletonList(direction));
			assertTrue(calculator.getAllError() > 0);

			// Run again with the position known: it is no longer searched.
			parameter.getCameraIteratorParameterX().setValue(1000);
			parameter.getCameraIteratorParameterY().setValue(2000);
			PinHoleCamera again = calculator.run(parameter.getCameraIteratorParameters(), Collections.singletonList(direction));
			assertEquals(1000, again.getCameraLocation().getX());
			assertEquals(2000, again.getCameraLocation().getY());
		}
	}

	@Test
	void listenersFollowTheIterationsAndMayCancelThem() throws Exception {
		VideoManager videoManager = ptzVideo(true, false, 20, 4);
		AuxiliaryCalibrationEngine engine = new AuxiliaryCalibrationEngine(videoManager, W, H);
		List<String> messages = new ArrayList<>();
		// The listener records each step message and cancels on the third event.
		engine.addStepListener((SteppedEvent event) -> {
			messages.add(event.getMessage());
			event.setCancel(messages.size() == 3);
		});
		// A cancelled run still returns true, and exactly three step events were seen.
		assertTrue(engine.executeAuxiliaryCalibration());
		assertEquals(3, messages.size());
		// The first step reported is iteration 2 of 20.
		assertEquals("Iterating 2/20", messages.get(0));
	}

	@Test
	void directionsThatShareNoPointLeaveTheCamerasAlone() throws Exception {
		// Without shared points the directions cannot be related, so the run fails and every
		// camera keeps an empty pose.
		VideoManager videoManager = ptzVideo(false, false, 5, 4);
		AuxiliaryCalibrationEngine engine = new AuxiliaryCalibrationEngine(videoManager, W, H);
		assertFalse(engine.executeAuxiliaryCalibration());
		for (int d = 0; d < DIRECTIONS.length; d++) {
			PinHoleCamera camera = (PinHoleCamera) videoManager.getVideoParameters().getAt(d).getCalibrationModel();
			assertFalse(camera.isCustomExtrinsic());
			assertTrue(camera.getCameraLocation().isEmpty());
		}

		// A new parameter is not enabled.
		AuxiliaryCalibrationParameter parameter = new AuxiliaryCalibrationParameter();
		assertFalse(parameter.isEnabled());
		// A fixed x, a y range of 1990 to 2010 and a fixed height enable it.
		parameter.getCameraIteratorParameterX().setValue(1000);
		parameter.getCameraIteratorParameterY().setMinValue(1990);
		parameter.getCameraIteratorParameterY().setMaxValue(2010);
		parameter.getCameraIteratorParameterZ().setValue(40);
		assertTrue(parameter.isEnabled());
		// A range whose minimum is above its maximum disables it, as with 70 to 50 and, later,
		// with y from 1990 to 1980.
		parameter.getCameraIteratorParameterFovX().setMinValue(70);
		assertFalse(parameter.isEnabled());
		parameter.getCameraIteratorParameterFovX().setMaxValue(50);
		assertFalse(parameter.isEnabled());
		parameter.getCameraIteratorParameterFovX().setMaxValue(90);
		assertTrue(parameter.isEnabled());
		parameter.getCameraIteratorParameterY().setMaxValue(1980);
		assertFalse(parameter.isEnabled());
	}
}
