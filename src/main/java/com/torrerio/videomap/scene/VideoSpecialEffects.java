/*
 * Overlays up to four looping video layers (main, ground, sky and flash) onto a caller's OpenCV
 * frame, then runs a chain of colour-grading steps on it. The open methods hold one VideoCapture
 * per layer, and getEffectFrame advances each open layer by its own fast or slow speed on every
 * call. It composites the layers onto a black canvas, blends that canvas into the frame, and
 * applies colour transfer, filter, colour map, HSV fix and RGB adjustment in that order. Flash
 * frames are added after grading. Settings live in instance fields, and the grading setters and
 * openColorTransferImage notify registered VideoAdvanceSettingsListener instances.
 * isNeedApplyEffect lets a caller skip the whole pass when nothing would change.
 */
package com.torrerio.videomap.scene;

import com.torrerio.videomap.listener.VideoAdvanceSettingsListener;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.event.EventListenerList;

import org.apache.commons.math3.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math3.analysis.polynomials.PolynomialSplineFunction;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;

public class VideoSpecialEffects {
	/**
	 * Each frame count is read from CAP_PROP_FRAME_COUNT when its layer opens. Each index counts
	 * frames consumed since the last rewind, and getEffectFrame compares the two to decide when to
	 * seek back to frame 0.
	 */
	private int mainFrameCount = 0;
	private int mainFrameIndex = 0;

	private int groundFrameCount = 0;
	private int groundFrameIndex = 0;

	private int skyFrameCount = 0;
	private int skyFrameIndex = 0;

	private int flashFrameCount = 0;
	private int flashFrameIndex = 0;

	/**
	 * A null capture means the layer is closed; the is*Open methods and getEffectFrame test
	 * exactly this reference.
	 */
	private VideoCapture mainVideo = null;

	private VideoCapture groundVideo = null;

	private VideoCapture skyVideo = null;

	private VideoCapture flashVideo = null;

	public boolean isMainEffectOpen() {
		boolean result = false;

		if (mainVideo != null) {
			result = true;
		}

		return result;
	}

	public boolean isGroundEffectOpen() {
		boolean result = false;

		if (groundVideo != null) {
			result = true;
		}

		return result;
	}

	public boolean isSkyEffectOpen() {
		boolean result = false;

		if (skyVideo != null) {
			result = true;
		}

		return result;
	}

	public boolean isFlashEffectOpen() {
		boolean result = false;

		if (flashVideo != null) {
			result = true;
		}

		return result;
	}

	/**
	 * Releasing the capture and nulling it closes the layer. Rewinding the index means a later
	 * open starts its wrap check from zero; the stored frame count is left as it is.
	 */
	public void closeTopEffectsVideo() {
		try{
			if (mainVideo != null) {
				mainVideo.release();
				mainVideo = null;
				mainFrameIndex = 0;
			}
		}catch(Exception ex){
			throw ex;
		}
		
	}

	public void closeGroundEffectsVideo() {
		
		try{
			if (groundVideo != null) {
				groundVideo.release();
				groundVideo = null;
				groundFrameIndex = 0;
			}
		}catch(Exception ex){
			throw ex;
		}
		
	}

	public void closeSkyEffectsVideo() {
		try{
			if (skyVideo != null) {
				skyVideo.release();
				skyVideo = null;
				skyFrameIndex = 0;
			}
		}
		catch(Exception ex){
			throw ex;
		}
		
	}

