/*
 * Tests of the keyframe collection VideoParameters. The first test writes a two-keyframe
 * collection to XML text, along with its auxiliary calibration settings and interpolation flag,
 * and reads it back. It then checks that every field set on the second keyframe survives the trip.
 * The second test adds keyframes out of time order and checks four things: they come back sorted,
 * they are found by time, an interpolated keyframe is built between two of them, and the modified
 * flag can be cleared. Keyframes come from TestVideos.keyframe, with cameras from
 * TestVideos.camera(yaw).
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.GeoRegion;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.videomap.TestVideos;
import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.awt.Rectangle;

import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoParametersTest {

	@Test
	void xmlKeepsKeyframesAuxiliaryParameterAndInterpolation() {
		// Built with no source element, unlike the reader at the end of the test, which passes the
		// parsed root element as the first argument.
		VideoParameters videoParameters = new VideoParameters(null, null);
		videoParameters.add(TestVideos.keyframe(0, TestVideos.camera(30)));
		VideoParameter second = TestVideos.keyframe(4.5, TestVideos.camera(45));
		// Every optional field of the second keyframe is set, so the round trip checks each of
		// them.
		second.setValidBounds(new Rectangle(10, 20, 300, 200));
		Point2Ds clip = new Point2Ds(new Point2D[]{new Point2D(20, 30), new Point2D(290, 25), new Point2D(280, 200), new Point2D(30, 210)});
		second.setClipRegion(new GeoRegion(clip));
		second.setPan(12.5);
		second.setTilt(-3);
		second.setZoom(2);
		videoParameters.add(second);
		videoParameters.getAuxiliaryCalibrationParameter().setIterationCount(77);
		videoParameters.getAuxiliaryCalibrationParameter().setSupportHeight(true);
		videoParameters.getAuxiliaryCalibrationParameter().getCameraIteratorParameterX().setMinValue(900);
		videoParameters.getAuxiliaryCalibrationParameter().getCameraIteratorParameterX().setMaxValue(1100);
		// A fresh collection interpolates, as the second test shows, so reading back false proves
		// the flag was stored.
		videoParameters.setParameterInterpolation(false);

		// The collection is written into an element, turned into text and parsed into a new
		// document, so the check goes through real XML text and not the in-memory DOM.
		Document document = XmlObjectUtilities.getEmptyDocument();
		Element node = document.createElement("VideoParameters");
		videoParameters.toXML(document, node);
		String text = XmlObjectUtilities.nodeToString(node);
		VideoParameters read = new VideoParameters(XmlObjectUtilities.stringToDocument(text).getDocumentElement(), null);

		assertEquals(2, read.size());
		assertFalse(read.isParameterInterpolation());
		// A collection that has just been read from XML does not count as modified.
		assertFalse(read.isModified());
		VideoParameter readSecond = read.getAt(1);
		assertEquals(4.5, readSecond.getTime());
		assertEquals(TestVideos.WIDTH, readSecond.getVideoWidth());
		assertEquals(TestVideos.HEIGHT, readSecond.getVideoHeight());
		assertEquals(new Rectangle(10, 20, 300, 200), readSecond.getValidBounds());
		// The clip region comes back as its first part with all four vertices; item 2 must still
		// be (280, 200).
		Point2Ds readClip = readSecond.getClipRegion().getPart(0);
		assertEquals(4, readClip.getCount());
		assertEquals(280, readClip.getItem(2).getX());
		assertEquals(200, readClip.getItem(2).getY());
		assertEquals(12.5, readSecond.getPan());
		assertEquals(-3, readSecond.getTilt());
		assertEquals(2, readSecond.getZoom());
		PinHoleCamera camera = (PinHoleCamera) readSecond.getCalibrationModel();
		assertTrue(camera.isCustomExtrinsic());
		assertEquals(45, camera.getCameraLocation().getYaw(), 1e-9);
		// Height 40 and horizontal field of view 60 are the values TestVideos.camera gives, so the
		// camera's intrinsics and location survive the trip too.
		assertEquals(40, camera.getCameraLocation().getZ(), 1e-9);
		assertEquals(60, camera.getFovX(), 1e-9);
		// The first keyframe keeps its own yaw of 30, so the two cameras are not mixed up on
		// reading.
		assertEquals(30, ((PinHoleCamera) read.getAt(0).getCalibrationModel()).getCameraLocation().getYaw(), 1e-9);
		assertEquals(77, read.getAuxiliaryCalibrationParameter().getIterationCount());
		assertTrue(read.getAuxiliaryCalibrationParameter().isSupportHeight());
		assertEquals(900, read.getAuxiliaryCalibrationParameter().getCameraIteratorParameterX().getMinValue());
		assertEquals(1100, read.getAuxiliaryCalibrationParameter().getCameraIteratorParameterX().getMaxValue());
	}

	@Test
	void keyframesStayInTimeOrderAndAreFoundByTime() {
		VideoParameters videoParameters = new VideoParameters(null, null);
		videoParameters.add(TestVideos.keyframe(10, TestVideos.camera(50)));
		videoParameters.add(TestVideos.keyframe(0, TestVideos.camera(30)));
		videoParameters.add(TestVideos.keyframe(20, TestVideos.camera(50)));
		// Keyframes were added at times 10, 0 and 20 but are kept sorted: 0, 10, 20.
		assertEquals(0, videoParameters.getAt(0).getTime());
		assertEquals(10, videoParameters.getAt(1).getTime());
		assertEquals(20, videoParameters.getAt(2).getTime());

		// get(5) gives the keyframe at or before time 5, which is the one at 0; nothing precedes
		// -1, so that lookup gives null.
		assertSame(videoParameters.getAt(0), videoParameters.get(5));
		assertNull(videoParameters.get(-1));
		// An exact keyframe time returns that keyframe itself; time 30 lies past the last keyframe
		// and returns the last one.
		assertSame(videoParameters.getAt(1), videoParameters.getVideoParameter(10, 25));
		// With 0 as the second argument nothing is returned, even inside the keyframe range.
		assertNull(videoParameters.getVideoParameter(5, 0));
		assertNull(videoParameters.getVideoParameter(-1, 25));
		assertSame(videoParameters.getAt(2), videoParameters.getVideoParameter(30, 25));

		// Time 5 lies halfway between yaw 30 at time 0 and yaw 50 at time 10, so the built
		// keyframe has yaw 30 + (50 - 30) * 5 / 10 = 40 and a valid model.
		VideoParameter between = videoParameters.getVideoParameter(5, 25);
		assertEquals(40, between.getCalibrationModel().getCameraLocation().getYaw(), 1e-9);
		assertTrue(between.getCalibrationModel().isValid());
		videoParameters.setParameterInterpolation(false);
		// With interpolation off, the keyframe at or before the time is returned as it is.
		assertSame(videoParameters.getAt(0), videoParameters.getVideoParameter(5, 25));

		// A keyframe not yet placed, with no calibration model, is tracked like the others.
		VideoParameter unset = new VideoParameter();
		videoParameters.add(unset);
		// Clears the flag that the adds raised.
		videoParameters.setModified(false);
		assertFalse(videoParameters.isModified());
	}
}
