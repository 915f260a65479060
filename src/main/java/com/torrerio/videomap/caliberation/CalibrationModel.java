/*
 * Defines the shared state of a calibration model and leaves the mapping to subclasses: a list of
 * video-to-spatial point pairs, a camera location, the video size and an optional video manager.
 * Subclasses implement building the model, converting both ways between video pixels and spatial
 * points, checking validity, and XML persistence. Change tracking combines the model's own flag
 * with the camera location's flag.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.Point2D;
import com.torrerio.data.Point3D;

import java.awt.Point;
import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 类名称：CalibrationModel
 * 类所在包：com.torrerio.videomap.caliberation
 */
public abstract class CalibrationModel {
    protected ArrayList<CalibrationPoint> calibrationPoints = new ArrayList<>();
    protected CameraLocation cameraLocation = new CameraLocation();

    /**
     * Both dimensions stay at 2000 unless a subclass assigns real video dimensions.
     */
    protected int videoWidth = 2000;
    protected int videoHeight = 2000;

    protected VideoManager videoManager = null;

    private boolean modified;

    public ArrayList<CalibrationPoint> getCalibrationPoints() {
        return calibrationPoints;
    }

    public abstract boolean setCalibrationPoints(ArrayList<CalibrationPoint> coordinates);

    public CameraLocation getCameraLocation() {
        return cameraLocation;
    }

    public void setCameraLocation(CameraLocation cameraLocation) {
        this.cameraLocation = cameraLocation;
        // The model is marked modified on every call, even when the same object is passed again.
        setModified(true);
    }

    public int getVideoWidth() {
        return videoWidth;
    }

    public int getVideoHeight() {
        return videoHeight;
    }

    public abstract void build();

    public abstract java.awt.Point toVideoCoordinate(Point2D point);

    public abstract java.awt.Point toVideoCoordinate(Point3D point);

    public abstract Point3D toSpatialCoordinate(java.awt.Point point);

    public abstract boolean isValid();

    void setVideoManager(VideoManager videoManager) {
        this.videoManager = videoManager;
    }

    boolean isModified() {
        // A change made directly on the camera location counts as a change of the model.
        return modified || cameraLocation.isModified();
    }

    void setModified(boolean modified) {
        this.modified = modified;
        // Clearing the flag also clears the camera location's flag; setting it to true leaves the
        // location's flag alone.
        if (!this.modified) {
            cameraLocation.setModified(modified);
        }
    }

    void setDirty(boolean dirty) {
        setModified(dirty);
    }

    public abstract void toXML(Document doc, Element modelNode);

    public abstract void fromXML(Element modelNode);
}
