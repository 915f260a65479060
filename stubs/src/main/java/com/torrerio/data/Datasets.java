// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.data;

import java.util.LinkedHashMap;

public class Datasets {
	private final Datasource datasource;
	private final LinkedHashMap<String, Dataset> byName = new LinkedHashMap<>();

	Datasets(Datasource datasource) {
		this.datasource = datasource;
	}

	/**
	 * A new empty vector dataset; null when the name is taken.
	 */
	public DatasetVector create(DatasetVectorInfo info) {
		return add(new DatasetVector(info, datasource));
	}

	/**
	 * A new grid whose cells all hold the no-value marker; null when the name is taken.
	 */
	public DatasetGrid create(DatasetGridInfo info) {
		return add(new DatasetGrid(info, datasource));
	}

	private <T extends Dataset> T add(T dataset) {
		if (dataset.getName() == null || byName.containsKey(dataset.getName())) {
			return null;
		}
		byName.put(dataset.getName(), dataset);
		return dataset;
	}

	public Dataset get(String name) {
		return byName.get(name);
	}

	/**
	 * Removes the dataset; it counts as disposed from then on.
	 */
	public boolean delete(String name) {
		Dataset dataset = byName.remove(name);
		if (dataset != null) {
			dataset.dispose();
		}
		return dataset != null;
	}

	/**
	 * The name itself when free, else name_1, name_2, ...
	 */
	public String getAvailableDatasetName(String name) {
		String result = name;
		for (int i = 1; byName.containsKey(result); i++) {
			result = name + "_" + i;
		}
		return result;
	}
}
