/*
 * Tests of the VideoMap scene and the VideoMapControl that creates it. They cover mouse filtering,
 * refreshing layers on edits, and how video dataset layers load VideoManagers and choose the
 * current one with change events. They also cover pushing background, camera and height settings
 * into native layer state, read back through VideoMapNative.getState, and loading a scene from
 * XML. setUp gives each test a flat-scene control on a fresh in-memory workspace and records every
 * manager-change event in changes.
 */
package com.torrerio.videomap.scene;

import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.GeoPoint;
import com.torrerio.realspace.LayerVideoDataset;
import com.torrerio.realspace.LayerVideoVector;
import com.torrerio.realspace.SceneType;
import com.torrerio.realspace.VideoMapNative;
import com.torrerio.ui.ObjectModifiedEvent;
import com.torrerio.videomap.TestVideos;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoToolKit;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.beans.Beans;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoMapTest {
	private Datasource datasource;
	private VideoMapControl control;
	private VideoMap videoMap;
	/**
	 * Holds the manager of each change event in order; a null entry means the current manager was
	 * cleared.
	 */
	private final List<VideoManager> changes = new ArrayList<>();

	@BeforeEach
	void setUp() {
		datasource = TestVideos.memoryDatasource();
		control = new VideoMapControl(SceneType.FLAT);
		videoMap = control.getVideoMap();
		videoMap.setWorkspace(datasource.getWorkspace());
		videoMap.addVideoManagerChangedListener(event -> changes.add(event.getVideoManager()));
	}

	/**
	 * All records share one clip and have a keyframe at time 0. The last argument differs per
	 * record: 30, 40 and so on.
	 */
	private DatasetVector videoDataset(String name, int records) throws Exception {
		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(datasource, name);
		File clip = TestVideos.writeClip(3, 10);
		for (int i = 0; i < records; i++) {
			TestVideos.addCalibratedVideo(dataset, clip, 0, 30 + 10 * i);
		}
		return dataset;
	}

	/**
	 * The dataset is named after its type, and its layer is added to the scene.
	 */
	private LayerVideoVector vectorLayer(DatasetType type) {
		DatasetVector dataset = datasource.getDatasets().create(new DatasetVectorInfo(type.name(), type));
		LayerVideoVector layer = new LayerVideoVector(dataset, type.name());
		videoMap.getLayers().add(layer);
		return layer;
	}

	@Test
	void controlCreatesTheVideoMapAndFiltersMouseAndRefreshesEditableLayers() {
		assertNotNull(videoMap);
		assertSame(videoMap, control.getScene());
		assertTrue(videoMap.getHandle() != 0);

		// A middle-button press is not forwarded to the native side; a left-button press is.
		control.doMouseDown(new MouseEvent(control, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON2));
		assertEquals(0, control.getNativeMouseDowns().size());
		control.doMouseDown(new MouseEvent(control, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 1, false, MouseEvent.BUTTON1));
		assertEquals(1, control.getNativeMouseDowns().size());

		List<LayerVideoVector> refreshed = new ArrayList<>();
		// Editing refreshes CAD, text, point and 3D point layers once each but leaves the region
		// layer alone.
		for (DatasetType type : new DatasetType[]{DatasetType.CAD, DatasetType.TEXT, DatasetType.POINT, DatasetType.POINT3D}) {
			refreshed.add(vectorLayer(type));
		}
		LayerVideoVector region = vectorLayer(DatasetType.REGION);
		control.fireObjectModified(new ObjectModifiedEvent(control));
		for (LayerVideoVector layer : refreshed) {
			assertEquals(1, layer.getDataUpdateCount(), layer.getName());
		}
		assertEquals(0, region.getDataUpdateCount());

		// In design time there is no video map to refresh.
		Beans.setDesignTime(true);
		// Beans.setDesignTime sets a JVM-wide flag, so it is reset in finally.
		try {
			control.fireObjectModified(new ObjectModifiedEvent(control));
		} finally {
			Beans.setDesignTime(false);
		}
	}

	@Test
	void videoLayersDriveTheCurrentVideoManager() throws Exception {
		DatasetVector first = videoDataset("first", 2);
		LayerVideoDataset firstLayer = new LayerVideoDataset(first, "first");
		videoMap.getLayers().add(firstLayer);

		// Adding the first video layer makes it active and loads one manager per record. The first
		// manager becomes current and fires one change event.
		assertSame(firstLayer, videoMap.getActiveVideoLayer());
		assertEquals(2, videoMap.getVideoManagers().size());
		VideoManager current = videoMap.getVideoManager();
		assertSame(videoMap.getVideoManagers().get(0), current);
		assertTrue(current.getVideoParameters().getAt(0).getCalibrationModel().isValid());
		assertEquals(1, changes.size());
		assertSame(current, changes.get(0));

		// A manager of the same record that is not in the loaded list changes nothing.
		videoMap.setVideoManager(new VideoManager(first, current.getId()));
		assertSame(current, videoMap.getVideoManager());
		assertEquals(1, changes.size());

		videoMap.setVideoManager(videoMap.getVideoManagers().get(1));
		// The active video index is one more than the manager's list position.
		assertEquals(2, videoMap.getActiveVideoIndex());

		DatasetVector second = videoDataset("second", 1);
		LayerVideoDataset secondLayer = new LayerVideoDataset(second, "second");
		videoMap.getLayers().add(secondLayer);
		assertSame(secondLayer, videoMap.getActiveVideoLayer());

		// Removing the newer video layer makes the older one active again, with its dataset's
		// manager.
		videoMap.getLayers().remove(1);
		assertSame(firstLayer, videoMap.getActiveVideoLayer());
		assertEquals(first, videoMap.getVideoManager().getDataset());

		changes.clear();
		// Removing the last video layer clears the manager and fires one event carrying null.
		videoMap.getLayers().remove(0);
		assertNull(videoMap.getVideoManager());
		assertEquals(1, changes.size());
		assertNull(changes.get(0));
	}

	@Test
	void refreshingTheVideoDatasetLoadsItsManagersAgain() throws Exception {
		DatasetVector dataset = videoDataset("videos", 1);
		videoMap.getLayers().add(new LayerVideoDataset(dataset, "videos"));
		// A record added after loading appears only once the active layer's dataset is refreshed,
		// which counts one data update.
		TestVideos.addCalibratedVideo(dataset, TestVideos.writeClip(3, 10), 0, 50);
		videoMap.refreshActiveLayerVideoDataset();
		assertEquals(1, videoMap.getActiveVideoLayer().getDataUpdateCount());
		assertEquals(2, videoMap.getVideoManagers().size());
		videoMap.setVideoManager(videoMap.getVideoManagers().get(1));
		assertEquals(2, videoMap.getActiveVideoIndex());
	}

	@Test
	void backgroundIsPushedToTheVideoLayerAndRemovedByName() throws Exception {
		LayerVideoDataset layer = new LayerVideoDataset(videoDataset("videos", 1), "videos");
		videoMap.getLayers().add(layer);

		// The background is written as an image file named after VideoMap_Background. The video
		// layer receives the bounds, the current camera's focal length, a four-corner spatial
		// region and mode 1, with one scene refresh.
		videoMap.initializeBackground(0, 0, 640, 480, 25, Color.BLUE);
		File image = new File(videoMap.getImagePath());
		assertTrue(image.isFile());
		assertEquals(videoMap.VideoMap_Background + ".png", image.getName());
		VideoMapNative.LayerState state = VideoMapNative.getState(layer.getHandle());
		assertArrayEquals(new double[]{640, 480}, state.videoBounds[2]);
		PinHoleCamera camera = (PinHoleCamera) videoMap.getVideoManager().getVideoParameters().getAt(0).getCalibrationModel();
		assertEquals(camera.fovXToFx(camera.getFovX()), state.pinHoleIntrinsic[0], 1e-9);
		assertEquals(4, state.spatialRegion.length);
		assertEquals(1, state.videoParametersMode);
		assertEquals(1, videoMap.getRefreshCount());

		videoMap.getTrackingLayer().add(new GeoPoint(1, 1), "other");
		videoMap.getTrackingLayer().add(new GeoPoint(2, 2), videoMap.VideoMap_Background);
		// Only the tracking item tagged VideoMap_Background is removed; the second call finds none
		// and changes nothing.
		videoMap.removeBackground();
		assertEquals(1, videoMap.getTrackingLayer().getCount());
		assertEquals(0, videoMap.getTrackingLayer().indexOf("other"));
		videoMap.removeBackground();
		assertEquals(1, videoMap.getTrackingLayer().getCount());
	}

	@Test
	void vectorLayersGetHeightsAltitudesAndTheCurrentCamera() throws Exception {
		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(datasource, "videos");
		TestVideos.addCalibratedVideo(dataset, TestVideos.writeClip(3, 10), 5, 30);
		videoMap.getLayers().add(new LayerVideoDataset(dataset, "videos"));
		LayerVideoVector cad = vectorLayer(DatasetType.CAD);
		LayerVideoVector points = vectorLayer(DatasetType.POINT);

		// Height and altitude settings are kept per layer; the minimum height field is set but not
		// switched on.
		videoMap.setMaxHeightActive(cad, true);
		videoMap.setMinHeightField(cad, "Bottom");
		videoMap.updateMaxAltitudeValue(cad, 120);
		videoMap.updateMinAltitudeValue(cad, 10);
		assertTrue(videoMap.isMaxHeightFieldActive(cad));
		assertFalse(videoMap.isMinHeightFieldActive(cad));
		assertEquals("Bottom", videoMap.getMinHeightField(cad));
		assertEquals(120, videoMap.getMaxAltitude(cad));
		assertEquals(10, videoMap.getMinAltitude(cad));

		// No keyframe before time 5: nothing is pushed.
		videoMap.updateLayersVideoParameters(1, 25);
		assertNull(VideoMapNative.getState(cad.getHandle()).pinHoleIntrinsic);

		// At time 5 the keyframe is pushed to every vector layer, and the third valid-bounds entry
		// equals the video size.
		videoMap.updateLayersVideoParameters(5, 25);
		videoMap.updateLayersValidBounds(5, 25);
		for (LayerVideoVector layer : new LayerVideoVector[]{cad, points}) {
			VideoMapNative.LayerState state = VideoMapNative.getState(layer.getHandle());
			assertEquals(1, state.videoParametersMode);
			assertEquals(TestVideos.WIDTH, state.videoSize[0]);
			assertEquals(4, state.spatialRegion.length);
			assertArrayEquals(new double[]{TestVideos.WIDTH, TestVideos.HEIGHT}, state.validBounds[2]);
		}
	}

	@Test
	void fromXmlNeedsAWorkspaceAndReloadsTheManagers() throws Exception {
		videoMap.getLayers().add(new LayerVideoDataset(videoDataset("videos", 1), "videos"));
		videoDataset("other", 2);
		List<Object> opened = new ArrayList<>();
		videoMap.addSceneOpenedListener(opened::add);

		// Blank text loads nothing and returns false.
		assertFalse(videoMap.fromXML("  "));
		changes.clear();
		// The new scene's video layer has the old one's name but another dataset.
		assertTrue(videoMap.fromXML("<Scene><Layer datasource=\"videos\" dataset=\"other\" name=\"videos\"/></Scene>"));
		// Loading fires one manager change and one scene-opened event and loads both records of
		// the other dataset.
		assertEquals(1, changes.size());
		assertEquals(1, opened.size());
		assertEquals(2, videoMap.getVideoManagers().size());

		// With the workspace closed, or with none set, loading throws IllegalStateException.
		datasource.getWorkspace().close();
		assertThrows(IllegalStateException.class, () -> videoMap.fromXML("<Scene/>"));
		videoMap.setWorkspace(null);
		assertThrows(IllegalStateException.class, () -> videoMap.fromXML("<Scene/>"));
	}

	@Test
	void fromXmlAddsTheLayersTheSceneNames() throws Exception {
		videoDataset("videos", 2);
		datasource.getDatasets().create(new DatasetVectorInfo("marks", DatasetType.POINT));
		// A layer naming a missing dataset makes the load fail, and no layer is added.
		assertFalse(videoMap.fromXML("<Scene><Layers><Layer datasource=\"videos\" dataset=\"missing\"/></Layers></Scene>"));
		assertEquals(0, videoMap.getLayers().getCount());

		// The video layer takes its name attribute; the layer without one becomes a vector layer
		// named after its dataset.
		assertTrue(videoMap.fromXML("<Scene><Layers><Layer datasource=\"videos\" dataset=\"videos\" name=\"cameras\"/>"
				+ "<Layer datasource=\"videos\" dataset=\"marks\"/></Layers></Scene>"));
		assertEquals(2, videoMap.getLayers().getCount());
		assertEquals("cameras", videoMap.getActiveVideoLayer().getName());
		assertEquals(2, videoMap.getVideoManagers().size());
		assertTrue(videoMap.getLayers().get(1) instanceof LayerVideoVector);
		assertEquals("marks", videoMap.getLayers().get(1).getName());
	}

	@Test
	void internalVideoCreatesAVideoMap() {
		assertTrue(InternalVideo.createInstance(7, control, null) instanceof VideoMap);
	}
}
