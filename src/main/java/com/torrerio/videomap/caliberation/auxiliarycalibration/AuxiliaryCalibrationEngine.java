/*
 * Collects the point pairs of each direction whose calibration model is a PinHoleCamera with at
 * least one calibration point, and runs one iterative calculator over all of them. The constructor
 * builds the per-direction point lists and picks the calculator type from the height setting.
 * executeAuxiliaryCalibration runs it and writes the single shared solution back into every such
 * camera. Yaw and pitch are offset by each direction's pan and tilt difference from the first
 * direction, and the focal length is scaled by the zoom ratio. The error and listener methods pass
 * straight through to the same calculator.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration;

import com.torrerio.data.DatasetVector;
import com.torrerio.data.SteppedListener;
import com.torrerio.videomap.caliberation.CalibrationPoint;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.OneDirectionPoints;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.PointPairCalculatorPSOIterationCameraParameter;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.PointPairCalculatorPSOIterationCameraParameterContainerZ;
import com.torrerio.videomap.caliberation.auxiliarycalibration.pso.PointPairCalculatorPSOIterationCameraParameterNotZ;

import java.util.ArrayList;
import java.util.List;

/**
 * 模型精纠正辅助标定引擎
 */
public class AuxiliaryCalibrationEngine {

	/**
	 * 静态标定得到的视频参数集合
	 */
	private VideoManager					videoManager		= null;

	/**
	 * 同一方向上的点对
	 */
	private List<OneDirectionPoints>		oneDirectionPointsList	= new ArrayList<OneDirectionPoints>();
	/**
	 * 运行辅助精纠正的计算器
	 */
	private PointPairCalculatorPSOIterationCameraParameter	calculator		= null;

	/**
	 * 构造函数
	 * @param videoManager  视频参数集合(包括ief和相机参数内定标模型)
	 * @param videoWidth 视频宽（像素）
	 * @param videoHeight 视频高（像素）
	 */
	public AuxiliaryCalibrationEngine(VideoManager videoManager, int videoWidth,
			int videoHeight) {
		this.videoManager = videoManager;
		// Directions are visited in stored order, and the same filter is applied in
		// executeAuxiliaryCalibration, so the point lists and the later write-back cover the same
		// directions in the same order.
		for (int i = 0; i < videoManager.getVideoParameters().size(); i++) {
			VideoParameter videoParameter = videoManager.getVideoParameters()
					.getAt(i);
			ArrayList<CalibrationPoint> calibrationPoints = videoParameter
					.getCalibrationModel().getCalibrationPoints();
			if (!calibrationPoints.isEmpty() && 
					videoParameter.getCalibrationModel() instanceof PinHoleCamera) {
				OneDirectionPoints oneDirectionPointsTemp = new OneDirectionPoints(
						videoParameter.getPan(), videoParameter.getTilt(),
						videoParameter.getZoom());
				for (CalibrationPoint calibrationPoint : calibrationPoints) {
					// The pixel row is flipped against the video height, so the origin moves from
					// the top edge to the bottom: with height 1080, a row of 100 becomes 980.
					oneDirectionPointsTemp.addPointPair(new PointPair(
							calibrationPoint.getVideoPoint().x,
							videoHeight
									- calibrationPoint.getVideoPoint().y,
							calibrationPoint.getSpatialPoint().x,
							calibrationPoint.getSpatialPoint().y,
							calibrationPoint.getSpatialPoint().z));
				}
				oneDirectionPointsList.add(oneDirectionPointsTemp);
			}
		}

		AuxiliaryCalibrationParameter auxiliaryCalibrationParameter = videoManager
				.getVideoParameters().getAuxiliaryCalibrationParameter();
		// With height support the calculator also solves Z; otherwise it uses the variant that
		// leaves Z out.
		if (auxiliaryCalibrationParameter.isSupportHeight()) {
			calculator = new PointPairCalculatorPSOIterationCameraParameterContainerZ(
					videoWidth, videoHeight,
					(DatasetVector) videoManager.getDataset());
		} else {
			calculator = new PointPairCalculatorPSOIterationCameraParameterNotZ(
					videoWidth, videoHeight,
					(DatasetVector) videoManager.getDataset());
		}

		// The counts are copied here, so changing iterationCount or samplesCount on the parameter
		// object afterwards does not reach this calculator.
		calculator.setGenMax(auxiliaryCalibrationParameter.getIterationCount());
		calculator.setParticleNum(auxiliaryCalibrationParameter
				.getSamplesCount());
	}

