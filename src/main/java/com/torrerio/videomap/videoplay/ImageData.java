/*
 * Wraps a FrameData for background processing and works as a countdown gate. A producer sets the
 * number of pending processing items, and each worker reports when it finishes one. A consumer
 * blocks in waitProcessItemsFinished until the count drops to zero or below.
 */
package com.torrerio.videomap.videoplay;

import java.awt.image.BufferedImage;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 一帧视频图像及其后台处理状态。
 * 设置一个计数器记录待完成的处理项，每完成一项递减计数器，
 * 可等待计数器为0，即所有处理项完成后再进行下一步。
 */
public class ImageData {

    private FrameData frameData;
    private BufferedImage bufferedImage;
    private int frameIndex;

    // 待完成的处理项数量。当为0时，表示所有处理项都已完成
    private int processItemCount = 0;
    /**
     * The lock and its condition guard processItemCount in the decrement, force and wait methods,
     * and every change wakes all waiters.
     */
    private final Lock lock = new ReentrantLock();
    private final Condition condition = lock.newCondition();

    public ImageData(FrameData frameData, int frameIndex) {
        this.frameData = frameData;
        // The image is captured here, so a later setBufferedImage on the FrameData is not seen
        // through this object. frameData must not be null.
        this.bufferedImage = frameData.getBufferedImage();
        this.frameIndex = frameIndex;
    }

    public FrameData getFrameData() {
        return frameData;
    }

    public BufferedImage getBufferedImage() {
        return bufferedImage;
    }

    public int getFrameIndex() {
        return frameIndex;
    }

    /**
     * Assigns without the lock and signals no waiters, so call it before workers report. For
     * example, set 3, and three oneProcessItemFinished calls reach 0 and release the waiters.
     */
    public void setProcessItemCount(int count){
        this.processItemCount = count;
    }

    public void oneProcessItemFinished() {
        lock.lock();
        try {
            // Extra calls push the count below zero, and the wait loop treats that as finished.
            processItemCount--;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Releases all waiters at once, even if items are still pending.
     */
    public void forceProcessItemsFinished() {
        lock.lock();
        try {
            processItemCount = 0;
            condition.signalAll();
        } finally {
            lock.unlock();
        }
    }

    public void waitProcessItemsFinished() throws InterruptedException {
        lock.lock();
        try {
            // The loop rechecks after each wake, which covers spurious wakeups and intermediate
            // decrements. It returns at once if the count is already zero or negative.
            while (processItemCount > 0) {
                condition.await();
            }
        } finally {
            lock.unlock();
        }
    }
}
