/*
 * Models a pinhole camera that OpenCV calibrates from pairs of pixel and world points, and
 * converts between pixel and world coordinates. setCalibrationPoints turns the pairs into OpenCV
 * point matrices, flips pixel y to a bottom-up frame and keeps the z = 0 pairs as a separate
 * planar set. build() fits the focal length from that planar set unless intrinsics are custom, and
 * fits the pose with solvePnP or solvePnPRansac unless extrinsics are custom, storing the result
 * as camera position plus pitch, yaw and roll. The rotation and translation vectors used by every
 * conversion are filled only by build(), which rebuilds them from that camera location, so build()
 * must run after points or parameters change and before converting. Settings, points and location
 * round-trip through XML.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.Point2D;
import com.torrerio.data.Point3D;
import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.awt.Point;
import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 针孔相机标定模型
 * <p>
 * 通过标定点，也就是典型的控制点来进行标定，通过实际点和像素点的对应关系，得到摄相机的内参和外参
 * 进行摄像机标定我们使用OpenCV库
 * </p>
 */
public class PinHoleCamera extends CalibrationModel {
	// CONSTRUCTORS
	public PinHoleCamera(int videoWidth, int videoHeight) {
		// Pose lists start empty and only build() fills them; until then every conversion method
		// hits a caught index error and returns null.
		cameraLocation = new CameraLocation();
		customIntrinsic = false;        // 默认不使用自建内参数
		customExtrinsic = false;        // 默认不使用自建外参数
		ransacMode = true;              // 默认开启Ransac模式
		calibrationPoints = new ArrayList<CalibrationPoint>();
		rvecsList = new ArrayList<Mat>();
		tvecsList = new ArrayList<Mat>();
		// Width and height feed the field-of-view conversions and the pixel y flip.
		this.videoWidth = videoWidth;
		this.videoHeight = videoHeight;
	}

	/**
	 * 通过现有的 针孔相机实例 构造新的 针孔相机实例 其中矩阵属性与原实例共用同一引用
	 */
	public PinHoleCamera(PinHoleCamera pinHoleCamera) {
		cameraLocation = new CameraLocation();
		customIntrinsic = false;        // 默认不使用自建内参数
		customExtrinsic = false;        // 默认不使用自建外参数
		ransacMode = true;              // 默认开启Ransac模式
		// Replaced below by a copied list from setCalibrationPoints when a source is given; with a
		// null source it stays null.
		calibrationPoints = null;
		rvecsList = new ArrayList<Mat>();
		tvecsList = new ArrayList<Mat>();
		if (pinHoleCamera != null) {
			// Dimensions are copied first because setCalibrationPoints flips y with videoHeight,
			// and setFovX/setFovY convert through width and height.
			videoWidth = pinHoleCamera.getVideoWidth();
			videoHeight = pinHoleCamera.getVideoHeight();
			setCalibrationPoints(pinHoleCamera.getCalibrationPoints());
			setCenterX(pinHoleCamera.getCenterX());
			setCenterY(pinHoleCamera.getCenterY());
			setCustomExtrinsic(pinHoleCamera.customExtrinsic);
			setCustomIntrinsic(pinHoleCamera.customIntrinsic);
			// The source's fx goes through its field of view and is converted back with the same
			// width, so fx returns equal up to floating-point rounding.
			setFovX(pinHoleCamera.getFovX());
			setFovY(pinHoleCamera.getFovY());
			cameraLocation.setPitch(pinHoleCamera.getCameraLocation().getPitch());
			cameraLocation.setRoll(pinHoleCamera.getCameraLocation().getRoll());
			cameraLocation.setYaw(pinHoleCamera.getCameraLocation().getYaw());
			setRansacMode(pinHoleCamera.ransacMode);
			// These matrices are shared by reference while the pose lists stay empty, so the copy
			// needs build() before it can project.
			cachedMatrix = pinHoleCamera.cachedMatrix;
			intrinsicMatrix = pinHoleCamera.intrinsicMatrix;
			distCoeffs = pinHoleCamera.distCoeffs;
			cameraLocation.setX(pinHoleCamera.getCameraLocation().getX());
			cameraLocation.setY(pinHoleCamera.getCameraLocation().getY());
			cameraLocation.setZ(pinHoleCamera.getCameraLocation().getZ());
		}
	}

