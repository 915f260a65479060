/*
 * Describes one tunable camera quantity: its type, an initial value, and a lower and upper bound.
 * All three numbers are NaN until set, and any change to them sets the modified flag.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration;

/**
 * 相机参数迭代器对象
 */
public class CameraIteratorParameter {

	/**
	 * 相机参数类型
	 */
	private CameraParameterType						cameraParameterType;
	/**
	 * 初始值
	 */
	private double								value				= Double.NaN;
	/**
	 * 最小值
	 */
	private double								minValue			= Double.NaN;
	/**
	 * 最大值
	 */
	private double								maxValue			= Double.NaN;

	/**
	 * 指示该参数对象是否已被修改（此属性不会持久化）
	 */
	private boolean							modified			= false;

	public CameraIteratorParameter(CameraParameterType cameraParameterType) {
		this.cameraParameterType = cameraParameterType;
	}

	/**
	 * 获取相机参数类型
	 * 
	 * @return 相机参数类型
	 */
	public CameraParameterType getCameraParameterType() {
		return cameraParameterType;
	}

	/**
	 *获取参数默认值
	 *
	 */
	public double getValue() {
		return value;
	}

	/**
	 * 设置参数默认值
	 *
	 */
	public void setValue(double value) {
		// NaN never equals itself, so passing NaN always marks the object modified, even when the
		// value was already NaN.
		if (this.value != value) {
			this.value = value;
			setModified(true);
		}
	}

	/**
	 *获取参数最小值
	 *
	 */
	public double getMinValue() {
		return minValue;
	}

	/**
	 * 设置参数最小值
	 *
	 */
	public void setMinValue(double minValue) {
		if (this.minValue != minValue) {
			this.minValue = minValue;
			setModified(true);
		}
	}

	/**
	 *获取参数最大值
	 *
	 */
	public double getMaxValue() {
		return maxValue;
	}

	/**
	 * 设置参数最大值
	 *
	 */
	public void setMaxValue(double maxValue) {
		if (this.maxValue != maxValue) {
			this.maxValue = maxValue;
			setModified(true);
		}
	}

	/**
	 * 指示该参数对象是否已被修改（此属性不会持久化）
	 * 
	 * @return
	 */
	public boolean isModified() {
		return this.modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
	}

	/**
	 * 判断该相机参数的值是否位于最小值与最大值之间。
	 * 
	 * @return
	 */
	public boolean isLegal() {
		// Any comparison with NaN is false, so this returns false if the value or either bound is
		// unset. Value 5 with bounds 0 and 10 gives true.
		return value >= minValue && value <= maxValue;
	}

	/**
	 * 该相机参数的值、最小值、最大值中是否至少设置了一个。
	 * 
	 * @return
	 */
	public boolean isSetAnyValue() {
		// This returns false only when all three numbers are still NaN.
		return !Double.isNaN(value) || !Double.isNaN(minValue)
				|| !Double.isNaN(maxValue);
	}

}
