/*
 * A video parameter whose isModified always reports false, whatever its state.
 */
package com.torrerio.videomap.caliberation;

/**
 * 类名称：TemporaryVideoParameter
 * 类所在包：com.torrerio.videomap.caliberation
 */
public class TemporaryVideoParameter extends VideoParameter{

    @Override
    public boolean isModified() {
        return false;
    }
}
