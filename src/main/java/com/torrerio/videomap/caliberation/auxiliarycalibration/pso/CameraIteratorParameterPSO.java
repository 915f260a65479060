/*
 * Holds one particle coordinate for a camera parameter: a current value, a velocity and a best
 * value, with its range read from the wrapped CameraIteratorParameter. The constructor leaves all
 * three numbers at zero, so initValue must run before value or valueV are read, and bestValue is
 * only ever set by callers.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration.pso;

import com.torrerio.videomap.caliberation.auxiliarycalibration.CameraIteratorParameter;

import java.util.Random;

public class CameraIteratorParameterPSO {

    private double value;
    private double valueV;
    private double bestValue;
    private CameraIteratorParameter cameraIteratorParameter;
    private Random random;

    public CameraIteratorParameterPSO(CameraIteratorParameter cameraIteratorParameter, Random random) {
        this.cameraIteratorParameter = cameraIteratorParameter;
        this.random = random;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }

    public double getValueV() {
        return valueV;
    }

    public void setValueV(double valueV) {
        this.valueV = valueV;
    }

    public double getBestValue() {
        return bestValue;
    }

    public void setBestValue(double bestValue) {
        this.bestValue = bestValue;
    }

    public CameraIteratorParameter getCameraIteratorParameter() {
        return cameraIteratorParameter;
    }

    public void initValue(){
        // Every initialised particle starts with the same small velocity of 0.01, not a random
        // one.
        this.valueV = 0.01;

        // Uniform draw in [min, max): with min 10, max 30 and a draw of 0.25, value is 0.25 * 20 +
        // 10 = 15.
        this.value = random.nextDouble() * (cameraIteratorParameter.getMaxValue() - cameraIteratorParameter.getMinValue()) + cameraIteratorParameter.getMinValue();


    }
}