	/**
	 * 执行辅助精纠正功能，并将计算结果更新到各个方向的{@link PinHoleCamera}中。
	 * 其中中心点、fovX、fovY、X、Y、Z和roll各方向共用；yaw和pitch按各方向与首个方向的pan、tilt差值调整；
	 * zoom大于首个方向时按比例放大焦距。
	 * 
	 * @return 是否计算成功
	 */
	public boolean executeAuxiliaryCalibration() {
		AuxiliaryCalibrationParameter auxiliaryCalibrationParameter = videoManager
				.getVideoParameters().getAuxiliaryCalibrationParameter();
		PinHoleCamera pinHoleCameraResult = calculator.run(
				auxiliaryCalibrationParameter.getCameraIteratorParameters(),
				oneDirectionPointsList);
		// On a null result no camera is touched and the direction flags keep their old values.
		if (pinHoleCameraResult == null) {
			return false;
		}

		// The pan and tilt directions found by the calculator are stored first because they decide
		// the sign of the yaw and pitch offsets below.
		auxiliaryCalibrationParameter.setPanGrowsClockwise(calculator
				.isPanGrowsClockwise());
		auxiliaryCalibrationParameter.setTiltGrowsUp(calculator.isTiltGrowsUp());

		VideoParameter videoParameterFirst = null;
		for (int i = 0; i < videoManager.getVideoParameters().size(); i++) {
			VideoParameter videoParameter = videoManager.getVideoParameters()
					.getAt(i);
			if (videoParameter.getCalibrationModel().getCalibrationPoints()
					.isEmpty()) {
				continue;
			}
			if (videoParameter.getCalibrationModel() instanceof PinHoleCamera) {
				// The first qualifying direction is the reference for pan, tilt and zoom. If index
				// 0 was skipped, the reference itself reaches the offset code with i > 0, but its
				// intervals are then zero.
				if (videoParameterFirst == null) {
					videoParameterFirst = videoParameter;
				}
				double yawValue = pinHoleCameraResult.getCameraLocation().getYaw();
				if (i > 0) {
					// Example: reference pan 30 and this pan 75 give an interval of 45, so yaw
					// becomes the solved yaw plus 45 when pan grows clockwise, or minus 45
					// otherwise.
					double panInterval = videoParameter.getPan()
							- videoParameterFirst.getPan();
					if (auxiliaryCalibrationParameter.isPanGrowsClockwise()) {
						yawValue += panInterval;
					} else {
						yawValue -= panInterval;
					}
				}
				double pitchValue = pinHoleCameraResult.getCameraLocation().getPitch();
				if (i > 0) {
					double tiltInterval = videoParameter.getTilt()
							- videoParameterFirst.getTilt();
					if (auxiliaryCalibrationParameter.isTiltGrowsUp()) {
						pitchValue += tiltInterval;
					} else {
						pitchValue -= tiltInterval;
					}
				}
				PinHoleCamera pinHoleCamera = (PinHoleCamera) videoParameter
						.getCalibrationModel();
				pinHoleCamera.setCustomExtrinsic(true);
				pinHoleCamera.setCustomIntrinsic(true);
				pinHoleCamera.setCenterX(pinHoleCameraResult.getCenterX());
				pinHoleCamera.setCenterY(pinHoleCameraResult.getCenterY());
				pinHoleCamera.setFovX(pinHoleCameraResult.getFovX());
				pinHoleCamera.setFovY(pinHoleCameraResult.getFovY());
				
				// Example: reference zoom 2 and this zoom 5 give a ratio of 2.5. Both focal
				// lengths are multiplied by 2.5 and converted back to narrower fields of view. A
				// ratio of 1 or less keeps the shared fovX and fovY.
				double zoom = videoParameter.getZoom()
						/ videoParameterFirst.getZoom();
				if (zoom > 1) {
					double fx = pinHoleCameraResult.fovXToFx(pinHoleCameraResult
							.getFovX()) * zoom;
					double fy = pinHoleCameraResult.fovYToFy(pinHoleCameraResult
							.getFovY()) * zoom;
					pinHoleCamera.setFovX(pinHoleCameraResult.fxToFOVx(fx));
					pinHoleCamera.setFovY(pinHoleCameraResult.fyToFOVy(fy));
				}

				pinHoleCamera.getCameraLocation().setYaw(yawValue);
				pinHoleCamera.getCameraLocation().setPitch(pitchValue);
				pinHoleCamera.getCameraLocation().setRoll(
						pinHoleCameraResult.getCameraLocation().getRoll());

				pinHoleCamera.getCameraLocation().setX(
						pinHoleCameraResult.getCameraLocation().getX());
				pinHoleCamera.getCameraLocation().setY(
						pinHoleCameraResult.getCameraLocation().getY());
				pinHoleCamera.getCameraLocation().setZ(
						pinHoleCameraResult.getCameraLocation().getZ());
				// build runs only after every intrinsic and extrinsic value of this camera is set.
				pinHoleCamera.build();
			}
		}
		// After the cameras change, the manager is rebuilt and the dataset bounds are recomputed.
		videoManager.build();
		((DatasetVector) videoManager.getDataset()).computeBounds();
		return true;
	}

	/**
	 * 当前全局内外参方案的误差。
	 * 
	 * @return 全局误差
	 */
	public double getAllError() {
		return calculator.getAllError();
	}

	/**
	 * 当前数据中各个数据点的误差。
	 * 
	 * @return 各个点的误差
	 */
	public double getEveryPointError() {
		return calculator.getEveryPointError();
	}

	/**
	 * 添加进度监听器
	 * 
	 * @param steppedListener
	 */
	public void addStepListener(SteppedListener steppedListener) {
		calculator.addStepListener(steppedListener);
	}

	/**
	 * 移除进度监听器
	 * 
	 * @param steppedListener
	 */
	public void removeStepListener(SteppedListener steppedListener) {
		calculator.removeStepListener(steppedListener);
	}
}
