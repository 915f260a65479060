/*
 * Holds the settings for the auxiliary refinement: five iterator parameters for x, y, z, fovX and
 * fovY in a fixed list, the iteration and particle counts, the height flag, and the pan and tilt
 * direction flags. The object is modified if its own flag is set or if any child parameter is
 * modified. Clearing the flag also clears every child. fromXML and toXML use the same element and
 * attribute names, and the modified state is not written.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration;

import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 辅助精纠正参数。
 */
public class AuxiliaryCalibrationParameter {

	/**
	 * 迭代器参数集合
	 */
	private ArrayList<CameraIteratorParameter> cameraIteratorParameters	= new ArrayList<CameraIteratorParameter>();
	/**
	 * These five fields are the same objects held in cameraIteratorParameters, so edits made
	 * through the getters reach the list given to the calculator.
	 */
	private CameraIteratorParameter			xParameter				= new CameraIteratorParameter(CameraParameterType.X);
	private CameraIteratorParameter			yParameter				= new CameraIteratorParameter(CameraParameterType.Y);
	private CameraIteratorParameter			zParameter				= new CameraIteratorParameter(CameraParameterType.Z);
	private CameraIteratorParameter			fovXParameter			= new CameraIteratorParameter(CameraParameterType.FOV_X);
	private CameraIteratorParameter			fovYParameter			= new CameraIteratorParameter(CameraParameterType.FOV_Y);

	/**
	 * 获取或设置迭代的最大次数，该值越大，计算结果精度可能越高，但耗时可能越多
	 */
	private int							iterationCount			= 1000;
	/**
	 * 获取或设置迭代过程中的粒子数量，该值越大，计算结果精度可能越高，但耗时可能越多
	 */
	private int							samplesCount			= 200;

	/**
	 * 获取或设置摄像机高度是否为已知。
	 * 
	 * <p>
	 * 如果不为true，那么只计算内外参的几何参数，包括 X、Y、fovX、fovY；否则将添加Z高度的计算。
	 */
	private boolean						supportHeight			= false;

	/**
	 * 获取或设置摄像机pan方向角度是否随数值增大而顺时针旋转。
	 */
	private boolean						panGrowsClockwise		= true;

	/**
	 * 获取或设置摄像机tilt方向角度是否随数值增大而朝上旋转。
	 */
	private boolean						tiltGrowsUp				= true;

	/**
	 * 指示该参数集合是否已被修改（此属性不会持久化）
	 */
	private boolean						modified				= false;

	public AuxiliaryCalibrationParameter() {

		// The list order is x, y, z, fovX, fovY; isModified, setModified and isEnabled walk the
		// list in this order.
		cameraIteratorParameters.add(xParameter);
		cameraIteratorParameters.add(yParameter);
		cameraIteratorParameters.add(zParameter);
		cameraIteratorParameters.add(fovXParameter);
		cameraIteratorParameters.add(fovYParameter);
	}
	
	public List<CameraIteratorParameter> getCameraIteratorParameters() {
		// Callers cannot add or remove entries, but they can still change the parameter objects
		// inside.
		return Collections.unmodifiableList(cameraIteratorParameters);
	}

	public CameraIteratorParameter getCameraIteratorParameterX() {
		return xParameter;
	}

	public CameraIteratorParameter getCameraIteratorParameterY() {
		return yParameter;
	}

	public CameraIteratorParameter getCameraIteratorParameterZ() {
		return zParameter;
	}

	public CameraIteratorParameter getCameraIteratorParameterFovX() {
		return fovXParameter;
	}

	public CameraIteratorParameter getCameraIteratorParameterFovY() {
		return fovYParameter;
	}

	/**
	 * 获取或设置迭代的最大次数，该值越大，计算结果精度可能越高，但耗时可能越多
	 */
	public int getIterationCount() {
		return iterationCount;
	}

	/**
	 * 获取或设置迭代的最大次数，该值越大，计算结果精度可能越高，但耗时可能越多
	 * 
	 * @param iterationCount
	 */
	public void setIterationCount(int iterationCount) {
		// Assigning the same value again does not mark the object modified.
		if (this.iterationCount != iterationCount) {
			this.iterationCount = iterationCount;
			setModified(true);
		}
	}

	/**
	 * 获取或设置迭代过程中的粒子数量，该值越大，计算结果精度可能越高，但耗时可能越多
	 * 
	 * @return 粒子数量
	 */
	public int getSamplesCount() {
		return samplesCount;
	}

	/**
	 * 获取或设置迭代过程中的粒子数量，该值越大，计算结果精度可能越高，但耗时可能越多
	 * 
	 * @param samplesCount
	 */
	public void setSamplesCount(int samplesCount) {
		if (this.samplesCount != samplesCount) {
			this.samplesCount = samplesCount;
			setModified(true);
		}
	}

	/**
	 * 获取或设置摄像机高度是否为已知。<br>
	 * 如果不为true，那么只计算内外参的几何参数，包括 X、Y、fovX、fovY； <br>
	 * 否则将添加Z高度的计算。
	 * 
	 * @return 摄像机高度是否为已知。
	 */
	public boolean isSupportHeight() {
		return supportHeight;
	}

