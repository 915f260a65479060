/*
 * Holds the calibration state of one video or image at one playback time: frame size, valid
 * rectangle, correction clip polygon, pan, tilt, zoom and a calibration model. It also reads and
 * writes that state as XML child elements. Each setter stores a value only when it differs from
 * the current one and then raises the modified flag. isModified combines that flag with the
 * model's own flag, and setModified(false) clears both. Setting the valid rectangle also rebuilds
 * the clip region from its corners, and fromXML handles elements in document order, so Bound must
 * come before CalibrationModel for the model to receive the frame size.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.GeoRegion;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.awt.Rectangle;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class VideoParameter {

	private double time; // 当前视频时间

	private int videoWidth; // 视频或图像的宽

	private int videoHeight; // 视频或图像的高

	/**
	 * Null until set, and toXML writes a VideoValidBounds element only when it is non-null.
	 */
	private Rectangle validBounds = null; // 视频或图像的矩形有效区域

	private GeoRegion clipRegion; // 视频矫正剪裁区域

	private double pan; // 水平方向转角

	private double tilt; // 俯仰角

	private double zoom = 1; // 缩放级数

	private CalibrationModel calibrationModel; // 定标参数

	private boolean modified; // 是否有修改

	/**
	 * 建立一个VideoParameter实例 默认当前视频的播放时间为-1
	 */
	public VideoParameter() {
		clipRegion = null;
		modified = false;
		// A negative time makes VideoParameters.add append this entry at the end instead of
		// inserting it by time.
		time = -1;
	}

	/**
	 * 获取定标参数
	 *
	 * @return CalibrationModel 视频定标参数
	 * @category 定标参数
	 */
	public CalibrationModel getCalibrationModel() {
		return calibrationModel;
	}

	/**
	 * 设置相应的定标参数
	 *
	 * <p>
	 * 当视频在进行定标调整过程中，定标参数 CalibrationModel 的值会发生相应 <br>
	 * 变化，相应的参数信息也要相应地进行更新改变，故对于定标参数 CalibrationModel <br>
	 * 对象都要进行实时的参数设置。 <br>
	 * </p>
	 *
	 * @param calibrationModel
	 *            {@link com.torrerio.videomap.caliberation.CalibrationModel}
	 * @category 定标参数
	 */
	public void setCalibrationModel(CalibrationModel calibrationModel) {
		// The models are compared by reference, so passing the same model object again leaves the
		// flag alone; edits made inside the model show up instead through the model's own flag in
		// isModified.
		if (this.calibrationModel != calibrationModel) {
			this.calibrationModel = calibrationModel;
			setModified(true);
		}
	}

	/**
	 * 返回当前视频的播放时间
	 *
	 * @return double 当前视频的播放时间
	 */
	public double getTime() {
		return time;
	}

	/**
	 * 设置当前视频的播放时间
	 *
	 * @param time
	 *            double 当前视频的播放时间
	 */
	public void setTime(double time) {
		// This is a plain != comparison, so a NaN time never equals itself and setting NaN marks
		// the parameter modified on every call.
		if (this.time != time) {
			this.time = time;
			setModified(true);
		}
	}

	/**
	 * 返回当前视频的高
	 *
	 * @return int 当前视频的高
	 */
	public int getVideoHeight() {
		return videoHeight;
	}

	/**
	 * 设置当前视频的高
	 *
	 * @param videoHeight
	 *            int 当前视频的高
	 */
	public void setVideoHeight(int videoHeight) {
		if (this.videoHeight != videoHeight) {
			this.videoHeight = videoHeight;
			setModified(true);
		}
	}

	/**
	 * 返回当前视频的宽
	 *
	 * @return int 当前视频的宽
	 */
	public int getVideoWidth() {
		return videoWidth;
	}

	/**
	 * 设置当前视频的宽
	 *
	 * @param videoWidth
	 *            int 当前视频的宽
	 */
	public void setVideoWidth(int videoWidth) {
		if (this.videoWidth != videoWidth) {
			this.videoWidth = videoWidth;
			setModified(true);
		}
	}

	/**
	 * 获取视频或图像的矩形有效区域
	 *
	 * @return Rectangle 视频或图像的矩形有效区域
	 */
	public Rectangle getValidBounds() {
		return validBounds;
	}

	/**
	 * 设置视频或图像的有效区域
	 *
	 * @param validBounds
	 *            视频或图像显示的有效区域
	 */
	public void setValidBounds(Rectangle validBounds) {
		// Objects.equals compares Rectangle by value, so an equal but distinct rectangle changes
		// nothing. Passing null clears the rectangle but keeps the previous clip region.
		if (!Objects.equals(this.validBounds, validBounds)) {
			this.validBounds = validBounds;
			setModified(true);

			// 根据矩形更新视频矫正的剪裁区域
			if (validBounds != null) {
				// Builds a closed ring of five points with the first corner repeated at the end.
				// For x=10, y=20, width=100, height=50 the points are (10,20), (110,20), (110,70),
				// (10,70), (10,20). The new region replaces any region set through setClipRegion.
				Point2Ds point2Ds = new Point2Ds();
				point2Ds.add(new Point2D(validBounds.x, validBounds.y));
				point2Ds.add(new Point2D(validBounds.x + validBounds.width, validBounds.y));
				point2Ds.add(new Point2D(validBounds.x + validBounds.width, validBounds.y + validBounds.height));
				point2Ds.add(new Point2D(validBounds.x, validBounds.y + validBounds.height));
				point2Ds.add(new Point2D(validBounds.x, validBounds.y));

				clipRegion = new GeoRegion();
				clipRegion.addPart(point2Ds);
			}
		}
	}

	/**
	 * 获取当前视频的矫正剪裁区域
	 *
	 * @return GeoRegion 当前视频的矫正区域
	 */
	public GeoRegion getClipRegion() {
		return clipRegion;
	}

	/**
	 * 设置当前视频的矫正剪裁区域
	 *
	 * @param clipRegion
	 *            GeoRegion 当前视频的矫正区域
	 */
	public void setClipRegion(GeoRegion clipRegion) {
		// The regions are compared by reference, so later edits made inside the same GeoRegion do
		// not mark the parameter modified.
		if (this.clipRegion != clipRegion) {
			this.clipRegion = clipRegion;
			setModified(true);
		}
	}

	/**
	 * 获取当前视频的水平方向转角。
	 *
	 * @return double 当前视频的水平方向转角。
	 */
	public double getPan() {
		return pan;
	}

	/**
	 * 设置当前视频的水平方向转角。
	 *
	 * @param pan
	 *            double 当前视频的水平方向转角。
	 */
	public void setPan(double pan) {
		if (this.pan != pan) {
			this.pan = pan;
			setModified(true);
		}
	}

	/**
	 * 获取当前视频的俯仰角。
	 *
	 * @return double 当前视频的俯仰角。
	 */
	public double getTilt() {
		return tilt;
	}

	/**
	 * 设置当前视频的俯仰角。
	 *
	 * @param tilt
	 *            double 当前视频的俯仰角。
	 */
	public void setTilt(double tilt) {
		if (this.tilt != tilt) {
			this.tilt = tilt;
			setModified(true);
		}
	}

	/**
	 * 获取当前视频的缩放级数
	 *
	 * @return double 当前视频的缩放级数。
	 */
	public double getZoom() {
		return zoom;
	}

	/**
	 * 设置当前视频的缩放级数
	 *
	 * @param zoom
	 *            double 视频的缩放级数。
	 */
	public void setZoom(double zoom) {
		if (this.zoom != zoom) {
			this.zoom = zoom;
			setModified(true);
		}
	}

	/**
	 * 获取当前视频的修改情况
	 *
	 * @return boolean 当前视频的修改情况
	 *
	 */
	public boolean isModified() {
		// Without a calibration model, for example on a freshly constructed instance, only the
		// own flag counts.
		return modified || (calibrationModel != null && calibrationModel.isModified());
	}

	/**
	 * 设置视频的修改情况
	 *
	 * @param isModified
	 *            boolean 是否有修改
	 */
	public void setModified(boolean isModified) {
		// Clearing the flag also clears the model's flag, if there is a model, but setting it true
		// never touches the model.
		modified = isModified;

		if (!isModified && calibrationModel != null) {
			calibrationModel.setModified(false);
		}
	}

	/**
	 * 通过XML数据导入视频参数信息
	 *
	 * @param videoParameterNode
	 *            视频参数所在的XML节点
	 */
	public void fromXML(Element videoParameterNode) {
		// Children are handled in document order, and element names the switch does not list are
		// ignored.
		Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(videoParameterNode);
		for (Element node : childElementNodes) {
			switch (node.getNodeName()) {
			// 创建时间信息
			case "Time":
				double time = Double
						.parseDouble(node.getAttribute("TimeValue"));
				// Goes through the setter, so loading marks this parameter modified; the
				// VideoParameters constructor clears that flag after loading.
				setTime(time);
				break;

			// 显示边界尺寸
			case "Bound":
				int videoWith = Integer.parseInt(node
						.getAttribute("BoundValueWidth"));
				setVideoWidth(videoWith);

				int videoHeight = Integer.parseInt(node
						.getAttribute("BoundValueHeight"));
				setVideoHeight(videoHeight);
				break;

			// 视频有效边界
			case "VideoValidBounds":
				int x = Integer.parseInt(node.getAttribute("VideoValidBoundsX"));
				int y = Integer.parseInt(node.getAttribute("VideoValidBoundsY"));
				int width = Integer.parseInt(node.getAttribute("VideoValidBoundsWidth"));
				int height = Integer.parseInt(node.getAttribute("VideoValidBoundsHeight"));

				// Assigned to the field directly, so unlike setValidBounds this neither raises the
				// modified flag nor rebuilds the clip region; a ClipRegionPoints element supplies
				// the region separately.
				validBounds = new Rectangle(x, y, width, height);

				break;

			// 视频剪切区域
			case "ClipRegionPoints":
				clipRegion = new GeoRegion();
				Point2Ds point2Ds = new Point2Ds();
				// The count decides how many numbered attribute pairs are read, starting at
				// ClipRegion1X and ClipRegion1Y, the same 1-based naming that toXML writes. A
				// count of 0 gives an empty point list.
				int size = Integer.parseInt(node.getAttribute("ClipRegionPointsCount"));
				for (int j = 0; j < size; j++) {
					double x1 = Double.parseDouble(node.getAttribute("ClipRegion" + (j + 1) + "X"));
					double y1 = Double.parseDouble(node.getAttribute("ClipRegion" + (j + 1) + "Y"));
					point2Ds.add(new Point2D(x1, y1));
				}
				clipRegion.addPart(point2Ds);
				break;

			// 定标模型
			case "CalibrationModel":
				int type = Integer.parseInt(node.getAttribute("CalibrationModelType"));
				// Only type 1 builds a model. Any other type leaves the current model as it is,
				// which is null on a fresh instance, and VideoParameters.fromXML then drops such
				// an entry.
				if (type == 1) {
					// Uses the width and height read so far, so a Bound element placed after this
					// one would not reach the camera.
					calibrationModel = new PinHoleCamera(this.videoWidth, this.videoHeight);
					calibrationModel.fromXML(node);
				}
				break;

			// 相机参数
			case "CameraParameters":
				pan = Double.parseDouble(node.getAttribute("pan"));
				tilt = Double.parseDouble(node.getAttribute("tilt"));
				try {
					// A zoom that fails to parse is ignored and the previous value is kept (1 by
					// default), whereas a bad pan or tilt value throws NumberFormatException.
					zoom = Double.parseDouble(node.getAttribute("zoom"));
				} catch (Exception e) {
				}
				break;
			}
		}
	}

	/**
	 * 将视频参数信息保存为XML数据
	 *
	 * @param document
	 *            XML数据文档
	 * @param videoParameterNode
	 *            写入视频参数的XML节点
	 */
	public void toXML(Document document, Element videoParameterNode) {
		// 创建时间信息
		Element timeNode = document.createElement("Time");
		// Elements are written in the order Time, Bound, VideoValidBounds, ClipRegionPoints,
		// CalibrationModel, CameraParameters, which puts Bound ahead of CalibrationModel as
		// fromXML needs.
		timeNode.setAttribute(
				"TimeValue", String.valueOf(getTime()));
		videoParameterNode.appendChild(timeNode);

		// 显示边界尺寸
		Element boundElement = document.createElement("Bound");
		boundElement.setAttribute(
				"BoundValueWidth", String.valueOf(getVideoWidth()));
		boundElement.setAttribute("BoundValueHeight", String.valueOf(getVideoHeight()));
		videoParameterNode.appendChild(boundElement);

		// 视频有效边界
		if (getValidBounds() != null) {
			// Skipped when there is no valid rectangle, so reading the XML back leaves the
			// rectangle null.
			Element videoValidBounds = document.createElement("VideoValidBounds");
			videoValidBounds.setAttribute("VideoValidBoundsX",
					String.valueOf(validBounds.x));

			videoValidBounds.setAttribute("VideoValidBoundsY",
					String.valueOf(validBounds.y));

			videoValidBounds.setAttribute("VideoValidBoundsWidth",
					String.valueOf(validBounds.width));

			videoValidBounds.setAttribute("VideoValidBoundsHeight",
					String.valueOf(validBounds.height));
			videoParameterNode.appendChild(videoValidBounds);
		}

		// 视频剪切区域
		if (getClipRegion() != null && getClipRegion().getPartCount() != 0 && getClipRegion().getPart(0).getCount() >= 4) {
			// Only the first part is written, and only when it has at least four points. A
			// rectangle from setValidBounds has five, which gives ClipRegionPointsCount 5 and
			// attributes ClipRegion1X through ClipRegion5Y.
			Point2Ds point2Ds = getClipRegion().getPart(0);
			Element clipRegionElement = document.createElement("ClipRegionPoints");
			clipRegionElement.setAttribute("ClipRegionPointsCount", String.valueOf(point2Ds.getCount()));
			for (int i = 0; i < point2Ds.getCount(); i++) {
				clipRegionElement.setAttribute("ClipRegion" + (i+1) + "X", String.valueOf(point2Ds.getItem(i).x));
				clipRegionElement.setAttribute("ClipRegion" + (i+1) + "Y", String.valueOf(point2Ds.getItem(i).y));
			}
			videoParameterNode.appendChild(clipRegionElement);
		}

		// 定标模型
		Element calibrationModelNode = document.createElement("CalibrationModel");
		// The type is always written as 1, the only type that fromXML turns into a model.
		calibrationModelNode.setAttribute("CalibrationModelType", String.valueOf(1));
		calibrationModel.toXML(document, calibrationModelNode);
		videoParameterNode.appendChild(calibrationModelNode);

		// 相机参数
		Element elementCameraParameters = document.createElement("CameraParameters");

		// String.valueOf output is read back by Double.parseDouble to the same double value.
		elementCameraParameters.setAttribute("pan", String.valueOf(pan));
		elementCameraParameters.setAttribute("tilt", String.valueOf(tilt));
		elementCameraParameters.setAttribute("zoom", String.valueOf(zoom));

		videoParameterNode.appendChild(elementCameraParameters);
	}
}
