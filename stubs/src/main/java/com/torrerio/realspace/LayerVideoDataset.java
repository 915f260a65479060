// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import com.torrerio.data.Dataset;

/**
 * A layer showing the videos of a video dataset.
 */
public class LayerVideoDataset extends Layer3D {
	public LayerVideoDataset(Dataset dataset, String name) {
		super(dataset, name);
	}
}
