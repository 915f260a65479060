/*
 * Groups the point pairs collected at one pan, tilt and zoom setting. Pairs are appended with
 * addPointPair and read back through a read-only view. Pan and tilt can be changed after
 * construction; zoom cannot.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration.pso;

import com.torrerio.videomap.caliberation.auxiliarycalibration.PointPair;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class OneDirectionPoints {

    private double pan;
    private double tilt;
    private double zoom;

    private ArrayList<PointPair> pointPairs;

    public OneDirectionPoints(double pan, double tilt) {
        // Zoom defaults to 1 when only pan and tilt are given.
        this(pan, tilt, 1);
    }

    public OneDirectionPoints(double pan, double tilt, double zoom) {
        this.pointPairs = new ArrayList<>();
        this.pan = pan;
        this.tilt = tilt;
        this.zoom = zoom;
    }

    public double getPan() {
        return pan;
    }

    public void setPan(double pan) {
        this.pan = pan;
    }

    public double getTilt() {
        return tilt;
    }

    public void setTilt(double tilt) {
        this.tilt = tilt;
    }

    public double getZoom() {
        return zoom;
    }

    public void addPointPair(PointPair pointPair){

        this.pointPairs.add(pointPair);

    }

    public List<PointPair> getPointPairs(){
        // The view follows later additions but rejects changes, so pairs can only be added through
        // addPointPair.
        return Collections.unmodifiableList(pointPairs);
    }

    public int getPointPairsSize(){
        return pointPairs.size();
    }
}
