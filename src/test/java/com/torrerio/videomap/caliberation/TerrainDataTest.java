/*
 * Checks TerrainData against an in-memory elevation grid. It covers heights looked up at map
 * points, the ground point that a line of sight from a camera reaches, and a VideoManager whose
 * saved terrain names make its camera project pixels onto that grid. setUp builds a fresh grid
 * before each test. terrainData binds a TerrainData to that grid by datasource alias and dataset
 * name, then calls init with the datasource's workspace.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.DatasetGrid;
import com.torrerio.data.DatasetGridInfo;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Datasource;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point3D;
import com.torrerio.data.Rectangle2D;
import com.torrerio.videomap.TestVideos;

import java.awt.Point;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class TerrainDataTest {
	private Datasource datasource;
	private DatasetGrid grid;

	/**
	 * 10 m cells over (900, 1900) - (1300, 2300): flat at 2 m, with a 30 m ridge across y 2150 to
	 * 2160 and one no-value cell.
	 */
	@BeforeEach
	void setUp() {
		datasource = TestVideos.memoryDatasource();
		// 40 by 40 cells over a 400 m square gives the 10 m cells. Row 14 counted down from the
		// top edge at y 2300 covers y 2160 to 2150, the ridge the comment above describes.
		grid = datasource.getDatasets().create(new DatasetGridInfo("dem", 40, 40, new Rectangle2D(900, 1900, 1300, 2300)));
		for (int column = 0; column < 40; column++) {
			for (int row = 0; row < 40; row++) {
				grid.setValue(column, row, row == 14 ? 30 : 2);
			}
		}
		// Finding the cell through xyToGrid puts the no-value cell under (1005, 2005), whatever
		// order rows are numbered in.
		Point cell = grid.xyToGrid(new Point2D(1005, 2005));
		grid.setValue(cell.x, cell.y, grid.getNoValue());
	}

	private TerrainData terrainData(String datasetName) {
		TerrainData terrainData = new TerrainData();
		terrainData.setDatasourceName(datasource.getAlias());
		terrainData.setDatasetName(datasetName);
		// init runs after both names are set; a name that matches no dataset leaves the
		// TerrainData disabled, as the first check below shows.
		terrainData.init(datasource.getWorkspace());
		return terrainData;
	}

	@Test
	void heightsAndTheVisiblePointComeFromTheGrid() {
		assertFalse(terrainData("missing").isEnabled());
		TerrainData terrainData = terrainData("dem");
		assertTrue(terrainData.isEnabled());
		assertEquals(30, terrainData.getZ(new Point2D(1100, 2155)));
		// Heights read 0 both on the no-value cell and outside the grid's extent, rather than the
		// no-value marker itself.
		assertEquals(0, terrainData.getZ(new Point2D(1005, 2005)));
		assertEquals(0, terrainData.getZ(new Point2D(5000, 5000)));

		Point3D camera = new Point3D(1000, 2000, 40);
		// The line from the camera 40 m up to (1050, 2100) clears the flat 2 m ground, so the
		// target itself comes back at its grid height of 2.
		Point3D visible = terrainData.getSpatialCoordinate(camera, new Point2D(1050, 2100));
		assertEquals(1050, visible.getX());
		assertEquals(2100, visible.getY());
		assertEquals(2, visible.getZ());

		// The ridge hides the target: the first blocking point comes back instead.
		Point3D hidden = terrainData.getSpatialCoordinate(camera, new Point2D(1000, 2290));
		// The sight line runs along x 1000, so the blocking point keeps that x, and its y must
		// fall inside the ridge row.
		assertEquals(1000, hidden.getX(), 1e-9);
		assertTrue(hidden.getY() >= 2150 && hidden.getY() <= 2160, "y " + hidden.getY());
		// Deleting the dataset after init disables the TerrainData, and a spatial coordinate then
		// comes back with z -9999.
		datasource.getDatasets().delete("dem");
		assertFalse(terrainData.isEnabled());
		assertEquals(-9999, terrainData.getSpatialCoordinate(camera, new Point2D(1050, 2100)).getZ());
	}

	@Test
	void aCameraOfAManagerWithTerrainLandsOnTheTerrain() throws Exception {
		// Only the terrain names are saved here; the second manager must reopen the grid from the
		// stored record by itself.
		DatasetVector dataset = (DatasetVector) VideoToolKit.createNewDataset(datasource, "Videos");
		int id = TestVideos.addCalibratedVideo(dataset, TestVideos.writeClip(3, 10), 0, 0);
		VideoManager setUp = new VideoManager(dataset, id);
		setUp.getTerrainData().setDatasourceName(datasource.getAlias());
		setUp.getTerrainData().setDatasetName("dem");
		assertTrue(setUp.save());

		VideoManager videoManager = new VideoManager(dataset, id);
		videoManager.build();
		PinHoleCamera camera = (PinHoleCamera) videoManager.getVideoParameters().getAt(0).getCalibrationModel();
		Point pixel = camera.toVideoCoordinate(new Point2D(1000, 2100));
		Point3D ground = camera.toSpatialCoordinate(pixel);
		// The flat ground point lands at the grid's 2 m height rather than 0, and the pixel aimed
		// past the ridge stops on the ridge.
		assertEquals(2, ground.getZ());
		assertEquals(2100, ground.getY(), 2);
		Point3D ridge = camera.toSpatialCoordinate(camera.toVideoCoordinate(new Point2D(1000, 2290)));
		assertTrue(ridge.getY() >= 2150 && ridge.getY() <= 2160, "y " + ridge.getY());
	}
}
