/*
 * Empty type that IVideoPlayer stores and returns as its analysis environment.
 */
package com.torrerio.videomap.videoplay;

public interface IVideoAnalystEnvironmentBasic {
}
