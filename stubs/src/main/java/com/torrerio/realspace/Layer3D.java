// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import com.torrerio.data.Dataset;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A layer of a scene, built by the caller from a dataset and a name, with its own non-zero handle.
 * Once removed from the scene its handle is 0 and its name can no longer be read.
 */
public abstract class Layer3D {
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private final Dataset dataset;
	private final String name;
	private long handle = NEXT_HANDLE.getAndIncrement();
	private int dataUpdateCount;

	protected Layer3D(Dataset dataset, String name) {
		this.dataset = dataset;
		this.name = name;
	}

	public String getName() {
		if (handle == 0) {
			throw new IllegalStateException("The layer has been disposed");
		}
		return name;
	}

	public long getHandle() {
		return handle;
	}

	public Dataset getDataset() {
		return dataset;
	}

	/**
	 * Reloads the layer's data from its dataset; counted, as nothing is drawn here.
	 */
	public void updateData() {
		dataUpdateCount++;
	}

	public int getDataUpdateCount() {
		return dataUpdateCount;
	}

	void dispose() {
		handle = 0;
	}
}
