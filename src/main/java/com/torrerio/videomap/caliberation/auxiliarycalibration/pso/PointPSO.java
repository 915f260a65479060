/*
 * Holds a particle for one image point: an integer position searched in a window of half-width
 * interval around the pair's pixel, clipped to the video frame, with a velocity per axis and a
 * best position. initValue computes the window and a random start position; the bounds stay zero
 * until it runs. bestX and bestY are only set by callers.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration.pso;

import com.torrerio.videomap.caliberation.auxiliarycalibration.PointPair;

import java.util.Random;

public class PointPSO {

    private int x;
    private int y;
    private int xMin;
    private int xMax;
    private int yMin;
    private int yMax;
    private double xV;
    private double yV;
    private int bestX;
    private int bestY;
    private PointPair pointPair;
    private int interval;
    private Random random;
    private int videoWidth;
    private int videoHeight;

    public PointPSO(PointPair pointPair, int interval, Random random, int videoWidth, int videoHeight) {
        this.pointPair = pointPair;
        this.interval = interval;
        this.random = random;
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
    }

    public int getX() {
        return x;
    }

    public void setX(int x) {
        this.x = x;
    }

    public int getY() {
        return y;
    }

    public void setY(int y) {
        this.y = y;
    }

    public int getxMin() {
        return xMin;
    }

    public int getxMax() {
        return xMax;
    }

    public int getyMin() {
        return yMin;
    }

    public int getyMax() {
        return yMax;
    }

    public double getxV() {
        return xV;
    }

    public void setxV(double xV) {
        this.xV = xV;
    }

    public double getyV() {
        return yV;
    }

    public void setyV(double yV) {
        this.yV = yV;
    }

    public int getBestX() {
        return bestX;
    }

    public void setBestX(int bestX) {
        this.bestX = bestX;
    }

    public int getBestY() {
        return bestY;
    }

    public void setBestY(int bestY) {
        this.bestY = bestY;
    }

    public PointPair getPointPair() {
        return pointPair;
    }

    public void initValue() {

        // With pixel 5, interval 10 and width 1920, xMin clips from -5 to 0 and xMax is 15; with
        // pixel 1915, xMax clips from 1925 to 1919, the last column inside the frame.
        this.xMin = pointPair.getPixelX() - interval;
        if (this.xMin < 0) {
            this.xMin = 0;
        }
        this.xMax = pointPair.getPixelX() + interval;
        if (this.xMax >= videoWidth) {
            this.xMax = videoWidth - 1;
        }

        this.yMin = pointPair.getPixelY() - interval;
        if (this.yMin < 0) {
            this.yMin = 0;
        }
        this.yMax = pointPair.getPixelY() + interval;
        if (this.yMax >= videoHeight) {
            this.yMax = videoHeight - 1;
        }

        // Both axes start with the same small velocity of 0.01.
        this.xV = 0.01;
        this.yV = 0.01;

        // The cast truncates and nextDouble stays below 1, so x is never xMax unless xMin equals
        // xMax; e.g. xMin 90, xMax 110 and a draw of 0.999 give 109.98, stored as 109.
        this.x = (int) (random.nextDouble() * (xMax - xMin) + xMin);
        this.y = (int) (random.nextDouble() * (yMax - yMin) + yMin);
    }
}
