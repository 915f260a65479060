// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import com.torrerio.data.Dataset;

/**
 * A layer showing a vector dataset over the video.
 */
public class LayerVideoVector extends Layer3D {
	public LayerVideoVector(Dataset dataset, String name) {
		super(dataset, name);
	}
}