	/**
	 * Is custom intrinsic
	 *
	 * @return true if is custom intrinsic
	 */
	public boolean isCustomIntrinsic() {
		return customIntrinsic;
	}
	/**
	 * Sets custom intrinsic 自定义内参数,如果设置为自定义的内参,则模型在选择标定点的时候不根据选择的标定点去计算内参数
	 *
	 * @param customIntrinsic custom intrinsic
	 */
	public void setCustomIntrinsic(boolean customIntrinsic) {
		this.customIntrinsic = customIntrinsic;
	}
	/**
	 * Is custom extrinsic
	 *
	 * @return true if is custom extrinsic
	 */
	public boolean isCustomExtrinsic() {
		return customExtrinsic;
	}
	/**
	 * Sets custom extrinsic 自定义外参数,如果设置为自定义的外参,则模型在选择标定点的时候不根据选择的标定点去计算外参数
	 *
	 * @param customExtrinsic custom extrinsic
	 */
	public void setCustomExtrinsic(boolean customExtrinsic) {
		this.customExtrinsic = customExtrinsic;
	}
	/**
	 * Is ransac mode
	 *
	 * @return true if is ransac mode 是否启用RansacPnp方式计算模型参数
	 */
	public boolean isRansacMode() {
		return ransacMode;
	}
	/**
	 * Sets ransac mode
	 *
	 * @param ransacMode ransac mode
	 */
	public void setRansacMode(boolean ransacMode) {
		this.ransacMode = ransacMode;
	}
	/**
	 * Gets fov x
	 *
	 * @return the fov x
	 */
	public double getFovX() {
		// Derived from fx on every call, so it follows any change to fx or videoWidth.
		return fxToFOVx(fx);
	}
	/**
	 * Sets fov x
	 *
	 * @param fovX the fov x
	 */
	public void setFovX(double fovX) {
		// Only a real change of fx marks the model dirty; passing the current value leaves the
		// dirty flag alone.
		double newFx = fovXToFx(fovX);
		if (newFx != fx) {
			fx = newFx;
			this.setDirty(true);
		}
	}
	/**
	 * Gets fov y
	 *
	 * @return the fov y
	 */
	public double getFovY() {
		return fyToFOVy(fy);
	}
	/**
	 * Sets fov y
	 *
	 * @param fovY the fov y
	 */
	public void setFovY(double fovY) {
		double newFy = fovYToFy(fovY);
		if (newFy != fy) {
			fy = newFy;
			this.setDirty(true);
		}
	}
	/**
	 * 水平方向焦距fx转视场角
	 *
	 * @param fx fx
	 * @return fov x
	 */
	public double fxToFOVx(double fx) {
		// fov = 2·atan(w / 2fx) in degrees: width 1920 and fx 960 give 2·atan(1) = 90°. An fx of 0
		// divides to infinity and yields 180°.
		double fovX = 2.0 * Math.atan(videoWidth / (2.0 * fx));
		return Math.toDegrees(fovX);
	}
	/**
	 * 垂直方向焦距fy转视场角
	 *
	 * @param fy fy
	 * @return fov y
	 */
	public double fyToFOVy(double fy) {
		// Same relation on the height: height 1080 and fy 540 give 90°.
		double fovY = 2.0 * Math.atan(videoHeight / (2.0 * fy));
		return Math.toDegrees(fovY);
	}
	/**
	 * 水平方向视场角转焦距fx
	 *
	 * @param fovX fov x
	 * @return fx
	 */
	public double fovXToFx(double fovX) {
		// Inverse of fxToFOVx: 90° at width 1920 gives 1920 / (2·tan 45°) = 960; a field of view
		// of 0 gives an infinite fx.
		return videoWidth / (2.0 * Math.tan(Math.toRadians(fovX / 2.0)));
	}
	/**
	 * 垂直方向视场角转焦距fy
	 *
	 * @param fovY fov y
	 * @return fy
	 */
	public double fovYToFy(double fovY) {
		// Inverse of fyToFOVy on videoHeight, e.g. 90° at height 1080 gives fy 540.
		return videoHeight / (2.0 * Math.tan(Math.toRadians(fovY / 2.0)));
	}
	/**
	 * Gets center x
	 *
	 * @return the center x
	 */
	public double getCenterX() {
		return centerX;
	}
	/**
	 * Sets center x
	 *
	 * @param centerX the center x
	 */
	public void setCenterX(double centerX) {
		// Exact comparison, so only a changed value marks the model dirty.
		if (this.centerX != centerX) {
			this.centerX = centerX;
			this.setDirty(true);
		}
	}
	/**
	 * Gets center y
	 *
	 * @return the center y
	 */
	public double getCenterY() {
		return centerY;
	}
	/**
	 * Sets center y
	 *
	 * @param centerY the center y
	 */
	public void setCenterY(double centerY) {
		if (this.centerY != centerY) {
			this.centerY = centerY;
			this.setDirty(true);
		}
	}
	/**
	 * Sets calibration points
	 *
	 * @param calibrationPoints the calibration points
	 */
	@Override
	public boolean setCalibrationPoints(ArrayList<CalibrationPoint> calibrationPoints) {
		// Returns true only when new point matrices were built; the model is marked dirty in every
		// case, so a new build() is needed.
		boolean result = false;
		// Null or fewer than 4 pairs empties the stored list but leaves the previous OpenCV point
		// matrices in place.
		if (calibrationPoints == null || calibrationPoints.size() < 4) {
			this.calibrationPoints = new ArrayList<CalibrationPoint>();
		} else {
			// Shallow copy: later changes to the caller's list do not reach the stored one, but
			// the CalibrationPoint objects are shared.
			this.calibrationPoints = new ArrayList<>(calibrationPoints);
			ArrayList<Point3> point3s = new ArrayList<>();
			ArrayList<org.opencv.core.Point> points = new ArrayList<>();
			ArrayList<Point3> point3sBase = new ArrayList<>();
			ArrayList<org.opencv.core.Point> pointsBase = new ArrayList<>();
			for (int i = 0; i < calibrationPoints.size(); i++) {
				Point3D spatialPoint = calibrationPoints.get(i).getSpatialPoint();
				Point pixelPoint = calibrationPoints.get(i).getVideoPoint();
				// The first pair missing either point ends the scan, so later pairs are left out
				// of the matrices even if complete; the stored list still holds them all.
				if (pixelPoint == null || spatialPoint == null) {
					break;
				}
				Point3 point3 = new Point3(spatialPoint.getX(), spatialPoint.getY(), spatialPoint.getZ());
				// Pixel y is flipped to a bottom-up frame: at height 1080, pixel y 100 becomes
				// 980. Projection results and back-projection inputs in this class stay in that
				// flipped frame, as no method flips them back.
				org.opencv.core.Point point = new org.opencv.core.Point(pixelPoint.getX(), videoHeight - pixelPoint.getY());
				point3s.add(point3);
				points.add(point);
				// Pairs lying exactly on z = 0 also form the planar set, which calibrateCamera
				// needs to fit intrinsics without an initial guess.
				if (point3.z == 0.0) {
					point3sBase.add(point3);
					pointsBase.add(point);
				}
			}
			// At least 4 complete pairs before any incomplete one are required; otherwise the old
			// matrices stay and false is returned.
			if (point3s.size() >= 4) {
				objectPoints = new MatOfPoint3f();
				imagePoints = new MatOfPoint2f();
				objectPointsBase = new MatOfPoint3f();
				imagePointsBase = new MatOfPoint2f();
				objectPoints.fromList(point3s);
				imagePoints.fromList(points);
				objectPointsBase.fromList(point3sBase);
				imagePointsBase.fromList(pointsBase);
				result = true;
			}
		}
		setDirty(true);
		return result;
	}

