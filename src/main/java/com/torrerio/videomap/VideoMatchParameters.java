/*
 * Keeps the pairing between video pixels and map coordinates for one video and turns it into
 * pixel↔map conversions. Callers fill the match points, heights, bounds, clip points and camera
 * flags through setters and then call reset(). reset() first rebuilds the calibration and then the
 * clip geometry, because the clip step converts pixels with that calibration. The calibration is
 * either a pair of 3×3 homographies fitted to the zero-height match points or a
 * VideoOpenCVParameters camera model. Wherever that camera model is present, the conversion
 * methods use it before the matrices. convertImageToMap then uses the clipped polygon to warp a
 * video frame onto the map control's screen pixels.
 */
package com.torrerio.videomap;

import com.torrerio.data.GeoRegion;
import com.torrerio.data.Geometrist;
import com.torrerio.data.Geometry;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.Point3D;
import com.torrerio.ui.MapControl;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.util.ArrayList;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Getters return the live internal lists, Rectangles and Mats rather than copies. Changing them
 * alters this object, but derived state only follows after reset().
 */
public class VideoMatchParameters {
	public boolean isRealTimeVideo() {
		return realTimeVideo;
	}
	public void setRealTimeVideo(boolean realTimeVideo) {
		this.realTimeVideo = realTimeVideo;
	}
	private boolean realTimeVideo = false;
	/**
	 * time and currentFrame are only stored here and copied by the copy constructor. No
	 * computation in this class reads them.
	 */
	private int time = -1;
	private int currentFrame = 0;
	/**
	 * Map-side vertices of the clip polygon, rebuilt by updateClipGeometry. An entry is null when
	 * convertToWorldPoint could not map its vertex.
	 */
	private ArrayList<Point2D> geometeryPointArrayList = null;
	/**
	 * The map points, the video points and objectHeightArrayList are parallel lists: index i of
	 * each describes the same match point. Every loop over them assumes equal lengths.
	 */
	private ArrayList<Point2D> mapMatchPointArrayList = null;
	private ArrayList<Point2D> videoMatchPointArrayList = null;
	private ArrayList<Double> objectHeightArrayList = null;
	/**
	 * Video-pixel vertices of the clip polygon. Index i matches geometeryPointArrayList, except in
	 * the valid-bounds fallback, where the map corners are taken 10 px further out.
	 */
	private ArrayList<Point2D> clipPointIntersection = null;
	/**
	 * Passed unchanged to calculateExtrinsic as its solver choice.
	 */
	private int extrinsicAlgorithm = 1;
	private boolean useCustomIntrinsic = false;
	private Mat cameraMatrix = null;
	private Mat tvecs = null;
	private Mat rvecs = null;
	private boolean useCustomExtrinsic = false;
	/**
	 * In updateCalibration, 0 keeps only the homographies. Other values build the OpenCV camera
	 * model. convertToWorldPoint uses the homography only when this is 0.
	 */
	private int videoAlgorithm = 0;
	private Point2D centerPoint = null;
	/**
	 * Result of countZeroHeightPoints. At least four ground-level points are needed both for
	 * fitting the homographies and for self-calibrating the camera.
	 */
	private int zeroHeightPointCount = 0;
	/**
	 * When non-null, every convertTo* method uses this model instead of the matrices.
	 */
	private VideoOpenCVParameters videoOpenCVParameters = null;

	/**
	 * Returns the homography from clip-polygon video pixels to map-control screen pixels, as left
	 * by the most recent convertImageToMap.
	 */
	public Mat getPixelToWorlResult() {
		return pixelToWorldResult;
	}

	/**
	 * Homography from video pixels to map coordinates, and its reverse fitted separately. Both are
	 * set to null whenever no homography is available.
	 */
	public double[][] pixelToWorldMatrix = new double[3][3];
	public double[][] worldToPixeldMatrix = new double[3][3];
	/**
	 * videoValidBounds drives clipping, the fallback corners and the stretch ratios.
	 * videoTrueBounds only supplies the image size for camera calibration.
	 */
	private Rectangle videoValidBounds = new Rectangle();
	private Rectangle videoTrueBounds = new Rectangle();
	private int id;
	private String videoPath = "";

	/**
	 * Ground-level (height 0) pairs collected by buildMatchPointLists and consumed by both
	 * homography fits.
	 */
	ArrayList<org.opencv.core.Point> pixelPoints;
	ArrayList<org.opencv.core.Point> worldPoints;
	/**
	 * Fallback clip polygon in video pixels, used by updateClipGeometry only when clipPoint2DS is
	 * null.
	 */
	private ArrayList<Point2D> influencedClipPoint2DS = null;
	private ArrayList<Point2D> clipPoint2DS = null;

	public int getVideoAlgorithm() {
		return videoAlgorithm;
	}
	public void setVideoAlgorithm(int videoAlgorithm) {
		this.videoAlgorithm = videoAlgorithm;
	}

	public int getExtrinsicAlgorithm() {
		return extrinsicAlgorithm;
	}
	public void setExtrinsicAlgorithm(int extrinsicAlgorithm) {
		this.extrinsicAlgorithm = extrinsicAlgorithm;
	}
	public Mat getCameraMatrix() {
		return cameraMatrix;
	}
	/**
	 * A null argument leaves the current matrix in place, so this setter cannot clear it.
	 */
	public void setCameraMatrix(Mat cameraMatrix) {
		if (cameraMatrix != null) {
			this.cameraMatrix = cameraMatrix.clone();
		}
	}
	public boolean isUseCustomIntrinsic() {
		return useCustomIntrinsic;
	}
	public void setUseCustomIntrinsic(boolean useCustomIntrinsic) {
		this.useCustomIntrinsic = useCustomIntrinsic;
	}
	public boolean isUseCustomExtrinsic() {
		return useCustomExtrinsic;
	}
	public void setUseCustomExtrinsic(boolean useCustomExtrinsic) {
		this.useCustomExtrinsic = useCustomExtrinsic;
	}

	private Mat pixelToWorldResult = null;

