/*
 * Scene control that creates a VideoMap as its scene and hands it out through getVideoMap. It
 * passes mouse-down events to native code except middle-button presses, and redraws the video
 * map's CAD, text and point layers after each object edit. maxAltitude is a plain stored value
 * with default 5000.
 */
package com.torrerio.videomap.scene;

import com.torrerio.realspace.Scene;
import com.torrerio.realspace.SceneType;
import com.torrerio.ui.ObjectModifiedEvent;
import com.torrerio.ui.SceneControl;

import java.awt.event.MouseEvent;
import java.beans.Beans;

/**
 * 视频地图控制器
 */
public class VideoMapControl extends SceneControl {
    public VideoMapControl(SceneType type) {
        super(type);
    }

    /**
     * 最大高度值
     */
    public double getMaxAltitude() {
        return maxAltitude;
    }

    public void setMaxAltitude(double maxAltitude) {
        this.maxAltitude = maxAltitude;
    }

    double maxAltitude = 5000;

    @Override
    public void doMouseDown(java.awt.event.MouseEvent me) {
        // Middle-button presses are dropped; the base doMouseDown is not called for any button.
        if (me.getButton() != MouseEvent.BUTTON2) {
            doMouseDownNative(me);
        }
    }

    @Override
    protected void fireObjectModified(ObjectModifiedEvent e) {

        super.fireObjectModified(e);
        // Any edit to an object redraws CAD, text and point video layers, after the base listeners
        // have run; in design time, or without a native scene, there is no video map to redraw.
        VideoMap videoMap = this.getVideoMap();
        if (videoMap != null) {
            videoMap.refreshCADLayers();
        }
    }

    @Override
    public Scene getScene() {
        // The scene is created once, on first call. In design time null is returned; otherwise a
        // zero native handle throws IllegalStateException.
        makeSureNewFromJNI();
        if (m_scene == null) {
            long handle = createHandle();
            if (m_handle == 0) {
                return null;
            }
            m_scene = VideoMap.createInstance(handle, this, m_timer);

        }
        if (!Beans.isDesignTime()) {

            if (m_handle == 0) {
                throw new IllegalStateException("Empty");
            }
            return m_scene;
        }
        return null;
    }

    public VideoMap getVideoMap() {
        VideoMap videoMap = null;
        try {
            Scene scene = getScene();
            // Null when in design time or when the scene is not a VideoMap.
            if (scene != null && scene instanceof VideoMap) {

                videoMap = (VideoMap) scene;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return videoMap;
    }

}
