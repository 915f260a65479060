/*
 * Names the unit of video times; seconds is its only value.
 */
package com.torrerio.videomap.videoplay;

/**
 * 视频时间单位
 */
public enum VideoTimeUnit {
	SECONDS
}
