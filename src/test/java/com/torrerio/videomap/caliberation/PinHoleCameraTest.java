package com.torrerio.videomap.caliberation;

import com.torrerio.data.Point3D;
import com.torrerio.videomap.TestVideos;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PinHoleCameraTest {
	static final int WIDTH = TestVideos.WIDTH;
	static final int HEIGHT = TestVideos.HEIGHT;

	@Test
	void calibratesFromControlPointsOfAKnownCamera() {
		PinHoleCamera known = TestVideos.camera(30);
		ArrayList<CalibrationPoint> points = new ArrayList<>();
		List<Point3D> grid = TestVideos.groundGrid(known);
		for (int i = 0; i < grid.size(); i++) {
			// A few points stand 3 m above the ground.
			Point3D spatial = new Point3D(grid.get(i).getX(), grid.get(i).getY(), i % 4 == 0 ? 3 : 0);
			Point pixel = known.toVideoCoordinate(spatial);
			// The camera counts rows from the top; control points are given y up, rows from the
			// bottom.
			points.add(new CalibrationPoint(new Point(pixel.x, HEIGHT - pixel.y), spatial));
		}

		PinHoleCamera calibrated = calibrate(known, points);

		for (CalibrationPoint point : points) {
			Point3D ground = point.getSpatialPoint();
			Point pixel = calibrated.toVideoCoordinate(ground);
			assertNotNull(pixel);
			assertEquals(point.getVideoPoint().x, pixel.x, 3);
			assertEquals(HEIGHT - point.getVideoPoint().y, pixel.y, 3);
			if (ground.getZ() == 0) {
				Point3D back = calibrated.toSpatialCoordinate(pixel);
				assertEquals(ground.getX(), back.getX(), 2.0);
				assertEquals(ground.getY(), back.getY(), 2.0);
			}
		}

		// RANSAC, the default, finds the same pose with a third of the points wrong.
		for (int i = 0; i < points.size(); i += 3) {
			Point wrong = points.get(i).getVideoPoint();
			points.set(i, new CalibrationPoint(new Point(wrong.x + 50, wrong.y + 30), points.get(i).getSpatialPoint()));
		}
		calibrate(known, points);
	}

	/**
	 * A fresh camera with the lens's field of view, whose pose comes from the control points: the
	 * known pose, not its mirror image under the ground.
	 */
	private static PinHoleCamera calibrate(PinHoleCamera known, ArrayList<CalibrationPoint> points) {
		PinHoleCamera calibrated = new PinHoleCamera(WIDTH, HEIGHT);
		calibrated.setCustomIntrinsic(true);
		calibrated.setFovX(known.getFovX());
		calibrated.setFovY(known.getFovY());
		calibrated.setCenterX(WIDTH / 2.0);
		calibrated.setCenterY(HEIGHT / 2.0);
		assertTrue(calibrated.setCalibrationPoints(points));
		calibrated.build();
		CameraLocation location = calibrated.getCameraLocation();
		assertEquals(1000, location.getX(), 0.5);
		assertEquals(2000, location.getY(), 0.5);
		assertEquals(40, location.getZ(), 0.5);
		assertEquals(30, location.getYaw(), 0.5);
		assertEquals(-30, location.getPitch(), 0.5);
		return calibrated;
	}
}
