// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.realspace;

import java.util.ArrayList;

/**
 * The layers of a scene, in drawing order. Adding or removing a layer tells the listeners.
 */
public class Layer3Ds {
	private final ArrayList<Layer3D> layers = new ArrayList<>();
	private final ArrayList<Layer3DAddedListener> addedListeners = new ArrayList<>();
	private final ArrayList<Layer3DRemovedListener> removedListeners = new ArrayList<>();

	public int getCount() {
		return layers.size();
	}

	public Layer3D get(int index) {
		return layers.get(index);
	}

	public int add(Layer3D layer) {
		layers.add(layer);
		for (Layer3DAddedListener listener : new ArrayList<>(addedListeners)) {
			listener.layer3DAdded(new Layer3DAddedEvent(this, layer));
		}
		return layers.size() - 1;
	}

	/**
	 * Removes and disposes the layer, then tells the listeners its name.
	 */
	public boolean remove(int index) {
		if (index < 0 || index >= layers.size()) {
			return false;
		}
		Layer3D layer = layers.remove(index);
		String name = layer.getName();
		layer.dispose();
		for (Layer3DRemovedListener listener : new ArrayList<>(removedListeners)) {
			listener.layer3DRemoved(new Layer3DRemovedEvent(this, name));
		}
		return true;
	}

	/**
	 * A scene loaded in the engine: the current layers are disposed and the loaded ones take their
	 * place. The engine rebuilds its layer list without telling the listeners.
	 */
	void replace(ArrayList<Layer3D> loaded) {
		for (Layer3D layer : layers) {
			layer.dispose();
		}
		layers.clear();
		layers.addAll(loaded);
	}

	public void addLayer3DAddedListener(Layer3DAddedListener listener) {
		addedListeners.add(listener);
	}

	public void addLayer3DRemovedListener(Layer3DRemovedListener listener) {
		removedListeners.add(listener);
	}
}