	public void closeFlashEffectsVideo() {
		try {
			if (flashVideo != null) {
				flashVideo.release();
				flashVideo = null;
				flashFrameIndex = 0;
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	public String getMainEffectPath() {
		return mainEffectPath;
	}

	private String mainEffectPath = "";

	public String getGroundEffectPath() {
		return groundEffectPath;
	}

	private String groundEffectPath = "";

	/**
	 * The path is stored before the attempt, so getMainEffectPath returns it even when opening
	 * fails. An existing capture is released first, so each layer holds at most one capture. On
	 * failure the layer ends up closed and false is returned.
	 */
	public boolean openEffectsVideo(String path) {
		boolean result = false;
		try {
			this.mainEffectPath = path;

			if (mainVideo != null) {
				mainVideo.release();
				mainVideo = null;
				mainFrameIndex = 0;
			}

			mainVideo = new VideoCapture();
			result = mainVideo.open(path);
			if (!result) {
				mainVideo.release();
				mainVideo = null;
				mainFrameIndex = 0;
			} else {
				// The count is read once here and reused by every wrap check in getEffectFrame;
				// the int cast truncates the double property.
				mainFrameCount = (int) mainVideo
						.get(Videoio.CAP_PROP_FRAME_COUNT);
			}
			return result;
		} catch (Exception ex) {
			throw ex;
		}

	}

	public String getSkyEffectPath() {
		return skyEffectPath;
	}

	String skyEffectPath = "";

	/**
	 * Same release, open and count sequence as openEffectsVideo, applied to the sky layer.
	 */
	public boolean openSkyEffectVideo(String path) {
		boolean result = false;
		try {
			this.skyEffectPath = path;

			if (skyVideo != null) {
				skyVideo.release();
				skyVideo = null;
				skyFrameIndex = 0;
			}

			skyVideo = new VideoCapture();
			result = skyVideo.open(path);
			if (!result) {
				skyVideo.release();
				skyVideo = null;
				skyFrameIndex = 0;
			} else {
				skyFrameCount = (int) skyVideo.get(Videoio.CAP_PROP_FRAME_COUNT);
			}
			return result;

		} catch (Exception ex) {
			throw ex;
		}

	}

	public String getFlashEffectPath() {
		return flashEffectPath;
	}

	private String flashEffectPath = "";

	/**
	 * Same release, open and count sequence as openEffectsVideo, applied to the flash layer.
	 */
	public boolean openFlashEffectVideo(String path) {
		boolean result = false;
		try {
			this.flashEffectPath = path;

			if (flashVideo != null) {
				flashVideo.release();
				flashVideo = null;
				flashFrameIndex = 0;
			}

			flashVideo = new VideoCapture();
			result = flashVideo.open(path);
			if (!result) {
				flashVideo.release();
				flashVideo = null;
				flashFrameIndex = 0;
			} else {
				flashFrameCount = (int) flashVideo
						.get(Videoio.CAP_PROP_FRAME_COUNT);
			}
			return result;
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Same release, open and count sequence as openEffectsVideo, applied to the ground layer.
	 */
	public boolean openGroundEffectVideo(String path) {
		boolean result = false;
		try {

			this.groundEffectPath = path;

			if (groundVideo != null) {
				groundVideo.release();
				groundVideo = null;
				groundFrameIndex = 0;
			}

			groundVideo = new VideoCapture();
			result = groundVideo.open(path);
			if (!result) {
				groundVideo.release();
				groundVideo = null;
				groundFrameIndex = 0;
			} else {
				groundFrameCount = (int) groundVideo
						.get(Videoio.CAP_PROP_FRAME_COUNT);
			}
			return result;
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Returns the ground layer's ratio, the same value getEffectRatioGround returns.
	 */
	public double getEffectRatio() {
		return groundEffectRatio;
	}

	/**
	 * The ratio is the fraction of the output height the ground layer fills, and 0 turns the layer
	 * off in both getEffectFrame and isNeedApplyEffect. The ratio, speed, alpha and flash-timing
	 * setters notify no listener.
	 */
	public void setEffectRatioGround(double effectRatioGround) {
		if (groundEffectRatio != effectRatioGround) {
			groundEffectRatio = effectRatioGround;
		}
	}

	public void setEffectRatioSky(double effectRatioSky) {
		if (skyEffectRatio != effectRatioSky) {
			skyEffectRatio = effectRatioSky;
		}
	}

	public double getEffectRatioFlash() {
		return flashEffectRatio;
	}

	public void setEffectRatioFlash(double effectRatioFlash) {
		if (flashEffectRatio != effectRatioFlash) {
			flashEffectRatio = effectRatioFlash;
		}
	}

	public double getEffectRatioGround() {
		return groundEffectRatio;
	}

	/**
	 * Default 0.5: the ground layer covers the bottom half of the output.
	 */
	private double groundEffectRatio = 0.5;

	public double getEffectRatioSky() {
		return skyEffectRatio;
	}

	private double skyEffectRatio = 0.5;

	private double flashEffectRatio = 0.5;

	/**
	 * Weight given to the composited non-flash layers when they are added to the frame; flash
	 * output is added at full weight instead.
	 */
	private double currentEffectAlpha = 0.4;

	/**
	 * When non-zero, this many source frames are decoded per call and only the last one is drawn.
	 */
	private int mainEffectSpeedFast = 0;

	/**
	 * When non-zero, each decoded frame is drawn speedSlow + 1 times in a row.
	 */
	private int mainEffectSpeedSlow = 0;

	/**
	 * Calls left before the next decode. Starting at 0 makes the first slow-mode call decode a
	 * fresh frame.
	 */
	private int mainSlowCounter = 0;
	private Mat mainCachedFrame = new Mat();

	private int groundEffectSpeedFast = 0;

	private int groundEffectSpeedSlow = 0;
	private int groundSlowCounter = 0;;
	private Mat groundCachedFrame = new Mat();

	private int skyEffectSpeedFast = 0;

	private int skyEffectSpeedSlow = 0;

	private int skySlowCounter = 0;;
	private Mat skyCachedFrame = new Mat();

	private int flashEffectSpeedFast = 0;

	private int flashEffectSpeedSlow = 0;

	private int flashSlowCounter = 0;;
	private Mat flashCachedFrame = new Mat();

	public int getFlashEffectSpeedFast() {
		return flashEffectSpeedFast;
	}

	public void setFlashEffectSpeedFast(int flashEffectSpeedFast) {
		if (this.flashEffectSpeedFast != flashEffectSpeedFast) {
			this.flashEffectSpeedFast = flashEffectSpeedFast;
		}
	}

	public int getFlashEffectSpeedSlow() {
		return flashEffectSpeedSlow;
	}

	public void setFlashEffectSpeedSlow(int flashEffectSpeedSlow) {
		if (this.flashEffectSpeedSlow != flashEffectSpeedSlow) {
			this.flashEffectSpeedSlow = flashEffectSpeedSlow;
		}
	}

	public int getSkyEffectSpeedFast() {
		return skyEffectSpeedFast;
	}

	public void setSkyEffectSpeedFast(int skyEffectSpeedFast) {
		if (this.skyEffectSpeedFast != skyEffectSpeedFast) {
			this.skyEffectSpeedFast = skyEffectSpeedFast;
		}
	}

	public int getSkyEffectSpeedSlow() {
		return skyEffectSpeedSlow;
	}

	public void setSkyEffectSpeedSlow(int skyEffectSpeedSlow) {

		if (this.skyEffectSpeedSlow != skyEffectSpeedSlow) {
			this.skyEffectSpeedSlow = skyEffectSpeedSlow;
		}

	}

	public int getBottomEffectSpeedFast() {
		return groundEffectSpeedFast;
	}

	public void setBottomEffectSpeedFast(int bottomEffectSpeedFast) {
		if (groundEffectSpeedFast != bottomEffectSpeedFast) {
			groundEffectSpeedFast = bottomEffectSpeedFast;
		}
	}

	public int getBottomEffectSpeedSlow() {
		return groundEffectSpeedSlow;
	}

	public void setBottomEffectSpeedSlow(int bottomEffectSpeedSlow) {
		if (groundEffectSpeedSlow != bottomEffectSpeedSlow) {
			groundEffectSpeedSlow = bottomEffectSpeedSlow;
		}
	}

	public int getMainEffectSpeedFast() {
		return mainEffectSpeedFast;
	}

	public void setMainEffectSpeedFast(int mainEffectSpeedFast) {
		if (this.mainEffectSpeedFast != mainEffectSpeedFast) {
			this.mainEffectSpeedFast = mainEffectSpeedFast;
		}
	}

	public int getMainEffectSpeedSlow() {
		return mainEffectSpeedSlow;
	}

	public void setMainEffectSpeedSlow(int mainEffectSpeedSlow) {

		if (this.mainEffectSpeedSlow != mainEffectSpeedSlow) {
			this.mainEffectSpeedSlow = mainEffectSpeedSlow;
		}
	}

	public double getEffectAlpha() {
		return currentEffectAlpha;
	}

	public void setEffectAlpha(double effectAlpha) {
		if (currentEffectAlpha != effectAlpha) {
			currentEffectAlpha = effectAlpha;
		}
	}

	/**
	 * Treated as offsets from 255: getColorFixedFrame adds value - 255 to each HSV channel, so the
	 * default of 255 leaves the frame unchanged.
	 */
	private int currentHue = 255;
	private int currentSaturation = 255;
	private int currentValue = 255;

	public int getHue() {
		return currentHue;
	}

	/**
	 * Listeners are notified only when the value actually changes.
	 */
	public void setHue(int hue) {
		if (currentHue != hue) {
			currentHue = hue;
			fireSettingsChanged();
		}
	}

	public int getSaturation() {
		return currentSaturation;
	}

	public void setSaturation(int saturation) {
		if (currentSaturation != saturation) {
			currentSaturation = saturation;
			fireSettingsChanged();
		}
	}

	public int getValue() {
		return currentValue;
	}

	public void setValue(int value) {

		if (currentValue != value) {
			currentValue = value;
			fireSettingsChanged();
		}
	}

	public boolean isColorFix() {
		return colorFixEnabled;
	}

	public void setColorFix(boolean colorFix) {
		if (colorFix != colorFixEnabled) {
			colorFixEnabled = colorFix;
			fireSettingsChanged();
		}
	}

	private boolean colorFixEnabled = false;

	/**
	 * Built lazily by prepareFilterLuts and used only to fill the two lookup tables.
	 */
	PolynomialSplineFunction brightenCurve = null;

	PolynomialSplineFunction darkenCurve = null;

	/**
	 * Guards the one-time construction of brightenLut and darkenLut.
	 */
	boolean lutsReady = false;
	Mat brightenLut = null;
	Mat darkenLut = null;

	public boolean isFilterActive() {
		return filterEnabled;
	}

	public void setFilterActive(boolean filterActive) {
		if (filterEnabled != filterActive) {
			filterEnabled = filterActive;
			fireSettingsChanged();
		}
	}

	public int getSelectedFilter() {
		return filterType;
	}

	public void setSelectedFilter(int selectedFilter) {
		if (filterType != selectedFilter) {
			filterType = selectedFilter;
			fireSettingsChanged();
		}
	}

	public boolean isOpenCVColorTransferActive() {
		return colorMapEnabled;
	}

	public void setOpenCVColorTransferActive(boolean openCVColorTransferActive) {
		if (colorMapEnabled != openCVColorTransferActive) {
			colorMapEnabled = openCVColorTransferActive;
			fireSettingsChanged();
		}
	}

	public int getSelectedOpenCVColorTransfer() {
		return colorMapType;
	}

	public void setSelectedOpenCVColorTransfer(int selectedOpenCVColorTransfer) {
		if (colorMapType != selectedOpenCVColorTransfer) {
			this.colorMapType = selectedOpenCVColorTransfer;
			fireSettingsChanged();
		}
	}

	private boolean colorMapEnabled = false;
	private int colorMapType = 0;
	private boolean filterEnabled = false;
	private int filterType = 0;

	/**
	 * colorMapType goes straight to Imgproc.applyColorMap as the colormap id, so it must be one of
	 * OpenCV's COLORMAP constants.
	 */
	private void applyColorMap(Mat frame) {
		try {
			if (colorMapEnabled) {
				Imgproc.applyColorMap(frame, frame, colorMapType);
			}
		} catch (Exception ex) {
			throw ex;
		}

	}

	private void applyFilter(Mat frame) {
		try {
			if (filterEnabled) {
				Mat mask;
				List<Mat> src;
				// Channel 0 is blue and channel 2 is red in BGR order: type 0 raises blue with the
				// rising curve and lowers red with the falling one, and type 1 swaps the two.
				if (filterType == 0) {
					prepareFilterLuts();
					src = new ArrayList<Mat>();
					Core.split(frame, src);
					Core.LUT(src.get(0), brightenLut, src.get(0));
					Core.LUT(src.get(2), darkenLut, src.get(2));
					Core.merge(src, frame);
				} else if (filterType == 1) {
					prepareFilterLuts();
					src = new ArrayList<Mat>();
					Core.split(frame, src);
					Core.LUT(src.get(0), darkenLut, src.get(0));
					Core.LUT(src.get(2), brightenLut, src.get(2));
					Core.merge(src, frame);
				} else if (filterType == 2) {
					// Type 2 replaces every channel value v with 255 - v.
					Core.bitwise_not(frame, frame);
				} else if (filterType == 3) {
					int[] data;
					// Type 3's kernel weights sum to 1 (9 minus eight 1s), so flat areas keep
					// their value and edges are amplified. For example, a pixel of 100 surrounded
					// by 90s becomes 9*100 - 8*90 = 180.
					mask = new Mat(3, 3, CvType.CV_32S);
					data = new int[] { -1, -1, -1, -1, 9, -1, -1, -1, -1, };
					mask.put(0, 0, data);
					Imgproc.filter2D(frame, frame, -1, mask);

				} else if (filterType == 4) {
					float[] data;
					mask = new Mat(3, 3, CvType.CV_32F);
					// Sepia: each pixel's B, G, R become weighted sums of its own B, G and R.
					data = new float[] { 0.131f, 0.534f, 0.272f, 0.168f, 0.686f, 0.349f, 0.189f, 0.769f, 0.393f, };
					mask.put(0, 0, data);
					// Rows map to output channels in BGR order. A grey pixel of 100 gives B 93.7,
					// G 120.3 and R 135.1 before rounding, and white overflows G and R, which
					// saturate at 255.
					Core.transform(frame, frame, mask);
				}
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Builds both 256-entry tables once per instance from natural cubic splines through four
	 * control points. The rising curve sends 64 to 80 and 128 to 160, and the falling curve sends
	 * 64 to 50 and 128 to 100.
	 */
	private void prepareFilterLuts() {
		try {
			if (!lutsReady) {
				double[] increaseX = { 0, 64, 128, 256 };
				double[] increaseY = { 0, 80, 160, 256 };
				SplineInterpolator spline = new SplineInterpolator();
				brightenCurve = spline.interpolate(increaseX, increaseY);

				double[] decreaseX = { 0, 64, 128, 256 };
				double[] decreaseY = { 0, 50, 100, 256 };
				darkenCurve = spline.interpolate(decreaseX, decreaseY);

				brightenLut = Mat.zeros(new Size(1, 256), CvType.CV_8UC1);

				// Entry i holds curve(i); the table is 256 rows by 1 column, the single-channel
				// shape Core.LUT takes for 8-bit input.
				for (int i = 0; i < 256; i++) {
					brightenLut.put(i, 0, new double[] {
							brightenCurve.value(i) });
				}

				darkenLut = Mat.zeros(new Size(1, 256), CvType.CV_8UC1);
				for (int i = 0; i < 256; i++) {
					darkenLut.put(i, 0, new double[] { darkenCurve.value(i) });
				}

				// Set last, so an exception partway through leaves it false. The empty catch
				// swallows the exception, and the tables are rebuilt on the next call.
				lutsReady = true;
			}
		} catch (Exception ex) {

		}
	}

	private boolean rgbAdjustEnabled = false;

	private int targetColorIndex = 0;

	public int[] getColorRed() {
		return redWeights;
	}

	/**
	 * The array is stored as passed, so later changes by the caller show up, and listeners fire
	 * even if the contents are equal. Entries 0, 1 and 2 are the percentages of input blue, green
	 * and red that make up the output red.
	 */
	public void setColorRed(int[] colorRed) {
		redWeights = colorRed;
		fireSettingsChanged();
	}

	public int[] getColorGreen() {
		return greenWeights;
	}

	public void setColorGreen(int[] colorGreen) {
		greenWeights = colorGreen;
		fireSettingsChanged();

	}

	public int[] getColorBlue() {
		return blueWeights;
	}

	public void setColorBlue(int[] colorBlue) {
		blueWeights = colorBlue;
		fireSettingsChanged();

	}

	/**
	 * The defaults form an identity mix: each output channel takes 100% of its own input channel.
	 */
	private int[] redWeights = new int[] { 0, 0, 100, };
	private int[] greenWeights = new int[] { 0, 100, 0, };
	private int[] blueWeights = new int[] { 100, 0, 0, };

	public boolean isRGBAdjustEnable() {
		return rgbAdjustEnabled;
	}

	public void setRGBAdjustEnable(boolean RGBAdjustEnable) {
		if (rgbAdjustEnabled != RGBAdjustEnable) {
			rgbAdjustEnabled = RGBAdjustEnable;
			fireSettingsChanged();
		}
	}

	public int getTargetColor() {
		return targetColorIndex;
	}

	public void setTargetColor(int targetColor) {
		if (targetColorIndex != targetColor) {
			targetColorIndex = targetColor;
			fireSettingsChanged();
		}
	}

	public boolean isColorTransferEnable() {
		return colorTransferEnabled;
	}

	public void setColorTransferEnable(boolean colorTransferEnable) {
		if (colorTransferEnabled != colorTransferEnable) {
			colorTransferEnabled = colorTransferEnable;
			fireSettingsChanged();
		}
	}

	public boolean isWaitForFinish() {
		return waitingForFinish;
	}

	/**
	 * While this is true, applyRgbAdjust does nothing and isNeedApplyEffect ignores the RGB
	 * adjustment; no listener is notified.
	 */
	public void setWaitForFinish(boolean waitForFinish) {

		waitingForFinish = waitForFinish;

		if (!waitingForFinish) {
		}
	}

	private boolean waitingForFinish = false;
	private boolean colorTransferEnabled = false;
	/**
	 * These hold the reference image's per-channel Lab mean and standard deviation, each as a 1x1
	 * MatOfDouble filled by Core.meanStdDev. A null targetLMean also marks that no reference is
	 * loaded.
	 */
	private MatOfDouble targetLMean = null;
	private MatOfDouble targetLStd = null;
	private MatOfDouble targetAMean = null;
	private MatOfDouble targetAStd = null;
	private MatOfDouble targetBMean = null;
	private MatOfDouble targetBStd = null;

	/**
	 * RGB 颜色分量调节
	 * @param frame
	 */
	private void applyRgbAdjust(Mat frame) {
		try {

			if (rgbAdjustEnabled && !waitingForFinish) {
				ArrayList<Mat> target = new ArrayList<Mat>();

				// Signed 16-bit storage keeps weighted sums above 255 intact until the final
				// conversion.
				frame.convertTo(frame, CvType.CV_16S);

				Core.split(frame, target);

				Mat percentBlue = new Mat();
				Mat percentGreen = new Mat();
				Mat percentRed = new Mat();
				Mat resultRed = new Mat();
				Mat resultGreen = new Mat();
				Mat resultBlue = new Mat();

				// Each output channel is a weighted sum of the input B, G and R channels, with
				// weights in percent. For example, redWeights {50, 0, 50} on B=100 and R=200 gives
				// a red of 150.
				Core.multiply(target.get(0), new Scalar(redWeights[0] / 100d), percentBlue);
				Core.multiply(target.get(1), new Scalar(redWeights[1] / 100d), percentGreen);
				Core.multiply(target.get(2), new Scalar(redWeights[2] / 100d), percentRed);

				Core.add(percentBlue, percentRed, resultRed);
				Core.add(resultRed, percentGreen, resultRed);

				Core.multiply(target.get(0), new Scalar(greenWeights[0] / 100d), percentBlue);
				Core.multiply(target.get(1), new Scalar(greenWeights[1] / 100d), percentGreen);
				Core.multiply(target.get(2), new Scalar(greenWeights[2] / 100d), percentRed);

				Core.add(percentBlue, percentRed, resultGreen);
				Core.add(resultGreen, percentGreen, resultGreen);

				Core.multiply(target.get(0), new Scalar(blueWeights[0] / 100d), percentBlue);
				Core.multiply(target.get(1), new Scalar(blueWeights[1] / 100d), percentGreen);
				Core.multiply(target.get(2), new Scalar(blueWeights[2] / 100d), percentRed);

				Core.add(percentBlue, percentRed, resultBlue);
				Core.add(resultBlue, percentGreen, resultBlue);

				// All three sums are computed from the untouched split channels before any is
				// written back, so each output uses the original input values.
				resultRed.copyTo(target.get(2));
				resultGreen.copyTo(target.get(1));
				resultBlue.copyTo(target.get(0));

				Core.merge(target, frame);

				// convertTo takes only the depth from the type, so the three channels are kept and
				// each value saturates into 0..255.
				frame.convertTo(frame, CvType.CV_8UC1);
			}
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Shifts each Lab channel of the frame by its own mean, scales it by the ratio of the reference
	 * std to the frame's std, then adds the reference mean. Runs only after
	 * openColorTransferImage has computed the reference statistics.
	 */
	private void applyColorTransfer(Mat frame) {

		try {
			if (colorTransferEnabled && targetLMean != null) {
				Mat labTarget = new Mat();

				Imgproc.cvtColor(frame, labTarget, Imgproc.COLOR_BGR2Lab);

				// Signed 16-bit storage keeps the negative values produced by subtracting the
				// mean.
				labTarget.convertTo(labTarget, CvType.CV_16S);

				ArrayList<Mat> target = new ArrayList<Mat>();

				Core.split(labTarget, target);

				Mat lChannel = target.get(0);
				Mat aChannel = target.get(1);
				Mat bChannel = target.get(2);

				MatOfDouble sourceLMean = new MatOfDouble();
				MatOfDouble sourceLStd = new MatOfDouble();
				// The frame's own statistics are recomputed on every call, so the mapping adapts
				// frame by frame while the reference statistics stay fixed.
				Core.meanStdDev(lChannel, sourceLMean, sourceLStd);

				MatOfDouble sourceAMean = new MatOfDouble();
				MatOfDouble sourceAStd = new MatOfDouble();
				Core.meanStdDev(aChannel, sourceAMean, sourceAStd);

				MatOfDouble sourceBMean = new MatOfDouble();
				MatOfDouble sourceBStd = new MatOfDouble();
				Core.meanStdDev(bChannel, sourceBMean, sourceBStd);

				Core.subtract(lChannel, new Scalar(sourceLMean.get(0, 0)[0]), lChannel);
				Core.subtract(aChannel, new Scalar(sourceAMean.get(0, 0)[0]), aChannel);
				Core.subtract(bChannel, new Scalar(sourceBMean.get(0, 0)[0]), bChannel);

				// A frame channel with std 0 is left at 0, so it comes out at the reference mean.
				Core.multiply(lChannel, new Scalar(sourceLStd.get(0, 0)[0] == 0 ? 0 : targetLStd.get(0, 0)[0] / sourceLStd.get(0, 0)[0]), lChannel);
				Core.multiply(aChannel, new Scalar(sourceAStd.get(0, 0)[0] == 0 ? 0 : targetAStd.get(0, 0)[0] / sourceAStd.get(0, 0)[0]), aChannel);
				Core.multiply(bChannel, new Scalar(sourceBStd.get(0, 0)[0] == 0 ? 0 : targetBStd.get(0, 0)[0] / sourceBStd.get(0, 0)[0]), bChannel);

				Core.add(lChannel, new Scalar(targetLMean.get(0, 0)[0]), lChannel);
				Core.add(aChannel, new Scalar(targetAMean.get(0, 0)[0]), aChannel);
				Core.add(bChannel, new Scalar(targetBMean.get(0, 0)[0]), bChannel);

				Mat result = new Mat();
				Core.merge(target, result);

				// The result is converted back to 8 bits, clamping each Lab channel, before
				// conversion to BGR. For example, a frame L mean of 100 and std of 20 against a
				// reference of 140 and 10 maps an L of 120 to (120-100)*0.5+140 = 150.
				result.convertTo(result, CvType.CV_8UC1);

				Imgproc.cvtColor(result, frame, Imgproc.COLOR_Lab2BGR);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * Releases all four captures. Unlike the close methods it leaves frame indices, paths and
	 * every colour setting as they are.
	 */
	public void dispose() {
		if (mainVideo != null) {
			mainVideo.release();
			mainVideo = null;
		}

		if (groundVideo != null) {
			groundVideo.release();
			groundVideo = null;
		}

		if (skyVideo != null) {
			skyVideo.release();
			skyVideo = null;
		}

		if (flashVideo != null) {
			flashVideo.release();
			flashVideo = null;
		}
	}

	public String getColorTransferPath() {
		return colorTransferPath;
	}

	private String colorTransferPath = "";

	/**
	 * 因为是单帧图像，所以一次计算后，保存起来就可以
	 * @param path
	 */
	public void openColorTransferImage(String path) {
		try {
			// Statistics are recomputed only when the path differs from the last one seen, so
			// repeating the same path does nothing, even when that file was missing.
			if (colorTransferPath.equals(path) == false) {
				
				colorTransferPath = path;
				
				File file = new File(path);
				if (file.exists()) {

					BufferedImage bufferedImage = ImageIO.read(file);
					// Reads the raster's bytes directly, which requires a byte-backed image; any
					// other buffer type throws at the cast and ends in the catch below. For a
					// 3-byte BGR image, the byte order matches the BGR conversion that follows.
					byte[] pixels = ((DataBufferByte) bufferedImage.getRaster().getDataBuffer()).getData();

					Mat sourceFrame = new Mat(bufferedImage.getWidth(), bufferedImage.getHeight(), CvType.CV_8UC3);
					sourceFrame.put(0, 0, pixels);

					Mat labSource = new Mat();

					Imgproc.cvtColor(sourceFrame, labSource, Imgproc.COLOR_BGR2Lab);

					labSource.convertTo(labSource, CvType.CV_16S);

					ArrayList<Mat> src = new ArrayList<Mat>();

					Core.split(labSource, src);

					targetLMean = new MatOfDouble();
					targetLStd = new MatOfDouble();
					Core.meanStdDev(src.get(0), targetLMean, targetLStd);

					targetAMean = new MatOfDouble();
					targetAStd = new MatOfDouble();
					Core.meanStdDev(src.get(1), targetAMean, targetAStd);

					targetBMean = new MatOfDouble();
					targetBStd = new MatOfDouble();
					Core.meanStdDev(src.get(2), targetBMean, targetBStd);

					// Listeners are notified only after all three channel statistics are in place.
					fireSettingsChanged();
				} else {
					// A missing file clears the reference mean, which disables applyColorTransfer,
					// but the path stays recorded.
					targetLMean = null;
				}
			}
		} catch (Exception ex) {
			// An unreadable image leaves no path and no statistics behind, so a later call tries
			// again.
			colorTransferPath = "";
			targetLMean = null;
		}
	}

	/**
	 * 调整HSV
	 * @param frame
	 */
	public void getColorFixedFrame(Mat frame) {
		try {
			
			if(frame == null)
			{
				return;
			}
			if (colorFixEnabled) {
				Mat hsv = new Mat();
				Imgproc.cvtColor(frame, hsv, Imgproc.COLOR_BGR2HSV);
				ArrayList<Mat> channels = new ArrayList<Mat>();
				Core.split(hsv, channels);
				// Each channel gets value - 255 added, and OpenCV saturates 8-bit sums. So
				// saturation 200 lowers S by 55 and stops at 0; 8-bit hue spans 0..179, and its
				// offsets clamp rather than wrap around.
				Core.add(channels.get(0), new Scalar(currentHue - 255), channels.get(0));
				Core.add(channels.get(1), new Scalar(currentSaturation - 255), channels.get(1));
				Core.add(channels.get(2), new Scalar(currentValue - 255), channels.get(2));
				Core.merge(channels, hsv);
				Imgproc.cvtColor(hsv, frame, Imgproc.COLOR_HSV2BGR);
			}
		} catch (Exception ex) {
			throw ex;
		}
	}

	/**
	 * 获取叠加规则处理后的帧
	 * @param frame
	 */
	public void getEffectFrame(Mat frame,int videoWidth,int videoHeight) {
		// Changes frame in place and ignores null. Layers are composited first, the canvas is
		// blended in, and the grading steps run next. Flash output is added last so it is not
		// graded.
		if(frame == null)
		{
			return;
		}
		boolean isChanged = false;
		boolean isFlashed = false;
		Mat tempBackGround = null;
		Size size = null;

		// The canvas is built only when a capture is open, and only a layer with an open capture
		// can draw onto it. The resize fixes it at videoWidth columns by videoHeight rows.
		if (mainVideo != null || skyVideo != null || flashVideo != null || groundVideo != null) {
			tempBackGround = new Mat(videoWidth, videoHeight, frame.type(),
					new Scalar(0, 0, 0));


			size = new Size(videoWidth, videoHeight);
			Imgproc.resize(tempBackGround, tempBackGround, size);
		}

		if (mainVideo != null) {
			Mat tempFrame = new Mat();

			boolean result = true;

			// 检查是否到最后一帧
			if (mainFrameIndex + mainEffectSpeedFast >= mainFrameCount) {
				// Rewinds before reading when this call's reads would run past the reported count.
				// For example, with a count of 100, index 98 and fast 3, it rewinds and this call
				// shows the third frame of the video.
				mainFrameIndex = 0;
				mainVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
			}

			if (mainEffectSpeedFast != 0) {
				// Fast mode decodes speedFast frames and keeps only the last, so playback moves
				// speedFast frames per call. A failed read rewinds, and result reflects only the
				// final read.
				for (int i = 0; i < mainEffectSpeedFast; i++) {
					result = mainVideo.read(tempFrame);
					if (!result) {
						// 检查是否到最后一帧
						mainFrameIndex = 0;
						mainVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					}
					mainFrameIndex += 1;
				}
			}

			// Slow mode keeps a clone of the last decoded frame so it can be shown again without
			// decoding, for speedSlow + 1 calls in all. The clone is needed because tempFrame is
			// overwritten by the next read.
			if (mainEffectSpeedSlow != 0) {
				// When fast is also set, its reads still advance the stream, but the frame drawn
				// is the one chosen here; a failed decode here means nothing is drawn this call.
				result = false;
				if (mainSlowCounter <= 0) {
					// 获取新的一帧
					mainSlowCounter = mainEffectSpeedSlow + 1;
					if (mainVideo.read(tempFrame)) {
						mainFrameIndex += 1;
						mainCachedFrame = tempFrame.clone();
						result = true;
					} else {
						// 检查是否到最后一帧
						mainFrameIndex = 0;
						mainVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					}
				} else {
					// 使用缓存帧
					if (mainCachedFrame != null) {
						tempFrame = mainCachedFrame.clone();
						result = true;
					}
				}
				// Decrementing right after the reset leaves speedSlow calls that reuse the cache.
				// With speedSlow 2 the pattern is decode, cache, cache, decode.
				mainSlowCounter--;
			}

			// Normal speed decodes one frame per call; a failed read rewinds and draws nothing
			// this call.
			if (mainEffectSpeedSlow == 0 && mainEffectSpeedFast == 0) {
				if (mainVideo.read(tempFrame)) {
					mainFrameIndex += 1;
					result = true;
				} else {
					mainFrameIndex = 0;
					mainVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					result = false;
				}
			}

			if (result) {

				size = new Size(videoWidth, videoHeight);
				// Interpolation flag 3 is INTER_AREA. Adding with weights 1 and 1 sums the layer
				// onto the canvas with 8-bit saturation, so overlapping bright layers clip at 255.
				Imgproc.resize(tempFrame, tempFrame, size, 3);
				Core.addWeighted(tempBackGround, 1, tempFrame, 1, 0, tempBackGround);
				isChanged = true;
			}

		}

		// A ratio of 0 skips this block completely, so the ground stream does not advance while it
		// is zero.
		if (groundVideo != null && groundEffectRatio != 0) {
			Mat tempFrame = new Mat();

			boolean result = true;

			if (groundFrameIndex + groundEffectSpeedFast >= groundFrameCount) {
				groundFrameIndex = 0;
				groundVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
			}

			if (groundEffectSpeedFast != 0) {
				for (int i = 0; i < groundEffectSpeedFast; i++) {
					result = groundVideo.read(tempFrame);
					if (!result) {
						// 检查是否到最后一帧
						groundFrameIndex = 0;
						groundVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					}
					groundFrameIndex += 1;
				}
			}

			if (groundEffectSpeedSlow != 0) {
				result = false;
				if (groundSlowCounter <= 0) {
					// 获取新的一帧
					groundSlowCounter = groundEffectSpeedSlow + 1;
					if (groundVideo.read(tempFrame)) {
						groundFrameIndex += 1;
						groundCachedFrame = tempFrame.clone();
						result = true;
					} else {
						groundFrameIndex = 0;
						groundVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					}
				} else {
					// 使用缓存帧
					if (groundCachedFrame != null) {
						tempFrame = groundCachedFrame.clone();
						result = true;
					}
				}
				groundSlowCounter--;
			}

			if (groundEffectSpeedSlow == 0 && groundEffectSpeedFast == 0) {
				if (groundVideo.read(tempFrame)) {
					groundFrameIndex += 1;
					result = true;
				} else {
					groundFrameIndex = 0;
					groundVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					result = false;
				}
			}

			if (result) {
				
				// The layer is squeezed to ratio × height, and a black strip of the remaining
				// height goes above it, so it sits at the bottom. For example, height 720 and
				// ratio 0.25 gives 180 rows of effect under 540 black rows.
				size = new Size(videoWidth, videoHeight*groundEffectRatio);
				Imgproc.resize(tempFrame, tempFrame, size, 3);
				// 处理效果比例 上部分透明
				if (groundEffectRatio != 1) {
					// The strip copies tempFrame's type because vconcat needs the same type and
					// width in both parts.
					Mat tempFrame2 = new Mat(videoWidth, videoHeight, tempFrame.type(),
							new Scalar(0, 0, 0));
					double tempHeight = 1 - groundEffectRatio;
					size = new Size(videoWidth, videoHeight*tempHeight);
					
					Imgproc.resize(tempFrame2, tempFrame2, size);
					List<Mat> src = Arrays.asList(tempFrame2, tempFrame);
					Core.vconcat(src, tempFrame);
				}

				size = new Size(videoWidth, videoHeight);
				// Scales the stacked result back to full output size so its size matches the
				// canvas for the addition.
				Imgproc.resize(tempFrame, tempFrame, size, 3);
				Core.addWeighted(tempBackGround, 1, tempFrame, 1, 0, tempBackGround);
				isChanged = true;
			}
		}

		// Steps the sky stream exactly as the ground layer does; only the stacking differs.
		if (skyVideo != null && skyEffectRatio != 0) {

			Mat tempFrame = new Mat();

			boolean result = true;

			// 检查是否到最后一帧
			if (skyFrameIndex + skyEffectSpeedFast >= skyFrameCount) {
				skyFrameIndex = 0;
				skyVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
			}

			if (skyEffectSpeedFast != 0) {
				for (int i = 0; i < skyEffectSpeedFast; i++) {
					result = skyVideo.read(tempFrame);
					if (!result) {
						// 检查是否到最后一帧
						skyFrameIndex = 0;
						skyVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					}
					skyFrameIndex += 1;
				}
			}

			if (skyEffectSpeedSlow != 0) {
				result = false;
				if (skySlowCounter <= 0) {
					// 获取新的一帧
					skySlowCounter = skyEffectSpeedSlow + 1;
					if (skyVideo.read(tempFrame)) {
						skyFrameIndex += 1;
						skyCachedFrame = tempFrame.clone();
						result = true;
					} else {
						// 检查是否到最后一帧
						skyFrameIndex = 0;
						skyVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					}
				} else {
					// 使用缓存帧
					if (skyCachedFrame != null) {
						tempFrame = skyCachedFrame.clone();
						result = true;
					}
				}
				skySlowCounter--;
			}

			if (skyEffectSpeedSlow == 0 && skyEffectSpeedFast == 0) {
				if (skyVideo.read(tempFrame)) {
					skyFrameIndex += 1;
					result = true;
				} else {
					skyFrameIndex = 0;
					skyVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					result = false;
				}
			}

			if (result) {
				
				size = new Size(videoWidth, videoHeight*skyEffectRatio);
				Imgproc.resize(tempFrame, tempFrame, size, 3);
				// 处理效果比例  下部分透明
				if (skyEffectRatio != 1) {
					Mat tempFrame2 = new Mat(videoWidth, videoHeight, tempFrame.type(),
							new Scalar(0, 0, 0));
					double tempHeight = 1 - skyEffectRatio;
					size = new Size(videoWidth, videoHeight*tempHeight);
					Imgproc.resize(tempFrame2, tempFrame2, size);
					// The black strip goes below the layer here, so the sky effect fills the top
					// ratio × height rows.
					List<Mat> src = Arrays.asList(tempFrame, tempFrame2);
					Core.vconcat(src, tempFrame);
				}

				size = new Size(videoWidth, videoHeight);
				Imgproc.resize(tempFrame, tempFrame, size, 3);
				Core.addWeighted(tempBackGround, 1, tempFrame, 1, 0, tempBackGround);
				isChanged = true;
			}

		}

		// The flash layer draws only once checkFlashDelay passes. While it plays, the delay
		// counter sits at its limit, so every call passes until the flash video wraps.
		if (flashVideo != null && flashEffectRatio != 0 && checkFlashDelay() == true) {
			// 达到闪光频率设定的循环次数后恢复完整的延迟时间
			if (flashCycleCounter >= currentFlashFrequency) {
				// A play that finds the cycle count at the frequency sets the long wait and resets
				// the count; other plays set a one-second wait. With frequency 2 and base 10,
				// plays are separated by waits of 30 and then 300 calls in turn.
				currentFlashDelayTime = flashDelayTimeBase;
				flashCycleCounter = 0;
			} else {
				currentFlashDelayTime = 1;
			}

			Mat tempFrame = new Mat();
			boolean result = true;

			if (flashFrameIndex + flashEffectSpeedFast >= flashFrameCount) {
				flashFrameIndex = 0;
				flashVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
				// Wrapping ends the current play: the delay counter restarts so the following
				// calls wait, and the cycle count rises. This call still draws the rewound first
				// frame.
				flashDelayCounter = 0;
				flashCycleCounter++;
			}

			if (flashEffectSpeedFast != 0) {
				for (int i = 0; i < flashEffectSpeedFast; i++) {
					result = flashVideo.read(tempFrame);
					if (!result) {
						flashFrameIndex = 0;
						flashVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
						flashDelayCounter = 0;
						flashCycleCounter++;
					}
					flashFrameIndex += 1;
				}
			}

			if (flashEffectSpeedSlow != 0) {
				result = false;
				if (flashSlowCounter <= 0) {
					// 获取新的一帧
					flashSlowCounter = flashEffectSpeedSlow + 1;
					if (flashVideo.read(tempFrame)) {
						flashFrameIndex += 1;
						flashCachedFrame = tempFrame.clone();
						result = true;
					} else {
						flashFrameIndex = 0;
						flashVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
						flashDelayCounter = 0;
						flashCycleCounter++;
					}
				} else {
					// 使用缓存帧
					if (flashCachedFrame != null) {
						tempFrame = flashCachedFrame.clone();
						result = true;
					}
				}
				flashSlowCounter--;
			}

			if (flashEffectSpeedSlow == 0 && flashEffectSpeedFast == 0) {
				if (flashVideo.read(tempFrame)) {
					flashFrameIndex += 1;
					result = true;
				} else {
					flashFrameIndex = 0;
					flashVideo.set(Videoio.CAP_PROP_POS_FRAMES, 0);
					flashDelayCounter = 0;
					flashCycleCounter++;
					result = false;
				}
			}

			if (result) {

				size = new Size(videoWidth, videoHeight*flashEffectRatio);
				Imgproc.resize(tempFrame, tempFrame, size, 3);
				// 处理效果比例  下部分透明
				if (flashEffectRatio != 1) {
					Mat tempFrame2 = new Mat(videoWidth, videoHeight, tempFrame.type(),
							new Scalar(0, 0, 0));
					double tempHeight = 1 - flashEffectRatio;
					
					size = new Size(videoWidth, videoHeight*tempHeight);
					Imgproc.resize(tempFrame2, tempFrame2, size);
					// The same order as the sky layer, so the flash effect fills the top ratio ×
					// height rows.
					List<Mat> src = Arrays.asList(tempFrame, tempFrame2);
					Core.vconcat(src, tempFrame);
				}


				size = new Size(videoWidth, videoHeight);
				Imgproc.resize(tempFrame, tempFrame, size, 3);
				Core.addWeighted(tempBackGround, 1, tempFrame, 1, 0, tempBackGround);
				isChanged = true;
				// Marks that the canvas must be added after grading instead of blended in before
				// it.
				isFlashed = true;
			}
		}

		// Non-flash layers are blended in at currentEffectAlpha before grading; for example, alpha
		// 0.4 adds 40% of each canvas value, saturating at 255. This is skipped when a flash drew,
		// because the canvas is then added after grading.
		if (isChanged && !isFlashed) {
			Core.addWeighted(frame, 1, tempBackGround, currentEffectAlpha, 0, frame);
		}

		// Each grading step checks its own switch, and they run in this fixed order on the blended
		// frame.
		applyColorTransfer(frame);

		applyFilter(frame);

		applyColorMap(frame);

		getColorFixedFrame(frame);

		applyRgbAdjust(frame);

		// When a flash drew, the graded frame is brightened by 50 in V, then the whole canvas,
		// including any other layers, is added at full weight without grading or alpha.
		if (isChanged && isFlashed) {
			increaseFrameBrightness(frame);
			Core.addWeighted(frame, 1, tempBackGround, 1, 0, frame);
		}

		// Release frees the canvas's native buffer now instead of waiting for garbage collection.
		if(tempBackGround != null)
		{
			tempBackGround.release();
			tempBackGround = null;
		}
	}

	/**
	 * 检查当前是否打开参数叠加
	 * @return
	 */
	public boolean isNeedApplyEffect() {
		// Mirrors the conditions under which getEffectFrame changes the frame, so a caller can
		// skip it. The flash delay is not considered, so an open flash layer counts even while it
		// waits.
		return mainVideo != null || (groundVideo != null && groundEffectRatio != 0
				|| (skyVideo != null && skyEffectRatio != 0) || (flashVideo != null && flashEffectRatio != 0)
				|| (colorTransferEnabled && targetLMean != null) || (filterEnabled) || colorMapEnabled || colorFixEnabled
				|| (rgbAdjustEnabled && !waitingForFinish));
	}

	/**
	 * 提高帧图像亮度
	 * @param frame
	 */
	public Mat increaseFrameBrightness(Mat frame) {
		// Adds 50 to the V channel in HSV, saturating at 255, and writes the result back into the
		// same Mat, which is also returned.
		try {

			Mat hsv = new Mat();
			Imgproc.cvtColor(frame, hsv, Imgproc.COLOR_BGR2HSV);
			ArrayList<Mat> channels = new ArrayList<Mat>();
			Core.split(hsv, channels);
			Core.add(channels.get(2), new Scalar(50), channels.get(2));
			Core.merge(channels, hsv);
			Imgproc.cvtColor(hsv, frame, Imgproc.COLOR_HSV2BGR);
			return frame;
		} catch (Exception ex) {
			throw ex;
		}

	}

	/**
	 * Sets both the running delay, which affects the current wait at once, and the base that is
	 * restored after each full set of plays.
	 */
	public void setFlashDelayTime(int flashDelayTime) {
		if (currentFlashDelayTime != flashDelayTime) {
			currentFlashDelayTime = flashDelayTime;
		}
		flashDelayTimeBase = flashDelayTime;
	}

	public int getFlashDelayTime() {
		return currentFlashDelayTime;
	}

	/**
	 * Wait length in units of 30 calls; the default of 10 means 300 calls.
	 */
	private int currentFlashDelayTime = 10;

	/**
	 * Calls spent waiting since the flash video last wrapped.
	 */
	private int flashDelayCounter = 0;

	public void setFlashFrequency(int flashFrequency) {
		if (currentFlashFrequency != flashFrequency) {
			currentFlashFrequency = flashFrequency;
		}
	}

	public int getFlashFrequency() {
		return currentFlashFrequency;
	}

	/**
	 * Number of plays per long wait: frequency - 1 plays are followed by a one-second wait, then
	 * one play is followed by the base wait.
	 */
	private int currentFlashFrequency = 2;

	/**
	 * Plays completed since the base wait was last restored.
	 */
	private int flashCycleCounter = 0;

	private int flashDelayTimeBase = 10;

	/**
	 * 控制 帧图像闪动 时间间隔，30帧为 1秒
	 * @return
	 */
	private boolean checkFlashDelay() {
		// Blocks calls while the counter is below delay × 30. For example, a delay of 1 blocks 30
		// calls; after that it returns true without counting, so it keeps passing until a wrap
		// resets the counter.
		boolean result = true;
		try {
			if (flashDelayCounter < currentFlashDelayTime * 30) {
				result = false;
				flashDelayCounter++;
			}
		} catch (Exception ex) {
			throw ex;
		}
		return result;

	}

	/**
	 * EventListenerList keeps listeners keyed by class, and getListeners returns a new array, so
	 * listeners can be added or removed while notifications run.
	 */
	private final EventListenerList listenerList = new EventListenerList();

	public void addVideoAdvanceSettingsChangedListener(VideoAdvanceSettingsListener videoAdvanceSettingsListener){
		listenerList.add(VideoAdvanceSettingsListener.class, videoAdvanceSettingsListener);
	}
	public void removeVideoAdvanceSettingsChangedListener(VideoAdvanceSettingsListener videoAdvanceSettingsListener ){

		listenerList.remove(VideoAdvanceSettingsListener.class, videoAdvanceSettingsListener);
	
	}
	
	
	/**
	 * Runs each listener synchronously on the caller's thread, in the order getListeners returns
	 * them.
	 */
	private void fireSettingsChanged() {
		VideoAdvanceSettingsListener[] listeners = listenerList.getListeners(VideoAdvanceSettingsListener.class);
		for (VideoAdvanceSettingsListener listener : listeners) {
			listener.advanceSettingChanged();
		}
	}

}
