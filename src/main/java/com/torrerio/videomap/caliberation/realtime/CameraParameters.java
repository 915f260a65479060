package com.torrerio.videomap.caliberation.realtime;

import java.util.ArrayList;

/**
 * Pose samples for one camera, with a cursor. The first lookup places the cursor by timestamp, and
 * each later call moves it forward by one sample.
 */
public class CameraParameters {

	/**
	 * 每台相机收到的相机参数
	 */
	private ArrayList<CameraParameter> cameraParameters = new ArrayList<CameraParameter>();

	/**
	 * This lock guards adding to and trimming the list. Adding and looking up also synchronize on
	 * this object, so a lookup never reads the list or currentIndex while a sample is appended.
	 */
	private final Object lock = new Object();

	/**
	 * cameraParameters中当前参数索引
	 */
	private int currentIndex = -1;

	public synchronized void addCameraParameter(CameraParameter cameraParameter) {
		synchronized (lock) {
			this.cameraParameters.add(cameraParameter);
		}
	}

	/**
	 * 首次按<code>timestamp</code>所在区间查找相机参数，之后依次取下一个
	 * 
	 * @param timestamp
	 * @return 实在是没有，就返回null
	 */
	public synchronized CameraParameter getCameraParameter(long timestamp) {
		int itemsSize = cameraParameters.size();

		if (this.currentIndex == -1) {
			// The loop does not stop at the first hit. When several intervals contain the
			// timestamp, the last one is chosen, and the cursor points at the earlier sample of
			// that pair.
			for (int i = 0; i < itemsSize - 1; i++) {
				if (cameraParameters.get(i).getTimestamp() <= timestamp
						&& cameraParameters.get(i + 1).getTimestamp() >= timestamp) {
					System.out.println("source timestamp:" + timestamp);
					System.out.println("find timestamp:" + cameraParameters.get(i).getTimestamp());
					System.out.println("next timestamp:" + cameraParameters.get(i + 1).getTimestamp());
					this.currentIndex = i;
				}
			}
		} else {
			// Once the cursor is placed, the timestamp is ignored and each call takes the next
			// sample.
			currentIndex++;
			// At the end of the list the cursor stays on the last sample until new ones arrive.
			if (currentIndex == itemsSize) {
				currentIndex--;
			}
			// This bounds memory. When the cursor passes 5000, the oldest 1000 samples are dropped
			// and the cursor shifts to match, so index 5001 becomes 4001 and still points at the
			// same sample.
			if (currentIndex > 5000) {
				synchronized (lock) {
					cameraParameters.subList(0, 1000).clear();
				}
				currentIndex -= 1000;
			}

		}
		// The cursor stays at -1 when the list is empty, has a single sample, or no interval
		// contains the timestamp.
		if (currentIndex == -1) {
			if (itemsSize > 0) {
				System.out.println("cameraParameters not empty,size:" + itemsSize);
				System.out.println(
						"timestamp:" + timestamp + "\tcameraParameterTimeStamp:" + cameraParameters.get(0).getTimestamp());
			} else {
				System.out.println("cameraParameters is empty");
			}
			return null;
		}
		return cameraParameters.get(currentIndex);
	}

	/**
	 * 重置索引
	 */
	public void reset() {
		currentIndex = -1;
	}

}