	public ArrayList<Double> getObjectHeightArrayList() {
		return objectHeightArrayList;
	}
	/**
	 * Stores a copy. A null argument throws NullPointerException from the ArrayList copy
	 * constructor, as do the other list setters below that copy.
	 */
	public void setObjectHeightArrayList(ArrayList<Double> objectHeightArrayList) {
		this.objectHeightArrayList = new ArrayList<>(objectHeightArrayList);
	}
	public double[][] getPixelToWorldMatrix() {
		return pixelToWorldMatrix;
	}
	public VideoOpenCVParameters getVideoOpenCVParameters() {
		return videoOpenCVParameters;
	}
	public void setVideoOpenCVParameters(VideoOpenCVParameters videoOpenCVParameters) {
		this.videoOpenCVParameters = videoOpenCVParameters;
	}
	/**
	 * Copies the inputs through the setters, which clone Mats and copy lists and Rectangles, and
	 * then rebuilds the derived state. The source must have non-null rvecs, tvecs, point lists,
	 * height list and Rectangles, because those setters copy without a null check.
	 */
	public VideoMatchParameters(VideoMatchParameters videoMatchParameters) {
		setExtrinsicAlgorithm(videoMatchParameters.getExtrinsicAlgorithm());
		setVideoAlgorithm(videoMatchParameters.getVideoAlgorithm());
		setRvecs(videoMatchParameters.getRvecs());
		setTvecs(videoMatchParameters.getTvecs());
		setUseCustomIntrinsic(videoMatchParameters.isUseCustomIntrinsic());
		setUseCustomExtrinsic(videoMatchParameters.isUseCustomExtrinsic());
		setCameraMatrix(videoMatchParameters.getCameraMatrix());
		setDefaultClipPoint2DS(videoMatchParameters.getClipPoint2DS());
		setTime(videoMatchParameters.getTime());
		setCurrentFrame(videoMatchParameters.getCurrentFrame());
		setVideoTrueBounds(videoMatchParameters.getVideoTrueBounds());
		setGeometeryPointArrayList(videoMatchParameters.getGeometeryPointArrayList());
		setMapMatchPointArrayList(videoMatchParameters.getMapMatchPointArrayList());
		setObjectHeightArrayList(videoMatchParameters.getObjectHeightArrayList());
		setVideoMatchPointArrayList(videoMatchParameters.getVideoMatchPointArrayList());
		setVideoPath(videoMatchParameters.getVideoPath());
		setId(videoMatchParameters.getId());
		setVideoValidBounds(videoMatchParameters.getVideoValidBounds());
		// The OpenCV model, matrices and clip geometry are recomputed here from the copied inputs
		// rather than being copied from the source.
		reset();
	}
	public VideoMatchParameters() {
	}

	/**
	 * Builds the camera model in one of three ways. Full custom intrinsics and extrinsics are used
	 * as given. Otherwise a custom camera matrix, or self-calibration from the ground points,
	 * supplies the intrinsics, and the extrinsics are then solved from every match point.
	 * Exceptions are swallowed.
	 */
	public void initializeOpenCvCamera() {
		try {
			// Using the supplied matrices as they are requires both custom flags and all three
			// Mats.
			if (useCustomIntrinsic && cameraMatrix != null && useCustomExtrinsic && rvecs != null && tvecs != null) {
				videoOpenCVParameters = new VideoOpenCVParameters();
				videoOpenCVParameters.setCameraMatrix(cameraMatrix);
				videoOpenCVParameters.setTranslationalMatrix(tvecs);
				videoOpenCVParameters.setRotationalMatrix(rvecs);
				return;
			}
			// Below four match points nothing is built and any previous model is kept.
			if (videoMatchPointArrayList.size() >= 4) {
				ArrayList<org.opencv.core.Point> imagePoints = null;
				ArrayList<org.opencv.core.Point3> objectPoints = null;
				videoOpenCVParameters = new VideoOpenCVParameters();

				if (useCustomIntrinsic && cameraMatrix != null) {
					videoOpenCVParameters.setCameraMatrix(cameraMatrix);
				} else if (zeroHeightPointCount >= 4) {
					imagePoints = new ArrayList<org.opencv.core.Point>();
					objectPoints = new ArrayList<Point3>();
					for (int i = 0; i < videoMatchPointArrayList.size(); i++) {
						// Only ground-level points are used here, which gives calibrateCamera a
						// planar target at z = 0.
						if (objectHeightArrayList.get(i) == 0) {
							imagePoints.add(new org.opencv.core.Point(videoMatchPointArrayList.get(i).getX(), videoMatchPointArrayList.get(i).getY()));
							objectPoints.add(new Point3(mapMatchPointArrayList.get(i).getX(), mapMatchPointArrayList.get(i).getY(), 0));
						}
					}

					videoOpenCVParameters.calibrateCamera(objectPoints, imagePoints, new Size(getVideoTrueBounds().getWidth(), getVideoTrueBounds().getHeight()));
				}

				// Solving the extrinsics needs intrinsics from one of the two branches above.
				if (videoOpenCVParameters.getCameraMatrix() != null) {
					imagePoints = new ArrayList<org.opencv.core.Point>();
					objectPoints = new ArrayList<Point3>();
					for (int i = 0; i < videoMatchPointArrayList.size(); i++) {
						imagePoints.add(new org.opencv.core.Point(videoMatchPointArrayList.get(i).getX(), videoMatchPointArrayList.get(i).getY()));
						// Unlike the calibration, this step keeps raised points, passing each
						// height as z.
						objectPoints.add(new Point3(mapMatchPointArrayList.get(i).getX(), mapMatchPointArrayList.get(i).getY(), objectHeightArrayList.get(i)));
					}
					videoOpenCVParameters.calculateExtrinsic(objectPoints, imagePoints, extrinsicAlgorithm);
				} else {
					// Without intrinsics the model is dropped, so the conversions fall back to the
					// matrices.
					videoOpenCVParameters = null;
				}
			}
		} catch (Exception e) {

		}
	}
	private void countZeroHeightPoints() {
		try {
			zeroHeightPointCount = 0;
			// Each Double height is unboxed and compared with 0, so only exact zeros count.
			if (videoMatchPointArrayList != null) for (int i = 0; i < videoMatchPointArrayList.size(); i++) if (objectHeightArrayList.get(i) == 0) zeroHeightPointCount++;
		} catch (Exception e) {

		}
	}
	public VideoOpenCVParameters getVideoOpenCV() {
		return videoOpenCVParameters;
	}
	public ArrayList<Point2D> getClipPoint2DS() {
		return clipPoint2DS;
	}
	/**
	 * 设置裁剪区域点
	 */
	public void setClipPoint2DS(ArrayList<java.awt.geom.Point2D> clipPoint2DS) {
		// Converts each java.awt.geom point into the library Point2D. Like the other setters it
		// does not call reset(), so the clip geometry only changes on the next reset().
		if (clipPoint2DS == null) {
			this.clipPoint2DS = null;
		} else {
			this.clipPoint2DS = new ArrayList<Point2D>();
			for (int i = 0; i < clipPoint2DS.size(); i++) {
				this.clipPoint2DS.add(new Point2D(clipPoint2DS.get(i).getX(), clipPoint2DS.get(i).getY()));
			}
		}
	}
	/**
	 * Same copy as setClipPoint2DS but from library points. The copy constructor uses this
	 * overload.
	 */
	public void setDefaultClipPoint2DS(ArrayList<Point2D> clipPoint2DS) {
		if (clipPoint2DS == null) {
			this.clipPoint2DS = null;
		} else {
			this.clipPoint2DS = new ArrayList<Point2D>();
			for (int i = 0; i < clipPoint2DS.size(); i++) {
				this.clipPoint2DS.add(new Point2D(clipPoint2DS.get(i).getX(), clipPoint2DS.get(i).getY()));
			}
		}
	}
	public ArrayList<Point2D> getInfluencedClipPoint2DS() {
		return influencedClipPoint2DS;
	}
	public void setInfluencedClipPoint2DS(ArrayList<Point2D> influencedClipPoint2DS) {
		if (influencedClipPoint2DS == null) {
			this.influencedClipPoint2DS = null;
		} else {
			// Copies the list, but the Point2D elements are shared with the caller.
			this.influencedClipPoint2DS = new ArrayList<Point2D>(influencedClipPoint2DS);
		}
	}
	public ArrayList<Point2D> getClipPointIntersection() {
		return clipPointIntersection;
	}
	public void setClipPointIntersection(ArrayList<Point2D> clipPointIntersection) {
		// Stores the caller's list itself; no copy is made.
		this.clipPointIntersection = clipPointIntersection;
	}