	/**
	 * 获取或设置摄像机高度是否为已知。<br>
	 * 如果不为true，那么只计算内外参的几何参数，包括 X、Y、fovX、fovY； <br>
	 * 否则将添加Z高度的计算。
	 * 
	 * @param supportHeight
	 *            摄像机高度是否为已知。
	 */
	public void setSupportHeight(boolean supportHeight) {
		if (this.supportHeight != supportHeight) {
			this.supportHeight = supportHeight;
			setModified(true);
		}
	}

	/**
	 * 获取或设置摄像机pan方向角度是否随数值增大而顺时针旋转。
	 * 
	 * @return 摄像机pan方向角度是否随数值增大而顺时针旋转
	 */
	public boolean isPanGrowsClockwise() {
		return panGrowsClockwise;
	}

	/**
	 * 获取或设置摄像机pan方向角度是否随数值增大而顺时针旋转。
	 * @param panGrowsClockwise
	 */
	public void setPanGrowsClockwise(boolean panGrowsClockwise) {
		// Unlike the other setters, the pan and tilt setters do not mark the object modified; the
		// engine writes these after each successful run.
		this.panGrowsClockwise = panGrowsClockwise;
	}

	/**
	 * 获取或设置摄像机tilt方向角度是否随数值增大而朝上旋转。
	 * @return 摄像机tilt方向角度是否随数值增大而朝上旋转
	 */
	public boolean isTiltGrowsUp() {
		return tiltGrowsUp;
	}

	/**
	 * 获取或设置摄像机tilt方向角度是否随数值增大而朝上旋转。
	 * @param tiltGrowsUp
	 */
	public void setTiltGrowsUp(boolean tiltGrowsUp) {
		this.tiltGrowsUp = tiltGrowsUp;
	}

