/*
 * Runs flat frames and generated clips through VideoSpecialEffects.getEffectFrame and checks
 * single pixels of the result. Effect layers (main, ground, sky, flash) are opened from clips
 * written by TestVideos and tuned through setters. Each getEffectFrame call moves a layer forward,
 * so the order of calls decides which clip frame shows. Colour stages (filters, colour maps,
 * colour fix, RGB mixing, Lab colour transfer) are switched on and off again on one instance, so
 * each assertion sees only the stage under test.
 */
package com.torrerio.videomap.scene;

import com.torrerio.videomap.TestVideos;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoSpecialEffectsTest {
	/**
	 * Frame size taken from TestVideos, so frames built here have the same dimensions as the
	 * helper's clips.
	 */
	private static final int W = TestVideos.WIDTH;
	private static final int H = TestVideos.HEIGHT;
	/**
	 * Scalars are in OpenCV's BGR order, so RED is blue 0, green 0, red 200.
	 */
	private static final Scalar RED = new Scalar(0, 0, 200);
	private static final Scalar GREEN = new Scalar(0, 200, 0);
	private static final Scalar BLUE = new Scalar(200, 0, 0);

	@BeforeAll
	static void loadOpenCV() {
		// Loads OpenCV's native library, which every Mat constructor below needs.
		nu.pattern.OpenCV.loadLocally();
	}

	/**
	 * A uniform 8-bit, 3-channel frame with all channels at value.
	 */
	private static Mat gray(double value) {
		return new Mat(H, W, CvType.CV_8UC3, new Scalar(value, value, value));
	}

	/**
	 * The BGR values of one pixel, rounded to tens so that MJPG's small colour errors vanish.
	 */
	private static double[] pixel(Mat frame, int row) {
		// Samples the middle column; get returns a fresh array, so the rounding leaves the Mat
		// untouched. For example, 148.7 becomes round(14.87) × 10 = 150.
		double[] value = frame.get(row, W / 2);
		for (int i = 0; i < value.length; i++) {
			value[i] = Math.round(value[i] / 10) * 10;
		}
		return value;
	}

	/**
	 * Relies on getEffectFrame writing into the frame it is given, and returns that same Mat so
	 * calls can nest inside assertions.
	 */
	private static Mat effect(VideoSpecialEffects effects, Mat frame) {
		effects.getEffectFrame(frame, W, H);
		return frame;
	}

	@Test
	void effectClipsAreBlendedIntoTheirShareOfTheFrameAndLoop() throws Exception {
		VideoSpecialEffects effects = new VideoSpecialEffects();
		// A new instance has no layer open, so there is nothing to apply.
		assertFalse(effects.isNeedApplyEffect());
		// The clip's frames are red, green and blue in turn, and each getEffectFrame call below
		// shows the next one.
		assertTrue(effects.openEffectsVideo(TestVideos.writeClip(10, RED, GREEN, BLUE).getPath()));
		assertTrue(effects.isNeedApplyEffect());
		effects.setEffectAlpha(0.5);
		// At alpha 0.5 the red channel is expected at 50 + 0.5 × 200 = 150, and the channels where
		// the clip is 0 stay at the grey 50.
		assertArrayEquals(new double[]{50, 50, 150}, pixel(effect(effects, gray(50)), H / 2));
		assertArrayEquals(new double[]{50, 150, 50}, pixel(effect(effects, gray(50)), H / 2));
		assertArrayEquals(new double[]{150, 50, 50}, pixel(effect(effects, gray(50)), H / 2));
		// The fourth call wraps back to the clip's first frame.
		assertArrayEquals(new double[]{50, 50, 150}, pixel(effect(effects, gray(50)), H / 2), "the clip loops");
		effects.closeTopEffectsVideo();
		assertFalse(effects.isNeedApplyEffect());
		// With the only layer closed, the grey frame passes through unchanged.
		assertArrayEquals(new double[]{50, 50, 50}, pixel(effect(effects, gray(50)), H / 2));

		// A ground clip covers the bottom quarter, a sky clip the top quarter; both loop.
		assertTrue(effects.openGroundEffectVideo(TestVideos.writeClip(10, RED, RED, RED).getPath()));
		// A ratio of 0.25 limits the layer to the bottom quarter: row H - 5 lies inside it and row
		// H / 2 outside. Four calls run past the clip's three frames, so wrapping must not leave a
		// gap.
		effects.setEffectRatioGround(0.25);
		for (int i = 0; i < 4; i++) {
			Mat frame = effect(effects, gray(50));
			assertArrayEquals(new double[]{50, 50, 150}, pixel(frame, H - 5), "call " + i);
			assertArrayEquals(new double[]{50, 50, 50}, pixel(frame, H / 2));
		}
		effects.closeGroundEffectsVideo();
		// The sky layer takes the top quarter, so it is checked at row 5.
		assertTrue(effects.openSkyEffectVideo(TestVideos.writeClip(10, BLUE, BLUE, BLUE).getPath()));
		effects.setEffectRatioSky(0.25);
		for (int i = 0; i < 4; i++) {
			Mat frame = effect(effects, gray(50));
			assertArrayEquals(new double[]{150, 50, 50}, pixel(frame, 5), "call " + i);
			assertArrayEquals(new double[]{50, 50, 50}, pixel(frame, H / 2));
		}
		effects.closeSkyEffectsVideo();
		assertFalse(effects.isNeedApplyEffect());
	}

	/**
	 * The clip frame that each call shows on the main, ground or sky layer over a black frame, -1
	 * where the layer is missing: clip frame i has blue i * 10 and green 80.
	 */
	private static int[] shown(String layer, int frames, int slow, int fast, int calls) throws Exception {
		VideoSpecialEffects effects = new VideoSpecialEffects();
		// A clip of the given frame count, with frame i coloured as the javadoc above states.
		String clip = TestVideos.writeClip(frames, 10).getPath();
		// At full alpha on a black frame, the clip's pixel comes through as it is.
		effects.setEffectAlpha(1);
		if (layer.equals("main")) {
			assertTrue(effects.openEffectsVideo(clip));
			effects.setMainEffectSpeedSlow(slow);
			effects.setMainEffectSpeedFast(fast);
		} else if (layer.equals("ground")) {
			assertTrue(effects.openGroundEffectVideo(clip));
			effects.setBottomEffectSpeedSlow(slow);
			effects.setBottomEffectSpeedFast(fast);
		} else {
			assertTrue(effects.openSkyEffectVideo(clip));
			effects.setSkyEffectSpeedSlow(slow);
			effects.setSkyEffectSpeedFast(fast);
		}
		int[] shown = new int[calls];
		for (int i = 0; i < calls; i++) {
			// The sky layer is read near the top and the others near the bottom. The main layer
			// covers the whole frame, so the bottom row also works for it.
			double[] bgr = effect(effects, gray(0)).get(layer.equals("sky") ? 5 : H - 5, W / 2);
			// The clip's green is 80, so green below 40 means no layer was drawn. Otherwise blue /
			// 10 gives the index, e.g. blue 20 → frame 2.
			shown[i] = bgr[1] < 40 ? -1 : (int) Math.round(bgr[0] / 10);
		}
		return shown;
	}

	@Test
	void slowSpeedsHoldEachClipFrameAndFastSpeedsSkipWithoutDroppingTheOverlay() throws Exception {
		// With slow speed 2, each clip frame shows on three calls in a row, and the three-frame
		// clip is back at frame 0 on call 9.
		int[] slow = {0, 0, 0, 1, 1, 1, 2, 2, 2, 0, 0, 0, 1};
		assertArrayEquals(slow, shown("main", 3, 2, 0, slow.length));
		assertArrayEquals(slow, shown("ground", 3, 2, 0, slow.length));
		// Two frames a call; the clip starts again once fewer than two frames are left.
		int[] fast = new int[20];
		for (int i = 0; i < fast.length; i++) {
			// Calls 0 to 8 show frames 1, 3, …, 17, and call 9 is at frame 1 again, so frame 19 is
			// never shown.
			fast[i] = 2 * (i % 9) + 1;
		}
		assertArrayEquals(fast, shown("ground", 20, 0, 2, fast.length));
		assertArrayEquals(fast, shown("sky", 20, 0, 2, fast.length));
	}

	@Test
	void aFlashWaitsItsDelayThenIsAddedAtFullWeightAfterABrightnessBoost() throws Exception {
		VideoSpecialEffects effects = new VideoSpecialEffects();
		// A two-frame clip whose red is 100 and whose blue and green are 0.
		assertTrue(effects.openFlashEffectVideo(TestVideos.writeClip(10, new Scalar(0, 0, 100), new Scalar(0, 0, 100)).getPath()));
		// With delay 1, the 30 calls below must leave the frame unchanged, and the 31st shows the
		// flash.
		effects.setFlashDelayTime(1);
		for (int i = 0; i < 30; i++) {
			assertArrayEquals(new double[]{50, 50, 50}, pixel(effect(effects, gray(50)), 5), "call " + i);
		}
		Mat flashed = effect(effects, gray(50));
		// At row 5 the grey 50 is boosted to 100 and the flash's red 100 is added at full weight,
		// giving 200. At row H - 5 only the boost to 100 appears.
		assertArrayEquals(new double[]{100, 100, 200}, pixel(flashed, 5));
		assertArrayEquals(new double[]{100, 100, 100}, pixel(flashed, H - 5));
		effects.closeFlashEffectsVideo();
		assertFalse(effects.isFlashEffectOpen());
	}

	@Test
	void aFlashWithTheDefaultDelayWaitsItAgainAfterItsFrequencyOfCycles() throws Exception {
		VideoSpecialEffects effects = new VideoSpecialEffects();
		assertTrue(effects.openFlashEffectVideo(TestVideos.writeClip(10, new Scalar(0, 0, 100), new Scalar(0, 0, 100)).getPath()));
		int longestWait = 0;
		// Stays -1 until the first flash, so the first delay is not counted as a gap between
		// flashes.
		int wait = -1;
		for (int i = 0; i < 800; i++) {
			// A flashed pixel's red is near 200 and an unflashed one near 50, so 150 separates
			// them.
			if (pixel(effect(effects, gray(50)), 5)[2] > 150) {
				wait = 0;
			} else if (wait >= 0) {
				longestWait = Math.max(longestWait, ++wait);
			}
		}
		assertTrue(longestWait > 250, "longest wait after a flash " + longestWait);
	}

	@Test
	void colourStagesChangeThePixelsAsEachSays() throws Exception {
		VideoSpecialEffects effects = new VideoSpecialEffects();
		AtomicInteger notified = new AtomicInteger();
		// Counts every notification the instance sends to its listener.
		effects.addVideoAdvanceSettingsChangedListener(notified::incrementAndGet);

		effects.setFilterActive(true);
		effects.setSelectedFilter(2);
		// The repeated call asks for the filter already selected; across the three setter calls
		// only two notifications are expected.
		effects.setSelectedFilter(2);
		assertEquals(2, notified.get());
		assertTrue(effects.isNeedApplyEffect());
		// Filter 2 lifts grey 64 to about 190.
		assertArrayEquals(new double[]{190, 190, 190}, pixel(effect(effects, gray(64)), 5));
		effects.setSelectedFilter(0);
		// Read unrounded: filter 0 raises blue to 80 and lowers red to 50, and filter 1 below does
		// the reverse.
		assertArrayEquals(new double[]{80, 64, 50}, effect(effects, gray(64)).get(5, 5));
		effects.setSelectedFilter(1);
		assertArrayEquals(new double[]{50, 64, 80}, effect(effects, gray(64)).get(5, 5));
		// Sharpening keeps a flat frame; sepia mixes the channels (B' = .272R + .534G + .131B ...).
		effects.setSelectedFilter(3);
		assertArrayEquals(new double[]{50, 60, 70}, effect(effects, new Mat(H, W, CvType.CV_8UC3, new Scalar(50, 60, 70))).get(H / 2, W / 2));
		effects.setSelectedFilter(4);
		// With B 20, G 40, R 60: .272 × 60 + .534 × 40 + .131 × 20 = 40.3, stored as 40 in the
		// first channel.
		assertArrayEquals(new double[]{40, 52, 58}, effect(effects, new Mat(H, W, CvType.CV_8UC3, new Scalar(20, 40, 60))).get(H / 2, W / 2));
		effects.setFilterActive(false);

		effects.setOpenCVColorTransferActive(true);
		effects.setSelectedOpenCVColorTransfer(Imgproc.COLORMAP_JET);
		double[] mapped = effect(effects, gray(64)).get(5, 5);
		// The JET map gives a grey input a colour, so its channels no longer match.
		assertFalse(mapped[0] == mapped[1] && mapped[1] == mapped[2]);
		effects.setOpenCVColorTransferActive(false);

		int before = notified.get();
		effects.setHue(effects.getHue());
		// Setting a value to what it already is sends no notification.
		assertEquals(before, notified.get());
		effects.setColorFix(true);
		effects.setValue(205);
		// With colour fix on and value 205, grey 150 is expected at about 100.
		assertArrayEquals(new double[]{100, 100, 100}, pixel(effect(effects, gray(150)), 5));
		effects.setColorFix(false);

		effects.setRGBAdjustEnable(true);
		effects.setColorRed(new int[]{100, 0, 0});
		Mat mixed = effect(effects, new Mat(H, W, CvType.CV_8UC3, new Scalar(10, 20, 200)));
		// The red output becomes 10, the input's blue, while blue and green pass through
		// unchanged.
		assertArrayEquals(new double[]{10, 20, 10}, mixed.get(5, 5));
		effects.setRGBAdjustEnable(false);
		// With every stage off and no layer open, no effect remains to apply.
		assertFalse(effects.isNeedApplyEffect());
	}

	@Test
	void colourTransferMovesTheFrameTowardsTheReferenceStatistics() throws Exception {
		BufferedImage reference = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				// Packs 0xRRGGBB: red 150 + x, green 40 + y, blue 30.
				reference.setRGB(x, y, (150 + x) << 16 | (40 + y) << 8 | 30);
			}
		}
		// Written as PNG and read back, so the expected statistics come from the same decoded file
		// the effect loads.
		File path = new File(TestVideos.tempDirectory(), "reference.png");
		ImageIO.write(reference, "png", path);
		VideoSpecialEffects effects = new VideoSpecialEffects();
		AtomicInteger notified = new AtomicInteger();
		effects.addVideoAdvanceSettingsChangedListener(notified::incrementAndGet);
		// Loading the reference image sends exactly one notification.
		effects.openColorTransferImage(path.getPath());
		assertEquals(1, notified.get());
		effects.setColorTransferEnable(true);

		Mat frame = new Mat(H, W, CvType.CV_8UC3);
		for (int row = 0; row < H; row++) {
			// Blue rises with the row, which gives the frame a spread in lightness to rescale.
			frame.row(row).setTo(new Scalar(120 + row / 4, 60, 40));
		}
		effect(effects, frame);
		// imread returns BGR like the frame, so both go through the same Lab conversion.
		double[][] expected = labStatistics(org.opencv.imgcodecs.Imgcodecs.imread(path.getPath()));
		double[][] actual = labStatistics(frame);
		for (int channel = 0; channel < 3; channel++) {
			assertEquals(expected[0][channel], actual[0][channel], 3, "mean of channel " + channel);
		}
		// The frame's lightness spreads as widely as the reference's.
		assertEquals(expected[1][0], actual[1][0], 2);

		// A grey frame has no spread in a and b; it still comes out at the reference's means.
		Mat grey = new Mat(H, W, CvType.CV_8UC3);
		for (int column = 0; column < W; column++) {
			// A horizontal grey ramp: all channels are equal, so only lightness varies.
			grey.col(column).setTo(Scalar.all(80 + column * 80 / W));
		}
		effect(effects, grey);
		actual = labStatistics(grey);
		for (int channel = 0; channel < 3; channel++) {
			assertEquals(expected[0][channel], actual[0][channel], 3, "grey mean of channel " + channel);
		}
	}

	/**
	 * The means and standard deviations of the Lab channels.
	 */
	private static double[][] labStatistics(Mat bgr) {
		Mat lab = new Mat();
		// For 8-bit input, OpenCV scales L to 0–255 and offsets a and b by 128.
		Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab);
		MatOfDouble mean = new MatOfDouble();
		MatOfDouble std = new MatOfDouble();
		// Gives one mean and one standard deviation per channel, three of each.
		Core.meanStdDev(lab, mean, std);
		return new double[][]{mean.toArray(), std.toArray()};
	}
}
