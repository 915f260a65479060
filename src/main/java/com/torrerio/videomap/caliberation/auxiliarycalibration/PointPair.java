package com.torrerio.videomap.caliberation.auxiliarycalibration;

/**
 * Pixel coordinates are integers; the engine passes video-point coordinates that must already be
 * int, with Y counted from the bottom edge.
 */
public class PointPair {
	private int pixelX;
	private int pixelY;
	private double coordinateX;
	private double coordinateY;
	private double coordinateZ;
	
	/**
	 * 辅助精纠正点数据点
	 * @param pixelX
	 * @param pixelY
	 * @param coordinateX
	 * @param coordinateY
	 */
	public PointPair(int pixelX, int pixelY,double coordinateX,double coordinateY) {
		// The four-argument form sets Z to 0.
		this(pixelX, pixelY, coordinateX, coordinateY, 0);
	}
	
	/**
	 * 辅助精纠正点数据点
	 * @param pixelX
	 * @param pixelY
	 * @param coordinateX
	 * @param coordinateY
	 * @param coordinateZ
	 */
	public PointPair(int pixelX, int pixelY,
			double coordinateX,double coordinateY,double coordinateZ) {
		this.pixelX = pixelX;
		this.pixelY = pixelY;
		this.coordinateX = coordinateX;
		this.coordinateY = coordinateY;
		this.coordinateZ = coordinateZ;
	}
	
	/**
	 * 点数据点像素横坐标
	 * @return
	 */
	public int getPixelX() {
		return pixelX;
	}

	/**
	 * 点数据点像素纵坐标
	 * @return
	 */
	public int getPixelY() {
		return pixelY;
	}


	/**
	 * 点数据点空间横坐标
	 * @return
	 */
	public double getCoordinateX() {
		return coordinateX;
	}

	/**
	 * 点数据点空间纵坐标
	 * @return
	 */
	public double getCoordinateY() {
		return coordinateY;
	}
	
	/**
	 * 点数据点空间竖坐标
	 * @return
	 */
	public double getCoordinateZ() {
		return coordinateZ;
	}
}
