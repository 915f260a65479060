/*
 * Keeps a list of VideoParameter entries ordered by time, plus auxiliary calibration settings, a
 * reusable temporary parameter and an interpolation switch, and loads and saves them as XML. The
 * constructor stores the VideoManager before loading so that each loaded calibration model
 * receives it, then clears every modified flag so that loading does not count as a change. Lookups
 * by time scan the list in order. add keeps the list sorted for non-negative times, while
 * negative-time and temporary entries are appended at the end, and isModified reports a change
 * when the set's own flag, the auxiliary parameter or any entry is modified.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.videomap.caliberation.auxiliarycalibration.AuxiliaryCalibrationParameter;
import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.util.ArrayList;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 对象包括有该视频对应的辅助定标参数，视频管理类对象，视频参数列表，用以对视频进行相关参数的管理操作。
 *
 */
public class VideoParameters {
	
	/**
	 * Sorted by ascending time for entries placed through add, with negative-time and temporary
	 * entries appended after them.
	 */
	private final ArrayList<VideoParameter> videoParameters = new ArrayList<VideoParameter>();

	private AuxiliaryCalibrationParameter auxiliaryCalibrationParameter = new AuxiliaryCalibrationParameter();

	private boolean modified;
	
	private VideoManager videoManager;
	
	/**
	 * A single instance that addTemporaryVideoParameter and removeTemporaryVideoParameter put into
	 * and take out of the list.
	 */
	private TemporaryVideoParameter temporaryVideoParameter = new TemporaryVideoParameter();
	
	private boolean parameterInterpolation;

	public VideoParameters(Element videoParametersNode, VideoManager videoManager) {
		// Set before fromXML so that it stays true when the XML has no ParameterInterpolation
		// element.
		parameterInterpolation = true;
		this.videoManager = videoManager;
		fromXML(videoParametersNode);
		// Loading goes through setters that raise flags; this call clears them again, including
		// the flag of each calibration model.
		setModified(false);
	}

	/**
	 * 获取当前时间点的视频参数。
	 *
	 * @param time double 当前时间点
	 * @return 视频参数
	 */
	public VideoParameter get(double time) {
		VideoParameter videoParameter = null;
		for (VideoParameter videoParameter1 : videoParameters) {
			// Keeps the last entry in list order whose time is at or before the given time. For
			// example, times 0, 5 and 10 with time 7 give the entry at 5; the result is null if
			// every entry is later or the list is empty.
			if (videoParameter1.getTime() <= time) {
				videoParameter = videoParameter1;
			}
		}
		return videoParameter;
	}
	
	/**
	 * 获取第一个视频的标定参数
	 * @return 第一个视频的标定参数 
	 */
	public VideoParameter getFirstVideoParameter(){
		VideoParameter videoParameter = null;
		if(!videoParameters.isEmpty()){
			videoParameter = videoParameters.get(0);
		}
		return videoParameter;
	}
	
	/**
	 * 获取指定时间的视频参数
	 *  @param time double 指定的时间
	 *  @return VideoParameter 视频参数
	 */	
	public VideoParameter getSpecifiedParameter(double time){
		VideoParameter videoParameter = null;
		for (VideoParameter videoParameter1:videoParameters) {
			// Uses exact double equality and takes the first match only, so a time that differs by
			// rounding returns null.
			if (videoParameter1.getTime()==time) {
				 videoParameter = videoParameter1;
				break;
				
			}
		}
		return videoParameter;

		
	}

	/**
	 * 获取当前时间点视频的视频参数。
	 *
	 * @param time       double 当前时间点
	 * @param frameSpeed int 帧率的大小
	 * @return VideoParameter 视频参数
	 */
	public VideoParameter getVideoParameter(double time, int frameSpeed) {
		return VideoToolKit.getVideoParameter(this, time, frameSpeed);
	}

	/**
	 * 获取前视频参数列表中相应位置的参数值
	 *
	 * @param index int 参数在列表中的索引
	 * @return 相应位置的参数值
	 */
	public VideoParameter getAt(int index) {
		VideoParameter videoParameter = null;
		// An out-of-range index gives null instead of throwing.
		if (index >= 0 && index < videoParameters.size()) {
			videoParameter = videoParameters.get(index);
		}
		return videoParameter;
	}