	/**
	 * 判断迭代参数是否设置正确，能否进行迭代
	 */
	public boolean isEnabled() {
		for (CameraIteratorParameter cameraIteratorParameter : cameraIteratorParameters) {
			if (cameraIteratorParameter.getCameraParameterType() == CameraParameterType.X
					|| cameraIteratorParameter.getCameraParameterType() == CameraParameterType.Y
					|| cameraIteratorParameter.getCameraParameterType() == CameraParameterType.Z) {
				// For X, Y and Z, a set initial value is enough. Otherwise both bounds must be set
				// with min strictly below max: min 0 and max 10 passes, while min 10 and max 10
				// fails.
				if (!Double.isNaN(cameraIteratorParameter.getValue())) {
					continue;
				}
				if (!Double.isNaN(cameraIteratorParameter.getMinValue())
						&& !Double.isNaN(cameraIteratorParameter.getMaxValue())) {
					if (cameraIteratorParameter.getMinValue() >= cameraIteratorParameter
							.getMaxValue()) {
						return false;
					}
				} else {
					return false;
				}

			}

			else {
				// For the other types, a set value always passes. A single bound fails, two bounds
				// need min below max, and with nothing set the parameter passes, so fovX and fovY
				// may be left fully open.
				if (Double.isNaN(cameraIteratorParameter.getValue())) {
					if (Double.isNaN(cameraIteratorParameter.getMinValue())
							&& !Double.isNaN(cameraIteratorParameter
									.getMaxValue())) {
						return false;
					}
					if (!Double.isNaN(cameraIteratorParameter.getMinValue())
							&& Double.isNaN(cameraIteratorParameter
									.getMaxValue())) {
						return false;
					}

					if (!Double.isNaN(cameraIteratorParameter.getMinValue())
							&& !Double.isNaN(cameraIteratorParameter
									.getMaxValue())) {
						if (cameraIteratorParameter.getMinValue() >= cameraIteratorParameter
								.getMaxValue()) {
							return false;
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * 指示该参数集合是否已被修改（此属性不会持久化）
	 * 
	 * @return
	 */
	public boolean isModified() {
		// A child's modified flag counts even if this object's own flag is false.
		for (CameraIteratorParameter cameraIteratorParameter : cameraIteratorParameters) {
			if (cameraIteratorParameter.isModified()) {
				return true;
			}
		}
		return this.modified;
	}

	public void setModified(boolean modified) {
		this.modified = modified;
		// Setting true marks only this object; setting false also clears every child, so after
		// saving, isModified returns false.
		if (!this.modified) {
			for (CameraIteratorParameter cameraIteratorParameter : cameraIteratorParameters) {
				cameraIteratorParameter.setModified(false);
			}
		}
	}

	public void fromXML(Element elementAuxiliaryCalibrationParameter) {

		Element elementCameraIteratorParameters = XmlObjectUtilities
				.getChildElementNodeByName(elementAuxiliaryCalibrationParameter,
						"CameraIteratorParameters");
		Element[] cameraIteratorParameterElements = XmlObjectUtilities
				.getChildElementNodesByName(elementCameraIteratorParameters,
						"CameraIteratorParameter");
		for (Element cameraIteratorParameter : cameraIteratorParameterElements) {
			CameraIteratorParameter cameraIteratorParameterTemp = null;
			// Each element is matched to a field by its name attribute, so the element order in
			// the XML does not matter.
			if (cameraIteratorParameter.getAttribute("name").equals(
					CameraParameterType.X.getName())) {
				cameraIteratorParameterTemp = xParameter;
			} else if (cameraIteratorParameter.getAttribute("name").equals(
					CameraParameterType.Y.getName())) {
				cameraIteratorParameterTemp = yParameter;
			} else if (cameraIteratorParameter.getAttribute("name").equals(
					CameraParameterType.Z.getName())) {
				cameraIteratorParameterTemp = zParameter;
			} else if (cameraIteratorParameter.getAttribute("name").equals(
					CameraParameterType.FOV_X.getName())) {
				cameraIteratorParameterTemp = fovXParameter;
			} else if (cameraIteratorParameter.getAttribute("name").equals(
					CameraParameterType.FOV_Y.getName())) {
				cameraIteratorParameterTemp = fovYParameter;
			}
			// String.valueOf writes an unset value as "NaN", and Double.parseDouble reads it back
			// as NaN, so unset values survive a round trip. The setters mark children modified
			// during loading.
			cameraIteratorParameterTemp.setValue(Double
					.parseDouble(cameraIteratorParameter.getAttribute("value")));
			cameraIteratorParameterTemp.setMinValue(Double
					.parseDouble(cameraIteratorParameter
							.getAttribute("minValue")));
			cameraIteratorParameterTemp.setMaxValue(Double
					.parseDouble(cameraIteratorParameter
							.getAttribute("maxValue")));
		}

		// The counts are assigned directly, bypassing the setters, so loading does not set this
		// object's own modified flag.
		iterationCount = Integer.parseInt(elementAuxiliaryCalibrationParameter
				.getAttribute("iterationCount"));
		samplesCount = Integer.parseInt(elementAuxiliaryCalibrationParameter
				.getAttribute("samplesCount"));
		try {
			// Boolean.parseBoolean returns true only for "true" in any case, so any other text
			// gives false.
			supportHeight = Boolean
					.parseBoolean(elementAuxiliaryCalibrationParameter
							.getAttribute("supportHeight"));
		} catch (Exception e) {
		}
		panGrowsClockwise = Boolean
				.parseBoolean(elementAuxiliaryCalibrationParameter
						.getAttribute("panGrowsClockwise"));
		tiltGrowsUp = Boolean.parseBoolean(elementAuxiliaryCalibrationParameter
				.getAttribute("tiltGrowsUp"));
	}

	public void toXML(Document document, Element elementAuxiliaryCalibrationParameter) {

		// Children are written in the fixed order x, y, z, fovX, fovY under a single
		// CameraIteratorParameters element.
		Element elementCameraIteratorParameters = document.createElement("CameraIteratorParameters");
		appendCameraIteratorParameter(document, xParameter, elementCameraIteratorParameters);
		appendCameraIteratorParameter(document, yParameter, elementCameraIteratorParameters);
		appendCameraIteratorParameter(document, zParameter, elementCameraIteratorParameters);
		appendCameraIteratorParameter(document, fovXParameter, elementCameraIteratorParameters);
		appendCameraIteratorParameter(document, fovYParameter, elementCameraIteratorParameters);
		elementAuxiliaryCalibrationParameter.appendChild(elementCameraIteratorParameters);

		elementAuxiliaryCalibrationParameter.setAttribute("iterationCount",
				String.valueOf(iterationCount));
		elementAuxiliaryCalibrationParameter.setAttribute("samplesCount",
				String.valueOf(samplesCount));
		elementAuxiliaryCalibrationParameter.setAttribute("supportHeight",
				String.valueOf(supportHeight));
		elementAuxiliaryCalibrationParameter.setAttribute("panGrowsClockwise",
				String.valueOf(panGrowsClockwise));
		elementAuxiliaryCalibrationParameter.setAttribute("tiltGrowsUp",
				String.valueOf(tiltGrowsUp));
	}

	private void appendCameraIteratorParameter(Document document, CameraIteratorParameter cameraIteratorParameter,
			Element elementCameraIteratorParameters) {
		// Writes the type name and the three numbers as attributes; value, minValue and maxValue
		// are the names fromXML reads.
		Element elementCameraIteratorParameter = document
				.createElement("CameraIteratorParameter");
		elementCameraIteratorParameter.setAttribute("name",
				cameraIteratorParameter.getCameraParameterType().getName());
		elementCameraIteratorParameter.setAttribute("value",
				String.valueOf(cameraIteratorParameter.getValue()));
		elementCameraIteratorParameter.setAttribute("minValue",
				String.valueOf(cameraIteratorParameter.getMinValue()));
		elementCameraIteratorParameter.setAttribute("maxValue",
				String.valueOf(cameraIteratorParameter.getMaxValue()));
		elementCameraIteratorParameters.appendChild(elementCameraIteratorParameter);
	}
}
