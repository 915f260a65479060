/*
 * Checks VideoMatchParametersManager against one video record. setUp stores two key entries in the
 * record's Location field. The tests read them back, look them up by frame and by time, and
 * interpolate between them. They also spread clip outlines over neighbouring entries, start from
 * an empty record and read a camera from a real-time parameter file. Each test builds a fresh
 * in-memory dataset, so none depends on another.
 */
package com.torrerio.videomap;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.Point2D;
import com.torrerio.data.Recordset;
import com.torrerio.videomap.caliberation.VideoToolKit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoMatchParametersManagerTest {
	private DatasetVector dataset;
	private int id;

	/**
	 * Opens a new static recordset on each call and positions it on the test record; the assertion
	 * fails the test if the id is missing.
	 */
	private Recordset record() {
		Recordset recordset = dataset.getRecordset(false, CursorType.STATIC);
		assertTrue(recordset.seekID(id));
		return recordset;
	}

	/**
	 * A record whose Location holds a manager's XML: key entries at frames 0 and 10, seen from
	 * yaw 30 and yaw 40, the first with a clip.
	 */
	@BeforeEach
	void setUp() throws Exception {
		dataset = (DatasetVector) VideoToolKit.createNewDataset(TestVideos.memoryDatasource(), "Videos");
		// A three frame clip at 10 frames per second; its content plays no part in these checks.
		id = VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 10).getPath(), false);
		VideoMatchParametersManager writer = new VideoMatchParametersManager(record());
		// Key entry at frame 0 and time 0, matched through camera(30); its match pixels are that
		// camera's pixels of the shared ground points.
		VideoMatchParameters first = VideoMatchParametersTest.entry(TestVideos.camera(30), 0, 0);
		// The clip mixes a fractional Point2D.Double with integer Points, so the read-back checks
		// both that fractions survive (20.5, 100.25) and that whole values do (300).
		ArrayList<java.awt.geom.Point2D> clip = new ArrayList<>();
		clip.add(new java.awt.geom.Point2D.Double(20.5, 100.25));
		clip.add(new java.awt.Point(300, 100));
		clip.add(new java.awt.Point(300, 230));
		clip.add(new java.awt.Point(20, 230));
		first.setClipPoint2DS(clip);
		// reset runs again after the clip is set, because entry already reset the entry without
		// one.
		first.reset();
		writer.getVideoMatchParametersArrayList().add(first);
		// Second key entry at frame 10, which entry gives time 400, seen from yaw 40 and without a
		// clip.
		writer.getVideoMatchParametersArrayList().add(VideoMatchParametersTest.entry(TestVideos.camera(40), 10, 0));
		writer.setPrjCoordSys(PrjCoordSys.fromEPSG(3857));
		// toXML returns the XML and, as the reads in the tests show, leaves it in the record's
		// Location field.
		assertTrue(writer.toXML().contains("VideoParametersManager"));
	}

	@Test
	void entriesAreWrittenToTheRecordAndReadBack() {
		Recordset recordset = record();
		assertTrue(new String(recordset.getLongBinary("Location"), StandardCharsets.UTF_8).contains("<VideoMatchParameters>"));
		// The ground points lie between x 1005 and 1070, so a geometry built from them starts
		// right of 900.
		assertTrue(recordset.getGeometry().getBounds().getLeft() > 900, "the record geometry is on the ground");

		VideoMatchParametersManager manager = new VideoMatchParametersManager(record());
		ArrayList<VideoMatchParameters> entries = manager.getVideoMatchParametersArrayList();
		assertEquals(2, entries.size());
		assertEquals(3857, manager.getPrjCoordSys().getEPSGCode());
		VideoMatchParameters first = entries.get(0);
		VideoMatchParameters written = VideoMatchParametersTest.entry(TestVideos.camera(30), 0, 0);
		assertEquals(written.getVideoMatchPointArrayList().get(3).getX(), first.getVideoMatchPointArrayList().get(3).getX());
		// Match point 3 is the ground point (1070, 2070) of GROUND.
		assertEquals(1070, first.getMapMatchPointArrayList().get(3).getX());
		assertEquals(0.0, first.getObjectHeightArrayList().get(3));
		assertEquals(TestVideos.WIDTH, first.getVideoTrueBounds().width);
		assertEquals(TestVideos.HEIGHT, first.getVideoValidBounds().height);
		assertEquals(4, first.getClipPoint2DS().size());
		assertEquals(20.5, first.getClipPoint2DS().get(0).getX());
		assertEquals(100.25, first.getClipPoint2DS().get(0).getY());
		assertEquals(300, first.getClipPoint2DS().get(1).getX());
		assertNull(entries.get(1).getClipPoint2DS());
		assertEquals(10, entries.get(1).getCurrentFrame());
		// entry sets the time to the frame times 40: 10 times 40 is 400.
		assertEquals(400, entries.get(1).getTime());
		assertEquals(0, first.getVideoAlgorithm());
		assertEquals(1, first.getExtrinsicAlgorithm());
		assertNotNull(first.convertToWorldPoint(160, 200));

		// Written again by the new manager, the record reads the same.
		manager.getVideoMatchParametersArrayList().remove(1);
		// Storing after removing the second entry leaves one entry for a third manager to read.
		manager.toXML();
		assertEquals(1, new VideoMatchParametersManager(record()).getVideoMatchParametersArrayList().size());
	}

	@Test
	void entriesAreFoundByFrameAndTimeAndInterpolatedBetweenKeys() {
		VideoMatchParametersManager manager = new VideoMatchParametersManager(record());
		ArrayList<VideoMatchParameters> entries = manager.getVideoMatchParametersArrayList();
		// Frame lookup returns the last entry at or before the frame: nothing before frame 0, the
		// first entry for frame 5, and the second from frame 10 on, as 12 shows.
		assertNull(manager.getVideoMatchParameterFrameWise(-1));
		assertSame(entries.get(0), manager.getVideoMatchParameterFrameWise(5));
		assertSame(entries.get(1), manager.getVideoMatchParameterFrameWise(12));
		// Time lookup splits the same way at the second entry's time, 400, so 399 still gives the
		// first entry.
		assertSame(entries.get(0), manager.getVideoMatchParameterTimeWise(399));
		assertSame(entries.get(1), manager.getVideoMatchParameterTimeWise(400));

		// The smart lookup takes a time and a frame; frame 5 at time 200 lies midway between the
		// keys at frames 0 and 10, so each match pixel is the mean of the two keys' pixels.
		assertNull(manager.getSmartVideoMatchParameterFrameWise(0, -1));
		assertSame(entries.get(0), manager.getSmartVideoMatchParameterFrameWise(0, 0));
		VideoMatchParameters between = manager.getSmartVideoMatchParameterFrameWise(200, 5);
		assertEquals(5, between.getCurrentFrame());
		// The stored key object, not an interpolated copy, still answers frame 0 after the
		// interpolation.
		assertSame(entries.get(0), manager.getSmartVideoMatchParameterFrameWise(0, 0), "a key frame after an interpolated one");
		Point2D pixel = between.getVideoMatchPointArrayList().get(0);
		Point2D before = entries.get(0).getVideoMatchPointArrayList().get(0);
		Point2D after = entries.get(1).getVideoMatchPointArrayList().get(0);
		assertEquals((before.getX() + after.getX()) / 2, pixel.getX(), 1e-9);
		assertEquals((before.getY() + after.getY()) / 2, pixel.getY(), 1e-9);
		// Past the last key, at frame 20 and time 800, the last key itself is returned.
		assertSame(entries.get(1), manager.getSmartVideoMatchParameterFrameWise(800, 20));

		// The outline at frame 5 has four ground corners; its centre must fall between the
		// leftmost of corners 0 and 3 and the rightmost of corners 1 and 2.
		ArrayList<Point2D> outline = manager.getGeometryPointsArrayFrameWise(200, 5);
		assertEquals(4, outline.size());
		Point2D center = manager.getCenterPointFrameWise(200, 5);
		double left = Math.min(outline.get(0).getX(), outline.get(3).getX());
		double right = Math.max(outline.get(1).getX(), outline.get(2).getX());
		assertTrue(center.getX() > left && center.getX() < right);
	}

	@Test
	void aManagerOfALaterRecordResetsFromItAndCopiesWithoutAProjection() throws Exception {
		int other = VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 10).getPath(), false);
		Recordset recordset = dataset.getRecordset(false, CursorType.STATIC);
		assertTrue(recordset.seekID(other));
		VideoMatchParametersManager manager = new VideoMatchParametersManager(recordset);
		// A record with no stored XML resets to no entries and keeps its own record id.
		manager.resetFromDataset();
		assertEquals(other, manager.getRecordSetID());
		assertEquals(0, manager.getVideoMatchParametersArrayList().size());

		// A copy of a manager that was never given a projection has none either.
		VideoMatchParametersManager copy = new VideoMatchParametersManager(manager);
		assertNull(copy.getPrjCoordSys());
		assertEquals(other, copy.getRecordSetID());
	}

	@Test
	void clipsFollowOverTheEntriesTheySay() {
		VideoMatchParametersManager manager = new VideoMatchParametersManager(record());
		ArrayList<VideoMatchParameters> entries = manager.getVideoMatchParametersArrayList();
		entries.add(VideoMatchParametersTest.entry(TestVideos.camera(50), 20, 0));
		// Following forward copies entry 0's clip to entries 1 and 2; x 300 is the clip's second
		// point.
		manager.setFollowPreviousCip(0);
		assertEquals(300, entries.get(1).getClipPoint2DS().get(1).getX());
		assertEquals(300, entries.get(2).getClipPoint2DS().get(1).getX());

		// With the first two defaults cleared and a three point clip on entry 2, setFollowNextCip
		// spreads that clip back to entries 0 and 1, whose second point becomes x 200.
		entries.get(0).setDefaultClipPoint2DS(null);
		entries.get(1).setDefaultClipPoint2DS(null);
		ArrayList<Point2D> clip = new ArrayList<>();
		clip.add(new Point2D(10, 120));
		clip.add(new Point2D(200, 120));
		clip.add(new Point2D(200, 220));
		entries.get(2).setDefaultClipPoint2DS(clip);
		manager.setFollowNextCip(0);
		assertEquals(200, entries.get(0).getClipPoint2DS().get(1).getX());
		assertEquals(200, entries.get(1).getClipPoint2DS().get(1).getX());
	}

	@Test
	void aRealTimeManagerReadsItsCameraFromTheParameterFile() throws Exception {
		VideoMatchParametersManager manager = new VideoMatchParametersManager(record());
		// With mode 1 and real-time video on, the smart lookup at frame 7 returns the first entry
		// loaded with the file's camera.
		manager.setParameterMode(1);
		File parameters = new File(TestVideos.tempDirectory(), "camera.txt");
		// The first line is not numbers; the checks expect the second line's values: fy 990 at (1,
		// 1), cx 160 at (0, 2), rotation z 0.3 and translation z 3.
		Files.write(parameters.toPath(), "not;a;camera\n1000;990;160;120;0.1;0.2;0.3;1;2;3\n".getBytes(StandardCharsets.UTF_8));
		manager.setRealTimeVideo(true);
		manager.setRealTimeVideoParameterPath(parameters.getPath());

		VideoMatchParameters current = manager.getSmartVideoMatchParameterFrameWise(0, 7);
		assertSame(manager.getVideoMatchParametersArrayList().get(0), current);
		assertEquals(990, current.getCameraMatrix().get(1, 1)[0]);
		assertEquals(160, current.getCameraMatrix().get(0, 2)[0]);
		assertEquals(0.3, current.getRvecs().get(2, 0)[0]);
		assertEquals(3, current.getTvecs().get(2, 0)[0]);
		assertNotNull(current.getVideoOpenCVParameters());
	}
}
