// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.Datasource;
import com.torrerio.data.InternalHandle;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The native side of the video layers: it keeps, per layer handle, what the set calls pass, and
 * the get calls return it. jni_FromXML reads a scene XML's {@code Layer} elements (at any depth):
 * each with the attributes {@code datasource} (an alias in the scene's workspace) and
 * {@code dataset} gives a layer of that dataset, named by its {@code name} attribute or else
 * after the dataset: a LayerVideoDataset for a video dataset, a LayerVideoVector otherwise. These
 * layers replace the scene's layers, as a loaded scene replaces the one before it. Other elements
 * and attributes are not read.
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
	 * Loads a scene description: its layers, one for each Layer element that names a datasource
	 * and a dataset, replace the scene's layers. False when the content is not well-formed XML, the
	 * handles are not the scene's and its workspace's, or a named dataset is missing; then the
	 * layers stay as they were.
	 */
	public static boolean jni_FromXML(long sceneHandle, String content, String directory, long workspaceHandle) {
		Scene scene = Scene.fromHandle(sceneHandle);
		if (scene == null || workspaceHandle == 0 || scene.getWorkspace() == null || InternalHandle.getHandle(scene.getWorkspace()) != workspaceHandle) {
			return false;
		}
		NodeList layerNodes;
		try {
			layerNodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(content))).getElementsByTagName("Layer");
		} catch (Exception e) {
			return false;
		}
		ArrayList<Layer3D> layers = new ArrayList<>();
		for (int i = 0; i < layerNodes.getLength(); i++) {
			Element layerNode = (Element) layerNodes.item(i);
			if (layerNode.getAttribute("datasource").isEmpty() || layerNode.getAttribute("dataset").isEmpty()) {
				continue;
			}
			Datasource datasource = scene.getWorkspace().getDatasources().get(layerNode.getAttribute("datasource"));
			Dataset dataset = datasource == null ? null : datasource.getDatasets().get(layerNode.getAttribute("dataset"));
			if (dataset == null) {
				return false;
			}
			String name = layerNode.getAttribute("name").isEmpty() ? dataset.getName() : layerNode.getAttribute("name");
			layers.add(dataset.getType() == DatasetType.VIDEO ? new LayerVideoDataset(dataset, name) : new LayerVideoVector(dataset, name));
		}
		scene.getLayers().replace(layers);
		return true;
	}
}
