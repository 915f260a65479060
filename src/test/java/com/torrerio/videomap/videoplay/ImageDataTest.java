/*
 * Checks that ImageData's waiter blocks until the set number of process items has reported
 * finishing, or until the count is forced done. Worker threads report finishing while another
 * thread waits. Also checks that FrameData.release frees the Mat, resets the frame index and can
 * run twice.
 */
package com.torrerio.videomap.videoplay;

import com.torrerio.videomap.TestVideos;

import java.awt.image.BufferedImage;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ImageDataTest {

	@BeforeAll
	static void loadOpenCV() {
		nu.pattern.OpenCV.loadLocally();
	}

	private static ImageData imageData() {
		FrameData frameData = new FrameData();
		// A small image, so getBufferedImage below has something to pass through.
		frameData.setBufferedImage(new BufferedImage(4, 4, BufferedImage.TYPE_3BYTE_BGR));
		return new ImageData(frameData, 7);
	}

	@Test
	void waitingEndsWhenEveryProcessItemHasFinished() throws Exception {
		ImageData imageData = imageData();
		// The waiter below may return only after three oneProcessItemFinished calls.
		imageData.setProcessItemCount(3);
		CountDownLatch waiting = new CountDownLatch(1);
		Thread waiter = new Thread(() -> {
			try {
				imageData.waitProcessItemsFinished();
				waiting.countDown();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		});
		waiter.start();
		for (int i = 0; i < 2; i++) {
			new Thread(imageData::oneProcessItemFinished).start();
		}
		// After two of the three reports, the waiter must still be blocked.
		assertFalse(waiting.await(200, TimeUnit.MILLISECONDS), "one item is still running");
		new Thread(imageData::oneProcessItemFinished).start();
		assertTrue(waiting.await(5, TimeUnit.SECONDS));

		ImageData forced = imageData();
		forced.setProcessItemCount(2);
		forced.oneProcessItemFinished();
		// Forcing ends the wait even though one item never reported.
		forced.forceProcessItemsFinished();
		assertTimeoutPreemptively(java.time.Duration.ofSeconds(5), forced::waitProcessItemsFinished);
		// ImageData hands out the very image held by its FrameData.
		assertSame(forced.getFrameData().getBufferedImage(), forced.getBufferedImage());
	}

	@Test
	void releaseFreesTheFrameAndMayBeCalledTwice() {
		FrameData frameData = new FrameData();
		Mat mat = new Mat(TestVideos.HEIGHT, TestVideos.WIDTH, CvType.CV_8UC3);
		frameData.setOriginMat(mat);
		frameData.setFrameIndex(3);
		frameData.release();
		// Release frees the native buffer, drops the reference and resets the index to -1.
		assertTrue(mat.empty());
		assertNull(frameData.getOriginMat());
		assertEquals(-1, frameData.getFrameIndex());
		// A second release finds nothing to free and must not throw.
		frameData.release();
		assertNull(frameData.getBufferedImage());
	}
}
