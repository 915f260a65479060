/*
 * Keeps, for one record of a vector dataset, an ordered list of key matching-parameter entries
 * that tie a video's frames to map coordinates. It loads them from XML stored in the record's
 * Location long-binary field and writes them back with toXML. Manager-level settings (camera
 * matrix, rotation and translation vectors, solver modes, real-time flag) are pushed into every
 * entry by their setters, while loading an entry also overwrites several of these fields. The
 * time-wise and smart lookups scan the list in order, the smart one interpolating match points
 * between the two keys around a frame and writing the chosen entry's geometry back to the record;
 * in real-time mode they instead reread a parameter file into the first entry on each call. Most
 * methods catch every exception and return null, defaults or partial results. The last four public
 * methods convert between Euler angles, Rodrigues rotation vectors, translation vectors and camera
 * positions with OpenCV.
 */
package com.torrerio.videomap;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.Recordset;
import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Scanner;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * iDesktop中用来记录一段视频的匹配管理器 
 *
 */
public class VideoMatchParametersManager {
	 /**
	  * Set by the smart frame lookup to its last interpolated result, or to the last key once past
	  * the final key. It is returned as a fallback when a later interpolation yields null. It is
	  * package-private and nothing in this class clears it on reload.
	  */
	 VideoMatchParameters lastSmartParameters =null; ///插值保存的上一帧矩阵
	 /**
	  * Key entries in load order; the time-wise and smart lookups stop at the first entry past the
	  * target, so entries must be ascending by time and frame. Most setters loop over it without a
	  * null check, so it must not be null when they run.
	  */
	 private ArrayList<VideoMatchParameters> parameterList =null; ///匹配参数列表
	 private Dataset dataset =null; ///当前所属的数据集
	 /**
	  * Id of the record this manager reads and writes; -1 until a constructor copies it from a
	  * recordset or another manager.
	  */
	 private int recordSetId =-1; ///当前在哪一条记录集上
	 private String videoPath =""; ///视频地址
	 /**
	  * Entry last returned by getVideoMatchParameterFrameWise; geometry is rewritten only when the
	  * found entry is a different object, and resetFromDataset clears it so the next lookup writes
	  * again.
	  */
	 private VideoMatchParameters currentFrameParameters =null; //最近一次的匹配参数
	 private boolean realTimeVideo =false;////是否是实时视频
	 private String realTimeParameterPath =""; ///实时视频匹配参数路径
	 private boolean useCustomExtrinsic =false; //使用外方位元素
	 private boolean useCustomIntrinsic =false; //使用内方位元素
	 /**
	  * Passed to each entry as its extrinsic algorithm; parsing an entry with an ExtrinsicMode
	  * child overwrites it.
	  */
	 private int extrinsicMode=1; ///外方位元素求解方法
	 /**
	  * Passed to each entry as its video algorithm by setParameterMode, and given to every
	  * interpolated entry.
	  */
	 private int parameterMode=0; ///内方位元素求解方法
	 /**
	  * ParameterMode of the most recently parsed entry, 0 if none; loadParameters applies it to
	  * all entries after parsing.
	  */
	 private int savedParameterMode =0; ///所选的内方法元素
	 /**
	  * 3x3 intrinsic matrix; the setter keeps a clone and each parsed entry replaces it.
	  * Interpolated entries take this matrix, not the key entries' own.
	  */
	 private Mat cameraMatrix =null; ///内参
	 /**
	  * Together with tvecs, a 3x1 vector whose setter keeps a clone; interpolated entries receive
	  * both only when custom extrinsics are on.
	  */
	 private Mat rvecs =null; //// 旋转向量
	 private Mat tvecs =null; ///平移向量
	 
	 /**
	  * Shared by all entries: each parsed PrjCoordSys child replaces it, and toXML writes this
	  * same value into every entry.
	  */
	 private PrjCoordSys coordSys =null; //投影坐标系
	/**
	 * Record field holding the video path string, read at construction and on reload.
	 */
	public final String Field_VideoAddress = "Address";
	/**
	 * Record long-binary field holding the UTF-8 XML document that this class parses and rewrites.
	 */
	public final String Field_VideoLocation = "Location";
	 