	/**
	 * 返回视频参数列表的数目。
	 *
	 * @return int 视频参数列表的数目。
	 * @category 视频参数管理
	 */
	public int size() {
		return videoParameters.size();
	}

	/**
	 * 清空参数列表
	 */
	public void clear() {
		int oldSize = videoParameters.size();
		videoParameters.clear();
		// Clearing an already empty list leaves the flag unchanged.
		if (oldSize != 0) {
			setModified(true);
		}
	}

	/**
	 * 添加一个视频参数。
	 *
	 * @param param VideoParameter 需要添加的视频参数
	 * @return True 添加成功
	 * @category 视频参数管理
	 */
	public boolean add(VideoParameter param) {
		boolean result = false;
		if (param != null) {
			// A negative time, such as the -1 of a VideoParameter whose time was never set, skips
			// both the sorted insert and the VideoManager hand-off.
			if (param.getTime() < 0) {
				videoParameters.add(param);
			} else {
				// The calibration model must be non-null here, since its VideoManager is set
				// before the entry is inserted.
				int insertIndex = findInsertIndex(param.getTime());
				param.getCalibrationModel().setVideoManager(videoManager);
				videoParameters.add(insertIndex, param);
			}
			result = true;
			modified = true;
		}
		return result;
	}

	/**
	 * 删除视频参数
	 *
	 * @param time double 需要删除的时间点对应的视频参数
	 * @return True 删除成功
	 * @category 视频参数管理
	 */
	public boolean remove(double time) {
		boolean result = false;
		for (int i = 0; i < videoParameters.size(); i++) {
			// Removes only the first entry with exactly this time.
			if (videoParameters.get(i).getTime() == time) {
				videoParameters.remove(i);
				result = true;
				modified = true;
				break;
			}
		}
		return result;
	}

	/**
	 * 移除该视频参数
	 *
	 * @param videoParameter VideoParameter 视频参数对象
	 * @return True 删除成功
	 * @category 视频参数管理
	 */
	public boolean remove(VideoParameter videoParameter) {
		boolean result = false;
		// Reports success and marks the set modified only when the parameter was in the list.
		if (videoParameters.remove(videoParameter)) {
			result = true;
			modified = true;
		}
		return result;
	}

	// 按时间顺序查找插入位置
	private int findInsertIndex(double currentTime) {
		// Returns the index just after every entry whose time is not greater than currentTime, so
		// an equal time goes after the existing ones. With times 0, 5 and 10, a time of 12 takes
		// the shortcut and returns 3, and a time of 5 loops to i=2, where 10 > 5, and returns 2.
		// An empty list gives 0.
		int size = videoParameters.size();
		if (size > 0) {
			if (videoParameters.get(size - 1).getTime() < currentTime) {
				return size;
			}
		}

		int result = 0;
		for (int i = 0; i < size; i++) {
			if (videoParameters.get(i).getTime() > currentTime) {
				result = i;
				break;
			}
			result++;
		}
		return result;
	}

	/**
	 * 获取辅助定标参数
	 *
	 * @return 辅助定标参数
	 * @category 视频参数管理
	 */
	public AuxiliaryCalibrationParameter getAuxiliaryCalibrationParameter() {
		return auxiliaryCalibrationParameter;
	}
	
	/**
	 * 获取当前的视频参数管理类是否已作出修改
	 *
	 * @return True 已作出修改
	 * @category 视频参数管理
	 * */		
	public boolean isModified() {
		// Entries are checked first, and each of them also consults its own calibration model.
		for (int i = 0; i < size(); i++) {
			if (videoParameters.get(i).isModified()) {
				return true;
			}
		}
		return modified || auxiliaryCalibrationParameter.isModified();
	}	
	
	/**
	 * 设置修改状态
	 * @param modified boolean 对应状态值
	 * @category 视频定标调整
	 */

	public void setModified(boolean modified) {
		this.modified = modified;		
		// Only clearing cascades to the auxiliary parameter and to every entry; setting true
		// changes just this flag.
		if (!this.modified) {
			this.auxiliaryCalibrationParameter.setModified(false);
			for (VideoParameter videoParameter: videoParameters) {
				videoParameter.setModified(false);
			}
		}
	}
	
