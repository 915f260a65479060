// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import com.torrerio.data.Workspace;
import com.torrerio.ui.SceneControl;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.Timer;

/**
 * A 3D scene: its layers, a tracking layer, a background image path and a workspace. Nothing is
 * rendered; refresh() is counted.
 */
public class Scene {
	private static final ConcurrentHashMap<Long, Scene> BY_HANDLE = new ConcurrentHashMap<>();
	private long handle;
	private final Layer3Ds layers = new Layer3Ds();
	private final TrackingLayer3D trackingLayer = new TrackingLayer3D();
	private final ArrayList<SceneOpenedListener> sceneOpenedListeners = new ArrayList<>();
	private TerrainLayers terrainLayers;
	private String imagePath = "";
	private int refreshCount;
	protected Workspace m_workspace;

	protected Scene() {
		this(0, null, null);
	}

	protected Scene(long handle, SceneControl sceneControl, Timer timer) {
		this.handle = handle;
		if (handle != 0) {
			BY_HANDLE.put(handle, this);
		}
	}

	public static void clearHandle(Scene scene) {
		BY_HANDLE.remove(scene.handle, scene);
		scene.handle = 0;
	}

	/**
	 * The scene with this native handle, or null.
	 */
	static Scene fromHandle(long handle) {
		return BY_HANDLE.get(handle);
	}

	public long getHandle() {
		return handle;
	}

	public Layer3Ds getLayers() {
		return layers;
	}

	public TrackingLayer3D getTrackingLayer() {
		return trackingLayer;
	}

	public TerrainLayers getTerrainLayers() {
		if (terrainLayers == null) {
			terrainLayers = new TerrainLayers();
		}
		return terrainLayers;
	}

	/**
	 * Drops what the scene fetched and cached, so that it is fetched again.
	 */
	protected void clearLocalVariable() {
		terrainLayers = null;
	}

	public String getImagePath() {
		return imagePath;
	}

	public void setImagePath(String imagePath) {
		this.imagePath = imagePath;
	}

	public Workspace getWorkspace() {
		return m_workspace;
	}

	public void setWorkspace(Workspace workspace) {
		m_workspace = workspace;
	}

	public void refresh() {
		refreshCount++;
	}

	public int getRefreshCount() {
		return refreshCount;
	}

	public void addSceneOpenedListener(SceneOpenedListener listener) {
		sceneOpenedListeners.add(listener);
	}

	protected void fireSceneOpened(SceneOpenedEvent event) {
		for (SceneOpenedListener listener : new ArrayList<>(sceneOpenedListeners)) {
			listener.sceneOpened(event);
		}
	}
}
