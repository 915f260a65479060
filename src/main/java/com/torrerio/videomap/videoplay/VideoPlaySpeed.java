/*
 * Fixed set of playback rates, each pairing a float multiplier with the caption text that toString
 * returns, so a constant can be shown directly in a list.
 */
package com.torrerio.videomap.videoplay;

/**
 * 视频播放速度枚举类
 */
public enum VideoPlaySpeed {

	ZERO_POINT_TWO_FIVE(0.25f,"0.25"),
	ZERO_POINT_FIVE(0.5f,"0.5"),
	ONE(1.0f,"1"),
	TWO(2.0f,"2"),
	FOUR(4.0f,"4");

	private float speed;
	private String caption;

	VideoPlaySpeed(float speed, String caption) {
		this.speed = speed;
		this.caption = caption;
	}

	public float getSpeed() {
		return speed;
	}

	public String getCaption() {
		return caption;
	}

	@Override
	public String toString() {
		return caption;
	}
}