	public int getTime() {
		return time;
	}
	public void setTime(int time) {
		this.time = time;
	}
	public int getCurrentFrame() {
		return currentFrame;
	}
	public void setCurrentFrame(int currentFrame) {
		this.currentFrame = currentFrame;
	}

	public ArrayList<Point2D> getGeometeryPointArrayList() {
		return geometeryPointArrayList;
	}
	// 设置裁剪区域在地图上的点
	public void setGeometeryPointArrayList(ArrayList<Point2D> geometeryPointArrayList) {
		// A null argument throws at addAll, after the field has already been replaced by an empty
		// list.
		this.geometeryPointArrayList = new ArrayList<Point2D>();
		this.geometeryPointArrayList.addAll(geometeryPointArrayList);
	}

	public ArrayList<Point2D> getMapMatchPointArrayList() {
		return mapMatchPointArrayList;
	}
	public void setMapMatchPointArrayList(ArrayList<Point2D> mapMatchPointArrayList) {
		this.mapMatchPointArrayList = new ArrayList<Point2D>(mapMatchPointArrayList);
	}
	public ArrayList<Point2D> getVideoMatchPointArrayList() {
		return videoMatchPointArrayList;
	}
	public void setVideoMatchPointArrayList(ArrayList<Point2D> videoMatchPointArrayList) {
		this.videoMatchPointArrayList = new ArrayList<Point2D>(videoMatchPointArrayList);
	}
	public Point2D getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(Point2D centerPoint) {
		this.centerPoint = centerPoint;
	}

	public Rectangle getVideoValidBounds() {
		return videoValidBounds;
	}
	public void setVideoValidBounds(Rectangle videoValidBounds) {
		this.videoValidBounds = new Rectangle(videoValidBounds);
	}
	/**
	 * Calibration must run first because updateClipGeometry converts pixels with it.
	 */
	public void reset() {
		updateCalibration();
		updateClipGeometry();
	}

	public Rectangle getVideoTrueBounds() {
		return videoTrueBounds;
	}
	public void setVideoTrueBounds(Rectangle videoTrueBounds) {
		this.videoTrueBounds = new Rectangle(videoTrueBounds);
	}
	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	/**
	 * Afterwards the next reset() falls back to the influenced clip points or to the valid bounds.
	 */
	public void resetClipBounds() {
		try {
			clipPoint2DS = null;
		} catch (Exception e) {

		}
	}