	/**
	 * 获取视频的临时定标参数对象
	 * @return 视频临时参数
	 * @category 视频定标调整
	 */
	public TemporaryVideoParameter getTemporaryVideoParameter() {
		return temporaryVideoParameter;
	}

	/**
	 * 添加临时参数
	 * @category 视频定标调整
	 */
	public void addTemporaryVideoParameter() {
		// Appended at the end without a time-ordered insert and without raising the modified flag.
		// Calling this twice adds the same instance twice, and each removeTemporaryVideoParameter
		// call drops one occurrence.
		temporaryVideoParameter.getCalibrationModel().setVideoManager(videoManager);
		videoParameters.add(temporaryVideoParameter);
	}
	
	/**
	 * 清除临时视频参数
	 * @category 视频定标调整
	 */
	public void removeTemporaryVideoParameter() {
		videoParameters.remove(temporaryVideoParameter);
	}
	
	/**
	 * 是否已开启参数插值功能
	 *
	 * @return True 已开启参数插值功能
	 */
	public boolean isParameterInterpolation() {
		return parameterInterpolation;
	}
	/**
	 * 设置视频参数的插值状态
	 *
	 * ParameterInterpolation 属性的默认值为 True。
	 *
	 * @param parameterInterpolation boolean 设置视频参数的插值状态
	 * @category 视频参数管理
	 */
	public void setParameterInterpolation(boolean parameterInterpolation) {
		if(this.parameterInterpolation != parameterInterpolation) {
			this.parameterInterpolation = parameterInterpolation;
			modified = true;
		}
	}
	
	/**
	 * 通过XML数据加载视频参数信息
	 * 
	 * @param videoParametersNode 视频参数列表所在的XML节点
	 */
	public void fromXML(Element videoParametersNode) {
		if(videoParametersNode != null) {
			Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(videoParametersNode);
			for (Element node : childElementNodes) {
				// Entries are appended in document order rather than through add, so the list
				// follows the order that toXML saved.
				if (node.getNodeName().equals("VideoParameter")) {
					VideoParameter videoParameter = new VideoParameter();
					videoParameter.fromXML(node);

					// An entry without a calibration model, for example one whose
					// CalibrationModelType is not 1, is dropped.
					if (videoParameter.getCalibrationModel() != null) {
						videoParameter.getCalibrationModel().setVideoManager(videoManager);
						videoParameters.add(videoParameter);
					}
				} else if (node.getNodeName().equals("AuxiliaryCalibrationParameter")) {
					auxiliaryCalibrationParameter.fromXML(node);
				} else if (node.getNodeName().equals("ParameterInterpolation")) {
					// Boolean.parseBoolean gives true only for "true" in any letter case, and
					// false for any other text.
					parameterInterpolation = Boolean.parseBoolean(node.getTextContent());
				}
			}
		}
	}

	/**
	 * 将视频参数信息保存为XML数据
	 * 
	 * @param document            XML数据文档
	 * @param videoParametersNode 写入视频参数列表的XML节点
	 */
	public void toXML(Document document, Element videoParametersNode) {

		// Writes every list entry in order, including the temporary parameter if it is currently
		// in the list.
		for (VideoParameter videoParameter : videoParameters) {
			Element videoParameterNode = document.createElement("VideoParameter");
			videoParameter.toXML(document, videoParameterNode);

			videoParametersNode.appendChild(videoParameterNode);
		}

		// 辅助定标参数
		Element elementAuxiliaryCalibrationParameter = document
				.createElement("AuxiliaryCalibrationParameter");
		auxiliaryCalibrationParameter.toXML(document, elementAuxiliaryCalibrationParameter);
		videoParametersNode.appendChild(elementAuxiliaryCalibrationParameter);

		// 视频的插值信息
		Element elementParameterInterpolation = document.createElement("ParameterInterpolation");
		// Written after the other elements; fromXML accepts the three element kinds in any order.
		elementParameterInterpolation.setTextContent(String.valueOf(parameterInterpolation));
		videoParametersNode.appendChild(elementParameterInterpolation);
	}
}
