/*
 * Plain data holder for one camera sample read from JSON: a millisecond-or-other-unit timestamp is
 * not implied; it simply stores the timestamp, field of view, yaw/pitch/roll and position.
 * Instances are filled by CameraParameterService and read by RealTimeVideoUtilities to build a
 * pin-hole camera.
 */
package com.torrerio.videomap.caliberation.realtime;

public class CameraParameter {

	/**
	 * json中的时间戳
	 */
	private long timestamp;
	/**
	 * json中的 fovX
	 */
	private double fovX;
	/**
	 * json中的 fovY
	 */
	private double fovY;
	/**
	 * json中的 yaw
	 */
	private double yaw;
	/**
	 * json中的 pitch
	 */
	private double pitch;
	/**
	 * json中的 roll
	 */
	private double roll;
	
	/**
	 * x and y are treated as coordinates in EPSG:4326 and reprojected into the video dataset's
	 * coordinate system before use, while z is passed to the camera location unconverted.
	 */
	private double x;
	private double y;
	private double z;

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public double getFovX() {
		return fovX;
	}

	public void setFovX(double fovX) {
		this.fovX = fovX;
	}

	public double getFovY() {
		return fovY;
	}

	public void setFovY(double fovY) {
		this.fovY = fovY;
	}

	public double getYaw() {
		return yaw;
	}

	public void setYaw(double yaw) {
		this.yaw = yaw;
	}

	public double getPitch() {
		return pitch;
	}

	public void setPitch(double pitch) {
		this.pitch = pitch;
	}

	public double getRoll() {
		return roll;
	}

	public void setRoll(double roll) {
		this.roll = roll;
	}

	public double getX() {
		return x;
	}

	public void setX(double x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(double y) {
		this.y = y;
	}

	public double getZ() {
		return z;
	}

	public void setZ(double z) {
		this.z = z;
	}
	
	
}
