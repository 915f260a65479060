/*
 * Checks conversions between map coordinates and video pixels, using one keyframe at time 0 built
 * around TestVideos.camera(30). It covers each geometry type, recordsets converted in place,
 * region queries, inverted video objects whose rows count from the top, ground footprints of a
 * frame, and frames warped onto a map image. Small helpers build the keyframe list, the fixed
 * ground points in 2D and 3D, and the distance checks. The warp test runs on the known camera and
 * again on a camera calibrated from control points with rows counted from the bottom. Both must
 * give the same upright picture.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoLine3D;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.GeoRegion3D;
import com.torrerio.data.GeoStyle;
import com.torrerio.data.GeoStyle3D;
import com.torrerio.data.GeoText;
import com.torrerio.data.Geometry;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.Point3D;
import com.torrerio.data.Point3Ds;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.mapping.Map;
import com.torrerio.videomap.TestVideos;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoGeometryTest {
	/**
	 * Ground points in front of TestVideos.camera(30), about 50 to 120 m away.
	 */
	private static final double[][] GROUND = {{1030, 2060}, {1050, 2080}, {1020, 2090}, {1070, 2070}, {1040, 2110}};

	/**
	 * One keyframe at time 0, so every conversion below that passes time 0 uses this camera.
	 */
	private static VideoParameters keyframes(PinHoleCamera camera) {
		VideoParameters videoParameters = new VideoParameters(null, null);
		videoParameters.add(TestVideos.keyframe(0, camera));
		return videoParameters;
	}

	private static Point2Ds ground2D() {
		Point2Ds point2Ds = new Point2Ds();
		for (double[] point : GROUND) {
			point2Ds.add(new Point2D(point[0], point[1]));
		}
		return point2Ds;
	}

	/**
	 * The same ground points at z 0, so the 3D geometries lie on the ground plane that pixels map
	 * back to.
	 */
	private static Point3Ds ground3D() {
		Point3Ds point3Ds = new Point3Ds();
		for (double[] point : GROUND) {
			point3Ds.add(new Point3D(point[0], point[1], 0));
		}
		return point3Ds;
	}

	/**
	 * Within 2 m: a pixel covers up to about a metre of ground at these distances.
	 */
	private static void assertNear(double x, double y, Point2D actual) {
		assertEquals(x, actual.getX(), 2.0);
		assertEquals(y, actual.getY(), 2.0);
	}

	@Test
	void everyKindOfGeometryGoesToTheVideoAndBack() {
		VideoParameters videoParameters = keyframes(TestVideos.camera(30));
		GeoStyle style = new GeoStyle();
		style.setLineWidth(3);
		GeoStyle3D style3D = new GeoStyle3D();
		style3D.setLineWidth(4);

		// The point's style must survive both directions. Line widths 3 and 4 tell the 2D and 3D
		// styles apart.
		GeoPoint point = new GeoPoint(1030, 2060);
		point.setStyle(style);
		GeoPoint video = (GeoPoint) VideoToolKit.toVideoCoordinate(videoParameters, point, 0);
		// Landing strictly inside the frame shows the point projects in front of the camera and
		// within its view.
		assertTrue(video.getX() > 0 && video.getX() < TestVideos.WIDTH && video.getY() > 0 && video.getY() < TestVideos.HEIGHT);
		assertEquals(3, video.getStyle().getLineWidth());
		GeoPoint back = (GeoPoint) VideoToolKit.toSpatialCoordinate(videoParameters, video, 0);
		assertNear(1030, 2060, back.getInnerPoint());
		assertEquals(3, back.getStyle().getLineWidth());

		// Text keeps its string through both conversions; only its anchor point moves.
		GeoText text = new GeoText("gate", new Point2D(1050, 2080));
		GeoText textBack = (GeoText) VideoToolKit.toSpatialCoordinate(videoParameters, VideoToolKit.toVideoCoordinate(videoParameters, text, 0), 0);
		assertEquals("gate", textBack.getText());
		assertNear(1050, 2080, textBack.getInnerPoint());

		GeoPoint3D point3D = new GeoPoint3D(1020, 2090, 0);
		point3D.setStyle3D(style3D);
		GeoPoint3D point3DBack = (GeoPoint3D) VideoToolKit.toSpatialCoordinate(videoParameters, VideoToolKit.toVideoCoordinate(videoParameters, point3D, 0), 0);
		assertNear(1020, 2090, point3DBack.getInnerPoint());
		assertEquals(4, point3DBack.getStyle3D().getLineWidth());

		// Regions and lines, in 2D and in 3D, share one loop. Each must come back as the same
		// class, with every vertex within 2 m of where it started.
		Geometry[] parts = {new GeoRegion(ground2D()), new GeoLine(ground2D()), new GeoRegion3D(ground3D()), new GeoLine3D(ground3D())};
		for (Geometry geometry : parts) {
			Geometry videoGeometry = VideoToolKit.toVideoCoordinate(videoParameters, geometry, 0);
			Geometry geometryBack = VideoToolKit.toSpatialCoordinate(videoParameters, videoGeometry, 0);
			assertSame(geometry.getClass(), geometryBack.getClass());
			for (int i = 0; i < GROUND.length; i++) {
				// The vertex getter depends on the class returned, and 3D vertices are cut to x
				// and y before the comparison.
				Point2D vertex = geometryBack instanceof GeoRegion ? ((GeoRegion) geometryBack).getPart(0).getItem(i)
						: geometryBack instanceof GeoLine ? ((GeoLine) geometryBack).getPart(0).getItem(i)
						: toPoint2D(geometryBack instanceof GeoRegion3D ? ((GeoRegion3D) geometryBack).getPart(0).getItem(i) : ((GeoLine3D) geometryBack).getPart(0).getItem(i));
				assertNear(GROUND[i][0], GROUND[i][1], vertex);
			}
		}
	}

	private static Point2D toPoint2D(Point3D point3D) {
		return new Point2D(point3D.getX(), point3D.getY());
	}

	@Test
	void recordsetsAreConvertedInPlaceAndQueriesReturnWhatMeetsTheRegion() {
		VideoParameters videoParameters = keyframes(TestVideos.camera(30));
		Datasource datasource = TestVideos.memoryDatasource();
		// A point dataset with one record per ground point, in GROUND order.
		DatasetVector dataset = datasource.getDatasets().create(new DatasetVectorInfo("marks", DatasetType.POINT));
		Recordset recordset = dataset.getRecordset(true, CursorType.DYNAMIC);
		for (double[] point : GROUND) {
			recordset.addNew(new GeoPoint(point[0], point[1]));
			recordset.update();
		}

		// Without a batch: a static cursor.
		VideoToolKit.toVideoCoordinate(videoParameters, dataset.getRecordset(false, CursorType.STATIC), 0);
		Recordset converted = dataset.getRecordset(false, CursorType.DYNAMIC);
		assertTrue(converted.getGeometry().getInnerPoint().getX() < TestVideos.WIDTH);

		// Converting the dynamic cursor back to spatial must restore each record within 2 m, read
		// in insertion order.
		VideoToolKit.toSpatialCoordinate(videoParameters, converted, 0);
		Recordset back = dataset.getRecordset(false, CursorType.STATIC);
		for (double[] point : GROUND) {
			assertNear(point[0], point[1], back.getGeometry().getInnerPoint());
			back.moveNext();
		}

		// A 50 m square over x 1010 to 1060 and y 2050 to 2100. (1030, 2060), (1050, 2080) and
		// (1020, 2090) lie inside it. (1070, 2070) falls right of it and (1040, 2110) falls above
		// it, so three records match.
		GeoRegion nearby = new GeoRegion(new Point2Ds(new Point2D[]{new Point2D(1010, 2050), new Point2D(1060, 2050), new Point2D(1060, 2100), new Point2D(1010, 2100)}));
		// With spatial output the hits come back in map coordinates, and the first hit is the
		// first stored point.
		Recordset found = VideoToolKit.query(videoParameters, dataset, nearby, CoordinateType.SPATIAL, CoordinateType.SPATIAL);
		assertEquals(3, found.getRecordCount());
		assertNear(1030, 2060, found.getGeometry().getInnerPoint());

		// VIDEO output returns the same three hits as pixels, matching the camera's own projection
		// of (1030, 2060) within one pixel.
		Recordset inVideo = VideoToolKit.query(videoParameters, dataset, nearby, CoordinateType.SPATIAL, CoordinateType.VIDEO);
		assertEquals(3, inVideo.getRecordCount());
		inVideo.moveFirst();
		Point pixel = TestVideos.camera(30).toVideoCoordinate(new Point2D(1030, 2060));
		assertEquals(pixel.x, inVideo.getGeometry().getInnerPoint().getX(), 1);
		assertEquals(pixel.y, inVideo.getGeometry().getInnerPoint().getY(), 1);
	}

	@Test
	void invertedVideoObjectsAndFootPointsGoToTheGround() throws Exception {
		Datasource datasource = TestVideos.memoryDatasource();
		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(datasource, "Videos");
		VideoManager videoManager = new VideoManager(dataset, TestVideos.addCalibratedVideo(dataset, TestVideos.writeClip(3, 10), 0, 30));
		// build runs before the calibration model is read from the first keyframe.
		videoManager.build();
		PinHoleCamera camera = (PinHoleCamera) videoManager.getVideoParameters().getAt(0).getCalibrationModel();

		// Video objects here count y from the top.
		Point pixel = camera.toVideoCoordinate(new Point2D(1050, 2080));
		// HEIGHT - y turns the camera's row into the top-down row this call expects; the frame
		// height is passed so the call can turn it back.
		GeoPoint topDown = new GeoPoint(pixel.x, TestVideos.HEIGHT - pixel.y);
		assertNear(1050, 2080, videoManager.toSpatialCoordinateInverted(topDown, 0, TestVideos.HEIGHT).getInnerPoint());

		// A pixel on a point 10 m up, converted with height 10, comes back as a GeoPoint3D over
		// the same x and y that keeps z 10.
		Point top = camera.toVideoCoordinate(new Point3D(1050, 2080, 10));
		GeoPoint3D foot = (GeoPoint3D) videoManager.toSpatialCoordinateInverted(new GeoPoint(top.x, TestVideos.HEIGHT - top.y), 10, 0, TestVideos.HEIGHT);
		assertNear(1050, 2080, foot.getInnerPoint());
		assertEquals(10, foot.getZ());

		// Only the first vertex is a known ground point. The other two are arbitrary pixels and
		// are not checked.
		GeoRegion region = new GeoRegion(new Point2Ds(new Point2D[]{new Point2D(pixel.x, TestVideos.HEIGHT - pixel.y), new Point2D(10, 200), new Point2D(300, 200)}));
		GeoRegion regionBack = (GeoRegion) videoManager.toSpatialCoordinateInverted(region, 0, TestVideos.HEIGHT);
		assertNear(1050, 2080, regionBack.getPart(0).getItem(0));

		// A keyframe whose camera is not built converts no vertex; a line keeps an empty part.
		videoManager.getVideoParameters().add(TestVideos.keyframe(100, new PinHoleCamera(TestVideos.WIDTH, TestVideos.HEIGHT)));
		// Time 100 selects the unbuilt keyframe added just above.
		GeoLine lineBack = (GeoLine) videoManager.toSpatialCoordinateInverted(new GeoLine(region.getPart(0)), 100, TestVideos.HEIGHT);
		assertEquals(0, lineBack.getPart(0).getCount());
	}

	/**
	 * Distance of a footprint corner from the camera's ground position.
	 */
	private static double range(Point2D corner) {
		// (1000, 2000) is the x and y of TestVideos.camera(30)'s location, the position the
		// calibration test recovers.
		return Math.hypot(corner.getX() - 1000, corner.getY() - 2000);
	}

	@Test
	void footprintsAreTheGroundQuadrilateralTheCameraSees() {
		PinHoleCamera camera = TestVideos.camera(30);
		VideoParameter withClip = TestVideos.keyframe(0, camera);
		VideoParameter withoutClip = TestVideos.keyframe(0, camera);
		// One keyframe keeps its clip region and the other has none, so its footprint comes from
		// the valid bounds. Both must give the same bounds.
		withoutClip.setClipRegion(null);

		GeoRegion clipRegion = VideoToolKit.getSpatialRegion(withClip);
		GeoRegion validRegion = VideoToolKit.getSpatialRegion(withoutClip);
		Rectangle2D clipBounds = clipRegion.getBounds();
		Rectangle2D validBounds = validRegion.getBounds();
		assertEquals(clipBounds.getLeft(), validBounds.getLeft(), 1e-6);
		assertEquals(clipBounds.getBottom(), validBounds.getBottom(), 1e-6);
		assertEquals(clipBounds.getRight(), validBounds.getRight(), 1e-6);
		assertEquals(clipBounds.getTop(), validBounds.getTop(), 1e-6);
		// A true quadrilateral: two near corners and two far ones.
		Point2Ds corners = validRegion.getPart(0);
		// Sorting the ranges puts the two near corners first. Requiring the third to exceed 1.5
		// times the second shows the far edge lies well beyond the near one.
		ArrayList<Double> ranges = new ArrayList<>();
		for (int i = 0; i < corners.getCount(); i++) {
			ranges.add(range(corners.getItem(i)));
		}
		ranges.sort(null);
		assertTrue(ranges.get(2) > 1.5 * ranges.get(1));

		// calculateSpatialBounds must agree with the footprint's right and top edges within 1 m.
		GeoRegion bounds = VideoToolKit.calculateSpatialBounds(withClip);
		assertEquals(clipBounds.getRight(), bounds.getBounds().getRight(), 1.0);
		assertEquals(clipBounds.getTop(), bounds.getBounds().getTop(), 1.0);
		// The centre point's range falls between the nearest and the farthest corner.
		Point2D center = VideoToolKit.calculateCenterPoint(withClip);
		assertTrue(range(center) > ranges.get(0) && range(center) < ranges.get(3));

		// A valid rectangle over the upper half of the video (y up) sees the far half of the ground.
		withoutClip.setValidBounds(new Rectangle(0, TestVideos.HEIGHT / 2, TestVideos.WIDTH, TestVideos.HEIGHT / 2));
		// Clearing the clip region again lets the new valid rectangle decide the footprint.
		// Rectangle(x, y, width, height) starting at row HEIGHT / 2 is the upper half when rows
		// count up.
		withoutClip.setClipRegion(null);
		// The ground range of the frame's centre pixel splits near from far. Every corner of both
		// upper-half regions must lie beyond it, with 1 m of tolerance.
		double middle = range(toPoint2D(camera.toSpatialCoordinate(new Point(TestVideos.WIDTH / 2, TestVideos.HEIGHT / 2))));
		for (GeoRegion upperHalf : new GeoRegion[]{VideoToolKit.getSpatialRegion(withoutClip), VideoToolKit.calculateSpatialBounds(withoutClip)}) {
			for (int i = 0; i < 4; i++) {
				assertTrue(range(upperHalf.getPart(0).getItem(i)) > middle - 1);
			}
		}

		// With a camera that is not built, the region's right edge falls at the frame width in
		// pixels instead of on the ground.
		withClip.setCalibrationModel(new PinHoleCamera(TestVideos.WIDTH, TestVideos.HEIGHT));
		assertEquals(TestVideos.WIDTH, VideoToolKit.getSpatialRegion(withClip).getBounds().getRight());
	}

	/**
	 * A camera calibrated as a user would: control points picked in the video, rows counted from
	 * the bottom. The scene is what TestVideos.camera(30) sees, whose rows count from the top.
	 */
	private static PinHoleCamera calibratedOnFrames() {
		PinHoleCamera scene = TestVideos.camera(30);
		ArrayList<CalibrationPoint> points = new ArrayList<>();
		for (Point3D spatial : TestVideos.groundGrid(scene)) {
			Point pixel = scene.toVideoCoordinate(spatial);
			points.add(new CalibrationPoint(new Point(pixel.x, TestVideos.HEIGHT - pixel.y), spatial));
		}
		// Fixing the field of view and centring the principal point leaves only the pose to be
		// fitted from the control points.
		PinHoleCamera camera = new PinHoleCamera(TestVideos.WIDTH, TestVideos.HEIGHT);
		camera.setCustomIntrinsic(true);
		camera.setFovX(scene.getFovX());
		camera.setFovY(scene.getFovY());
		camera.setCenterX(TestVideos.WIDTH / 2.0);
		camera.setCenterY(TestVideos.HEIGHT / 2.0);
		camera.setCalibrationPoints(points);
		camera.build();
		return camera;
	}

	/**
	 * The mean map pixel of the image's pixels of one colour.
	 */
	private static double[] centroid(BufferedImage image, int rgb) {
		double x = 0, y = 0;
		int count = 0;
		for (int i = 0; i < image.getWidth(); i++) {
			for (int j = 0; j < image.getHeight(); j++) {
				// Masking to the low 24 bits drops alpha, so only the colour is compared.
				if ((image.getRGB(i, j) & 0xFFFFFF) == rgb) {
					x += i;
					y += j;
					count++;
				}
			}
		}
		// More than 100 matching pixels are required, so a colour that barely shows fails instead
		// of giving an unsteady mean.
		assertTrue(count > 100);
		return new double[]{x / count, y / count};
	}

	private static double distance(double[] a, Point b) {
		return Math.hypot(a[0] - b.x, a[1] - b.y);
	}

	/**
	 * The map pixel of the middle of the footprint's two corners nearest to (far false) or farthest
	 * from (far true) the camera.
	 */
	private static Point edge(GeoRegion footprint, Map map, PrjCoordSys prjCoordSys, boolean far) {
		ArrayList<Point2D> corners = new ArrayList<>();
		for (int i = 0; i < 4; i++) {
			corners.add(footprint.getPart(0).getItem(i));
		}
		// Sorted by ground range, indices 0 and 1 are the near edge and 2 and 3 the far edge of
		// the quadrilateral footprint.
		corners.sort((a, b) -> Double.compare(range(a), range(b)));
		Point2Ds middle = new Point2Ds();
		int first = far ? 2 : 0;
		middle.add(new Point2D((corners.get(first).getX() + corners.get(first + 1).getX()) / 2, (corners.get(first).getY() + corners.get(first + 1).getY()) / 2));
		// Footprint coordinates are in the given projection. A map that projects dynamically needs
		// them converted to its own system before mapToPixel.
		if (map.isDynamicProjection()) {
			com.torrerio.data.CoordSysTranslator.convert(middle, prjCoordSys, map.getPrjCoordSys(), null, null);
		}
		return map.mapToPixel(middle.getItem(0));
	}

	@Test
	void framesAreWarpedOntoTheMapTheRightWayUp() {
		// The known camera counts rows from the top, and the calibrated one from the bottom. Both
		// must put the picture the same way up.
		warpsTheRightWayUp(TestVideos.camera(30));
		warpsTheRightWayUp(calibratedOnFrames());
	}

	private static void warpsTheRightWayUp(PinHoleCamera camera) {
		VideoParameters videoParameters = keyframes(camera);
		VideoParameter keyframe = videoParameters.getAt(0);
		GeoRegion footprint = VideoToolKit.getSpatialRegion(keyframe);
		int red = 0xFF0000;
		int blue = 0x0000FF;
		// OpenCV scalars are BGR, so the top quarter of rows is set to (0, 0, 255), red, and the
		// bottom quarter to (255, 0, 0), blue. The middle stays grey.
		Mat frame = new Mat(TestVideos.HEIGHT, TestVideos.WIDTH, CvType.CV_8UC3, new Scalar(128, 128, 128));
		frame.rowRange(0, TestVideos.HEIGHT / 4).setTo(new Scalar(0, 0, 255));
		frame.rowRange(TestVideos.HEIGHT * 3 / 4, TestVideos.HEIGHT).setTo(new Scalar(255, 0, 0));

		// One map uses the footprint's own planar units, and one shows longitude and latitude with
		// dynamic projection. Both frame the same 500 m square in a 400 by 400 image.
		Map plane = new Map();
		plane.setViewBounds(new Rectangle2D(900, 1950, 1400, 2450));
		plane.setImageSize(new Dimension(400, 400));
		Map lonLat = new Map();
		// The camera's coordinates are treated as EPSG:3857 metres. The view corners are converted
		// to EPSG:4326 so the second map frames the same area.
		PrjCoordSys webMercator = PrjCoordSys.fromEPSG(3857);
		lonLat.setPrjCoordSys(PrjCoordSys.fromEPSG(4326));
		lonLat.setDynamicProjection(true);
		Point2Ds viewCorners = new Point2Ds(new Point2D[]{new Point2D(900, 1950), new Point2D(1400, 2450)});
		com.torrerio.data.CoordSysTranslator.convert(viewCorners, webMercator, lonLat.getPrjCoordSys(), null, null);
		lonLat.setViewBounds(new Rectangle2D(viewCorners.getItem(0).getX(), viewCorners.getItem(0).getY(), viewCorners.getItem(1).getX(), viewCorners.getItem(1).getY()));
		lonLat.setImageSize(new Dimension(400, 400));

		for (Map map : new Map[]{plane, lonLat}) {
			BufferedImage image = new BufferedImage(400, 400, BufferedImage.TYPE_3BYTE_BGR);
			VideoToolKit.toSpatialCoordinate(videoParameters, webMercator, frame, map, 0, 25, image);
			Point far = edge(footprint, map, webMercator, true);
			Point near = edge(footprint, map, webMercator, false);
			assertNotNull(far);
			double[] top = centroid(image, red);
			double[] bottom = centroid(image, blue);
			// Red top rows must land nearer the far edge and blue bottom rows nearer the near
			// edge. A vertically flipped warp fails both checks.
			assertTrue(distance(top, far) < distance(top, near), "the top rows lie at the far edge");
			assertTrue(distance(bottom, near) < distance(bottom, far), "the bottom rows lie at the near edge");

			// The single-keyframe overload must draw the same picture, with the red centroid's row
			// equal to the time-based call's.
			BufferedImage single = new BufferedImage(400, 400, BufferedImage.TYPE_3BYTE_BGR);
			assertNotNull(VideoToolKit.toSpatialCoordinate(keyframe, webMercator, frame, map, single));
			assertEquals(centroid(image, red)[1], centroid(single, red)[1], 1e-9);
		}
	}
}
