/*
 * Names the two coordinate kinds, video and spatial; toString returns each one's label, such as
 * "VideoCoordinate".
 */
package com.torrerio.videomap.caliberation;

/**
 * 类名称：CoordinateType
 * 类所在包：com.torrerio.videomap.caliberation
 */
public enum CoordinateType {

    VIDEO("VideoCoordinate"), SPATIAL("SpatialCoordinate");

    private final String description;

    CoordinateType(String des) {
        this.description = des;
    }

    @Override
    public String toString() {
        return description;
    }
}
