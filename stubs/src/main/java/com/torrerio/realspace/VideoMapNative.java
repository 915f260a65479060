// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import java.io.StringReader;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.xml.sax.InputSource;

/**
 * The native side of the video layers: it keeps, per layer handle, what the set calls pass, and
 * the get calls return it.
 */
public class VideoMapNative {
	private static final ConcurrentHashMap<Long, LayerState> STATES = new ConcurrentHashMap<>();

	private VideoMapNative() {
	}

	/**
	 * What was pushed to one layer handle.
	 */
	public static class LayerState {
		public int activeVideo = 1;
		public double[][] videoBounds;
		public double[][] spatialRegion;
		public double[][] validBounds;
		public double[] pinHoleIntrinsic;
		public double[] pinHoleTranslation;
		public double[][] pinHoleRotation;
		public double[][] pinHoleInverseRotation;
		public int[] videoSize;
		public double[] inverseIntrinsic;
		public int videoParametersMode;
		public boolean maxHeightFieldActive;
		public boolean minHeightFieldActive;
		public String maxHeightField = "";
		public String minHeightField = "";
		public double minAltitude;
		public double maxAltitude;
	}

	public static LayerState getState(long handle) {
		return STATES.computeIfAbsent(handle, key -> new LayerState());
	}

	private static double[][] points(double[] xpos, double[] ypos, int count) {
		double[][] points = new double[count][];
		for (int i = 0; i < count; i++) {
			points[i] = new double[]{xpos[i], ypos[i]};
		}
		return points;
	}

	public static int jni_getActiveVideo(long handle) {
		return getState(handle).activeVideo;
	}

	public static void jni_setActiveVideo(long handle, int index) {
		getState(handle).activeVideo = index;
	}

	public static void jni_UpdateVideoBounds(long handle, double[] xpos, double[] ypos) {
		getState(handle).videoBounds = points(xpos, ypos, Math.min(xpos.length, ypos.length));
	}

	public static void jni_UpdateSpatialRegion(long handle, double[] xpos, double[] ypos, int count) {
		getState(handle).spatialRegion = points(xpos, ypos, count);
	}

	public static void jni_UpdateVideoValidBounds(long handle, double[] xpos, double[] ypos, int count) {
		getState(handle).validBounds = points(xpos, ypos, count);
	}

	public static void jni_UpdatePinHoleParameters(long handle, double fx, double fy, double cx, double cy,
												   double tx, double ty, double tz, double[] roll1, double[] pitch1, double[] yaw1,
												   int videoWidth, int videoHeight, double f1, double f2, double f3, double f4, double f5,
												   double[] roll2, double[] pitch2, double[] yaw2) {
		LayerState state = getState(handle);
		state.pinHoleIntrinsic = new double[]{fx, fy, cx, cy};
		state.pinHoleTranslation = new double[]{tx, ty, tz};
		state.pinHoleRotation = new double[][]{roll1.clone(), pitch1.clone(), yaw1.clone()};
		state.pinHoleInverseRotation = new double[][]{roll2.clone(), pitch2.clone(), yaw2.clone()};
		state.videoSize = new int[]{videoWidth, videoHeight};
		state.inverseIntrinsic = new double[]{f1, f2, f3, f4, f5};
	}

	public static void jni_setVideoParametersMode(long handle, int mode) {
		getState(handle).videoParametersMode = mode;
	}

	public static void jni_setMaxHeightFieldActive(long handle, boolean active) {
		getState(handle).maxHeightFieldActive = active;
	}

	public static boolean jni_isMaxHeightFieldActive(long handle) {
		return getState(handle).maxHeightFieldActive;
	}

	public static void jni_setMinHeightFieldActive(long handle, boolean active) {
		getState(handle).minHeightFieldActive = active;
	}

	public static boolean jni_isMinHeightFieldActive(long handle) {
		return getState(handle).minHeightFieldActive;
	}

	public static String jni_getMaxHeightField(long handle) {
		return getState(handle).maxHeightField;
	}

	public static void jni_setMaxHeightField(long handle, String field) {
		getState(handle).maxHeightField = field;
	}

	public static String jni_getMinHeightField(long handle) {
		return getState(handle).minHeightField;
	}

	public static void jni_setMinHeightField(long handle, String field) {
		getState(handle).minHeightField = field;
	}

	public static void jni_SetMinMaxAltitude(long handle, double min, double max) {
		LayerState state = getState(handle);
		state.minAltitude = min;
		state.maxAltitude = max;
	}

	public static double jni_GetMinHeight(long handle) {
		return getState(handle).minAltitude;
	}

	public static double jni_GetMaxHeight(long handle) {
		return getState(handle).maxAltitude;
	}

	/**
	 * Loads a scene description: here it only answers whether the content is well-formed XML.
	 */
	public static boolean jni_FromXML(long sceneHandle, String content, String directory, long workspaceHandle) {
		try {
			DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content)));
			return sceneHandle != 0 && workspaceHandle != 0;
		} catch (Exception e) {
			return false;
		}
	}
}