	public boolean isUseCustomExtrinsic() {
		return useCustomExtrinsic;
	}
	/**
	 * Stores the flag and forwards it to every entry. parameterList must be non-null here, as in
	 * the other setters that loop without a check.
	 */
	public void setUseCustomExtrinsic(boolean useCustomExtrinsicValue) {
		this.useCustomExtrinsic = useCustomExtrinsicValue;
		for(int i=0;i<parameterList.size();i++) {
			parameterList.get(i).setUseCustomExtrinsic(useCustomExtrinsicValue);
		}
	}	
	public Mat getRvecs() {
		return rvecs;
	}
	/**
	 * The manager keeps a clone, while each entry receives the caller's Mat itself. A null
	 * argument throws from clone before any entry is touched.
	 */
	public void setRvecs(Mat rvecsValue) {
		this.rvecs = rvecsValue.clone();
		for(int i=0;i<parameterList.size();i++) {
			parameterList.get(i).setRvecs(rvecsValue);
		}
	}
	public Mat getTvecs() {
		return tvecs;
	}
	/**
	 * Same pattern as setRvecs, for the translation vector.
	 */
	public void setTvecs(Mat tvecsValue) {
		this.tvecs = tvecsValue.clone();
		for(int i=0;i<parameterList.size();i++) {
			parameterList.get(i).setTvecs(tvecsValue);
		}
	}
	public int getExtrinsicMode() {
		return extrinsicMode;
	}
	/**
	 * Forwards the mode to every entry as its extrinsic algorithm, the value toXML writes as
	 * ExtrinsicMode.
	 */
	public void setExtrinsicMode(int iExtrinsicModeValue) {
		this.extrinsicMode = iExtrinsicModeValue;
		for(int i=0;i<parameterList.size();i++) {
			parameterList.get(i).setExtrinsicAlgorithm(iExtrinsicModeValue);
		}
	}
	public PrjCoordSys getPrjCoordSys() {
		return coordSys;
	}
	/**
	 * A null argument is ignored, leaving the current system in place. An equal system also leaves
	 * the held instance, so only a first or differing system creates a new copy.
	 */
	public void setPrjCoordSys(PrjCoordSys prjCoordSysValue) {
		if(prjCoordSysValue != null) {
			if(this.coordSys != null) {
				// The copy is replaced whenever the new system differs, also when only its settings
				// differ within the same type.
				if(!this.coordSys.equals(prjCoordSysValue)) {
					this.coordSys = new PrjCoordSys(prjCoordSysValue);
				}
			}
			else {
				this.coordSys = new PrjCoordSys(prjCoordSysValue);
			}
		}
	}
	public boolean isRealTimeVideo() {
		return realTimeVideo;
	}
	/**
	 * Unlike most setters this checks the list for null, so it can run before any entries exist.
	 */
	public void setRealTimeVideo(boolean realTimeVideoValue) {
		this.realTimeVideo = realTimeVideoValue;
		if(parameterList != null) {
			for(int i=0;i<parameterList.size();i++) {
				parameterList.get(i).setRealTimeVideo(realTimeVideoValue);
			}
		}
	}	
	public String getRealTimeVideoParameterPath() {
		return realTimeParameterPath;
	}
	/**
	 * Reads the file line by line and applies each line that splits into exactly ten
	 * semicolon-separated values; other lines are skipped. A later valid line overwrites an
	 * earlier one, so the last valid line wins. Returns true once any line was applied, and a
	 * missing file returns false with nothing changed. A non-numeric value or an empty entry list
	 * throws into the empty catch, which ends the read but keeps what earlier lines applied.
	 */
	private boolean  loadRealTimeParameters(File parameters) {
		boolean result =false;
		if(parameters.exists()) {
			// hasNext looks for a token, so reading ends where only whitespace remains; blank
			// lines between data lines are read and dropped by the length check.
			try(Scanner myReader = new Scanner(new FileReader(parameters.getPath()))){			
				 while (myReader.hasNext()) {
					 String data = myReader.nextLine();							 
					 String[] realTimeDatas =data.split(";");
					 if(realTimeDatas.length == 10) {
						 //解析内外方元素 fx,fy,cx,cy,rvec0,rvec1,rvec2,tvec0,tvec1,tvec2
						 Mat cameraMatrix = new Mat(3,3,CvType.CV_64FC1);
						 Mat rvecs =new Mat(3, 1, CvType.CV_64FC1);
						 Mat tvecs=new Mat(3, 1, CvType.CV_64FC1);
						 int paraId=0;				 
						 {
							 // A new Mat is not zero-filled, so all nine cells are written, giving
							 // [fx 0 cx; 0 fy cy; 0 0 1].
							 cameraMatrix.put(0,0,new double[] {Double.valueOf(realTimeDatas[paraId++])});
							 cameraMatrix.put(1,1,new double[] {Double.valueOf(realTimeDatas[paraId++])});
							 cameraMatrix.put(0,2,new double[] { Double.valueOf(realTimeDatas[paraId++])} );
							 cameraMatrix.put(1,2,new double[] { Double.valueOf(realTimeDatas[paraId++])} );
							 cameraMatrix.put(0,1,new double[] {0});
							 cameraMatrix.put(1,0,new double[] {0});
							 cameraMatrix.put(2,0,new double[] {0});
							 cameraMatrix.put(2,1,new double[] {0});
							 cameraMatrix.put(2,2,new double[] {1});
							 //旋转矩阵和平移量
							 rvecs.put(0,0,new double[] {Double.valueOf(realTimeDatas[paraId++])});							 
							 rvecs.put(1,0,new double[] {Double.valueOf(realTimeDatas[paraId++])});	
							 rvecs.put(2,0,new double[] {Double.valueOf(realTimeDatas[paraId++])});	
							 
							 tvecs.put(0,0,new double[] {Double.valueOf(realTimeDatas[paraId++])});
							 tvecs.put(1,0,new double[] {Double.valueOf(realTimeDatas[paraId++])});								 
							 tvecs.put(2,0,new double[] {Double.valueOf(realTimeDatas[paraId++])});
							 
							 // The first entry is configured directly, then setRvecs, setTvecs and
							 // setCameraMatrix push the same values to every entry again and store
							 // clones in the manager.
							 parameterList.get(0).setRvecs(rvecs);
							 parameterList.get(0).setTvecs(tvecs);
							 parameterList.get(0).setRealTimeVideo(true);
							 parameterList.get(0).setUseCustomExtrinsic(true);
							 parameterList.get(0).setUseCustomIntrinsic(true);							 
							 setRvecs(rvecs);
							 setTvecs(tvecs);
							 setCameraMatrix(cameraMatrix);		
							 // The flags are assigned directly instead of through their setters,
							 // so only the first entry has them switched on.
							 useCustomIntrinsic=true;
							 useCustomExtrinsic=true;
							 								
							 // Every entry is reset so it recomputes from the new matrix and
							 // vectors.
							 resetVideoParameters();
							 result=true;
						 }
						 
					 }					 
				 }				
			}
			catch(Exception ex) {
			}
		}
		return result;
	}
	/**
	 * Stores the path and at once loads the file into the first entry. The load is skipped only
	 * when the path is the same instance as the empty literal, because != compares references, and
	 * the load result is dropped.
	 */
	public void setRealTimeVideoParameterPath(String realTimeVideoParameterPath) {
		this.realTimeParameterPath = realTimeVideoParameterPath;
		if(this.realTimeParameterPath != "") {
			File parameters = new File(realTimeParameterPath);
			loadRealTimeParameters(parameters);
		}
	}
	public boolean isUseCustomIntrinsic() {
		return useCustomIntrinsic;
	}
	public void setUseCustomIntrinsic(boolean useCustomIntrinsicValue) {
		this.useCustomIntrinsic = useCustomIntrinsicValue;
		for(int i=0;i<parameterList.size();i++) {
			parameterList.get(i).setUseCustomIntrinsic(useCustomIntrinsicValue);
		}
	}	
	/**
	 * Calls reset on each entry in order; an exception from one entry, or a null list, ends the
	 * loop silently and later entries stay unreset.
	 */
	public void resetVideoParameters() {
		try {
			for(int i=0;i<parameterList.size();i++) {
				parameterList.get(i).reset();
			}			
		}
		catch(Exception ex) {
			
		}
	}
	public Mat getCameraMatrix() {
		return cameraMatrix;
	}
	/**
	 * A null argument is ignored and the old matrix stays; otherwise the manager keeps a clone and
	 * every entry receives the caller's Mat.
	 */
	public void setCameraMatrix(Mat cameraMatrix) {
		if(cameraMatrix != null) {
			this.cameraMatrix = cameraMatrix.clone();
			for(int i=0;i<parameterList.size();i++) {
				parameterList.get(i).setCameraMatrix(cameraMatrix);
			}			
		}
	}	
	/**
	 * Reads the dataset, record id and video address from the recordset's current row, then parses
	 * that row's stored XML. The recordset is not disposed here, so the caller keeps ownership.
	 */
	public VideoMatchParametersManager(Recordset recordset) {
		parameterList = new ArrayList<VideoMatchParameters>();	
		this.dataset = recordset.getDataset();
		this.recordSetId = recordset.getID();
		// videoPath and recordSetId must be set before loadParameters, because each parsed entry
		// copies them.
		this.videoPath = recordset.getString(Field_VideoAddress);
		this.loadParameters(recordset);
	}
	/**
	 * Copies the manager settings and deep-copies each entry through the VideoMatchParameters copy
	 * constructor. rvecs, tvecs, the saved parameter mode and both cached entries are not copied
	 * and start as null or 0.
	 */
	public VideoMatchParametersManager(VideoMatchParametersManager videoMatchParametersManager) {
		parameterList = new ArrayList<VideoMatchParameters>();
		this.dataset = videoMatchParametersManager.getDataset();
		this.recordSetId = videoMatchParametersManager.getRecordSetID();
		this.videoPath = videoMatchParametersManager.getVideoPath();
		// A source without a projection gives a copy without one.
		this.setPrjCoordSys(videoMatchParametersManager.getPrjCoordSys());
		// These setters run while the new list is still empty, so they set only the manager fields
		// and touch no entries.
		this.setCameraMatrix(videoMatchParametersManager.getCameraMatrix());
		for(int i=0;i<videoMatchParametersManager.getVideoMatchParametersArrayList().size(); i++) {
			parameterList.add(new VideoMatchParameters(videoMatchParametersManager.getVideoMatchParametersArrayList().get(i)));
		}
		// Flags and modes are assigned directly after the copy, so the copied entries keep their
		// own values instead of being overwritten.
		this.realTimeVideo = videoMatchParametersManager.isRealTimeVideo();
		this.realTimeParameterPath = videoMatchParametersManager.getRealTimeVideoParameterPath();
		this.useCustomExtrinsic = videoMatchParametersManager.isUseCustomExtrinsic();
		this.useCustomIntrinsic = videoMatchParametersManager.isUseCustomIntrinsic();
		this.extrinsicMode = videoMatchParametersManager.getExtrinsicMode();
		this.parameterMode = videoMatchParametersManager.getParameterMode();
		
	}	
	/**
	 * Returns the live list; adding, removing or reordering through it changes what every lookup
	 * and toXML see.
	 */
	public ArrayList<VideoMatchParameters> getVideoMatchParametersArrayList() {
		return parameterList;
	}
	/**
	 * Replaces the list reference without copying; a null list makes the setters that loop without
	 * a null check throw.
	 */
	public void setVideoMatchParametersArrayList(ArrayList<VideoMatchParameters> videoMatchArrayList) {
		this.parameterList = videoMatchArrayList;
	}
	public Dataset getDataset() {
		return dataset;
	}
	public void setDataset(Dataset dataset) {
		this.dataset = dataset;
	}
	public int getRecordSetID() {
		return recordSetId;
	}
	public void setRecordSetID(int recordSetId) {
		this.recordSetId = recordSetId;
	}	
	public int getParameterMode() {
		return parameterMode;
	}
	/**
	 * Forwards the mode to each entry as its video algorithm and tolerates a null list.
	 */
	public void setParameterMode(int parameterModeValue) {
		this.parameterMode = parameterModeValue;
		if(parameterList != null) {
			for(int i=0;i<parameterList.size();i++) {
				parameterList.get(i).setVideoAlgorithm(this.parameterMode);
			}
		}		
	}	
	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}	
	/**
	 * Discards all entries and rebuilds them from the record's stored XML, rereading dataset, id
	 * and video path from the record. With a null dataset the manager ends with an empty list. A
	 * non-vector dataset throws a ClassCastException into the empty catch, with the same result.
	 */
	public void resetFromDataset() {
		try {
			parameterList = new ArrayList<VideoMatchParameters>();
			if (dataset != null) {
				// Opens the whole dataset and moves to the manager's own record.
				Recordset recordset = ((DatasetVector) dataset).getRecordset(false, CursorType.STATIC);
				recordset.seekID(this.recordSetId);
				this.dataset = recordset.getDataset();
				this.recordSetId = recordset.getID();
				this.videoPath = recordset.getString(Field_VideoAddress);
				// Clearing the cached entry makes the next getVideoMatchParameterFrameWise write
				// geometry even when it finds an entry at the same position.
				currentFrameParameters =null;
				this.loadParameters(recordset); 
				releaseRecordset(recordset);
			}
		}
		catch(Exception err) {
			
		}		
	}
	/**
	 * Appends one entry for each VideoMatchParameters child of the stored manager node, in
	 * document order; other children are ignored. Afterwards, if the real-time flag is set, the
	 * parameter file is loaded into the first entry. Then the last parsed ParameterMode is applied
	 * to all entries and every entry is reset.
	 */
	private void loadParameters(Recordset recordset) {
		try {
			byte[] bytes = recordset.getLongBinary(Field_VideoLocation);
			Element videoMatchParametersListNode =findVideoParametersNode(bytes);
			if (videoMatchParametersListNode != null ) {	
				Element[] nodes = XmlObjectUtilities.getChildElementNodes(videoMatchParametersListNode);
				for( Element node : nodes) {
					if(node.getNodeName().equals("VideoMatchParameters")) {
						addVideoMatchParameters(node);						
					}
				}
			}
			// This check runs after parsing because each entry's RealTimeVideo and path children
			// overwrite the manager fields it reads.
			if(isRealTimeVideo()) {
				setRealTimeVideoParameterPath(realTimeParameterPath);
			}
			// The mode applied is the last parsed entry's, so all entries end up sharing it even
			// when stored entries differed.
			setParameterMode(savedParameterMode);
			resetVideoParameters();
		}
		catch(Exception err) {
			
		}
	}
	private boolean isNullOrEmpty(String str) {
		return str == null || str.isEmpty();
	}
	/**
	 * Returns the first VideoParametersManager child of a root named Desktop. It returns null for
	 * empty bytes, the text NULL, an unparsable document or a root with another name, and a null
	 * byte array is caught by the empty handler with the same result.
	 */
	private Element findVideoParametersNode(byte[] bytes) {		
		Element videoMatchParametersListNode = null;
		try {
			if(bytes.length != 0) {
				String storedText = new String(bytes,StandardCharsets.UTF_8);			
				if(!storedText.equals("NULL") && !isNullOrEmpty(storedText)) {
					Document xmlDocument = XmlObjectUtilities.stringToDocument(storedText);	
					if(xmlDocument != null) {					
							Element node = xmlDocument.getDocumentElement();
							if(node.getNodeName().equals("Desktop")) {
								Element[] nodes = XmlObjectUtilities.getChildElementNodes(node);
								for(Element _node : nodes) {
									if(_node.getNodeName().equals("VideoParametersManager")) {
										videoMatchParametersListNode =_node;
										break;
									}
								}
							}
					}
				}
			}			
		}catch(Exception err) {			
		}
		return videoMatchParametersListNode;
	}
	/**
	 * Builds one entry from a stored VideoMatchParameters element; children may come in any order
	 * and unknown names are ignored. Several children also overwrite manager fields (projection,
	 * real-time flag and path, custom flags, extrinsic mode, camera matrix), so after loading
	 * these hold the last entry's values. A bad value outside the geometry and match-point blocks
	 * throws into the outer catch and drops the entry entirely.
	 */
	private void addVideoMatchParameters(Element videoMatchParametersNode) {
		try {
			VideoMatchParameters videoMatchParameters = new VideoMatchParameters();
			int iLoadParameterMode =0;
			int iTime=0;
			int iCurrentFrame =0;
			ArrayList<Point2D>geometeryPointArrayList = new ArrayList<Point2D>();
			ArrayList<Point2D>mapMatchPointArrayList = new ArrayList<Point2D>();
			ArrayList<Point2D>videoMatchPointArrayList = new ArrayList<Point2D>();
			ArrayList<Double>objectHeightArrayList = new ArrayList<Double>();
			Rectangle videoBounds =null;
			Rectangle videoValidBounds =null;
			// The clip list holds java.awt.geom.Point2D values, keeping the stored coordinates whole.
			ArrayList clipPoint2Ds =null;
			double fx=0.0d,fy=0.0d,cx = 0.0d,cy=0.0d;
			// Zero-filled so a missing Rvecs or Tvecs child leaves that component at 0.
			Mat rvecs =Mat.zeros(3, 1, CvType.CV_64FC1);
			Mat tvecs =Mat.zeros(3, 1, CvType.CV_64FC1);
			//读取xml文件数据
			Element[] nodes = XmlObjectUtilities.getChildElementNodes(videoMatchParametersNode);
			for (Element node : nodes) {
				if(node.getNodeName().equals("ParameterMode")) {
					// getAttribute returns an empty string for a missing attribute, so
					// Integer.valueOf throws here and the entry is dropped.
					iLoadParameterMode = Integer.valueOf(node.getAttribute("ParameterModeValue"));		
				}
				else if(node.getNodeName().equals("PrjCoordSys")) {
					String prjXml = node.getAttribute("PrjCoordSysValue");
					// NULL is the marker toXML writes for a missing projection; it clears the
					// manager's projection for all entries.
					if(prjXml.equals("NULL")) {
						coordSys =null;
					}
					else {
						coordSys = new PrjCoordSys();
						coordSys.fromXML(prjXml);
					}
				}
				else if(node.getNodeName().equals("RealTimeVideo")){
					// Boolean.valueOf yields false for anything but a case-insensitive true,
					// including a missing attribute.
					this.realTimeVideo = Boolean.valueOf(node.getAttribute("RealTimeVideoValue"));
				}
				else if(node.getNodeName().equals("RealTimeVideoParameterPath")) {
					this.realTimeParameterPath = node.getAttribute("RealTimeVideoParameterPathValue");
				}
				else if(node.getNodeName().equals("UseCustomExtrinsic")) {
					// The manager flag copies the entry's flag here, and the entry is set again
					// from the manager flag after parsing.
					videoMatchParameters.setUseCustomExtrinsic(Boolean.valueOf(node.getAttribute("UseCustomExtrinsicValue")));
					this.useCustomExtrinsic = videoMatchParameters.isUseCustomExtrinsic();
				}
				else if(node.getNodeName().equals("Rvecs0")) {
					double rvec0 = Double.valueOf(node.getAttribute("Rvecs0Value"));							
					rvecs.put(0,0,new double[] {rvec0});
				}
				else if(node.getNodeName().equals("Rvecs1")) {
					double rvec1 = Double.valueOf(node.getAttribute("Rvecs1Value"));	
					rvecs.put(1,0,new double[] {rvec1});
				}
				else if(node.getNodeName().equals("Rvecs2")) {
					double rvec2 = Double.valueOf(node.getAttribute("Rvecs2Value"));	
					rvecs.put(2,0,new double[] {rvec2});
				}
				else if(node.getNodeName().equals("Tvecs0")) {
					double tvec0 = Double.valueOf(node.getAttribute("Tvecs0Value"));	
					tvecs.put(0,0,new double[] {tvec0});
				}
				else if(node.getNodeName().equals("Tvecs1")) {
					double tvec1 = Double.valueOf(node.getAttribute("Tvecs1Value"));	
					tvecs.put(1,0,new double[] {tvec1});							
				}
				else if(node.getNodeName().equals("Tvecs2")) {
					double tvec2 = Double.valueOf(node.getAttribute("Tvecs2Value"));	
					tvecs.put(2,0,new double[] {tvec2});
				}
				else if(node.getNodeName().equals("UseCustomIntrinsic")) {
					videoMatchParameters.setUseCustomIntrinsic(Boolean.valueOf(node.getAttribute("UseCustomIntrinsicValue")));
					this.useCustomIntrinsic = videoMatchParameters.isUseCustomIntrinsic();
				}
				else if(node.getNodeName().equals("Fx")) {
					fx = Double.parseDouble(node.getAttribute("FxValue"));		
				}
				else if(node.getNodeName().equals("Fy")) {
					fy = Double.parseDouble(node.getAttribute("FyValue"));	
				}
				else if(node.getNodeName().equals("Cx")) {
					cx = Double.parseDouble(node.getAttribute("CxValue"));
				}
				else if(node.getNodeName().equals("Cy")) {
					cy = Double.parseDouble(node.getAttribute("CyValue"));
				}
				else if(node.getNodeName().equals("ExtrinsicMode")) {
					videoMatchParameters.setExtrinsicAlgorithm(Integer.valueOf(node.getAttribute("ExtrinsicModeValue")));
					this.extrinsicMode = videoMatchParameters.getExtrinsicAlgorithm();
				}
				else if(node.getNodeName().equals("Time")) {
					iTime = Integer.valueOf(node.getAttribute("TimeValue"));
				}
				else if (node.getNodeName().equals("CurrentFrame")) {
					iCurrentFrame = Integer.valueOf(node.getAttribute("CurrentFrameValue"));
				}
				else if(node.getNodeName().equals("Geometery")) {
					try {
						// The four corner points are read as a block. A missing or bad value stops
						// at that point and keeps the corners already added, without dropping the
						// entry.
						geometeryPointArrayList.add(new Point2D(Double.valueOf(node.getAttribute("Point1x")),Double.valueOf(node.getAttribute("Point1y"))));
						geometeryPointArrayList.add(new Point2D(Double.valueOf(node.getAttribute("Point2x")),Double.valueOf(node.getAttribute("Point2y"))));
						geometeryPointArrayList.add(new Point2D(Double.valueOf(node.getAttribute("Point3x")),Double.valueOf(node.getAttribute("Point3y"))));
						geometeryPointArrayList.add(new Point2D(Double.valueOf(node.getAttribute("Point4x")),Double.valueOf(node.getAttribute("Point4y"))));
					}
					catch(Exception err) {
						
					}
				}
				else if(node.getNodeName().equals("MatchPoints")) {
					try {
						// Attributes are numbered from 1 up to MatchPointsSize. A bad value stops
						// the loop after whichever lists were already appended, so the lists can
						// differ in length: with size 2 and Height2 missing, there are two map
						// points, two video points and one height.
						int matchSize = Integer.valueOf(node.getAttribute("MatchPointsSize"));
						for(int i=0;i<matchSize;i++) {
							mapMatchPointArrayList.add(new Point2D(Double.valueOf(node.getAttribute("MapPoint"+(i+1)+"x")),Double.valueOf(node.getAttribute("MapPoint"+(i+1)+"y"))));
							videoMatchPointArrayList.add(new Point2D(Double.valueOf(node.getAttribute("VideoPoint"+(i+1)+"x")),Double.valueOf(node.getAttribute("VideoPoint"+(i+1)+"y"))));
							objectHeightArrayList.add(Double.valueOf(node.getAttribute("Height"+(i+1))));
						}
					}
					catch(Exception err) {
						
					}
				}
				else if(node.getNodeName().equals("VideoBounds")) {
					// toXML writes the Rectangle coordinates as doubles such as 10.0, so they are
					// parsed as Double and then truncated to int.
					int iVideoBoundsx = Double.valueOf(node.getAttribute("VideoBoundx")).intValue();
					int iVideoBoundsy = Double.valueOf(node.getAttribute("VideoBoundy")).intValue();
					int iVideoBoundsW = Double.valueOf(node.getAttribute("VideoBoundWidth")).intValue();
					int iVideoBoundsH = Double.valueOf(node.getAttribute("VideoBoundHeight")).intValue();
					videoBounds = new Rectangle(iVideoBoundsx, iVideoBoundsy, iVideoBoundsW, iVideoBoundsH);
				}
				else if(node.getNodeName().equals("VideoValidBounds")) {
					int iVideoValidBoundsx = Double.valueOf(node.getAttribute("VideoValidBoundx")).intValue();
					int iVideoValidBoundsy = Double.valueOf(node.getAttribute("VideoValidBoundy")).intValue();
					int iVideoValidBoundsW = Double.valueOf(node.getAttribute("VideoValidBoundWidth")).intValue();
					int iVideoValidBoundsH = Double.valueOf(node.getAttribute("VideoValidBoundHeight")).intValue();
					videoValidBounds=new Rectangle(iVideoValidBoundsx,iVideoValidBoundsy,iVideoValidBoundsW,iVideoValidBoundsH);
				}
				else if(node.getNodeName().equals("VideoClipBounds")) {
					// An empty attribute leaves clipPoint2Ds null, which setFollowPreviousCip and
					// setFollowNextCip treat as an entry without its own clip.
					String videoClipBoundsPath = node.getAttribute("ClipBounds");
					if(!videoClipBoundsPath.equals("")) {
						clipPoint2Ds = new ArrayList();
						// split drops trailing empty strings, so the final semicolon toXML writes
						// adds no point: 0.0,0.0;100.0,0.0;100.0,50.0; gives three points. A pair
						// without a comma throws and drops the whole entry.
						String[] clipPoints = videoClipBoundsPath.split(";");
						for(int i=0; i<clipPoints.length;i++) {
							String[] coord = clipPoints[i].split(",");
							clipPoint2Ds.add(new java.awt.geom.Point2D.Double(Double.valueOf(coord[0]),Double.valueOf(coord[1])));
						}
					}
				}
			}			
			// The entry's algorithm comes from its own ParameterMode, but loadParameters later
			// overrides all entries with savedParameterMode.
			videoMatchParameters.setVideoAlgorithm(iLoadParameterMode);
			savedParameterMode = iLoadParameterMode;
			// The manager's cameraMatrix is replaced by each entry, so after loading it holds the
			// last entry's intrinsics. Missing Fx, Fy, Cx or Cy stay 0, as do the other elements.
			cameraMatrix = Mat.zeros(3,3,CvType.CV_64FC1);
			cameraMatrix.put(0,0,new double[] {fx});
			cameraMatrix.put(1,1,new double[] {fy});
			cameraMatrix.put(0,2,new double[] { cx} );
			cameraMatrix.put(1,2,new double[] {cy} );
			cameraMatrix.put(2,2,new double[] {1});
			videoMatchParameters.setRvecs(rvecs);
			videoMatchParameters.setTvecs(tvecs);
			// The manager's flags are used, so an entry without these children inherits the flag
			// left by the previous entry.
			videoMatchParameters.setUseCustomIntrinsic(useCustomIntrinsic);
			videoMatchParameters.setUseCustomExtrinsic(useCustomExtrinsic);			
			videoMatchParameters.setCameraMatrix(cameraMatrix);	
			videoMatchParameters.setClipPoint2DS(clipPoint2Ds);
			videoMatchParameters.setTime(iTime);
			videoMatchParameters.setCurrentFrame(iCurrentFrame);
			videoMatchParameters.setVideoTrueBounds(videoBounds);
			videoMatchParameters.setGeometeryPointArrayList(geometeryPointArrayList);
			videoMatchParameters.setMapMatchPointArrayList(mapMatchPointArrayList);
			videoMatchParameters.setObjectHeightArrayList(objectHeightArrayList);
			videoMatchParameters.setVideoMatchPointArrayList(videoMatchPointArrayList);
			// The entry takes the manager's current video path and record id, both set before
			// parsing begins.
			videoMatchParameters.setVideoPath(this.videoPath);
			videoMatchParameters.setId(this.recordSetId);
			videoMatchParameters.setVideoValidBounds(videoValidBounds);
			// reset runs after every setter so the entry computes from its complete data.
			videoMatchParameters.reset();
			parameterList.add(videoMatchParameters);
		}
		catch(Exception err) {
			
		}					
	}
	/**
	 * For each entry from frameIndex up to, but not including, the next entry with its own clip
	 * list, sets entry frameIndex's clip as the default and resets the entry. For example, with
	 * five entries and own clips at 0 and 3, frameIndex 0 updates entries 0, 1 and 2. An
	 * out-of-range index throws into the empty catch.
	 */
	public void setFollowPreviousCip(int frameIndex){		
		try {
			// This list may be null, and that null is then spread as the default.
			ArrayList<Point2D> findPoint2Ds =parameterList.get(frameIndex).getClipPoint2DS();
			int endFrameIndex = 0;
			for(int i = frameIndex + 1;i<parameterList.size();i++){
				if(parameterList.get(i).getClipPoint2DS() != null){
					endFrameIndex = i;
					break;
				}
			}
			// Zero means not found because the search starts at frameIndex + 1, so any found index
			// is at least 1; with none found, the range runs to the end of the list.
			if(endFrameIndex ==0){
				endFrameIndex = parameterList.size();
			}			
			for(int i=frameIndex; i<endFrameIndex;i++) {
				parameterList.get(i).setDefaultClipPoint2DS(findPoint2Ds);
				parameterList.get(i).reset();
			}						
		}		
		catch(Exception err) {
			
		}
	}	
	/**
	 * Finds the first entry at or after frameIndex with its own clip list and sets that list as
	 * the default on entries from frameIndex up to it, resetting each. With an own clip only at 3,
	 * frameIndex 1 updates entries 1 and 2. If frameIndex itself has a clip, or no later entry has
	 * one, startFrameIndex stays frameIndex and nothing changes.
	 */
	public void setFollowNextCip(int frameIndex) {
		try {
			ArrayList<Point2D> findPoint2Ds = null;
			int startFrameIndex = frameIndex;
			for(int i= frameIndex;i<parameterList.size();i++){
				if(parameterList.get(i).getClipPoint2DS() != null){
					startFrameIndex = i;
					findPoint2Ds = parameterList.get(i).getClipPoint2DS();
					break;
				}
			}	
			for(int i=frameIndex; i<startFrameIndex;i++) {
				parameterList.get(i).setDefaultClipPoint2DS(findPoint2Ds);
				parameterList.get(i).reset();
			}							
		}
		catch(Exception err) {
			
		}
	}	
	/**
	 * In real-time mode returns the first entry after reloading the parameter file, whatever the
	 * load result. Otherwise returns the last entry whose time is at most the given time, stopping
	 * at the first later one. With times 0, 100 and 250, time 180 gives the entry at 100, and a
	 * time before the first entry gives null.
	 */
	public VideoMatchParameters getVideoMatchParameterTimeWise(int time) {
		VideoMatchParameters videoMatchParameters = null;
		try {
			if(isRealTimeVideo()) {
				if((getVideoMatchParametersArrayList() != null) && (getVideoMatchParametersArrayList().size() > 0)) {	
					videoMatchParameters = getVideoMatchParametersArrayList().get(0);
					if(videoMatchParameters != null) {
						File parameters = new File(realTimeParameterPath);
						loadRealTimeParameters(parameters);
					}
				}
			}
			else {
				for(int i = 0;i<parameterList.size();i++) {
					if(parameterList.get(i).getTime() <= time) {
						videoMatchParameters = parameterList.get(i);
					}
					else {
						break;
					}
				}
			}			
		}
		catch(Exception err) {
			
		}
		return videoMatchParameters;
	}
		/**
		 * For each frame index in a fixed range, writes the smart lookup's camera matrix and first
		 * rotation and translation vectors as index;fx;fy;cx;cy;r0;r1;r2;t0;t1;t2. Nothing is
		 * written when the file already exists, since createNewFile then returns false. Each
		 * lookup can also write geometry into the record, and a null result ends the loop, leaving
		 * the lines so far in the closed file.
		 */
		public void createParameterTestFile() {
		try {
			 File txt = new File("C:\\Users\\iDesktop\\Desktop\\allFrames.txt");
			 if (txt.createNewFile()) {
				 
				 try(FileWriter writer = new FileWriter(txt)) {
				 String strFrameData = "";
				 for(int i=0;i<1690;i++) {	
					// The frame index is also passed as the time, which only becomes the result's
					// stored time.
					VideoMatchParameters videoMatchParameter = 	getSmartVideoMatchParameterFrameWise(i, i);
					Mat cameraMatrix = videoMatchParameter.getVideoOpenCVParameters().getCameraMatrix();
		            Mat rvecs = videoMatchParameter.getVideoOpenCVParameters().getRvecs().get(0);
		            Mat tvecs = videoMatchParameter.getVideoOpenCVParameters().getTvecs().get(0);	    
					// Each line has eleven fields, so loadRealTimeParameters, which needs exactly
					// ten, skips it.
					strFrameData = i +";"+cameraMatrix.get(0, 0)[0]+";"+cameraMatrix.get(1, 1)[0]+";"+cameraMatrix.get(0, 2)[0]+";"+cameraMatrix.get(1, 2)[0]+";"+rvecs.get(0, 0)[0]+";"+rvecs.get(1, 0)[0]+";"+rvecs.get(2, 0)[0]+";"+tvecs.get(0, 0)[0]+";"+tvecs.get(1, 0)[0]+";"+tvecs.get(2, 0)[0]+"\n";
					writer.write(strFrameData);
				 }
				 writer.flush();
				 }
			 }
		}
		 catch(Exception err) {			 
		 }
	}
	/**
	 * In real-time mode returns the first entry only when the parameter file loads, and null
	 * otherwise. Otherwise it finds the last key at or before currentFrame and the entry right
	 * after it, and interpolates between them. Past the last key it returns that key, and before
	 * the first key it returns null. Results found here are written to the record's geometry and
	 * kept as lastSmartParameters.
	 */
	public VideoMatchParameters getSmartVideoMatchParameterFrameWise(int time,int currentFrame) {
		VideoMatchParameters videoMatchParameters = null;
		try {
			if(isRealTimeVideo()) {
				boolean resultSuccess = false;
				if((getVideoMatchParametersArrayList() != null) && (getVideoMatchParametersArrayList().size() > 0)) {	
					videoMatchParameters = getVideoMatchParametersArrayList().get(0);
					if(videoMatchParameters != null) {
						File parameters = new File(realTimeParameterPath);
						resultSuccess= loadRealTimeParameters(parameters);
					}
				}
				if(resultSuccess) {
					return videoMatchParameters;
				}
				else {
					return null;
				}				
			}
			else {
				 VideoMatchParameters previousVideoMatchParameters = null;
				 VideoMatchParameters nextVideoMatchParameters = null;
				for(int i = 0;i<parameterList.size();i++) {
					// With key frames 0, 50 and 120 and currentFrame 80, the scan ends with
					// previous at 50 and next at 120; the break relies on ascending key frames.
					if (parameterList.get(i).getCurrentFrame() <= currentFrame) {
						previousVideoMatchParameters = parameterList.get(i);
						if (i+1 < parameterList.size()) {
							nextVideoMatchParameters = parameterList.get(i+1);
						}
						else {
							nextVideoMatchParameters = null;
						}
					}
					else {
						break;
					}
				}
				// The fallback order when interpolation returns null is: the previous key entry when
				// the frame falls exactly on it (a zero current difference returns null), else the
				// last good interpolated result if one exists, else the previous key entry. Geometry
				// is not saved in these cases.
				if((previousVideoMatchParameters != null) && (nextVideoMatchParameters != null)) {
					// Interpolation uses frames only; for frame 80 between keys 50 and 120 the
					// fraction is 30/70.
					videoMatchParameters = interpolateByFrame(previousVideoMatchParameters, nextVideoMatchParameters, time, currentFrame);
					if(videoMatchParameters == null) {
						if(lastSmartParameters == null || previousVideoMatchParameters.getCurrentFrame() == currentFrame) {
							videoMatchParameters = previousVideoMatchParameters;
						}
						else {
							videoMatchParameters =	lastSmartParameters;
						}						
					}else {
						saveGeometry(videoMatchParameters);
						lastSmartParameters = videoMatchParameters;
					}
					
				}
				else if ((previousVideoMatchParameters != null)) {
					videoMatchParameters = previousVideoMatchParameters;
					saveGeometry(videoMatchParameters);
					lastSmartParameters = videoMatchParameters;
				}
				else {
					// Reached before the first key or with no entries, returning null.
					return videoMatchParameters;
				}
			}			
		}
		catch(Exception err) {
			
		}
		return videoMatchParameters;
	}
	/**
	 * Returns a new entry whose map and video match points lie between the two keys' points at the
	 * fraction (currentFrame - previous frame) / (next frame - previous frame). It returns null
	 * when the keys share a frame, the frame equals the previous key's, or any point fails. Only
	 * the first n points are used, where n is the smaller of the previous entry's map-point count
	 * and the next entry's video-point count.
	 */
	private VideoMatchParameters interpolateByFrame(VideoMatchParameters previousVideoMatchParameters,VideoMatchParameters nextVideoMatchParameters,int time,int currentFrame) {
		VideoMatchParameters videoMatchParametersDifference = null;
		try {
			int iPreviousFrame = previousVideoMatchParameters.getCurrentFrame();
			int iNextFrame = nextVideoMatchParameters.getCurrentFrame();
			int dTotalDifference = iNextFrame - iPreviousFrame;			
			int dCurrentDifference = currentFrame - iPreviousFrame;
			boolean bFlag =true;
			// A zero total would divide by zero in interpolatePoint, and a zero current difference
			// means the frame sits on the previous key, which the caller handles.
			if(dTotalDifference == 0 || dCurrentDifference == 0) {
				return videoMatchParametersDifference;
			}
			else {
				ArrayList<Point2D>mapMatchPointArrayList = new ArrayList<Point2D>();
				ArrayList<Point2D>videoMatchPointArrayList = new ArrayList<Point2D>();
				int iSmallSize = previousVideoMatchParameters.getMapMatchPointArrayList().size();
				if (iSmallSize > nextVideoMatchParameters.getVideoMatchPointArrayList().size()) {
					iSmallSize = nextVideoMatchParameters.getVideoMatchPointArrayList().size();
				}
				for(int i=0;i< iSmallSize;i++) {
					Point2D previousPoint = previousVideoMatchParameters.getMapMatchPointArrayList().get(i);
					Point2D nextPoint = nextVideoMatchParameters.getMapMatchPointArrayList().get(i);
					Point2D result = interpolatePoint(previousPoint,nextPoint,dCurrentDifference,dTotalDifference);
					if(result == null) {
						bFlag = false;
						break;
					}
					else {
						mapMatchPointArrayList.add(result);
					}

					previousPoint = previousVideoMatchParameters.getVideoMatchPointArrayList().get(i);
					nextPoint = nextVideoMatchParameters.getVideoMatchPointArrayList().get(i);
					result = interpolatePoint(previousPoint,nextPoint,dCurrentDifference,dTotalDifference);
					if(result == null) {
						bFlag = false;
						break;
					}
					else {
						videoMatchPointArrayList.add(result);
					}	
				}
				if(bFlag ==true) {
					videoMatchParametersDifference = new VideoMatchParameters();
					videoMatchParametersDifference.setMapMatchPointArrayList(mapMatchPointArrayList);
					videoMatchParametersDifference.setVideoMatchPointArrayList(videoMatchPointArrayList);
					// Heights, bounds and clip lists are taken unchanged from the previous key;
					// only the match points move.
					videoMatchParametersDifference.setObjectHeightArrayList(previousVideoMatchParameters.getObjectHeightArrayList());
					videoMatchParametersDifference.setVideoAlgorithm(parameterMode);
					videoMatchParametersDifference.setExtrinsicAlgorithm(extrinsicMode);
					
					// Intrinsics and both algorithm modes come from the manager, not from either
					// key.
					videoMatchParametersDifference.setCameraMatrix(cameraMatrix);
					videoMatchParametersDifference.setUseCustomIntrinsic(useCustomIntrinsic);	
					// The manager's rotation and translation are attached only when custom
					// extrinsics are on; otherwise the entry keeps what a new VideoMatchParameters
					// starts with.
					if(useCustomExtrinsic) {
						videoMatchParametersDifference.setUseCustomExtrinsic(useCustomExtrinsic);
						videoMatchParametersDifference.setRvecs(rvecs);	
						videoMatchParametersDifference.setTvecs(tvecs);						
					}									
					videoMatchParametersDifference.setTime(time);
					videoMatchParametersDifference.setCurrentFrame(currentFrame);
					videoMatchParametersDifference.setVideoTrueBounds(previousVideoMatchParameters.getVideoTrueBounds());
					videoMatchParametersDifference.setDefaultClipPoint2DS(previousVideoMatchParameters.getClipPoint2DS());	
					videoMatchParametersDifference.setInfluencedClipPoint2DS(previousVideoMatchParameters.getInfluencedClipPoint2DS());
					videoMatchParametersDifference.setVideoValidBounds(previousVideoMatchParameters.getVideoValidBounds());
					// reset runs last so the entry computes from all values set above.
					videoMatchParametersDifference.reset();
				}
				return videoMatchParametersDifference;
			}			
		}
		catch(Exception err) {	
		}
		return videoMatchParametersDifference;
	}
	/**
	 * Time-based counterpart of interpolateByFrame, using the fraction (time - previous time) /
	 * (next time - previous time), for example 50/200 for time 150 between keys at 100 and 300. It
	 * loops over the previous entry's map-point count, so a next key with fewer points throws and
	 * yields null. It sets no algorithm modes, camera matrix or extrinsics on the result.
	 */
	private VideoMatchParameters interpolateByTime(VideoMatchParameters previousVideoMatchParameters,VideoMatchParameters nextVideoMatchParameters,int time,int currentFrame) {
		VideoMatchParameters videoMatchParametersDifference = null;
		try {
			int iPreviousTime = previousVideoMatchParameters.getTime();
			int iNextTime = nextVideoMatchParameters.getTime();
			int dTotalDifference = iNextTime - iPreviousTime;			
			int dCurrentDifference = time - iPreviousTime;
			boolean bFlag =true;
			if(dTotalDifference == 0 || dCurrentDifference == 0) {
				return videoMatchParametersDifference;
			}
			else {
				ArrayList<Point2D>mapMatchPointArrayList = new ArrayList<Point2D>();
				ArrayList<Point2D>videoMatchPointArrayList = new ArrayList<Point2D>();
				for(int i=0;i< previousVideoMatchParameters.getMapMatchPointArrayList().size();i++) {
					Point2D previousPoint = previousVideoMatchParameters.getMapMatchPointArrayList().get(i);
					Point2D nextPoint = nextVideoMatchParameters.getMapMatchPointArrayList().get(i);
					Point2D result = interpolatePoint(previousPoint,nextPoint,dCurrentDifference,dTotalDifference);
					if(result == null) {
						bFlag = false;
						break;
					}
					else {
						mapMatchPointArrayList.add(result);
					}

					previousPoint = previousVideoMatchParameters.getVideoMatchPointArrayList().get(i);
					nextPoint = nextVideoMatchParameters.getVideoMatchPointArrayList().get(i);
					result = interpolatePoint(previousPoint,nextPoint,dCurrentDifference,dTotalDifference);
					if(result == null) {
						bFlag = false;
						break;
					}
					else {
						videoMatchPointArrayList.add(result);
					}
				}
				if(bFlag ==true) {
					videoMatchParametersDifference = new VideoMatchParameters();
					videoMatchParametersDifference.setMapMatchPointArrayList(mapMatchPointArrayList);
					videoMatchParametersDifference.setVideoMatchPointArrayList(videoMatchPointArrayList);
					videoMatchParametersDifference.setObjectHeightArrayList(previousVideoMatchParameters.getObjectHeightArrayList());
					videoMatchParametersDifference.setTime(time);
					videoMatchParametersDifference.setCurrentFrame(currentFrame);
					videoMatchParametersDifference.setVideoValidBounds(previousVideoMatchParameters.getVideoValidBounds());
					videoMatchParametersDifference.setVideoTrueBounds(previousVideoMatchParameters.getVideoTrueBounds());
					videoMatchParametersDifference.setDefaultClipPoint2DS(previousVideoMatchParameters.getClipPoint2DS());	
					videoMatchParametersDifference.setInfluencedClipPoint2DS(previousVideoMatchParameters.getInfluencedClipPoint2DS());
					videoMatchParametersDifference.reset();
				}
				return videoMatchParametersDifference;
			}			
		}
		catch(Exception err) {	
		}
		return videoMatchParametersDifference;
	}
	/**
	 * Computes previous + (next - previous) * current / total for x and y. The difference is a
	 * double, so the whole expression stays in floating point: previous (10, 20), next (30, 60),
	 * current 1 and total 4 give (15, 30). A null point returns null.
	 */
	private Point2D interpolatePoint(Point2D previousPoint,Point2D nextPoint,int dCurrentDifference,int dTotalDifference) {
		Point2D resultPoint =null;
		try {
			double x = previousPoint.getX() + (nextPoint.getX() - previousPoint.getX()) * dCurrentDifference/dTotalDifference;
			double y = previousPoint.getY() + (nextPoint.getY() - previousPoint.getY()) * dCurrentDifference/dTotalDifference;
			resultPoint = new Point2D(x,y);
		}
		catch(Exception err) {
		
		}
		return resultPoint;
	}
	/**
	 * Rebuilds the VideoParametersManager node from the current entries inside the record's stored
	 * Desktop document, keeping its other children. It writes the document back to the Location
	 * field as UTF-8, then writes the first entry's geometry as a region. Returns the serialized
	 * Desktop node, or an empty string when the dataset is null, the record is not found or an
	 * exception occurs before serialization.
	 */
	public String toXML() {
		String resultString ="";
		Recordset recordset = null;
		try {
			byte[] bytes =null;
			if (dataset != null) {
				recordset = ((DatasetVector) dataset).getRecordset(false, CursorType.DYNAMIC);
				if(recordset != null) {
					if (recordset.seekID(this.getRecordSetID())) {
						bytes = recordset.getLongBinary(Field_VideoLocation);
						Document xmlDocument = null;
						Element desktopNode = null;
						Element videoParametersManagerNode =null; 
						// Null bytes throw here into the outer catch, so nothing is saved and an
						// empty string is returned.
						String storedText = new String(bytes,StandardCharsets.UTF_8);
						if(!storedText.equals("NULL") && !isNullOrEmpty(storedText)) {
							xmlDocument =XmlObjectUtilities.stringToDocument(storedText);	
						}
						else {
							String emptyText = createEmptyDocumentXml();
							xmlDocument = XmlObjectUtilities.stringToDocument(emptyText);
						}
	
						// A root with another name is replaced by a new empty Desktop root, so its
						// content is not kept.
						desktopNode = xmlDocument.getDocumentElement();
						if (!desktopNode.getNodeName().equals("Desktop")) {
							desktopNode = xmlDocument.createElement("Desktop");
							desktopNode.setAttribute("xmlns", "http://www.vendor.example/desktop");
							xmlDocument.replaceChild(desktopNode, xmlDocument.getDocumentElement());
						}
						Element[] nodes = XmlObjectUtilities.getChildElementNodes(desktopNode);
						for(Element node : nodes) {
							if(node.getNodeName().equals("VideoParametersManager")) {
								videoParametersManagerNode =node;
								break;
							}
						}
						// Removing the old node keeps exactly one manager node, with the other
						// Desktop children left in place.
						if (videoParametersManagerNode != null) {
							desktopNode.removeChild(videoParametersManagerNode);
						}
						videoParametersManagerNode = xmlDocument.createElement("VideoParametersManager");	
						// ParameterList to assign in videoParametersManagerNode
						Element videoParametersNode =null;
						Element prjCoordSysNode =null;
						Element realTimeVideoNode =null;
						Element realTimeParameterPathNode =null;
						Element useCustomExtrinsicNode =null;
						Element rvecsNode0 = null;
						Element rvecsNode1 = null;
						Element rvecsNode2 = null;
						Element tvecsNode0 = null;
						Element tvecsNode1 = null;
						Element tvecsNode2 = null;
						Element useCustomIntrinsicNode =null;					
						Element fxNode = null;
						Element fyNode = null;
						Element cxNode = null;
						Element cyNode = null;
						Element extrinsicNode = null;
						Element parameterModeNode = null;
						Element timeNode = null;
						Element currentFrameNode = null;					
						Element geometeryNode =null;
						Element mapMatchPointsNode = null;
						Element videoBoundsNode =null;
						Element videoValidBoundsNode =null;
						Element videoClipBoundsNode = null;
						for(int i=0;i<parameterList.size();i++) {	
							videoParametersNode = xmlDocument.createElement("VideoMatchParameters");
							prjCoordSysNode = xmlDocument.createElement("PrjCoordSys");
							// Every entry gets the same manager-level projection; the NULL marker
							// is read back as no projection.
							if(this.coordSys != null) {
								prjCoordSysNode.setAttribute("PrjCoordSysValue", this.coordSys.toXML());
							}
							else {
								prjCoordSysNode.setAttribute("PrjCoordSysValue", "NULL");
							}
							
							realTimeVideoNode = xmlDocument.createElement("RealTimeVideo");
							realTimeVideoNode.setAttribute("RealTimeVideoValue",String.valueOf(parameterList.get(i).isRealTimeVideo()));
							// The path element is built, and later appended, under the same
							// reference comparison with the empty literal as in the setter.
							if(this.realTimeParameterPath != ""){
								realTimeParameterPathNode = xmlDocument.createElement("RealTimeVideoParameterPath");
								realTimeParameterPathNode.setAttribute("RealTimeVideoParameterPathValue", this.realTimeParameterPath);
							}							
							useCustomExtrinsicNode =xmlDocument.createElement("UseCustomExtrinsic");
							useCustomExtrinsicNode.setAttribute("UseCustomExtrinsicValue", String.valueOf(parameterList.get(i).isUseCustomExtrinsic()));
							if(parameterList.get(i).getRvecs() != null) {
								rvecsNode0 =xmlDocument.createElement("Rvecs0");
								rvecsNode1 =xmlDocument.createElement("Rvecs1");
								rvecsNode2 =xmlDocument.createElement("Rvecs2");
								rvecsNode0.setAttribute("Rvecs0Value",String.valueOf(parameterList.get(i).getRvecs().get(0, 0)[0]));
								rvecsNode1.setAttribute("Rvecs1Value",String.valueOf(parameterList.get(i).getRvecs().get(1, 0)[0]));
								rvecsNode2.setAttribute("Rvecs2Value",String.valueOf(parameterList.get(i).getRvecs().get(2, 0)[0]));
							}
							if(parameterList.get(i).getTvecs() != null) {
								tvecsNode0 =xmlDocument.createElement("Tvecs0");
								tvecsNode1 =xmlDocument.createElement("Tvecs1");
								tvecsNode2 =xmlDocument.createElement("Tvecs2");
								tvecsNode0.setAttribute("Tvecs0Value",String.valueOf(parameterList.get(i).getTvecs().get(0, 0)[0]));
								tvecsNode1.setAttribute("Tvecs1Value",String.valueOf(parameterList.get(i).getTvecs().get(1, 0)[0]));
								tvecsNode2.setAttribute("Tvecs2Value",String.valueOf(parameterList.get(i).getTvecs().get(2, 0)[0]));
							}
							useCustomIntrinsicNode =xmlDocument.createElement("UseCustomIntrinsic");
							useCustomIntrinsicNode.setAttribute("UseCustomIntrinsicValue", String.valueOf(parameterList.get(i).isUseCustomIntrinsic()));						
							fxNode =xmlDocument.createElement("Fx");
							fyNode =xmlDocument.createElement("Fy");
							cxNode =xmlDocument.createElement("Cx");
							cyNode =xmlDocument.createElement("Cy");
							// A null matrix is stored as zeros, which loading turns back into a
							// zero matrix with 1 at (2,2).
							if(parameterList.get(i).getCameraMatrix() == null) {
								fxNode.setAttribute("FxValue", String.valueOf(0));
								fyNode.setAttribute("FyValue", String.valueOf(0));
								cxNode.setAttribute("CxValue", String.valueOf(0));
								cyNode.setAttribute("CyValue", String.valueOf(0));
							}
							else {
								fxNode.setAttribute("FxValue", String.valueOf(parameterList.get(i).getCameraMatrix().get(0,0)[0]));
								fyNode.setAttribute("FyValue", String.valueOf(parameterList.get(i).getCameraMatrix().get(1,1)[0]));
								cxNode.setAttribute("CxValue", String.valueOf(parameterList.get(i).getCameraMatrix().get(0,2)[0]));
								cyNode.setAttribute("CyValue", String.valueOf(parameterList.get(i).getCameraMatrix().get(1,2)[0]));
							}						
							extrinsicNode =xmlDocument.createElement("ExtrinsicMode");
							extrinsicNode.setAttribute("ExtrinsicModeValue", String.valueOf(parameterList.get(i).getExtrinsicAlgorithm()));
							parameterModeNode =xmlDocument.createElement("ParameterMode");
							parameterModeNode.setAttribute("ParameterModeValue", String.valueOf(parameterList.get(i).getVideoAlgorithm()));
							timeNode =xmlDocument.createElement("Time");
							timeNode.setAttribute("TimeValue", String.valueOf(parameterList.get(i).getTime()));
							currentFrameNode = xmlDocument.createElement("CurrentFrame");
							currentFrameNode.setAttribute("CurrentFrameValue", String.valueOf(parameterList.get(i).getCurrentFrame()));
							try {
								// One PointNx and PointNy pair per geometry point, numbered from
								// 1; loading reads only Point1 to Point4.
								geometeryNode = xmlDocument.createElement("Geometery");
								for(int j=0; j<parameterList.get(i).getGeometeryPointArrayList().size();j++) {
									geometeryNode.setAttribute("Point"+(j+1)+"x",String.valueOf(parameterList.get(i).getGeometeryPointArrayList().get(j).getX()));
									geometeryNode.setAttribute("Point"+(j+1)+"y",String.valueOf(parameterList.get(i).getGeometeryPointArrayList().get(j).getY()));
								}
							}
							catch(Exception err) {
								
							}

							mapMatchPointsNode = xmlDocument.createElement("MatchPoints");
							try {	
								// The size is written first, so if a shorter video-point or height
								// list throws, the element keeps the size and the pairs written so
								// far, and loading stops at the first missing attribute.
								mapMatchPointsNode.setAttribute("MatchPointsSize",String.valueOf(parameterList.get(i).getMapMatchPointArrayList().size()));
								for(int j=0; j<parameterList.get(i).getMapMatchPointArrayList().size();j++) {
									mapMatchPointsNode.setAttribute("MapPoint"+(j+1)+"x",String.valueOf(parameterList.get(i).getMapMatchPointArrayList().get(j).getX()));
									mapMatchPointsNode.setAttribute("MapPoint"+(j+1)+"y",String.valueOf(parameterList.get(i).getMapMatchPointArrayList().get(j).getY()));
									mapMatchPointsNode.setAttribute("VideoPoint"+(j+1)+"x",String.valueOf(parameterList.get(i).getVideoMatchPointArrayList().get(j).getX()));
									mapMatchPointsNode.setAttribute("VideoPoint"+(j+1)+"y",String.valueOf(parameterList.get(i).getVideoMatchPointArrayList().get(j).getY()));							
									mapMatchPointsNode.setAttribute("Height"+(j+1),String.valueOf(parameterList.get(i).getObjectHeightArrayList().get(j)));
								}
							}
							catch(Exception err) {
								
							}							
							
							videoBoundsNode = xmlDocument.createElement("VideoBounds");
							// A null bounds rectangle throws outside any inner catch and aborts
							// the whole save.
							videoBoundsNode.setAttribute("VideoBoundx",String.valueOf(parameterList.get(i).getVideoTrueBounds().getX()));
							videoBoundsNode.setAttribute("VideoBoundy",String.valueOf(parameterList.get(i).getVideoTrueBounds().getY()));
							videoBoundsNode.setAttribute("VideoBoundWidth",String.valueOf(parameterList.get(i).getVideoTrueBounds().getWidth()));
							videoBoundsNode.setAttribute("VideoBoundHeight",String.valueOf(parameterList.get(i).getVideoTrueBounds().getHeight()));
							
							videoValidBoundsNode=xmlDocument.createElement("VideoValidBounds");
							videoValidBoundsNode.setAttribute("VideoValidBoundx",String.valueOf(parameterList.get(i).getVideoValidBounds().getX()));
							videoValidBoundsNode.setAttribute("VideoValidBoundy",String.valueOf(parameterList.get(i).getVideoValidBounds().getY()));
							videoValidBoundsNode.setAttribute("VideoValidBoundWidth",String.valueOf(parameterList.get(i).getVideoValidBounds().getWidth()));
							videoValidBoundsNode.setAttribute("VideoValidBoundHeight",String.valueOf(parameterList.get(i).getVideoValidBounds().getHeight()));
							
							videoClipBoundsNode =xmlDocument.createElement("VideoClipBounds");
							String clipPath = "";
							// Only lists of more than two points are saved, each point written as
							// x,y; including the last, so (0,0), (100,0), (100,50) give
							// 0.0,0.0;100.0,0.0;100.0,50.0;. Shorter lists save an empty string,
							// which loads back as no clip.
							if(parameterList.get(i).getClipPoint2DS() != null && parameterList.get(i).getClipPoint2DS().size() > 2) {
								ArrayList<Point2D> clipPoints = parameterList.get(i).getClipPoint2DS();
								for(int ipoint = 0;ipoint<clipPoints.size()-1;ipoint++) {
									clipPath += clipPoints.get(ipoint).getX()+","+clipPoints.get(ipoint).getY()+";";
								}
								clipPath += clipPoints.get(clipPoints.size()-1).getX()+","+clipPoints.get(clipPoints.size()-1).getY()+";";
							}							
							videoClipBoundsNode.setAttribute("ClipBounds",clipPath);
							
							// Child order is fixed here, but loading matches children by name and
							// does not depend on it.
							videoParametersNode.appendChild(prjCoordSysNode);
							videoParametersNode.appendChild(parameterModeNode);
							videoParametersNode.appendChild(realTimeVideoNode);
							if(this.realTimeParameterPath != "") {
								videoParametersNode.appendChild(realTimeParameterPathNode);
							}
							videoParametersNode.appendChild(useCustomExtrinsicNode);
							if(rvecsNode0 != null) {
								videoParametersNode.appendChild(rvecsNode0);
								videoParametersNode.appendChild(rvecsNode1);
								videoParametersNode.appendChild(rvecsNode2);
								videoParametersNode.appendChild(tvecsNode0);
								videoParametersNode.appendChild(tvecsNode1);
								videoParametersNode.appendChild(tvecsNode2);
							}
							videoParametersNode.appendChild(useCustomIntrinsicNode);
							videoParametersNode.appendChild(fxNode);
							videoParametersNode.appendChild(fyNode);
							videoParametersNode.appendChild(cxNode);
							videoParametersNode.appendChild(cyNode);
							videoParametersNode.appendChild(extrinsicNode);						
							videoParametersNode.appendChild(timeNode);
							videoParametersNode.appendChild(currentFrameNode);
							videoParametersNode.appendChild(geometeryNode);	
							videoParametersNode.appendChild(mapMatchPointsNode);
							videoParametersNode.appendChild(videoBoundsNode);
							videoParametersNode.appendChild(videoValidBoundsNode);
							videoParametersNode.appendChild(videoClipBoundsNode);
							videoParametersManagerNode.appendChild(videoParametersNode);																							
						}						
						desktopNode.appendChild(videoParametersManagerNode);
						// The string returned and stored is the Desktop element alone, serialized
						// by XmlObjectUtilities.
						resultString = XmlObjectUtilities.nodeToString(desktopNode);									
						// The XML is committed by its own update before the geometry edit, so a
						// failure while building the region leaves the parameters saved.
						recordset.edit();
						byte[] textureCodeBytes = resultString.getBytes(StandardCharsets.UTF_8);
						recordset.setFieldValue(Field_VideoLocation,textureCodeBytes);		
						recordset.update();
						recordset.edit();
						GeoRegion georegion =new GeoRegion();
						Point2Ds point2Ds =new Point2Ds();
						// Geometry comes from the first entry only and stops at its first null
						// point; an empty entry list throws here after the XML is already saved,
						// and the XML string is still returned.
						if(parameterList.get(0).getGeometeryPointArrayList() != null) {
							for(int i=0;i<parameterList.get(0).getGeometeryPointArrayList().size();i++) {
								if(parameterList.get(0).getGeometeryPointArrayList().get(i) != null) {
									point2Ds.add(parameterList.get(0).getGeometeryPointArrayList().get(i));
								}
								else {
									break;
								}
							}
						}					
						// A region needs at least three points; with fewer, no geometry is
						// written.
						if(point2Ds.getCount() >= 3) {
							georegion.addPart(point2Ds);
							recordset.setGeometry(georegion);
							recordset.update();
						}	
						((DatasetVector) dataset).computeBounds();
					}
					// releaseRecordset returns null, so this assignment makes the release in
					// finally a no-op on the normal path; on an exception, the finally call does
					// the disposal.
					recordset = releaseRecordset(recordset);					
				}							
			}			
		}		
		catch (Exception err) {			
		} 
		finally {
			releaseRecordset(recordset);
		}
		return resultString;
	}
	/**
	 * Disposes a non-null recordset and returns null so callers can clear their own variable with
	 * the result; setting the parameter to null has no effect on the caller.
	 */
	public static Recordset releaseRecordset(Recordset recordset) {
		if (recordset != null) {
			recordset.dispose();
			recordset =null;
		}
		return recordset;
	}
	/**
	 * Builds a document whose root is an empty Desktop element with the same namespace attribute
	 * toXML uses, returning it as text so toXML can parse it like stored content.
	 */
	private String createEmptyDocumentXml() {		
		Document xmlDocument = XmlObjectUtilities.getEmptyDocument();
		Element desktopNode = xmlDocument.createElement("Desktop");
		desktopNode.setAttribute("xmlns", "http://www.vendor.example/desktop");
		xmlDocument.appendChild(desktopNode);		
		return XmlObjectUtilities.nodeToString(desktopNode);
	}
	/**
	 * Returns the last entry in list order whose frame is at most currentFrame, scanning the whole
	 * list with no early stop and no interpolation. Geometry is written only when the result is a
	 * different object from the previous call's, saving a record write for every frame that stays
	 * within the same key; a null result is cached the same way.
	 */
	public VideoMatchParameters getVideoMatchParameterFrameWise(int currentFrame) {
		VideoMatchParameters videoMatchParameters = null;
		try {
			for(int i = 0;i<parameterList.size();i++) {
				if(parameterList.get(i).getCurrentFrame() <= currentFrame) {
					videoMatchParameters = parameterList.get(i);
				}				
			}	
			if(videoMatchParameters != currentFrameParameters) {
				saveGeometry(videoMatchParameters);
				currentFrameParameters = videoMatchParameters;
			}
		}
		catch(Exception err) {
			
		}
		return videoMatchParameters;
	}
	/**
	 * Opens the record by id and replaces its geometry with a region built from the entry's
	 * non-null geometry points, then recomputes the dataset bounds. Unlike toXML, one point is
	 * enough here, and an empty list leaves the geometry unchanged. The recordset is disposed on
	 * every path.
	 */
	private void saveGeometry(VideoMatchParameters videoMatchParameters) {
 		Recordset recordset = null;
 		try {
 			if(dataset != null) {
 				recordset = ((DatasetVector) this.dataset).getRecordset(false, CursorType.DYNAMIC);
 				if((recordset != null)) {
 					if(recordset.seekID(this.recordSetId)) {
 						recordset.edit();
 						GeoRegion georegion =new GeoRegion();
						Point2Ds point2Ds =new Point2Ds();
						for(int i=0;i<videoMatchParameters.getGeometeryPointArrayList().size();i++) {
							if(videoMatchParameters.getGeometeryPointArrayList().get(i) != null) {
								point2Ds.add(videoMatchParameters.getGeometeryPointArrayList().get(i));
							}
						}
						if(point2Ds.getCount() != 0) {
							georegion.addPart(point2Ds);							
							recordset.setGeometry(georegion);
							recordset.update();
							((DatasetVector) this.dataset).computeBounds();
	 					}
 					}
 					recordset = releaseRecordset(recordset);
 				}
 			}		
 		}
 		catch(Exception err) {
 			
 		}
 		finally {
 			releaseRecordset(recordset);
 		}
	}
	/**
	 * Returns the geometry point list of the smart lookup's entry, with the same side effects as
	 * that lookup: the real-time file reload and the geometry write.
	 */
	public ArrayList<Point2D> getGeometryPointsArrayFrameWise(int currentTime,int currentFrame) {
		 ArrayList<Point2D>geometeryPointsArrayList =null;
		try {
			 VideoMatchParameters videoMatchParameters = getSmartVideoMatchParameterFrameWise(currentTime, currentFrame);
			 if(videoMatchParameters != null) {
				 geometeryPointsArrayList = videoMatchParameters.getGeometeryPointArrayList();
			 }			 
		}
		catch(Exception err) {
			
		}
		return geometeryPointsArrayList;
	}
	/**
	 * Recomputes the center on the entry returned by the smart lookup, which may be a stored key,
	 * before reading it; null when the lookup gives null.
	 */
	public Point2D getCenterPointFrameWise(int currentTime,int currentFrame) {
		 Point2D centerPoint = null;
		try {
			 VideoMatchParameters videoMatchParameters = getSmartVideoMatchParameterFrameWise(currentTime, currentFrame);
			 if(videoMatchParameters != null) {
				 videoMatchParameters.reCalculateCenterPoint();
				 centerPoint = videoMatchParameters.getCenterPoint();
			 }			 
		}
		catch(Exception err) {
			
		}
		return centerPoint;
	}
	/**
	 * Builds rotation matrices about x, y and z from theta[0], theta[1] and theta[2] in radians,
	 * multiplies them as Rz * Ry * Rx, and returns the 3x1 Rodrigues vector of the product, not
	 * the matrix. For example, theta {0, 0, pi/2} gives about (0, 0, pi/2). theta needs at least
	 * three values, and on failure the returned Mat is left unfilled.
	 */
	public Mat eulerAnglesToRotationalMatrix(double[] theta){
		Mat result = new Mat(3, 1, CvType.CV_64FC1);
		try {
			Mat tempResult = new Mat();
			// Calculate rotation about x axis
	        Mat R_x = new Mat(3, 3, CvType.CV_64FC1);
	        // Each single-value put writes one cell of a matrix that is not zero-filled, so all
	        // nine cells are set.
	        R_x.put(0, 0, 1);
	        R_x.put(0, 1, 0);
	        R_x.put(0, 2, 0);
	        R_x.put(1, 0, 0);
	        R_x.put(1, 1, Math.cos(theta[0]));
	        R_x.put(1, 2, -1 * Math.sin(theta[0]));
	        R_x.put(2, 0, 0);
	        R_x.put(2, 1, Math.sin(theta[0]));
	        R_x.put(2, 2, Math.cos(theta[0]));
	        // Calculate rotation about y axis
	        Mat R_y = new Mat(3, 3, CvType.CV_64FC1);
	        R_y.put(0, 0, Math.cos(theta[1]));
	        R_y.put(0, 1, 0);
	        R_y.put(0, 2, Math.sin(theta[1]));
	        R_y.put(1, 0, 0);
	        R_y.put(1, 1, 1);
	        R_y.put(1, 2, 0);
	        R_y.put(2, 0, -1 * Math.sin(theta[1]));
	        R_y.put(2, 1, 0);
	        R_y.put(2, 2, Math.cos(theta[1]));
	        // Calculate rotation about z axis
	        Mat R_z = new Mat(3, 3, CvType.CV_64FC1);
	        R_z.put(0, 0, Math.cos(theta[2]));
	        R_z.put(0, 1, -1 * Math.sin(theta[2]));
	        R_z.put(0, 2, 0);
	        R_z.put(1, 0, Math.sin(theta[2]));
	        R_z.put(1, 1, Math.cos(theta[2]));
	        R_z.put(1, 2, 0);
	        R_z.put(2, 0, 0);
	        R_z.put(2, 1, 0);
	        R_z.put(2, 2, 1);
	        // Combined rotation matrix 
	        Core.gemm(R_z,R_y,1,new Mat(),0,tempResult);
	        Core.gemm(tempResult,R_x,1,new Mat(),0,tempResult);
	        Calib3d.Rodrigues(tempResult, result);
	        return result;
		}
		catch(Exception err) {
			
		}
		 return result;
    }
	/**
	 * Converts a Rodrigues vector to a rotation matrix and extracts x, y and z angles matching the
	 * Rz * Ry * Rx order of eulerAnglesToRotationalMatrix. sy, the length of the first column's
	 * top two values, equals |cos y|; below 1e-6 the pitch is near plus or minus 90 degrees, x and
	 * z cannot be separated, and z is fixed at 0. For (0, 0, pi/2), r00 = 0 and r10 = 1, so sy =
	 * 1, giving x = 0, y = 0 and z = pi/2. A failure returns three zeros.
	 */
	public double[] rotationalMatrixToEulerAngles(Mat rvecs) {
		  double[] angles = new double[3];
		try {
			  Mat rotationMatrix =new Mat(3, 3, CvType.CV_64FC1);
			  Calib3d.Rodrigues(rvecs, rotationMatrix);
			  double sy = Math.sqrt(rotationMatrix.get(0,0)[0] * rotationMatrix.get(0,0)[0] +  rotationMatrix.get(1,0)[0] * rotationMatrix.get(1,0)[0] );
			  boolean singular = false;
			    if(sy < 1e-6) {
			    	singular = true;
			    }
			    double x, y, z;
			    if (!singular) {
			        x = Math.atan2(rotationMatrix.get(2,1)[0] , rotationMatrix.get(2,2)[0]);
			        y = Math.atan2(-1 * rotationMatrix.get(2,0)[0], sy);
			        z = Math.atan2(rotationMatrix.get(1,0)[0], rotationMatrix.get(0,0)[0]);
			    } else {
			        x = Math.atan2(-1 * rotationMatrix.get(1,2)[0], rotationMatrix.get(1,1)[0]);
			        y = Math.atan2(-1 * rotationMatrix.get(2,0)[0], sy);
			        z = 0;
			    }
			    // The returned angles are in radians.
			    angles[0] = x;
			    angles[1] = y;
			    angles[2] = z;
		}
		catch(Exception err) {			
		}
		return angles;
	} 
	/**
	 * Computes the translation t = -R * C for a camera at position C with rotation vector rvecs; a
	 * zero rotation vector and C (1, 2, 3) give (-1, -2, -3). Core.multiply writes into coord, so
	 * the caller's Mat is negated in place. On failure an empty Mat is returned.
	 */
	public Mat coordinateToTranslationMatrix(Mat coord,Mat rvecs) {
		Mat tvecs= new Mat();
		try {
			Mat rotationMatrix =new Mat(3, 3, CvType.CV_64FC1);
			Calib3d.Rodrigues(rvecs, rotationMatrix);
			Core.multiply(coord, new Scalar(-1), coord);
			Core.gemm(rotationMatrix, coord, 1, new Mat(), 0, tvecs);
		}
		catch(Exception err) {			
		}
		return tvecs;
	}	
	/**
	 * Inverse of coordinateToTranslationMatrix, C = -R^-1 * t, so a zero rotation vector and t
	 * (-1, -2, -3) give (1, 2, 3). Unlike that method it leaves its inputs unchanged, and it
	 * returns null if the Rodrigues conversion or the inverse fails.
	 */
	public Mat translationMatrixToCoordinates(Mat tvecs,Mat rvecs) {
		Mat cameraCoordinates= null;
		try {
			Mat rotationMatrix =new Mat(3, 3, CvType.CV_64FC1);
			Calib3d.Rodrigues(rvecs, rotationMatrix);
			Mat inverseRotationMatrix = rotationMatrix.inv();
			cameraCoordinates = new Mat();
			Core.gemm(inverseRotationMatrix, tvecs, 1, new Mat(), 0, cameraCoordinates);
			Core.multiply(cameraCoordinates, new Scalar(-1), cameraCoordinates);
		}
		catch(Exception err) {			
		}
		return cameraCoordinates;
	}
}
