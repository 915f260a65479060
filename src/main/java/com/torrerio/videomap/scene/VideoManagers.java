/*
 * Keeps the VideoManagers belonging to one vector dataset. The dataset constructor creates one
 * VideoManager per record by walking every record with a static cursor; add accepts only managers
 * not already present whose dataset is that same object.
 */
package com.torrerio.videomap.scene;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.Recordset;
import com.torrerio.videomap.caliberation.VideoManager;

import java.util.ArrayList;

public class VideoManagers {

	private DatasetVector datasetVector;
	private ArrayList<VideoManager> videoManagers = new ArrayList<>();
	public VideoManagers() {

	}

	public VideoManagers(DatasetVector datasetVector) {
		this.datasetVector = datasetVector;
		loadVideoManagers(this.datasetVector);
	}

	private DatasetVector getDatasetVector() {
		return datasetVector;
	}
	public int indexOf(VideoManager videoManager){
		return videoManagers.indexOf(videoManager);
	}
	private void loadVideoManagers(DatasetVector datasetVector) {
		if (datasetVector != null) {
			// The recordset is disposed after the loop finishes.
			Recordset recordset = datasetVector.getRecordset(false, CursorType.STATIC);
			recordset.moveFirst();
			while (!recordset.isEOF()) {
				VideoManager videoManager = new VideoManager(datasetVector, recordset.getID());
				videoManagers.add(videoManager);
				recordset.moveNext();
			}

			recordset.dispose();
		}
	}

	public int size() {
		return videoManagers.size();
	}

	/**
	 * Out-of-range indexes return null instead of throwing.
	 */
	public VideoManager get(int index) {
		if (index >= 0 && index < videoManagers.size()) {
			return videoManagers.get(index);
		}
		return null;
	}

	public boolean contains(VideoManager videoManager) {
		return videoManagers.contains(videoManager);
	}

	public void add(VideoManager videoManager) {
		if (!contains(videoManager)) {
			// Reference comparison; after the no-argument constructor datasetVector is null, so
			// only managers whose getDataset() returns null are accepted.
			if (videoManager.getDataset() == datasetVector) {
				videoManagers.add(videoManager);
			}
		}

	}

}