	/**
	 * Gets rotation matrix
	 *
	 * @return the rotation matrix
	 */
	public Mat getRotationMatrix() {
		// Returns the 3x1 Rodrigues rotation vector that build() stored, not a 3x3 matrix; before
		// build() the empty list throws IndexOutOfBoundsException.
		return rvecsList.get(0);
	}
	/**
	 * Gets translation matrix
	 *
	 * @return the translation matrix
	 */
	public Mat getTranslationMatrix() {
		// Translation vector t stored by build(); same empty-list failure before build().
		return tvecsList.get(0);
	}
	/**
	 * Build rotation matrix
	 *
	 * @return the mat
	 */
	private Mat buildRotationMatrix() {
		// 使用相机姿态变量建立三个主轴的变换矩阵 围绕每个相机姿态按照角度进行旋转
		Mat rotationMatrix = new Mat(3, 1, CvType.CV_64FC1);
		// Angles are mapped back from the stored convention: pitch is shifted by −90° and yaw
		// negated, mirroring updateAnglesFromRotation, so pitch 90, yaw 0, roll 0 gives three
		// identity matrices and a zero rotation vector.
		double pitch = this.cameraLocation.getPitch();
		double yaw = this.cameraLocation.getYaw();
		pitch -= 90.0;
		pitch = Math.toRadians(pitch);
		double roll = cameraLocation.getRoll();
		roll = Math.toRadians(roll);
		yaw *= -1.0;
		yaw = Math.toRadians(yaw);
		Mat tempResult = new Mat();
		// R_x turns by the adjusted pitch about X, R_y by roll about Y and R_z by the negated yaw
		// about Z.
		Mat R_x = new Mat(3, 3, CvType.CV_64FC1);
		R_x.put(0, 0, new double[] { 1.0 });
		R_x.put(0, 1, new double[] { 0.0 });
		R_x.put(0, 2, new double[] { 0.0 });
		R_x.put(1, 0, new double[] { 0.0 });
		R_x.put(1, 1, new double[] { Math.cos(pitch) });
		R_x.put(1, 2, new double[] { Math.sin(pitch) });
		R_x.put(2, 0, new double[] { 0.0 });
		R_x.put(2, 1, new double[] { -Math.sin(pitch) });
		R_x.put(2, 2, new double[] { Math.cos(pitch) });
		Mat R_y = new Mat(3, 3, CvType.CV_64FC1);
		R_y.put(0, 0, new double[] { Math.cos(roll) });
		R_y.put(0, 1, new double[] { 0.0 });
		R_y.put(0, 2, new double[] { -Math.sin(roll) });
		R_y.put(1, 0, new double[] { 0.0 });
		R_y.put(1, 1, new double[] { 1.0 });
		R_y.put(1, 2, new double[] { 0.0 });
		R_y.put(2, 0, new double[] { Math.sin(roll) });
		R_y.put(2, 1, new double[] { 0.0 });
		R_y.put(2, 2, new double[] { Math.cos(roll) });
		Mat R_z = new Mat(3, 3, CvType.CV_64FC1);
		R_z.put(0, 0, new double[] { Math.cos(yaw) });
		R_z.put(0, 1, new double[] { Math.sin(yaw) });
		R_z.put(0, 2, new double[] { 0.0 });
		R_z.put(1, 0, new double[] { -Math.sin(yaw) });
		R_z.put(1, 1, new double[] { Math.cos(yaw) });
		R_z.put(1, 2, new double[] { 0.0 });
		R_z.put(2, 0, new double[] { 0.0 });
		R_z.put(2, 1, new double[] { 0.0 });
		R_z.put(2, 2, new double[] { 1.0 });
		// The world-to-camera rotation is R = R_x·R_y·R_z, so a point is turned by yaw first and
		// by pitch last.
		Core.gemm(R_x, R_y, 1.0, new Mat(), 0.0, tempResult);
		Core.gemm(tempResult, R_z, 1.0, new Mat(), 0.0, tempResult);
		// Rodrigues turns the 3x3 matrix into the 3x1 rotation vector that projectPoints and the
		// pose lists hold.
		Calib3d.Rodrigues(tempResult, rotationMatrix);
		return rotationMatrix;
	}
	/**
	 * Build translation matrix
	 *
	 * @return the mat
	 */
	private Mat buildTranslationMatrix() {
		// 平移变换矩阵按照相机当前的位置进行设置
		Mat translationMatrix = new Mat();
		// Rebuilt from the current angles, so t matches the rotation stored beside it.
		Mat rvecs = buildRotationMatrix();
		Mat tvecs = new Mat(3, 1, CvType.CV_64FC1);
		tvecs.put(0, 0, new double[] { cameraLocation.getX() });
		tvecs.put(1, 0, new double[] { cameraLocation.getY() });
		tvecs.put(2, 0, new double[] { cameraLocation.getZ() });
		Mat rotationMatrix = new Mat(3, 3, CvType.CV_64FC1);
		Calib3d.Rodrigues(rvecs, rotationMatrix);
		// t = −R·C for camera position C: with no rotation and the camera at (10, 20, 30), t =
		// (−10, −20, −30). computeCameraLocation reverses this.
		Core.multiply(tvecs, new Scalar(-1.0), tvecs);
		Core.gemm(rotationMatrix, tvecs, 1.0, new Mat(), 0.0, translationMatrix);
		return translationMatrix;
	}
	/**
	 * 由焦距和图像中心点构建内参矩阵
	 */
	private void buildIntrinsicMatrix() {
		// Zero-filled first because a newly allocated Mat has undefined contents; the result is K
		// = [[fx, 0, cx], [0, fy, cy], [0, 0, 1]].
		intrinsicMatrix = new Mat(3, 3, CvType.CV_64FC1);
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 3; j++) {
				intrinsicMatrix.put(i, j, new double[] { 0.0 });
			}
		}
		intrinsicMatrix.put(0, 0, new double[] { fx });
		intrinsicMatrix.put(1, 1, new double[] { fy });
		intrinsicMatrix.put(0, 2, new double[] { getCenterX() });
		intrinsicMatrix.put(1, 2, new double[] { getCenterY() });
		intrinsicMatrix.put(2, 2, new double[] { 1.0 });
	}
	// 从内参矩阵更新内参
	private void updateFromIntrinsic() {
		// Does nothing for a null or empty matrix.
		if (intrinsicMatrix == null || intrinsicMatrix.size().height == 0) {
			return;
		}
		// Only the fitted fx is kept: fy is set equal to it and the principal point is reset to
		// the image centre (960, 540 for 1920x1080), so the fitted fy and centre are dropped. fx
		// is written directly and does not mark the model dirty.
		fx = intrinsicMatrix.get(0, 0)[0];
		fy = fx;
		setCenterX(videoWidth / 2.0);
		setCenterY(videoHeight / 2.0);
	}
	// 计算相机在空间中的位置,和角度
	private void computeCameraLocation(Mat translationMatrix, Mat rotationMatrix) {
		// Angles are read first; the position then comes from C = −R⁻¹·t, the inverse of
		// buildTranslationMatrix.
		updateAnglesFromRotation(rotationMatrix);
		Mat rotationMatrixTemp = new Mat(3, 3, CvType.CV_64FC1);
		Calib3d.Rodrigues(rotationMatrix, rotationMatrixTemp);
		Mat invRotationMatrix = rotationMatrixTemp.inv();
		Mat cameraCoordinates = new Mat();
		Core.gemm(invRotationMatrix, translationMatrix, 1.0, new Mat(), 0.0, cameraCoordinates);
		Core.multiply(cameraCoordinates, new Scalar(-1.0), cameraCoordinates);
		cameraLocation.setX(cameraCoordinates.get(0, 0)[0]);
		cameraLocation.setY(cameraCoordinates.get(1, 0)[0]);
		cameraLocation.setZ(cameraCoordinates.get(2, 0)[0]);
	}
	private void updateAnglesFromRotation(Mat rotationMatrix) {
    	// Expands the rotation vector to R and inverts it, giving the camera-to-world rotation
    	// that the angles are read from.
    	Mat rvecs = new Mat(3, 3, CvType.CV_64FC1);
    	Calib3d.Rodrigues(rotationMatrix, rvecs);
    	rvecs = rvecs.inv();
    	double x;
    	double y;
    	double z;
    	// 由旋转矩阵求取欧拉角
    	double sy = Math.sqrt(rvecs.get(0, 0)[0] * rvecs.get(0, 0)[0] + rvecs.get(1, 0)[0] * rvecs.get(1, 0)[0]);
    	// sy is the cosine of the Y angle; below 1e-6 the X and Z angles cannot be told apart, so
    	// Z is fixed at 0 and X is read from other cells.
    	boolean singular = sy < 1e-6;
    	if (!singular) {
    	    x = Math.atan2(rvecs.get(2, 1)[0], rvecs.get(2, 2)[0]);
    	    y = Math.atan2(-1.0 * rvecs.get(2, 0)[0], sy);
    	    z = Math.atan2(rvecs.get(1, 0)[0], rvecs.get(0, 0)[0]);
    	} else {
    	    x = Math.atan2(-1.0 * rvecs.get(1, 2)[0], rvecs.get(1, 1)[0]);
    	    y = Math.atan2(-1.0 * rvecs.get(2, 0)[0], sy);
    	    z = 0;
    	}
    	// Back to the stored convention, the reverse of buildRotationMatrix: yaw is negated and
    	// pitch gets +90°, so an X angle of 0 becomes pitch 90.
    	z = Math.toDegrees(z);
    	z = z * -1.0;
    	y = Math.toDegrees(y);
    	x = Math.toDegrees(x);
        x = 90.0 + x;
		cameraLocation.setPitch(x);
		cameraLocation.setYaw(z);
		cameraLocation.setRoll(y);
    }
	// 模型构建
	@Override
	public void build() { // 根据标定点创建模型
		// 先计算内参数
		if (!isCustomIntrinsic()) {
			// Intrinsics are fitted only from the z = 0 pairs; calibrateCamera also fills the pose
			// lists, but they are cleared below.
			Size imageSize = new Size(videoWidth, videoHeight);
			intrinsicMatrix = new Mat(3, 3, CvType.CV_64FC1);
			// If the planar set is missing or the fit fails, the exception is swallowed and fx, fy
			// and the centre keep their previous values.
			calibrateIntrinsic(objectPointsBase, imagePointsBase, imageSize, intrinsicMatrix, rvecsList, tvecsList);
		}
		// K is rebuilt from fx, fy and the centre on every build, so with custom intrinsics it
		// comes from the setters or the XML values.
		buildIntrinsicMatrix();
		// 根据计算的特征点匹配对求取相机的旋转向量和平移向量从而获得姿态数据
		if (!isCustomExtrinsic()) {
			// Solving writes the camera position and angles into cameraLocation; with custom
			// extrinsics cameraLocation is used as already set.
			solveExtrinsic(objectPoints, imagePoints, ransacMode, intrinsicMatrix, rvecsList, tvecsList);
			// Roll is forced to 0 after solving, so the pose rebuilt below has no roll even when
			// the fit found one.
			this.cameraLocation.setRoll(0.0);
		}
		// The lists end with exactly one rotation and one translation vector derived from
		// cameraLocation, which every conversion method reads at index 0.
		rvecsList.clear();
		tvecsList.clear();
		rvecsList.add(this.buildRotationMatrix());
		tvecsList.add(this.buildTranslationMatrix());
	}
	/**
	 * Calibrate intrinsic 根据空间点(高度设置为0)求取模型的内参数，主要是为了求取视场角和图像中心点
	 * 进行拟合运算这里使用来自OpenCv的几何标定的方法
	 *
	 * @param objectMatOfPoint3f 空间点(高度设置为0)
	 * @param imageMatOfPoint2f  图像点
	 * @param imageSize          the image size
	 * @param intrinsicMatrix    the intrinsic matrix
	 * @param rvecs              the rvecs
	 * @param tvecs              the tvecs
	 */
	private void calibrateIntrinsic(MatOfPoint3f objectMatOfPoint3f, MatOfPoint2f imageMatOfPoint2f, Size imageSize,
									Mat intrinsicMatrix, List<Mat> rvecs, List<Mat> tvecs) {
		if (objectMatOfPoint3f == null || imageMatOfPoint2f == null || imageSize == null) {
			return;
		}
		// A fresh distortion Mat is created for calibrateCamera to fill; only one view is passed,
		// so the fit rests on a single set of points.
		distCoeffs = new Mat();
		rvecs.clear();
		tvecs.clear();
		ArrayList<Mat> imagePointsArrayList = new ArrayList<Mat>();
		imagePointsArrayList.add(imageMatOfPoint2f);
		ArrayList<Mat> objectPointsArrayList = new ArrayList<Mat>();
		objectPointsArrayList.add(objectMatOfPoint3f);
		try {
			// OpenCV needs object points on z = 0 when no intrinsic guess is given, which is why
			// only the planar set is passed here.
			Calib3d.calibrateCamera(objectPointsArrayList, imagePointsArrayList, imageSize, intrinsicMatrix, distCoeffs, rvecs, tvecs);
			updateFromIntrinsic();
		} catch (Exception e) {
		}
	}
	/**
	 * 根据空间点和图像点求取模型的外参数，主要求取平移向量和转置变换矩阵 进行拟合运算这里使用来自OpenCv的三维姿态估计的方法，方法的理论依据是根据空间点和像素点的匹配对求取外参数
	 *
	 * @param objectMatOfPoint3f the object points
	 * @param imageMatOfPoint2f  the image points
	 * @param isRansacMode       the is ransac mode
	 * @param intrinsicMatrix    the intrinsic
	 * @param rvecs              the rvecs
	 * @param tvecs              the tvecs
	 */
	private void solveExtrinsic(MatOfPoint3f objectMatOfPoint3f, MatOfPoint2f imageMatOfPoint2f, boolean isRansacMode,
								Mat intrinsicMatrix, List<Mat> rvecs, List<Mat> tvecs) {
		try {
			if (objectMatOfPoint3f == null || imageMatOfPoint2f == null || intrinsicMatrix == null) {
				return;
			}
			Mat matRvecs = new Mat();
			Mat matTvecs = new Mat();
			MatOfDouble matOfDoubleDistCoeffs = new MatOfDouble();
			if (isRansacMode) {
				// Distortion coefficients are passed as empty, so the pose is solved for an
				// undistorted pinhole, with OpenCV's default 100 iterations. An exception here
				// leaves rvecs, tvecs and the camera location unchanged.
				Calib3d.solvePnPRansac(objectMatOfPoint3f, imageMatOfPoint2f, intrinsicMatrix, matOfDoubleDistCoeffs, matRvecs, matTvecs, false, 100);
			} else {
				// The other path uses the iterative solver with no extrinsic guess, also without
				// distortion.
				Calib3d.solvePnP(objectMatOfPoint3f, imageMatOfPoint2f, intrinsicMatrix, matOfDoubleDistCoeffs, matRvecs, matTvecs, false, Calib3d.SOLVEPNP_ITERATIVE);
			}
			// The lists are replaced only after a solve returns, keeping one entry each.
			rvecs.clear();
			rvecs.add(matRvecs);
			tvecs.clear();
			tvecs.add(matTvecs);
			// The empty coefficient set is copied over distCoeffs, so later projections use the
			// same distortion-free model the pose was solved with.
			if (distCoeffs != null) {
				matOfDoubleDistCoeffs.copyTo(distCoeffs);
			}
			// Translation is passed first and rotation second, matching the parameter order of
			// computeCameraLocation.
			computeCameraLocation(tvecs.get(0), rvecs.get(0));
		} catch (Exception e) {
		}
	}
	/**
	 * To video coordinate point 根据外参求取空间点对应的视频坐标
	 *
	 * @param point3D the point
	 * @return the point
	 */
	@Override
	public Point toVideoCoordinate(Point3D point3D) {
		// Returns null before build(), on any OpenCV error, or when nothing is projected.
		Point output = null;
		try {
			if (rvecsList == null) {
				return output;
			}
			MatOfPoint3f matOfPoint3f = new MatOfPoint3f();
			List<Point3> pointList = new ArrayList<Point3>();
			// X and Y are narrowed to float; MatOfPoint3f stores single precision in any case.
			org.opencv.core.Point3 point3 = new org.opencv.core.Point3((float) point3D.getX(), (float) point3D.getY(), point3D.getZ());
			pointList.add(point3);
			matOfPoint3f.fromList(pointList);
			MatOfPoint2f matOfPoint2f = new MatOfPoint2f();
			MatOfDouble matOfDouble = null;
			// Uses whatever distortion coefficients are stored, or none when the field is null.
			if (distCoeffs != null) {
				matOfDouble = new MatOfDouble(distCoeffs);
			} else {
				matOfDouble = new MatOfDouble();
			}
			Calib3d.projectPoints(matOfPoint3f, rvecsList.get(0), tvecsList.get(0), intrinsicMatrix, matOfDouble, matOfPoint2f);
			List<org.opencv.core.Point> result = matOfPoint2f.toList();
			if (result.size() > 0) {
				// Coordinates are truncated toward zero, e.g. 100.7 becomes 100, and y stays in
				// the bottom-up frame used for calibration.
				output = new Point((int) result.get(0).x, (int) result.get(0).y);
			}
		} catch (Exception e) {
		}
		return output;
	}
	@Override
	public Point toVideoCoordinate(Point2D point2D) {
		Point output = null;
		try {
			if (rvecsList == null || tvecsList == null) {
				return output;
			}
			MatOfPoint3f matOfPoint3f = new MatOfPoint3f();
			List<Point3> pointList = new ArrayList<Point3>();
			// A ground-plane point: z is fixed at 0 and the rest matches the Point3D overload.
			org.opencv.core.Point3 point3 = new org.opencv.core.Point3((float) point2D.getX(), (float) point2D.getY(), 0.0);
			pointList.add(point3);
			matOfPoint3f.fromList(pointList);
			MatOfPoint2f matOfPoint2f = new MatOfPoint2f();
			MatOfDouble matOfDouble = null;
			if (distCoeffs != null) {
				matOfDouble = new MatOfDouble(distCoeffs);
			} else {
				matOfDouble = new MatOfDouble();
			}
			Calib3d.projectPoints(matOfPoint3f, rvecsList.get(0), tvecsList.get(0), intrinsicMatrix, matOfDouble, matOfPoint2f);
			List<org.opencv.core.Point> result = matOfPoint2f.toList();
			if (result.size() > 0) {
				output = new Point((int) result.get(0).x, (int) result.get(0).y);
			}
		} catch (Exception e) {
		}
		return output;
	}
	/**
	 * To spatial coordinate point 根据内参外参将视频坐标反算到空间坐标
	 *
	 * @param point the point
	 * @return the point
	 */
	@Override
	public Point3D toSpatialCoordinate(Point point) {
		Point3D output = null;
		try {
				if (rvecsList == null || tvecsList == null) {
				return output;
			}
			// Homogeneous pixel (u, v, 1); v must already be in the bottom-up frame used for
			// calibration.
			Mat uvPoint = new Mat(3, 1, CvType.CV_64FC1);// 圖像坐标
			uvPoint.put(0, 0, new double[] { point.x });
			uvPoint.put(1, 0, new double[] { point.y });
			uvPoint.put(2, 0, new double[] { 1.0 });
			Mat rotationMatrix = new Mat(3, 3, CvType.CV_64FC1);
			Calib3d.Rodrigues(rvecsList.get(0), rotationMatrix);
			Mat tempMat = new Mat();
			// Solves s·(u, v, 1) = K(R·P + t) as P = R⁻¹(s·K⁻¹·uv − t): tempMat becomes the ray
			// direction R⁻¹K⁻¹·uv and tempMat2 becomes R⁻¹·t.
			Core.gemm(rotationMatrix.inv(), intrinsicMatrix.inv(), 1.0, new Mat(), 0.0, tempMat);
			Core.gemm(tempMat, uvPoint, 1.0, new Mat(), 0.0, tempMat);
			Mat tempMat2 = new Mat();
			Core.gemm(rotationMatrix.inv(), tvecsList.get(0), 1.0, new Mat(), 0.0, tempMat2);
			// Requiring P.z = 0 gives s = (R⁻¹t).z / (R⁻¹K⁻¹uv).z. Example: identity rotation, t =
			// (0, 0, 10) and the principal-point pixel, so K⁻¹uv = (0, 0, 1); then s = 10 and P =
			// (0, 0, 10) − (0, 0, 10) = origin. A ray parallel to the plane divides by zero and
			// gives a non-finite result.
			double s = tempMat2.get(2, 0)[0];
			s = s / tempMat.get(2, 0)[0];
			Mat result = new Mat();
			Core.gemm(intrinsicMatrix.inv(), uvPoint, 1.0, new Mat(), 0.0, result);
			Core.multiply(result, new Scalar(s), result);
			Core.subtract(result, tvecsList.get(0), result);
			Core.gemm(rotationMatrix.inv(), result, 1.0, new Mat(), 0.0, result);
			// With a video manager, the camera position and the z = 0 hit are handed to the
			// terrain data, whose answer is returned.
			if (videoManager != null) {
				// 使用地形数据进行相交点计算转换
				Point2D endPoint = new Point2D(result.get(0, 0)[0], result.get(1, 0)[0]);
				Point3D startPoint3D = new Point3D(cameraLocation.getX(), cameraLocation.getY(), cameraLocation.getZ());
				output = videoManager.getTerrainData().getSpatialCoordinate(startPoint3D, endPoint);
			} else {
				// Without terrain, x and y of the plane hit are returned with z set to −9999.
				output = new Point3D(result.get(0, 0)[0], result.get(1, 0)[0], -9999);
			}
		} catch (Exception e) {
		}
		return output;
	}
	/**
	 * 根据内外参和视频坐标求取给定高度的空间点
	 *
	 * @param point the point
	 * @param z     the z
	 * @return p point 3 d
	 */
	public Point3D toSpatialCoordinate3D(Point point, double z) {
		Point3D output = null;
		try {
			if (rvecsList == null || tvecsList == null) {
				return output;
			}
			Mat uvPoint = new Mat(3, 1, CvType.CV_64FC1);
			uvPoint.put(0, 0, new double[] { point.x });
			uvPoint.put(1, 0, new double[] { point.y });
			uvPoint.put(2, 0, new double[] { 1.0 });
			Mat rotationMatrix = new Mat(3, 3, CvType.CV_64FC1);
			Calib3d.Rodrigues(rvecsList.get(0), rotationMatrix);
			Mat tempMat = new Mat();
			Core.gemm(rotationMatrix.inv(), intrinsicMatrix.inv(), 1.0, new Mat(), 0.0, tempMat);
			Core.gemm(tempMat, uvPoint, 1.0, new Mat(), 0.0, tempMat);
			Mat tempMat2 = new Mat();
			Core.gemm(rotationMatrix.inv(), tvecsList.get(0), 1.0, new Mat(), 0.0, tempMat2);
			// Same as toSpatialCoordinate with the plane at height z: s = (z + (R⁻¹t).z) /
			// (R⁻¹K⁻¹uv).z. In the identity example with t = (0, 0, 10) and z = 2, s = 12 and P =
			// (0, 0, 12) − (0, 0, 10) = (0, 0, 2).
			double s = 0;
			s = z + tempMat2.get(2, 0)[0];
			s = s / tempMat.get(2, 0)[0];
			Mat result = new Mat();
			Core.gemm(intrinsicMatrix.inv(), uvPoint, 1.0, new Mat(), 0.0, result);
			Core.multiply(result, new Scalar(s), result);
			Core.subtract(result, tvecsList.get(0), result);
			Core.gemm(rotationMatrix.inv(), result, 1.0, new Mat(), 0.0, result);
			// The returned z is the computed one, which equals the requested height up to
			// rounding.
			output = new Point3D(result.get(0, 0)[0], result.get(1, 0)[0], result.get(2, 0)[0]);
		} catch (Exception e) {
		}
		return output;
	}
	/**
	 * Debug text of a matrix with commas between values and a newline after each row; the comma
	 * test looks at the whole builder, so a 2x2 identity gives 1.0,0.0 then a newline then
	 * ,0.0,1.0. A null matrix prints a message and gives an empty string.
	 */
	private String matToString(Mat mat) {
		if (mat == null) {
			System.out.println("mat is null");
			return "";
		}
		Size size = mat.size();
		StringBuilder stringBuilder = new StringBuilder();
		for (int i = 0; i < size.height; i++) {
			for (int j = 0; j < size.width; j++) {
				if (stringBuilder.length() > 0) {
					stringBuilder.append(",");
				}
				stringBuilder.append(mat.get(i, j)[0]);
			}
			stringBuilder.append("\n");
		}
		return stringBuilder.toString();
	}
	@Override
	public boolean isValid() {
		boolean result = false;
		// A zero dimension counts as invalid without trying a projection.
		if (videoWidth == 0 || videoHeight == 0) {
			return result;
		}
		// The model counts as valid when the middle pixel back-projects without error to a
		// non-null point that is a number (an uncalibrated camera, fx = 0, gives NaN). For
		// 1920x1080 the test pixel is (960, 540).
		Point testPoint = new Point(videoWidth / 2, videoHeight / 2);
		Point3D resultPoint = this.toSpatialCoordinate(testPoint);
		if (resultPoint != null && !Double.isNaN(resultPoint.x + resultPoint.y + resultPoint.z)) {
			result = true;
		}
		return result;
	}
	@Override
	public void fromXML(Element calibrationModelNode) {
		// Child elements are matched by name in any order; other names are ignored.
		Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(calibrationModelNode);
		for (Element node : childElementNodes) {
			if (node.getNodeName().equals("CalibrationPoints")) {
				ArrayList<CalibrationPoint> tempCalibrationPoints = new ArrayList<CalibrationPoint>();
				// Attributes are numbered from 1, e.g. videoPoint1X or spatialPoint1Z; a missing
				// or malformed value throws NumberFormatException, which is not caught here.
				int size = Integer.parseInt(node.getAttribute("CalibrationPointsCount"));
				for (int i = 0; i < size; i++) {
					int x = Integer.parseInt(node.getAttribute("videoPoint" + (i + 1) + "X"));
					int y = Integer.parseInt(node.getAttribute("videoPoint" + (i + 1) + "Y"));
					Point videoPoint = new Point(x, y);
					double xD = Double.parseDouble(node.getAttribute("spatialPoint" + (i + 1) + "X"));
					double yD = Double.parseDouble(node.getAttribute("spatialPoint" + (i + 1) + "Y"));
					double zD = Double.parseDouble(node.getAttribute("spatialPoint" + (i + 1) + "Z"));
					Point3D spatialPoint = new Point3D(xD, yD, zD);
					CalibrationPoint calibrationPoint = new CalibrationPoint(videoPoint, spatialPoint);
					tempCalibrationPoints.add(calibrationPoint);
				}
				// Goes through setCalibrationPoints, so the y flip and the 4-pair minimum apply to
				// loaded points as well.
				this.setCalibrationPoints(tempCalibrationPoints);
			} else if (node.getNodeName().equals("CameraIntrinsic")) {
				this.customIntrinsic = Boolean.parseBoolean(node.getAttribute("isIntrinsic"));
				// The fovX and fovY attributes carry fx and fy in pixels, matching toXML, and are
				// assigned directly without the setters, so the dirty flag is not set.
				this.fx = Double.parseDouble(node.getAttribute("fovX"));
				this.fy = Double.parseDouble(node.getAttribute("fovY"));
				this.centerX = Double.parseDouble(node.getAttribute("centerX"));
				this.centerY = Double.parseDouble(node.getAttribute("centerY"));
			} else if (node.getNodeName().equals("CameraExtrinsic")) {
				this.customExtrinsic = Boolean.parseBoolean(node.getAttribute("isExtrinsic"));
			} else if (node.getNodeName().equals("CameraRansac")) {
				this.ransacMode = Boolean.parseBoolean(node.getAttribute("isRansac"));
			} else if (node.getNodeName().equals("CameraLocation")) {
				// The location is replaced by a new object read from the node.
				this.cameraLocation = new CameraLocation();
				this.cameraLocation.fromXML(node);
			}
		}
	}
	@Override
	public void toXML(Document document, Element calibrationModelNode) {
		// 标定点设置
		Element calibrationPointsNode = document.createElement("CalibrationPoints");
		// Each pair is written under the 1-based attribute names that fromXML reads back; video
		// points keep their top-down pixel y, because the stored pairs are never flipped.
		calibrationPointsNode.setAttribute("CalibrationPointsCount", String.valueOf(calibrationPoints.size()));
		for (int i = 0; i < this.calibrationPoints.size(); i++) {
			calibrationPointsNode.setAttribute("videoPoint" + (i + 1) + "X", String.valueOf(calibrationPoints.get(i).getVideoPoint().x));
			calibrationPointsNode.setAttribute("videoPoint" + (i + 1) + "Y", String.valueOf(calibrationPoints.get(i).getVideoPoint().y));
			calibrationPointsNode.setAttribute("spatialPoint" + (i + 1) + "X", String.valueOf(calibrationPoints.get(i).getSpatialPoint().getX()));
			calibrationPointsNode.setAttribute("spatialPoint" + (i + 1) + "Y", String.valueOf(calibrationPoints.get(i).getSpatialPoint().getY()));
			calibrationPointsNode.setAttribute("spatialPoint" + (i + 1) + "Z", String.valueOf(calibrationPoints.get(i).getSpatialPoint().getZ()));
		}
		calibrationModelNode.appendChild(calibrationPointsNode);
		// 相机内参数设置
		Element cameraIntrinsicNode = document.createElement("CameraIntrinsic");
		cameraIntrinsicNode.setAttribute("isIntrinsic", String.valueOf(isCustomIntrinsic()));
		// fx and fy are written as they are under fovX and fovY, and fromXML assigns them back to
		// fx and fy unchanged.
		cameraIntrinsicNode.setAttribute("fovX", String.valueOf(fx));
		cameraIntrinsicNode.setAttribute("fovY", String.valueOf(fy));
		cameraIntrinsicNode.setAttribute("centerX", String.valueOf(getCenterX()));
		cameraIntrinsicNode.setAttribute("centerY", String.valueOf(getCenterY()));
		calibrationModelNode.appendChild(cameraIntrinsicNode);
		// 相机外参数设置
		Element cameraExtrinsicNode = document.createElement("CameraExtrinsic");
		cameraExtrinsicNode.setAttribute("isExtrinsic", String.valueOf(isCustomExtrinsic()));
		calibrationModelNode.appendChild(cameraExtrinsicNode);
		// 是否多点拟合
		Element cameraRansacNode = document.createElement("CameraRansac");
		cameraRansacNode.setAttribute("isRansac", String.valueOf(isRansacMode()));
		calibrationModelNode.appendChild(cameraRansacNode);
		// 相机在空间中的位置和角度
		Element cameraLocationNode = document.createElement("CameraLocation");
		this.cameraLocation.toXML(cameraLocationNode);
		calibrationModelNode.appendChild(cameraLocationNode);
	}
	// MEMBER VARIABLES
	private boolean customIntrinsic;  // 是否使用自定义内参数
	private boolean customExtrinsic;  // 是否使用自定义外参数
	private boolean ransacMode;       // 是否开启Ransac模式
	// 焦距（像素单位），与视场角之间可相互转换
	private double fx;
	private double fy;
	private double centerX; // 图像坐标系中心点
	private double centerY; // 图像坐标系中心点
	private Mat cachedMatrix;   // 缓存的矩阵
	private final List<Mat> rvecsList;  // 旋转姿态集合，只存放一组姿态数据
	private final List<Mat> tvecsList;  // 平移姿态集合，只存放一组姿态数据
	private Mat intrinsicMatrix;// 内参矩阵
	/**
	 * All complete pairs, in 3D and as flipped 2D pixels, used for the pose fit.
	 */
	private MatOfPoint3f objectPoints;
	private MatOfPoint2f imagePoints;
	/**
	 * Only the pairs with z exactly 0, used for the intrinsic fit.
	 */
	private MatOfPoint3f objectPointsBase;
	private MatOfPoint2f imagePointsBase;
	/**
	 * Distortion coefficients: null unless an intrinsic fit or a copied camera supplied them,
	 * filled by calibrateCamera, overwritten by the pose fit and passed to projectPoints.
	 */
	private Mat distCoeffs;
}
