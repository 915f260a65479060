/*
 * Round-trips three stored forms of calibration settings through their writers and parsers:
 * CameraLocation as XML text, and CameraParameterSource and TerrainData as bytes. It also checks
 * how malformed input falls back. XML that cannot be read leaves the object as it was. Bytes that
 * cannot be read give default values, or no terrain names at all.
 */
package com.torrerio.videomap.caliberation;

import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StoredFormsTest {

	@Test
	void cameraLocationXmlReadsBackAndIgnoresMalformedText() {
		CameraLocation written = new CameraLocation();
		written.setX(1.5);
		written.setY(-2);
		written.setZ(40);
		written.setRoll(1);
		written.setPitch(-30);
		written.setYaw(120);
		CameraLocation read = new CameraLocation();
		read.fromXML(written.toXML());
		assertEquals(written.toString(), read.toString());

		// Each call below passes text that is not a CameraLocation at the root: plain text, the
		// element nested under another root, the literal NULL, and null. None of them may set a
		// field, so the object stays empty.
		CameraLocation untouched = new CameraLocation();
		untouched.fromXML("not xml");
		untouched.fromXML("<Other><CameraLocation cameraX=\"5\"/></Other>");
		untouched.fromXML("NULL");
		untouched.fromXML((String) null);
		assertTrue(untouched.isEmpty());
		// An empty string counts as unreadable too, so the values read earlier survive.
		read.fromXML("");
		assertEquals(written.toString(), read.toString());
	}

	@Test
	void cameraParameterSourceBytesReadBackAndMalformedBytesGiveDefaults() {
		CameraParameterSource written = new CameraParameterSource();
		written.setCameraParameterService(true);
		written.setCameraID(7);
		written.setTimeAreaMinX(1);
		written.setTimeAreaMinY(2);
		written.setTimeAreaMaxX(30);
		written.setTimeAreaMaxY(40);
		CameraParameterSource read = CameraParameterSource.parseCameraParameterSource(written.toBytes());
		assertTrue(read.isCameraParameterService());
		assertFalse(read.isVideoDataset());
		assertEquals(7, read.getCameraID());
		assertEquals(40, read.getTimeAreaMaxY());

		// The malformed inputs are no bytes, an empty array, a short field list, and a full list
		// whose CameraID is not a number. Each must give the defaults: camera ID -1 with the
		// video-dataset source chosen.
		for (byte[] malformed : new byte[][]{null, new byte[0], "KLV=true,CameraParameterService=true".getBytes(StandardCharsets.UTF_8),
				"KLV=true,CameraParameterService=true,CameraID=x,a,b,c,d,e".getBytes(StandardCharsets.UTF_8)}) {
			CameraParameterSource defaults = CameraParameterSource.parseCameraParameterSource(malformed);
			assertEquals(-1, defaults.getCameraID());
			assertTrue(defaults.isVideoDataset());
		}
	}

	@Test
	void terrainDataBytesReadBackAndMalformedBytesGiveNoTerrain() {
		TerrainData written = new TerrainData();
		written.setDatasourceName("terrain");
		written.setDatasetName("dem");
		TerrainData read = TerrainData.parseTerrainData(written.toBytes());
		assertEquals("terrain", read.getDatasourceName());
		assertEquals("dem", read.getDatasetName());

		// One key without the other gives neither name back, so parsing either fills both names or
		// none.
		TerrainData malformed = TerrainData.parseTerrainData("DatasourceName=terrain".getBytes(StandardCharsets.UTF_8));
		assertNull(malformed.getDatasourceName());
		assertNull(malformed.getDatasetName());
		assertFalse(TerrainData.parseTerrainData(null).isEnabled());
	}
}
