// Stand-in for the GIS engine (not the engine itself): a plain in-memory version of what the library calls.
package com.torrerio.ui;

import com.torrerio.realspace.Scene;
import com.torrerio.realspace.SceneType;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.JComponent;
import javax.swing.Timer;

/**
 * A Swing component showing a scene. Its native handle is made by createHandle(); the presses that
 * reach the native mouse handler are recorded.
 */
public class SceneControl extends JComponent {
	private static final AtomicLong NEXT_HANDLE = new AtomicLong(1);
	private final ArrayList<MouseEvent> nativeMouseDowns = new ArrayList<>();
	private final ArrayList<ObjectModifiedListener> objectModifiedListeners = new ArrayList<>();
	protected Scene m_scene;
	protected long m_handle;
	protected Timer m_timer;

	public SceneControl(SceneType sceneType) {
		// Nothing is drawn here, so a globe and a flat scene behave alike.
	}

	/**
	 * Makes sure the native side exists: here, the timer that drives the scene's events.
	 */
	protected void makeSureNewFromJNI() {
		if (m_timer == null) {
			m_timer = new Timer(40, null);
		}
	}

	protected long createHandle() {
		m_handle = NEXT_HANDLE.getAndIncrement();
		return m_handle;
	}

	public Scene getScene() {
		return m_scene;
	}

	public void doMouseDown(MouseEvent event) {
		doMouseDownNative(event);
	}

	protected void doMouseDownNative(MouseEvent event) {
		nativeMouseDowns.add(event);
	}

	public List<MouseEvent> getNativeMouseDowns() {
		return new ArrayList<>(nativeMouseDowns);
	}

	public void addObjectModifiedListener(ObjectModifiedListener listener) {
		objectModifiedListeners.add(listener);
	}

	protected void fireObjectModified(ObjectModifiedEvent event) {
		for (ObjectModifiedListener listener : new ArrayList<>(objectModifiedListeners)) {
			listener.objectModified(event);
		}
	}
}