	/**
	 * 求两个几何对象的交集；其中一个为空时返回另一个的副本，isDispose 为 true 时释放传入的对象
	 *
	 * @return 两个对象的交集
	 */
	public Geometry intersect(Geometry geometry1, Geometry geometry2, boolean isDispose) {
		// The return value, a clone or the intersection, is computed before the finally block
		// disposes the inputs, so the result stays usable after isDispose releases both arguments.
		// When both arguments are null it returns null.
		try {
			if (geometry1 == null && geometry2 != null) {
				return geometry2.clone();
			} else if (geometry1 != null && geometry2 == null) {
				return geometry1.clone();
			} else if (geometry1 != null) {
				return Geometrist.intersect(geometry1, geometry2);
			} else {
				return null;
			}
		} finally {
			if (isDispose && geometry1 != null) {
				geometry1.dispose();
			}
			if (isDispose && geometry2 != null) {
				geometry2.dispose();
			}
		}
	}
	/**
	 * 释放一个Geometry对象，并返回空对象
	 */
	public static <T extends Geometry> T releaseGeometry(T geometry) {
		// Always returns null: null stays null, and anything else is disposed and then nulled. The
		// callers in this class ignore the return value.
		try {
			if (geometry != null) {
				geometry.dispose();
				geometry = null;
			}
		} catch (Exception e) {

		}
		return geometry;
	}
	/**
	 * Picks the clip polygon in priority order: explicit clip points, then influenced clip points,
	 * then the valid bounds. Polygons are intersected with the valid rectangle and each vertex is
	 * mapped to map coordinates. Both output lists are rebuilt, and any exception leaves them
	 * partly filled.
	 */
	private ArrayList<Point2D> updateClipGeometry() {
		try {
			// A new list is made on every call, so lists obtained earlier from
			// getGeometeryPointArrayList are not updated.
			geometeryPointArrayList = new ArrayList<>();
			if (clipPoint2DS != null) {
				// 视频有效区
				Rectangle videoValidBounds = getVideoValidBounds();
				// 点数组裁剪区域

				GeoRegion polygonClip = new GeoRegion();
				Point2Ds point2Ds = new Point2Ds();
				for (int i = 0; i < clipPoint2DS.size(); i++) {
					point2Ds.add(clipPoint2DS.get(i));
				}
				polygonClip.addPart(point2Ds);
				// 视频合法区域
				GeoRegion polygonValid = new GeoRegion();
				point2Ds = new Point2Ds();
				point2Ds.add(new Point2D(videoValidBounds.getX(), videoValidBounds.getY()));
				point2Ds.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY()));
				point2Ds.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY() + videoValidBounds.getHeight()));
				point2Ds.add(new Point2D(videoValidBounds.getX(), videoValidBounds.getY() + videoValidBounds.getHeight()));
				polygonValid.addPart(point2Ds);
				// isDispose is true, so polygonClip and polygonValid are released here and only
				// result needs releasing later.
				Geometry result = intersect(polygonClip, polygonValid, true);
				if (result != null && result instanceof GeoRegion) {
					clipPointIntersection = new ArrayList<>();
					// Only the first part of the intersection is kept. Any further parts of a
					// multi-part result are ignored.
					point2Ds = ((GeoRegion)result).getPart(0);
					for (int i = 0; i < point2Ds.getCount(); i++) {
						clipPointIntersection.add(point2Ds.getItem(i));
						// convertToWorldPoint returns null without a calibration, so null entries
						// can appear here.
						geometeryPointArrayList.add(convertToWorldPoint(point2Ds.getItem(i).getX(), point2Ds.getItem(i).getY()));
					}
				} else {
					// 如果交集为空，则将裁剪点直接转换为地图上的点
					clipPointIntersection = new ArrayList<>();
					// With no region result, the unclipped polygon is used as it stands.
					for (int i = 0; i < clipPoint2DS.size(); i++) {
						geometeryPointArrayList.add(convertToWorldPoint(clipPoint2DS.get(i).getX(), clipPoint2DS.get(i).getY()));
						clipPointIntersection.add(clipPoint2DS.get(i));
					}
				}
				// result is either a fresh intersection or a clone, so releasing it does not touch
				// the inputs.
				releaseGeometry(result);
			} else if (influencedClipPoint2DS != null) {
				// 视频有效区
				Rectangle videoValidBounds = getVideoValidBounds();
				// 点数组裁剪区域
				geometeryPointArrayList = new ArrayList<Point2D>();
				// Same procedure as the clipPoint2DS branch, applied to the influenced polygon.
				GeoRegion polygonClip = new GeoRegion();
				Point2Ds point2Ds = new Point2Ds();
				for (int i = 0; i < influencedClipPoint2DS.size(); i++) {
					point2Ds.add(influencedClipPoint2DS.get(i));
				}
				polygonClip.addPart(point2Ds);
				// 视频合法区域
				GeoRegion polygonValid = new GeoRegion();
				point2Ds = new Point2Ds();
				point2Ds.add(new Point2D(videoValidBounds.getX(), videoValidBounds.getY()));
				point2Ds.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY()));
				point2Ds.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY() + videoValidBounds.getHeight()));
				point2Ds.add(new Point2D(videoValidBounds.getX(), videoValidBounds.getY() + videoValidBounds.getHeight()));
				polygonValid.addPart(point2Ds);
				Geometry result = intersect(polygonClip, polygonValid, true);
				if (result != null && result instanceof GeoRegion) {
					clipPointIntersection = new ArrayList<>();
					point2Ds = ((GeoRegion)result).getPart(0);
					for (int i = 0; i < point2Ds.getCount(); i++) {
						clipPointIntersection.add(point2Ds.getItem(i));
						geometeryPointArrayList.add(convertToWorldPoint(point2Ds.getItem(i).getX(), point2Ds.getItem(i).getY()));
					}
				} else {
					// 如果交集为空，则将裁剪点直接转换为地图上的点
					clipPointIntersection = new ArrayList<>();
					for (int i = 0; i < influencedClipPoint2DS.size(); i++) {
						geometeryPointArrayList.add(convertToWorldPoint(influencedClipPoint2DS.get(i).getX(), influencedClipPoint2DS.get(i).getY()));
						clipPointIntersection.add(influencedClipPoint2DS.get(i));
					}
				}
				releaseGeometry(result);
			} else if (videoValidBounds != null) {
				// 如果无裁剪点，且存在视频有效区，则使用有效区范围稍微加大转换的图像
				clipPointIntersection = new ArrayList<>();
				// The map corners come from the bounds grown 10 px on every side. Bounds
				// (0,0,1920,1080) map the pixels (-10,-10), (1930,-10), (1930,1090) and
				// (-10,1090).
				geometeryPointArrayList.add(convertToWorldPoint(videoValidBounds.getX() - 10, videoValidBounds.getY() - 10));
				geometeryPointArrayList.add(convertToWorldPoint(videoValidBounds.getX() + videoValidBounds.getWidth() + 10, videoValidBounds.getY() - 10));
				geometeryPointArrayList.add(convertToWorldPoint(videoValidBounds.getX() + videoValidBounds.getWidth() + 10, videoValidBounds.getY() + videoValidBounds.getHeight() + 10));
				geometeryPointArrayList.add(convertToWorldPoint(videoValidBounds.getX() - 10, videoValidBounds.getY() + videoValidBounds.getHeight() + 10));

				// The pixel polygon keeps the exact corners. This is the only branch where the two
				// output lists differ by more than the mapping.
				clipPointIntersection.add(new Point2D(videoValidBounds.getX(), videoValidBounds.getY()));
				clipPointIntersection.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY()));
				clipPointIntersection.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY() + videoValidBounds.getHeight()));
				clipPointIntersection.add(new Point2D(videoValidBounds.getX(), videoValidBounds.getY() + videoValidBounds.getHeight()));
			}
		} catch (Exception e) {

		}
		return geometeryPointArrayList;
	}
	/**
	 * Takes an inner point of the mapped clip polygon. Unlike a centroid, that point lies inside
	 * even a concave region.
	 */
	public void reCalculateCenterPoint() {
		try {
			// 取裁剪区域的内点作为中心点
			if (getGeometeryPointArrayList() != null) {
				GeoRegion geoRegion = new GeoRegion();
				Point2Ds point2Ds = new Point2Ds();
				for (int i = 0; i < getGeometeryPointArrayList().size(); i++) {
					// Skips vertices that failed to convert. If all of them failed, centerPoint
					// keeps its previous value.
					if (geometeryPointArrayList.get(i) != null) {
						point2Ds.add(getGeometeryPointArrayList().get(i));
					}
				}
				if (point2Ds.getCount() != 0) {
					geoRegion.addPart(point2Ds);
					centerPoint = geoRegion.getInnerPoint();
				}
				releaseGeometry(geoRegion);
			}
		} catch (Exception e) {

		}
	}

	public int getVerticalTextIncrease() {
		return verticalTextIncrease;
	}

	public double getVerticalPercentage() {
		return verticalPercentage;
	}

	public int getHorizontalTextIncrease() {
		return horizontalTextIncrease;
	}

	public double getHorizontalPercentage() {
		return horizontalPercentage;
	}

	/**
	 * Flag values set by calculateCameraRatio: 0 means equal, 1 means the edge step is shorter
	 * than the centre step, 2 means it is longer.
	 */
	private int verticalTextIncrease = 0;
	private double verticalPercentage = 0;

	private int horizontalTextIncrease = 0;
	private double horizontalPercentage = 0;

	// 计算文字拉伸情况
	public void calculateCameraRatio() {
		// Compares the map length of a 10-pixel step at the centre of the valid area with a
		// 10-pixel step at the top edge, and then at the left edge. The centre is taken as
		// (width/2, height/2), which ignores the bounds' x and y.
		try {
			// 中点
			Point2D middlePoint = convertToWorldPoint(videoValidBounds.width / 2.0, videoValidBounds.height / 2.0);
			// 第一个点
			Point2D firstVerticalPoint = convertToWorldPoint(videoValidBounds.width / 2.0, videoValidBounds.height / 2.0 - 10);
			// 最后一点
			Point2D lastVerticalPoint = convertToWorldPoint(videoValidBounds.width / 2.0, videoValidBounds.getY());
			// 倒数第二点
			Point2D secondLastVerticalPoint = convertToWorldPoint(videoValidBounds.width / 2.0, videoValidBounds.getY() + 10);

			// Only the vertical points are null-checked. A null horizontal point throws inside the
			// try, which ends the method with horizontalTextIncrease at 0.
			if (middlePoint == null || firstVerticalPoint == null || lastVerticalPoint == null || secondLastVerticalPoint == null) {
				return;
			}

			// 根据直角三角形计算斜边，分别计算两个斜边
			double firstVerticalRatio = java.awt.Point.distance(middlePoint.getX(), middlePoint.getY(), firstVerticalPoint.getX(), firstVerticalPoint.getY());
			double secondVerticalRatio =
					java.awt.Point.distance(secondLastVerticalPoint.getX(), secondLastVerticalPoint.getY(), lastVerticalPoint.getX(), lastVerticalPoint.getY());
			verticalTextIncrease = 0;
			horizontalTextIncrease = 0;
			// Example: a centre step of 2.0, a top step of 1.0 and a width of 1920 give flag 1 and
			// a percentage of (2-1)/1/960 ≈ 0.00104. When the steps are equal the flag is 0 and
			// the previous percentage is left unchanged.
			if (secondVerticalRatio < firstVerticalRatio) {
				verticalTextIncrease = 1;
				// The vertical percentage is divided by half the width, and the horizontal one
				// below by half the height.
				verticalPercentage = (firstVerticalRatio - secondVerticalRatio) / secondVerticalRatio / (videoValidBounds.width / 2.0);
			} else if (secondVerticalRatio > firstVerticalRatio) {
				verticalTextIncrease = 2;
				verticalPercentage = (secondVerticalRatio - firstVerticalRatio) / firstVerticalRatio / (videoValidBounds.width / 2.0);
			}

			// 为水平方向计算拉伸相关的参数，分别计算两个斜边
			// 第一个点
			Point2D firstHorizontalPoint = convertToWorldPoint(videoValidBounds.width / 2.0 - 10, videoValidBounds.height / 2.0);
			// 最后一点
			Point2D lastHorizontalPoint = convertToWorldPoint(videoValidBounds.getX(), videoValidBounds.height / 2.0);
			// 倒数第二点
			Point2D secondLastHorizontalPoint = convertToWorldPoint(videoValidBounds.getX() + 10, videoValidBounds.height / 2.0);
			// The same comparison is made horizontally, with a step left of centre against a step
			// at the left edge.
			double firstHorizontalRatio =
					java.awt.Point.distance(middlePoint.getX(), middlePoint.getY(), firstHorizontalPoint.getX(), firstHorizontalPoint.getY());
			double secondHorizontalRatio =
					java.awt.Point.distance(secondLastHorizontalPoint.getX(), secondLastHorizontalPoint.getY(), lastHorizontalPoint.getX(), lastHorizontalPoint.getY());
			horizontalTextIncrease = 0;
			if (secondHorizontalRatio < firstHorizontalRatio) {
				horizontalTextIncrease = 1;
				horizontalPercentage = (firstHorizontalRatio - secondHorizontalRatio) / secondHorizontalRatio / (videoValidBounds.height / 2.0);
			} else if (secondHorizontalRatio > firstHorizontalRatio) {
				horizontalTextIncrease = 2;
				horizontalPercentage = (secondHorizontalRatio - firstHorizontalRatio) / firstHorizontalRatio / (videoValidBounds.height / 2.0);
			}
		} catch (Exception e) {

		}
	}
	public Mat getRvecs() {
		return rvecs;
	}
	public void setRvecs(Mat rvecs) {
		// Clones the argument. A null argument throws NullPointerException, and so does setTvecs.
		this.rvecs = rvecs.clone();
	}
	public Mat getTvecs() {
		return tvecs;
	}
	public void setTvecs(Mat tvecs) {
		this.tvecs = tvecs.clone();
	}
	/**
	 * Chooses the calibration: the OpenCV model alone, homographies with or without an OpenCV
	 * model, or nothing. This method has no try block of its own.
	 */
	private void updateCalibration() {
		// Full custom camera parameters bypass the match points, and the matrices are nulled so
		// that every conversion goes through the model.
		if (videoAlgorithm == 1 && useCustomIntrinsic && useCustomExtrinsic) {
			initializeOpenCvCamera();
			pixelToWorldMatrix = null;
			worldToPixeldMatrix = null;
		} else {
			// The count must be fresh before the branch below tests it.
			countZeroHeightPoints();
			if (zeroHeightPointCount >= 4) {
				buildMatchPointLists();
				computePixelToWorldMatrix();
				computeWorldToPixelMatrix();

				// With algorithm 0 any camera model is removed, so conversions use the new
				// homographies.
				if (videoAlgorithm == 0) {
					setVideoOpenCVParameters(null);
				} else {
					initializeOpenCvCamera();
				}
			} else if (videoAlgorithm == 1 && videoMatchPointArrayList.size() >= 4) {
				initializeOpenCvCamera();
				// Without a model there is nothing left to convert with, so the matrices are
				// cleared too.
				if (getVideoOpenCVParameters() == null) {

					pixelToWorldMatrix = null;
					worldToPixeldMatrix = null;
				}
			} else {
				setVideoOpenCVParameters(null);
				pixelToWorldMatrix = null;
				worldToPixeldMatrix = null;
			}
		}
	}

	/**
	 * Keeps only pairs whose height is exactly 0, because a homography maps one plane to another.
	 */
	private void buildMatchPointLists() {
		pixelPoints = new ArrayList<org.opencv.core.Point>();
		worldPoints = new ArrayList<org.opencv.core.Point>();
		for (int i = 0; i < videoMatchPointArrayList.size(); i++) {
			if (objectHeightArrayList.get(i) == 0) {
				pixelPoints.add(new org.opencv.core.Point(videoMatchPointArrayList.get(i).getX(), videoMatchPointArrayList.get(i).getY()));
				worldPoints.add(new org.opencv.core.Point(mapMatchPointArrayList.get(i).getX(), mapMatchPointArrayList.get(i).getY()));
			}
		}
	}

	/**
	 * With the default method, findHomography fits all pairs by least squares and needs at least
	 * four of them. The 3×3 result is copied into plain doubles.
	 */
	private void computePixelToWorldMatrix() {
		MatOfPoint2f pixelMatrix = new MatOfPoint2f();
		pixelMatrix.fromList(pixelPoints);
		MatOfPoint2f worldMatrix = new MatOfPoint2f();
		worldMatrix.fromList(worldPoints);

		Mat homography = Calib3d.findHomography(pixelMatrix, worldMatrix);

		pixelToWorldMatrix = new double[3][3];

		for (int i = 0; i < pixelToWorldMatrix.length; i++) {
			for (int j = 0; j < pixelToWorldMatrix[i].length; j++) {
				// Each element is read as a single-channel double.
				pixelToWorldMatrix[i][j] = homography.get(i, j)[0];
			}
		}
	}

	private void computeWorldToPixelMatrix() {
		MatOfPoint2f pixelMatrix = new MatOfPoint2f();
		pixelMatrix.fromList(pixelPoints);
		MatOfPoint2f worldMatrix = new MatOfPoint2f();
		worldMatrix.fromList(worldPoints);

		// The reverse mapping is fitted separately with the argument order swapped, rather than by
		// inverting the forward matrix.
		Mat homography = Calib3d.findHomography(worldMatrix, pixelMatrix);
		worldToPixeldMatrix = new double[3][3];
		for (int i = 0; i < worldToPixeldMatrix.length; i++) {
			for (int j = 0; j < worldToPixeldMatrix[i].length; j++) {
				worldToPixeldMatrix[i][j] = homography.get(i, j)[0];
			}
		}
	}
	/**
	 * Refits the video-to-screen homography for the current map view on each call, then warps the
	 * frame and copies its bytes into the target. When no homography is available the target is
	 * left untouched.
	 */
	public void convertImageToMap(Mat frame, BufferedImage bufferedImageTarget, MapControl mapControl) {
		computePixelToMapResult(mapControl);
		Mat warpedFrame = new Mat(bufferedImageTarget.getWidth(), bufferedImageTarget.getHeight(), CvType.CV_8UC3);

		if (pixelToWorldResult != null) {
			// warpPerspective reallocates warpedFrame to the given Size and to the frame's type,
			// so the row and column order used when creating it does not matter.
			Imgproc.warpPerspective(frame, warpedFrame, pixelToWorldResult, new Size(bufferedImageTarget.getWidth(), bufferedImageTarget.getHeight()));
			int bufferSize = warpedFrame.channels() * warpedFrame.cols() * warpedFrame.rows();
			byte[] buffer = new byte[bufferSize];
			warpedFrame.get(0, 0, buffer); // get all the pixels
			// The target must be backed by DataBufferByte and hold at least rows × cols × channels
			// bytes in the same interleaved order as the warped Mat, or the copy throws.
			byte[] targetPixels = ((DataBufferByte)bufferedImageTarget.getRaster().getDataBuffer()).getData();
			System.arraycopy(buffer, 0, targetPixels, 0, buffer.length);
		}
		warpedFrame.release();
	}
	/**
	 * Returns a raw double pair. It is {0,0} when the homography path throws, for example when
	 * worldToPixeldMatrix is null, and null when the camera model cannot project the point.
	 */
	public double[] convertToPixel(double X, double Y) {
		double[] result = new double[2];
		try {
			if (videoOpenCVParameters != null) {
				Point2D pixel = videoOpenCVParameters.convertToPixel(new Point2D(X, Y));

				if (pixel == null)
					return null;
				result[0] = pixel.getX();
				result[1] = pixel.getY();
			} else {
				double x, y, z;
				// Applies the homography in homogeneous coordinates. With the rows [2,0,10],
				// [0,2,20] and [0,0,1], the point (5,5) gives x = 20, y = 30, z = 1, so the pixel
				// is (20,30).
				x = worldToPixeldMatrix[0][0] * X + worldToPixeldMatrix[0][1] * Y + worldToPixeldMatrix[0][2];
				y = worldToPixeldMatrix[1][0] * X + worldToPixeldMatrix[1][1] * Y + worldToPixeldMatrix[1][2];
				z = worldToPixeldMatrix[2][0] * X + worldToPixeldMatrix[2][1] * Y + worldToPixeldMatrix[2][2];
				result[0] = x / z;
				result[1] = y / z;
			}
		} catch (Exception e) {

		}
		return result;
	}
	/**
	 * Like the double overload, but it returns (0,0) when there is no calibration at all.
	 */
	public java.awt.geom.Point2D convertToPixel(Point2D point2D) {
		double X = point2D.getX();
		double Y = point2D.getY();

		double[] result = new double[2];
		result[0] = 0;
		result[1] = 0;
		try {
			if (videoOpenCVParameters != null) {
				Point2D pixel = videoOpenCVParameters.convertToPixel(point2D);

				if (pixel == null)
					return null;
				result[0] = pixel.getX();
				result[1] = pixel.getY();
			} else if (worldToPixeldMatrix != null) {
				double x, y, z;
				x = worldToPixeldMatrix[0][0] * X + worldToPixeldMatrix[0][1] * Y + worldToPixeldMatrix[0][2];
				y = worldToPixeldMatrix[1][0] * X + worldToPixeldMatrix[1][1] * Y + worldToPixeldMatrix[1][2];
				z = worldToPixeldMatrix[2][0] * X + worldToPixeldMatrix[2][1] * Y + worldToPixeldMatrix[2][2];
				result[0] = x / z;
				result[1] = y / z;
			}
		} catch (Exception e) {

		}
		// Both coordinates are truncated toward zero: 12.7 becomes 12 and -0.5 becomes 0.
		return new java.awt.geom.Point2D.Double((int) result[0], (int) result[1]);
	}
	/**
	 * The camera model projects the full 3D point. The homography only covers ground-level points.
	 */
	public java.awt.geom.Point2D convertToPixel(Point3D point3D) {
		double X = point3D.getX();
		double Y = point3D.getY();
		double[] result = new double[2];
		result[0] = 0;
		result[1] = 0;
		try {
			if (videoOpenCVParameters != null) {
				Point2D pixel = videoOpenCVParameters.convertToPixel(point3D);
				result[0] = pixel.getX();
				result[1] = pixel.getY();
			} else if (point3D.getZ() == 0 && worldToPixeldMatrix != null) {
				double x, y, z;
				x = worldToPixeldMatrix[0][0] * X + worldToPixeldMatrix[0][1] * Y + worldToPixeldMatrix[0][2];
				y = worldToPixeldMatrix[1][0] * X + worldToPixeldMatrix[1][1] * Y + worldToPixeldMatrix[1][2];
				z = worldToPixeldMatrix[2][0] * X + worldToPixeldMatrix[2][1] * Y + worldToPixeldMatrix[2][2];
				result[0] = x / z;
				result[1] = y / z;
			}
		} catch (Exception e) {

		}

		return new java.awt.geom.Point2D.Double((int) result[0], (int) result[1]);
	}
	/**
	 * Returns {0,0} whenever no mapping succeeds. Unlike convertToWorldPoint, it uses the matrix
	 * whatever videoAlgorithm is.
	 */
	public double[] convertToWorld(double X, double Y) {
		double[] result = new double[2];
		try {
			if (getVideoOpenCVParameters() != null) {
				Point2D output = getVideoOpenCVParameters().convertToWorld(new Point2D(X, Y));
				if (output != null) {
					result[0] = output.getX();
					result[1] = output.getY();
				}
			} else if (pixelToWorldMatrix != null) {
				double x, y, z;
				x = pixelToWorldMatrix[0][0] * X + pixelToWorldMatrix[0][1] * Y + pixelToWorldMatrix[0][2];
				y = pixelToWorldMatrix[1][0] * X + pixelToWorldMatrix[1][1] * Y + pixelToWorldMatrix[1][2];
				z = pixelToWorldMatrix[2][0] * X + pixelToWorldMatrix[2][1] * Y + pixelToWorldMatrix[2][2];
				result[0] = x / z;
				result[1] = y / z;
			}
		} catch (Exception e) {

		}
		return result;
	}
	/**
	 * Returns null when no mapping applies. Several callers depend on that null to detect failure.
	 */
	public Point2D convertToWorldPoint(double X, double Y) {
		Point2D result = null;
		try {
			if (getVideoOpenCVParameters() != null) {
				result = getVideoOpenCVParameters().convertToWorld(new Point2D(X, Y));
			} else if (pixelToWorldMatrix != null && videoAlgorithm == 0) {
				double[][] world = new double[3][1];
				world[0][0] = X;
				world[1][0] = Y;
				world[2][0] = 1;
				double[][] productResult = multiplyMatrices(pixelToWorldMatrix, world);

				// Divides by the homogeneous coordinate. A point that maps to z = 0 gives infinite
				// or NaN coordinates rather than null.
				result = new Point2D(productResult[0][0] / productResult[2][0], productResult[1][0] / productResult[2][0]);
			}
		} catch (Exception e) {

		}
		return result;
	}

	/**
	 * Plain r1×c1 times c1×c2 product. The second matrix must have c1 rows.
	 */
	private double[][] multiplyMatrices(double[][] firstMatrix, double[][] secondMatrix) {
		int r1 = firstMatrix.length;
		int c1 = firstMatrix[0].length;
		int c2 = secondMatrix[0].length;
		double[][] product = new double[r1][c2];
		for (int i = 0; i < r1; i++)
			for (int j = 0; j < c2; j++)
				for (int k = 0; k < c1; k++)
					product[i][j] += firstMatrix[i][k] * secondMatrix[k][j];

		return product;
	}

	/**
	 * Element copy of the last homography found by computePixelToMapResult.
	 */
	private final double[][] mapToPixelMatrix = new double[3][3];
	public double[][] getMapToPixelMatrix() {
		return mapToPixelMatrix;
	}
	/**
	 * Maps each clip vertex from video pixels to map coordinates and then to map-control screen
	 * pixels, and fits a homography from the video pixels to those screen pixels. findHomography
	 * needs at least four vertices.
	 */
	private void computePixelToMapResult(MapControl mapControl) {
		try {
			ArrayList<org.opencv.core.Point> objectPoints = new ArrayList<>();
			ArrayList<org.opencv.core.Point> imagePoints = new ArrayList<>();
			ArrayList<Point2D> clipPoints = getClipPointIntersection();
			for (int i = 0; i < clipPoints.size(); i++) {
				Point2D point2D = convertToWorldPoint(clipPoints.get(i).getX(), clipPoints.get(i).getY());
				if (point2D != null) {
					imagePoints.add(new org.opencv.core.Point(clipPoints.get(i).getX(), clipPoints.get(i).getY()));
					// The map coordinate is converted to a screen pixel for the map's current
					// view, so the result is only valid for that view.
					java.awt.Point point = mapControl.getMap().mapToPixel(point2D);
					objectPoints.add(new org.opencv.core.Point(point.getX(), point.getY()));
				} else {
					// A single unmappable vertex invalidates the whole fit.
					pixelToWorldResult = null;
					return;
				}
			}
			MatOfPoint2f imageMatOfPoint2f = new MatOfPoint2f();
			imageMatOfPoint2f.fromList(imagePoints);
			MatOfPoint2f objectMatOfPoint2f = new MatOfPoint2f();
			objectMatOfPoint2f.fromList(objectPoints);
			pixelToWorldResult = Calib3d.findHomography(imageMatOfPoint2f, objectMatOfPoint2f);
			// An empty Mat means no homography was found, and it is stored as null.
			if (pixelToWorldResult.height() == 0) {
				pixelToWorldResult = null;
			} else {
				for (int i = 0; i < mapToPixelMatrix.length; i++) {
					for (int j = 0; j < mapToPixelMatrix[i].length; j++) {
						mapToPixelMatrix[i][j] = pixelToWorldResult.get(i, j)[0];
					}
				}
			}
		} catch (Exception e) {

		}
	}
	/**
	 * <p>功能描述: 根据相机参数生成视频的匹配点</p >
	 */
	public boolean createMatchPointsFromCameraParameters() {
		// Turns the custom camera model into four ground-level match points at the corners of the
		// valid bounds, then calls reset(). With algorithm 0 that produces homographies from these
		// corners.
		boolean result = false;
		try {
			VideoOpenCVParameters videoOpenCVParameters = getVideoOpenCVParameters();
			if (videoOpenCVParameters == null || videoOpenCVParameters.getCameraMatrix() == null || videoOpenCVParameters.getRvecs() == null ||
					videoOpenCVParameters.getTvecs() == null || !isUseCustomIntrinsic() || !isUseCustomExtrinsic())
				return false;

			if (videoValidBounds == null) return false;
			videoMatchPointArrayList = new ArrayList<Point2D>();
			mapMatchPointArrayList = new ArrayList<Point2D>();
			objectHeightArrayList = new ArrayList<Double>();
			// The corners are visited in the order top-left, top-right, bottom-right, bottom-left.
			// Bounds (0,0,1280,720) give (0,0), (1280,0), (1280,720) and (0,720).
			Point2D point2DVideo = new Point2D(videoValidBounds.getX(), videoValidBounds.getY());
			Point2D point2DMap = convertToWorldPoint(point2DVideo.getX(), point2DVideo.getY());
			// On any failure the three lists are left empty and reset() is not called, so the
			// previous calibration stays in effect.
			if (point2DMap == null) {
				videoMatchPointArrayList = new ArrayList<Point2D>();
				mapMatchPointArrayList = new ArrayList<Point2D>();
				objectHeightArrayList = new ArrayList<Double>();
				return result;
			} else {
				videoMatchPointArrayList.add(point2DVideo);
				mapMatchPointArrayList.add(point2DMap);
				objectHeightArrayList.add(0.0);
			}
			 point2DVideo = new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY());
			 point2DMap = convertToWorldPoint(point2DVideo.getX(), point2DVideo.getY());
			if (point2DMap == null) {
				videoMatchPointArrayList = new ArrayList<Point2D>();
				mapMatchPointArrayList = new ArrayList<Point2D>();
				objectHeightArrayList = new ArrayList<Double>();
				return result;
			} else {
				videoMatchPointArrayList.add(point2DVideo);
				mapMatchPointArrayList.add(point2DMap);
				objectHeightArrayList.add(0.0);
			}
			point2DVideo = new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoValidBounds.getY() + videoValidBounds.getHeight());
			point2DMap = convertToWorldPoint(point2DVideo.getX(), point2DVideo.getY());
			if (point2DMap == null) {
				videoMatchPointArrayList = new ArrayList<Point2D>();
				mapMatchPointArrayList = new ArrayList<Point2D>();
				objectHeightArrayList = new ArrayList<Double>();
				return result;
			} else {
				videoMatchPointArrayList.add(point2DVideo);
				mapMatchPointArrayList.add(point2DMap);
				objectHeightArrayList.add(0.0);
			}
			point2DVideo = new Point2D(videoValidBounds.getX(), videoValidBounds.getY() + videoValidBounds.getHeight());
			point2DMap = convertToWorldPoint(point2DVideo.getX(), point2DVideo.getY());
			if (point2DMap == null) {
				videoMatchPointArrayList = new ArrayList<Point2D>();
				mapMatchPointArrayList = new ArrayList<Point2D>();
				objectHeightArrayList = new ArrayList<Double>();
				return result;
			} else {
				videoMatchPointArrayList.add(point2DVideo);
				mapMatchPointArrayList.add(point2DMap);
				objectHeightArrayList.add(0.0);
			}
			result = true;
		} catch (Exception e) {

		}

		// reset() runs only on success, and outside the try, so exceptions it throws reach the
		// caller.
		if (result) {
			reset();
		}
		return result;
	}

	/**
	 * <p>功能描述: 根据相机参数和给定的视频点生成视频的匹配点</p >
	 * @param videoPoints 视频上的点
	 * @return 生成的匹配点不少于4个时返回 true
	 */
	public boolean createMatchPointsFromCameraParameters(Point2Ds videoPoints) {
		// Same as the corner version, but it projects the caller's points. Every point must
		// convert and at least four are needed, otherwise the lists end up empty.
		boolean result = false;
		try {
			VideoOpenCVParameters videoOpenCVParameters = getVideoOpenCVParameters();
			if (videoOpenCVParameters == null || videoOpenCVParameters.getCameraMatrix() == null || videoOpenCVParameters.getRvecs() == null ||
					videoOpenCVParameters.getTvecs() == null || !isUseCustomIntrinsic() || !isUseCustomExtrinsic())
				return false;

			if (videoValidBounds == null) return false;
			videoMatchPointArrayList = new ArrayList<>();
			mapMatchPointArrayList = new ArrayList<>();
			objectHeightArrayList = new ArrayList<>();
			Point2D point2DVideo = null;
			Point2D point2DMap = null;
			for (int i = 0; i < videoPoints.getCount(); i++) {
				point2DVideo = videoPoints.getItem(i);
				point2DMap = convertToWorldPoint(point2DVideo.getX(), point2DVideo.getY());
				// The first failure discards all points gathered so far and stops the loop, so the
				// result is false.
				if (point2DMap == null) {
					videoMatchPointArrayList = new ArrayList<Point2D>();
					mapMatchPointArrayList = new ArrayList<Point2D>();
					objectHeightArrayList = new ArrayList<Double>();
					break;
				} else {
					videoMatchPointArrayList.add(point2DVideo);
					mapMatchPointArrayList.add(point2DMap);
					objectHeightArrayList.add(0.0);
				}
			}
			// Fewer than four points cannot define a homography, so the partial lists are
			// discarded.
			if (videoMatchPointArrayList.size() >= 4) result = true;
			else {
				videoMatchPointArrayList = new ArrayList<Point2D>();
				mapMatchPointArrayList = new ArrayList<Point2D>();
				objectHeightArrayList = new ArrayList<Double>();
			}
		} catch (Exception e) {

		}

		if (result) {
			reset();
		}
		return result;
	}
}
