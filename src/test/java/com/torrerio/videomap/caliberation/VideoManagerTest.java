/*
 * Exercises VideoToolKit's video dataset operations and VideoManager over an in-memory datasource.
 * It covers naming new datasets and adding clips with or without a default camera. It also saves
 * and rereads keyframes, camera source and terrain settings, and start and end times. The rest
 * checks relative addresses in a UDBX datasource, writing a footprint geometry, and temporary
 * turned and zoomed keyframes. A VideoManager is built from a dataset and record ID and reads that
 * record's stored fields. The record helper finds a record by ID on a static cursor.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.EngineType;
import com.torrerio.data.Recordset;
import com.torrerio.data.Rectangle2D;
import com.torrerio.videomap.TestVideos;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoManagerTest {
	/**
	 * JUnit creates a new instance for each test method by default, so every test gets its own
	 * datasource.
	 */
	private final Datasource datasource = TestVideos.memoryDatasource();

	private DatasetVector newDataset() {
		return (DatasetVector) VideoToolKit.createNewDataset(datasource, "Videos");
	}

	private static Recordset record(Dataset dataset, int id) {
		Recordset recordset = ((DatasetVector) dataset).getRecordset(false, CursorType.STATIC);
		// The test fails here if no record has the ID.
		assertTrue(recordset.seekID(id));
		return recordset;
	}

	private static void assertBounds(Rectangle2D expected, Rectangle2D actual) {
		assertEquals(expected.getLeft(), actual.getLeft(), 1e-6);
		assertEquals(expected.getBottom(), actual.getBottom(), 1e-6);
		assertEquals(expected.getRight(), actual.getRight(), 1e-6);
		assertEquals(expected.getTop(), actual.getTop(), 1e-6);
	}

	@Test
	void newDatasetsAreVideoDatasetsWithFreeNames() {
		Dataset first = VideoToolKit.createNewDataset(datasource, "Videos");
		assertEquals(DatasetType.VIDEO, first.getType());
		assertEquals("Videos", first.getName());
		// A taken name gets the next free numeric suffix. "Videos_1" becomes "Videos_2", not
		// "Videos_1_1", and an empty name falls back to "dataset".
		assertEquals("Videos_1", VideoToolKit.createNewDataset(datasource, "Videos").getName());
		assertEquals("Videos_2", VideoToolKit.createNewDataset(datasource, "Videos_1").getName());
		assertEquals("dataset", VideoToolKit.createNewDataset(datasource, "").getName());
	}

	@Test
	void addNewVideoStoresTheClipAndItsDefaultCamera() throws Exception {
		DatasetVector dataset = newDataset();
		File clip = TestVideos.writeClip(3, 10);

		// true asks for a default camera keyframe. The record stores the path as given and the
		// file name as the video name.
		int id = VideoToolKit.addNewVideo(dataset, clip.getPath(), true);
		Recordset recordset = record(dataset, id);
		assertEquals(clip.getPath(), recordset.getString(VideoToolKit.Field_VideoAddress));
		assertEquals("clip.avi", recordset.getString(VideoToolKit.Field_VideoName));
		VideoParameters videoParameters = new VideoManager(dataset, id).getVideoParameters();
		assertEquals(1, videoParameters.size());
		assertEquals(0, videoParameters.getAt(0).getTime());
		assertEquals(TestVideos.WIDTH, videoParameters.getAt(0).getVideoWidth());
		assertEquals(TestVideos.HEIGHT, videoParameters.getAt(0).getValidBounds().height);
		assertTrue(videoParameters.getAt(0).getCalibrationModel() instanceof PinHoleCamera);
		// The camera is not calibrated yet: the record keeps the frame rectangle.
		assertBounds(new Rectangle2D(0, 0, TestVideos.WIDTH, TestVideos.HEIGHT), recordset.getGeometry().getBounds());

		// Without a camera the record has no keyframes but still gets the frame rectangle from the
		// clip.
		int withoutCamera = VideoToolKit.addNewVideo(dataset, clip.getPath(), false);
		assertEquals(0, new VideoManager(dataset, withoutCamera).getVideoParameters().size());
		assertBounds(new Rectangle2D(0, 0, TestVideos.WIDTH, TestVideos.HEIGHT), record(dataset, withoutCamera).getGeometry().getBounds());

		// For a path with no file behind it, the record gets a 2000 by 2000 rectangle and no
		// keyframes.
		int missing = VideoToolKit.addNewVideo(dataset, new File(clip.getParent(), "missing.avi").getPath(), true);
		assertBounds(new Rectangle2D(0, 0, 2000, 2000), record(dataset, missing).getGeometry().getBounds());
		assertEquals(0, new VideoManager(dataset, missing).getVideoParameters().size());
	}

	@Test
	void saveWritesWhatAManagerChangedAndANewManagerReadsIt() throws Exception {
		DatasetVector dataset = newDataset();
		int id = TestVideos.addCalibratedVideo(dataset, TestVideos.writeClip(3, 10), 0, 30);

		// An unmodified manager answers true and leaves the record alone.
		VideoManager unchanged = new VideoManager(dataset, id);
		Recordset recordset = dataset.getRecordset(false, CursorType.DYNAMIC);
		recordset.seekID(id);
		recordset.edit();
		// The stored XML is rewritten after the manager has read it. replaceFirst strips the
		// opening Desktop tag so that a new one, followed by an unknown Other element, takes its
		// place.
		String stored = "<Desktop xmlns=\"http://www.torrerio.com.cn/desktop\"><Other a=\"1\"/>"
				+ new String(recordset.getLongBinary(VideoToolKit.Field_VideoParameters), StandardCharsets.UTF_8).replaceFirst("^<Desktop[^>]*>", "");
		recordset.setFieldValue(VideoToolKit.Field_VideoParameters, stored.getBytes(StandardCharsets.UTF_8));
		recordset.update();
		// The manager changed nothing, so save returns true and leaves the rewritten bytes, Other
		// element included, exactly as stored.
		assertFalse(unchanged.isModified());
		assertTrue(unchanged.save());
		assertEquals(stored, new String(record(dataset, id).getLongBinary(VideoToolKit.Field_VideoParameters), StandardCharsets.UTF_8));

		VideoManager videoManager = new VideoManager(dataset, id);
		videoManager.build();
		// The camera source field is absent until a save needs it. Saving with a camera ID and
		// terrain names set must add both fields to the dataset.
		assertNull(dataset.getFieldInfos().get(VideoToolKit.Field_CameraParameterSource));
		videoManager.getVideoParameters().add(TestVideos.keyframe(8, TestVideos.camera(70)));
		videoManager.getCameraParameterSource().setCameraID(5);
		videoManager.getTerrainData().setDatasourceName("terrain");
		videoManager.getTerrainData().setDatasetName("dem");
		assertTrue(videoManager.save());

		assertNotNull(dataset.getFieldInfos().get(VideoToolKit.Field_CameraParameterSource));
		assertNotNull(dataset.getFieldInfos().get(VideoToolKit.Field_TerrainData));
		Recordset saved = record(dataset, id);
		// The save merges into the stored XML, so the unknown Other element survives.
		assertTrue(new String(saved.getLongBinary(VideoToolKit.Field_VideoParameters), StandardCharsets.UTF_8).contains("<Other a=\"1\"/>"));
		VideoParameter first = videoManager.getVideoParameters().getAt(0);
		// The record's geometry becomes the first keyframe's footprint bounds. The camera location
		// field holds the first keyframe's yaw of 30, not the added keyframe's 70.
		assertBounds(VideoToolKit.calculateSpatialBounds(first).getBounds(), saved.getGeometry().getBounds());
		CameraLocation cameraLocation = new CameraLocation();
		cameraLocation.fromXML(new String(saved.getLongBinary(VideoToolKit.Field_VideoCameraLocation), StandardCharsets.UTF_8));
		assertEquals(30, cameraLocation.getYaw(), 1e-9);

		VideoManager read = new VideoManager(dataset, id);
		// A new manager reads everything back: both keyframes, the added camera's time 8 and yaw
		// 70, the camera ID and both terrain names.
		assertEquals(2, read.getVideoParameters().size());
		assertEquals(8, read.getVideoParameters().getAt(1).getTime());
		assertEquals(70, read.getVideoParameters().getAt(1).getCalibrationModel().getCameraLocation().getYaw(), 1e-9);
		assertEquals(5, read.getCameraParameterSource().getCameraID());
		assertEquals("terrain", read.getTerrainData().getDatasourceName());
		assertEquals("dem", read.getTerrainData().getDatasetName());

		// Turning a loaded camera is a change that save writes.
		read.getVideoParameters().getAt(1).getCalibrationModel().getCameraLocation().setYaw(75);
		// The yaw is changed inside a loaded camera, reached only through getters, and isModified
		// still reports it.
		assertTrue(read.isModified());
		assertTrue(read.save());
		assertEquals(75, new VideoManager(dataset, id).getVideoParameters().getAt(1).getCalibrationModel().getCameraLocation().getYaw(), 1e-9);

		// Stored parameters under another root read as none, and a save puts a Desktop root in
		// their place.
		Recordset other = dataset.getRecordset(false, CursorType.DYNAMIC);
		other.seekID(id);
		other.edit();
		other.setFieldValue(VideoToolKit.Field_VideoParameters, "<Other/>".getBytes(StandardCharsets.UTF_8));
		other.update();
		// Under another root element, a new manager gets null for its keyframe list, not an empty
		// list.
		assertNull(new VideoManager(dataset, id).getVideoParameters());
		// read still holds its own two keyframes, so saving writes them under a Desktop root and a
		// later manager reads both again.
		assertTrue(read.save());
		assertEquals(2, new VideoManager(dataset, id).getVideoParameters().size());
	}

	@Test
	void startAndEndTimesAreWrittenAtOnce() throws Exception {
		DatasetVector dataset = newDataset();
		int id = VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 10).getPath(), false);
		VideoManager videoManager = new VideoManager(dataset, id);
		// A record with no start time stored gives null.
		assertNull(videoManager.getStartTime());
		videoManager.setStartTime(new Date(1000000));
		videoManager.setEndTime(new Date(2000000));
		// The setters write the record at once, with no save; the value is read straight from the
		// record here.
		assertEquals(new Date(1000000), VideoToolKit.getStartTime(record(dataset, id)));
		VideoManager read = new VideoManager(dataset, id);
		assertEquals(new Date(1000000), read.getStartTime());
		assertEquals(new Date(2000000), read.getEndTime());
	}

	@Test
	void udbxDatasourcesStoreRelativeAddressesAndGiveThemBackAbsolute() throws Exception {
		File clip = TestVideos.writeClip(3, 10);
		// The datasource file is at D/videos.udbx and the clip at D/clip.avi. The stored address
		// ../clip.avi resolves against the datasource file's path, and reads give back the
		// absolute path.
		Datasource udbx = TestVideos.datasource(EngineType.UDBX, new File(clip.getParentFile(), "videos.udbx").getPath());
		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(udbx, "Videos");
		int id = VideoToolKit.addNewVideo(dataset, clip.getPath(), false);

		assertEquals(".." + File.separator + "clip.avi", record(dataset, id).getString(VideoToolKit.Field_VideoAddress));
		assertEquals(clip.getPath(), VideoToolKit.getVideoAddress(dataset, id));
		assertEquals(clip.getPath(), new VideoManager(dataset, id).getAddress());
		// An address resolved to a local file does not count as an online video.
		assertFalse(VideoToolKit.isOnlineVideo(new VideoManager(dataset, id).getAddress()));

		// An address written on the other system's separators resolves too.
		Recordset recordset = dataset.getRecordset(false, CursorType.DYNAMIC);
		recordset.seekID(id);
		// The other system's separator is picked from File.separator, so the check holds on
		// whichever system runs the test.
		recordset.setFieldValue(VideoToolKit.Field_VideoAddress, File.separator.equals("/") ? "..\\clip.avi" : "../clip.avi");
		recordset.update();
		assertEquals(clip.getPath(), VideoToolKit.getVideoAddress(dataset, id));
	}

	@Test
	void updateRecordsetGeometryWritesTheFootprint() throws Exception {
		DatasetVector dataset = newDataset();
		int id = VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 10).getPath(), false);
		VideoParameter keyframe = TestVideos.keyframe(0, TestVideos.camera(45));
		// The record starts with only the frame rectangle. updateRecordsetGeometry replaces it
		// with the keyframe's spatial bounds and reports success.
		assertTrue(VideoToolKit.updateRecordsetGeometry(dataset, id, keyframe));
		assertBounds(VideoToolKit.calculateSpatialBounds(keyframe).getBounds(), record(dataset, id).getGeometry().getBounds());
	}

	@Test
	void rotationVideoTurnsAndZoomsATemporaryKeyframe() throws Exception {
		DatasetVector dataset = newDataset();
		int id = TestVideos.addCalibratedVideo(dataset, TestVideos.writeClip(3, 10), 0, 30);
		VideoManager videoManager = new VideoManager(dataset, id);
		VideoParameters videoParameters = videoManager.getVideoParameters();
		// Pan 10 and tilt 5 on the first keyframe are the reference that later pan and tilt values
		// are measured from.
		videoParameters.getAt(0).setPan(10);
		videoParameters.getAt(0).setTilt(5);
		videoParameters.getAuxiliaryCalibrationParameter().setPanGrowsClockwise(true);
		videoParameters.getAuxiliaryCalibrationParameter().setTiltGrowsUp(true);

		// Against the reference, pan 40 and tilt 15 turn the camera by 30 and 10. The first
		// keyframe's yaw 30 and pitch -30 become yaw 60 and pitch -20.
		assertTrue(videoManager.rotationVideo(40, 15, 2, 3));
		// A second call at the same time replaces the keyframe at time 3 instead of adding one, so
		// the list holds two.
		assertTrue(videoManager.rotationVideo(40, 15, 2, 3));
		assertEquals(2, videoParameters.size());
		PinHoleCamera turned = (PinHoleCamera) videoParameters.get(3).getCalibrationModel();
		assertEquals(3, videoParameters.get(3).getTime());
		assertEquals(60, turned.getCameraLocation().getYaw(), 1e-9);
		assertEquals(-20, turned.getCameraLocation().getPitch(), 1e-9);
		// Zoom 2 doubles the focal length of the 60 degree lens, which narrows the horizontal
		// field of view.
		assertEquals(turned.fxToFOVx(2 * turned.fovXToFx(60)), turned.getFovX(), 1e-6);
		assertTrue(turned.getFovX() < 60);

		videoParameters.getAuxiliaryCalibrationParameter().setPanGrowsClockwise(false);
		videoParameters.getAuxiliaryCalibrationParameter().setTiltGrowsUp(false);
		// With both directions reversed, the same pan and tilt subtract: yaw 30 - 30 = 0 and pitch
		// -30 - 10 = -40. A zoom of 0.5 leaves the field of view at 60.
		assertTrue(videoManager.rotationVideo(40, 15, 0.5, 3));
		PinHoleCamera back = (PinHoleCamera) videoParameters.get(3).getCalibrationModel();
		assertEquals(0, back.getCameraLocation().getYaw(), 1e-9);
		assertEquals(-40, back.getCameraLocation().getPitch(), 1e-9);
		assertEquals(60, back.getFovX(), 1e-6);

		int empty = VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 10).getPath(), false);
		// A video added without a camera has no keyframes, and rotationVideo returns false.
		assertFalse(new VideoManager(dataset, empty).rotationVideo(40, 15, 2, 3));
	}
}
