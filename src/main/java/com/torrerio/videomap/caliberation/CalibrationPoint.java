/*
 * Pairs a pixel position in the video with its matching spatial point; both references are stored
 * and returned as given, without copying.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.Point3D;

import java.awt.Point;

/**
 * 类名称：CalibrationPoint
 * 类所在包：com.torrerio.videomap.caliberation
 */
public class CalibrationPoint {
    private Point videoPoint;
    private Point3D spatialPoint;

    public CalibrationPoint(Point videoPoint, Point3D spatialPoint) {
        this.videoPoint = videoPoint;
        this.spatialPoint = spatialPoint;
    }

    public Point getVideoPoint() {
        return videoPoint;
    }

    public void setVideoPoint(Point videoPoint) {
        this.videoPoint = videoPoint;
    }

    public Point3D getSpatialPoint() {
        return spatialPoint;
    }

    public void setSpatialPoint(Point3D spatialPoint) {
        this.spatialPoint = spatialPoint;
    }
}
