package com.torrerio.videomap.scene;

import com.torrerio.realspace.Scene;
import com.torrerio.ui.SceneControl;

import javax.swing.Timer;

/**
 * 为Scene提供的静态方法包装
 */
public class InternalVideo extends Scene {

	/**
	 * This class is not meant to be instantiated. Its static wrappers are used instead.
	 */
	private InternalVideo() {

	}

	/**
	 * 通过句柄创建场景实例
	 * 
	 * @param id
	 * @param sceneControl
	 * @param timer
	 * @return
	 */
	public final static Scene createInstance(long id, SceneControl sceneControl, Timer timer) {
		// Scene creation is delegated to VideoMap, so the returned scene comes from VideoMap.
		return VideoMap.createInstance(id, sceneControl, timer);
	}

	/**
	 * 清除场景句柄
	 * 
	 * @param scene
	 */
	public final static void clearHandle(Scene scene) {
		Scene.clearHandle(scene);
	}

}
