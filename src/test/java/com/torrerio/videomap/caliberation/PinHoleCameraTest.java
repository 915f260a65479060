package com.torrerio.videomap.caliberation;

import com.torrerio.data.Point2D;
import com.torrerio.data.Point3D;

import java.awt.Point;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PinHoleCameraTest {
	static final int WIDTH = 1280;
	static final int HEIGHT = 720;

	@BeforeAll
	static void loadOpenCV() {
		nu.pattern.OpenCV.loadLocally();
	}

	static PinHoleCamera knownCamera() {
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
		camera.getCameraLocation().setYaw(30);
		camera.getCameraLocation().setPitch(-25);
		camera.build();
		return camera;
	}

	@Test
	void calibratesFromControlPointsOfAKnownCamera() {
		PinHoleCamera known = knownCamera();
		ArrayList<CalibrationPoint> points = new ArrayList<>();
		// Ground points seen all over the frame: the known camera's footprint of a pixel grid.
		for (int u = 80; u < WIDTH; u += 160) {
			for (int v = 60; v < HEIGHT; v += 120) {
				Point3D ground = known.toSpatialCoordinate(new Point(u, v));
				double z = (u / 160 + v / 120) % 4 == 0 ? 3 : 0;
				Point3D spatial = new Point3D(Math.rint(ground.getX()), Math.rint(ground.getY()), z);
				Point pixel = known.toVideoCoordinate(spatial);
				// The camera counts y from the bottom; control points are given y from the top.
				points.add(new CalibrationPoint(new Point(pixel.x, HEIGHT - pixel.y), spatial));
			}
		}

		// A fresh camera with the lens's field of view; its pose comes from the control points.
		PinHoleCamera calibrated = new PinHoleCamera(WIDTH, HEIGHT);
		calibrated.setCustomIntrinsic(true);
		calibrated.setFovX(known.getFovX());
		calibrated.setFovY(known.getFovY());
		calibrated.setCenterX(WIDTH / 2.0);
		calibrated.setCenterY(HEIGHT / 2.0);
		assertTrue(calibrated.setCalibrationPoints(points));
		calibrated.build();

		for (CalibrationPoint point : points) {
			Point3D ground = point.getSpatialPoint();
			Point pixel = calibrated.toVideoCoordinate(ground);
			assertNotNull(pixel);
			assertEquals(point.getVideoPoint().x, pixel.x, 3);
			assertEquals(HEIGHT - point.getVideoPoint().y, pixel.y, 3);
			if (ground.getZ() == 0) {
				Point3D back = calibrated.toSpatialCoordinate(pixel);
				assertEquals(ground.getX(), back.getX(), 1.0);
				assertEquals(ground.getY(), back.getY(), 1.0);
			}
		}
	}
}
