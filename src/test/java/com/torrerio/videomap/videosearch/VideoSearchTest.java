/*
 * Searches an in-memory video dataset through VideoSearchBuilder. The dataset holds one calibrated
 * clip whose camera turns halfway and one record with an rtsp address. Time windows, yaw ranges
 * and ground regions each narrow the matching frames, and combining them keeps only the frames all
 * of them allow. Results are turned into "id:start-end" text of frame indices. setUp rebuilds the
 * data before every test, so no test sees another's records.
 */
package com.torrerio.videomap.videosearch;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.Recordset;
import com.torrerio.videomap.TestVideos;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoToolKit;
import com.torrerio.videomap.caliberation.auxiliarycalibration.CameraParameterType;
import com.torrerio.videomap.scene.VideoManagers;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class VideoSearchTest {
	/**
	 * Base timestamp in milliseconds; every search time is an offset from it.
	 */
	private static final long START = 1700000000000L;
	private DatasetVector dataset;
	private int id;

	/**
	 * One 20-frame clip at 10 fps, from START for 2 s, turned from yaw 30 to yaw 90 at 1 s; its
	 * keyframes have no clip region, and a second record is an online stream.
	 */
	@BeforeEach
	void setUp() throws Exception {
		// A fresh in-memory datasource per test keeps records from one test out of the next.
		dataset = (DatasetVector) VideoToolKit.createNewDataset(TestVideos.memoryDatasource(), "Videos");
		File clip = TestVideos.writeClip(20, 10);
		id = TestVideos.addCalibratedVideo(dataset, clip, 0, 30);
		VideoManager videoManager = new VideoManager(dataset, id);
		// Adds the second keyframe, where the camera faces yaw 90.
		videoManager.getVideoParameters().add(TestVideos.keyframe(1, TestVideos.camera(90)));
		videoManager.getVideoParameters().getAt(0).setClipRegion(null);
		videoManager.getVideoParameters().getAt(1).setClipRegion(null);
		videoManager.save();
		videoManager.setStartTime(new Date(START));
		videoManager.setEndTime(new Date(START + 2000));

		// The rtsp address marks this record as a stream; the search over 0–2000 ms in the second
		// test returns only the clip.
		int online = VideoToolKit.addNewVideo(dataset, clip.getPath(), false);
		Recordset recordset = dataset.getRecordset(false, CursorType.DYNAMIC);
		recordset.seekID(online);
		recordset.edit();
		recordset.setFieldValue(VideoToolKit.Field_VideoAddress, "rtsp://127.0.0.1/live");
		recordset.setDateTime(VideoToolKit.Field_VideoStartTime, new Date(START));
		recordset.setDateTime(VideoToolKit.Field_VideoEndTime, new Date(START + 2000));
		recordset.update();
	}

	private VideoSearchBuilder builder() {
		// Each builder reads the current dataset through a new VideoManagers.
		return new VideoSearchBuilder(new VideoManagers(dataset));
	}

	private static VideoSearchTime time(long from, long to) {
		VideoSearchTime videoSearchTime = new VideoSearchTime();
		videoSearchTime.setStartTime(START + from);
		videoSearchTime.setEndTime(START + to);
		return videoSearchTime;
	}

	private static VideoSearchParameter yaw(double from, double to) {
		VideoSearchParameter videoSearchParameter = new VideoSearchParameter();
		assertTrue(videoSearchParameter.addSearchCameraParameterTypes(new VideoSearchCameraParameter(CameraParameterType.YAW, from, to)));
		return videoSearchParameter;
	}

	private static VideoSearchRange range(double x, double y) {
		VideoSearchRange videoSearchRange = new VideoSearchRange();
		// A 10 × 10 square centred on (x, y).
		videoSearchRange.setGeoRegion(new GeoRegion(new Point2Ds(new Point2D[]{new Point2D(x - 5, y - 5), new Point2D(x + 5, y - 5),
				new Point2D(x + 5, y + 5), new Point2D(x - 5, y + 5)})));
		return videoSearchRange;
	}

	/**
	 * One "id:start-end" entry per time range, joined by spaces; empty when nothing matched.
	 */
	private static String ranges(ArrayList<VideoSearchResult> results) {
		StringBuilder text = new StringBuilder();
		for (VideoSearchResult result : results) {
			for (VideoTimeRange range : result.getVideoTimeRanges()) {
				text.append(result.getVideoManager().getId()).append(':').append(range.getStartFrameIndex()).append('-').append(range.getEndFrameIndex()).append(' ');
			}
		}
		return text.toString().trim();
	}

	@Test
	void searchesByTimePlaceAndCameraParameterNarrowEachOther() {
		// At 10 fps a frame lasts 100 ms, so 500–1500 ms covers frames 500 / 100 = 5 to 1500 / 100
		// = 15.
		assertEquals(id + ":5-15", ranges(builder().addVideoSearch(time(500, 1500)).search()));
		// Only the first keyframe's yaw 30 lies in 20–40, and it holds until the turn at frame 10.
		assertEquals(id + ":0-9", ranges(builder().addVideoSearch(yaw(20, 40)).search()));
		// (1060, 2060) lies in front of the camera at yaw 30 and outside its view at yaw 90.
		assertEquals(id + ":0-9", ranges(builder().addVideoSearch(range(1060, 2060)).search()));
		assertEquals(id + ":10-19", ranges(builder().addVideoSearch(range(1080, 2000)).search()));
		// Far from the camera, though within the frame's pixel size.
		assertEquals("", ranges(builder().addVideoSearch(range(150, 150)).search()));
		// Time gives 5–15, place 0–9 and yaw 0–100 every frame, which leaves 5–9.
		assertEquals(id + ":5-9", ranges(builder().addVideoSearch(time(500, 1500)).addVideoSearch(range(1060, 2060)).addVideoSearch(yaw(0, 100)).search()));
		// Yaw 50–100 matches only frames 10–19 while the place matches only 0–9, so nothing is
		// left.
		assertEquals("", ranges(builder().addVideoSearch(time(500, 1500)).addVideoSearch(yaw(50, 100)).addVideoSearch(range(1060, 2060)).search()));
	}

	@Test
	void invalidSearchesEmptyTheResultAndResultsReadTheClip() throws Exception {
		assertTrue(builder().search().isEmpty());
		// An end before the start gives no result.
		assertTrue(builder().addVideoSearch(time(1500, 500)).search().isEmpty());
		// An empty camera parameter empties the whole search, even with a valid time.
		assertTrue(builder().addVideoSearch(time(0, 2000)).addVideoSearch(new VideoSearchParameter()).search().isEmpty());
		// A yaw range with equal bounds is refused.
		assertFalse(new VideoSearchParameter().addSearchCameraParameterTypes(new VideoSearchCameraParameter(CameraParameterType.YAW, 40, 40)));

		ArrayList<VideoSearchResult> results = builder().addVideoSearch(time(0, 2000)).search();
		assertEquals(1, results.size());
		VideoSearchResult result = results.get(0);
		assertEquals(10, result.getFramesPerSecond());
		assertEquals(20, result.getFrameCount());
		// The interval is 1000 / 10 = 100 ms per frame.
		assertEquals(100, result.getTimeInterval());
		// Frame 15 is 1.5 s in and is shown with whole seconds as 00:01.
		assertEquals("00:01", result.frameIndexToTimeText(15));

		// At 30 fps a frame lasts 33.3 ms: five minutes in is frame 9000, not 9091.
		VideoManager longer = new VideoManager(dataset, VideoToolKit.addNewVideo(dataset, TestVideos.writeClip(3, 30).getPath(), false));
		longer.setStartTime(new Date(START + 100000));
		longer.setEndTime(new Date(START + 1000000));
		// The window begins 300010 ms after the clip's start: 300010 × 30 / 1000 = 9000.3, so
		// frame 9000. It ends at 600010 ms, giving frame 18000.
		assertEquals(longer.getId() + ":9000-18000", ranges(builder().addVideoSearch(time(400010, 700010)).search()));
	}
}
