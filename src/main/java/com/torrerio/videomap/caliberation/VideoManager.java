/*
 * Manages one video record of a vector dataset. Its parameters, camera parameter source, terrain
 * data and start and end times are read from the record through VideoToolKit, either at
 * construction or from the record a recordset cursor points at. Changes to the three parameter
 * parts are tracked by those parts themselves, and save writes only the modified ones back under a
 * dynamic cursor. The times are written to the dataset as soon as they are set. The class also
 * maps geometries from video pixel space to spatial coordinates with the calibration model valid
 * at a given time, and rotationVideo derives a temporary pin-hole camera from pan, tilt and zoom
 * changes.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoLine3D;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.GeoRegion3D;
import com.torrerio.data.GeoText;
import com.torrerio.data.Geometry;
import com.torrerio.data.Geometry3D;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.Point3D;
import com.torrerio.data.Point3Ds;
import com.torrerio.data.Recordset;
import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.nio.charset.StandardCharsets;
import java.util.Date;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * \~chinese
 * @brief 视频管理类，用于管理数据集中某条记录对应的视频，可读取和保存其视频参数、时间等信息。
 */
/**
 * \~english
 * @brief Video management. Manages the video of a dataset record, including reading and saving its video parameters and times.
 */
public class VideoManager {

    /**
     * Together with id, this identifies the record that save and the time setters write to; both
     * are taken from the recordset during loading.
     */
    private Dataset dataset;
    /**
     * Stays -1 only until loading runs; both constructors overwrite it with the record's ID.
     */
    private int id = -1;
    private String address;
    private VideoParameters videoParameters;

    /**
     * These default instances are replaced during loading by whatever VideoToolKit returns for the
     * record.
     */
    private CameraParameterSource cameraParameterSource = new CameraParameterSource();
    private TerrainData terrainData = new TerrainData();

    /**
     * The times are not covered by isModified, because their setters persist them at once rather
     * than waiting for save.
     */
    private Date startTime;
    private Date endTime;

    /**
     * \~chinese
     * @brief Video Manager 构造函数。
     * @param  recordset 包含视频信息的Recordset。
     */
    /**
     * \~english
     * @brief Video Manager constructor.
     * @param  recordset Recordset that contain video information.
     */
    public VideoManager(Recordset recordset){
        // Binds the manager to the record the given cursor currently points at, because dataset
        // and id are both read from the recordset.
        loadFromRecordset(recordset);
    }
    /**
     * \~chinese
     * @brief VideoManager构造函数。通过视频数据集以及对应记录的ID构造视频管理。
     * @param dataset  视频数据集。
     * @param id  视频对应记录的ID。
     */
    /**
     * \~english
     * @brief VideoManager Constructor.
     * @param dataset Video Dataset.
     * @param id ID of video records.
     */
    public VideoManager(Dataset dataset, int id){
        // Opens its own recordset for the lookup, so the caller keeps no cursor open.
        loadFromDataset(dataset, id);
    }

    private void loadFromDataset(Dataset dataset, int id) {
        // The cast requires a vector dataset. A STATIC cursor is enough here because the record is
        // only read.
        Recordset recordset = ((DatasetVector) dataset).getRecordset(false, CursorType.STATIC);
        recordset.seekID(id);
        loadFromRecordset(recordset);
        // All values are copied out in loadFromRecordset before this disposal, so the fields do
        // not depend on the cursor afterwards.
        recordset.dispose();
    }

    private void loadFromRecordset(Recordset recordset) {
        this.dataset = recordset.getDataset();
        this.id = recordset.getID();

        // The manager itself is passed along with the recordset when the video parameters are
        // read.
        this.videoParameters = VideoToolKit.getVideoParameters(recordset, this);
        this.address = VideoToolKit.getVideoAddress(recordset);

        this.cameraParameterSource = VideoToolKit.getCameraParameterSource(recordset);
        this.terrainData = VideoToolKit.getTerrainData(recordset);

        this.startTime = VideoToolKit.getStartTime(recordset);
        this.endTime = VideoToolKit.getEndTime(recordset);
    }

    /**
     * @brief Video Dataset.
     */
    public Dataset getDataset() {
        return dataset;
    }

    /**
     * @brief ID of Video Records.
     */
    public int getId() {
        return id;
    }

    /**
     * \~chinese @brief 实时视频地址。
     */
    /**
     * \~english @brief Real-time vidoe address.
     */
    public String getAddress() {
        return address;
    }

    /**
     * \~chinese
     * @brief  获取视频参数。
     * @return 视频参数。
     */
    /**
     * \~english
     * @brief  Get Video Parameters.
     * @return Video Parameters.
     */
    public VideoParameters getVideoParameters() {
        return videoParameters;
    }

    /**
     * \~chinese
     * @brief  获取相机参数源。
     * @return 相机参数源。
     */
    /**
     * \~english
     * @brief  Get Camera Parameter Source.
     * @return Camera Parameter Source.
     */
    public CameraParameterSource getCameraParameterSource() {
        return this.cameraParameterSource;
    }

    /**
     * \~chinese
     * @brief  获取地形数据。
     * @return 地形数据。
     */
    /**
     * \~english
     * @brief  Get Terrain Data.
     * @return Terrain Data.
     */
    public TerrainData getTerrainData() {
        return this.terrainData;
    }

    /**
     * \~chinese @brief 视频开始时间。
     */
    /**
     * \~english @brief Video Start time.
     */
    public Date getStartTime() {
        return startTime;
    }

    /**
     * \~chinese
     * @brief 设置视频开始时间
     * @param startTime 视频开始时间。
     */
    /**
     * \~english
     * @brief Set start time of video.
     * @param startTime  start time of video.
     */
    public void setStartTime(Date startTime) {
        this.startTime = startTime;
        // Writes straight to the stored record identified by dataset and id, so save does not need
        // to be called for the start time.
        VideoToolKit.setStartTime(dataset, id, startTime);
    }

    /**
     * \~chinese @brief 视频结束时间。
     */
    /**
     * \~english @brief Video End time.
     */
    public Date getEndTime() {
        return this.endTime;
    }

    /**
     * \~chinese
     * @brief 设置视频结束时间
     * @param endTime 视频结束时间。
     */
    /**
     * \~english
     * @brief Set end time of video.
     * @param endTime  end time of video.
     */
    public void setEndTime(Date endTime) {
        this.endTime = endTime;
        // Like setStartTime, this persists immediately, independent of the modified flags.
        VideoToolKit.setEndTime(dataset, id, endTime);
    }

    public boolean isModified() {
        // Aggregates only the three parameter parts; changing a time never makes the manager
        // report as modified.
        return videoParameters.isModified() || cameraParameterSource.isModified() || terrainData.isModified();
    }

    public void setModified(boolean modified) {
        // Only clearing is forwarded to the parts. setModified(true) does nothing, so the manager
        // can be marked modified only through the parts themselves.
        if (!modified) {
            videoParameters.setModified(false);
            cameraParameterSource.setModified(false);
            terrainData.setModified(false);
        }
    }

    public void build() {
        // Delegates to VideoToolKit with the current video parameters; no record is read or
        // written here.
        VideoToolKit.build(videoParameters);
    }

    public boolean save() {
        // With nothing modified, returns true without opening the dataset. Save does not clear the
        // flags afterwards, so callers use setModified(false) for that.
        if (!isModified()) {
            return true;
        }

        // A manager with no dataset cannot be saved and reports false.
        if (dataset != null) {
            DatasetVector datasetVector = (DatasetVector)dataset;
            // The binary field is added to the schema only when this part actually has data to
            // write and the field does not exist yet. The same rule applies to TerrainData below.
            if(cameraParameterSource.isModified() && datasetVector.getFieldInfos().get("CameraParameterSource") == null){
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setName("CameraParameterSource");
                fieldInfo.setCaption("CameraParameterSource");
                fieldInfo.setType(FieldType.LONGBINARY);
                datasetVector.getFieldInfos().add(fieldInfo);
            }

            if(terrainData.isModified() && datasetVector.getFieldInfos().get("TerrainData") == null){
                FieldInfo fieldInfo = new FieldInfo();
                fieldInfo.setName("TerrainData");
                fieldInfo.setCaption("TerrainData");
                fieldInfo.setType(FieldType.LONGBINARY);
                datasetVector.getFieldInfos().add(fieldInfo);
            }

            // A DYNAMIC cursor is opened because the record is edited and updated, unlike the
            // STATIC one used for loading.
            Recordset recordset = ((DatasetVector) dataset).getRecordset(false, CursorType.DYNAMIC);

            boolean updateResult = false;
            // If the ID is not found, no edit is attempted, updateResult stays false, and the
            // recordset is still disposed below.
            if (recordset.seekID(id)) {
                recordset.edit();

                if (videoParameters.isModified()) {
                    // Rewrites the VideoParameters XML. The record geometry and CameraLocation are
                    // then recomputed from the first parameter, so they follow only that entry.
                    writeVideoParameters(recordset);


                    VideoParameter firstVideoParameter = videoParameters.getFirstVideoParameter();
                    if(firstVideoParameter != null) {
                        // The existing geometry is kept when no bounds can be computed.
                        GeoRegion geoRegion = VideoToolKit.calculateSpatialBounds(firstVideoParameter);
                        if(geoRegion != null){
                            recordset.setGeometry(geoRegion);
                        }

                        CameraLocation cameraLocation = VideoToolKit.getCameraLocation(firstVideoParameter);
                        if(cameraLocation != null){
                            // CameraLocation is stored as its XML text encoded in UTF-8.
                            recordset.setFieldValue("CameraLocation", cameraLocation.toXML().getBytes(StandardCharsets.UTF_8));
                        }
                    }
                }

                if (cameraParameterSource.isModified()) {
                    recordset.setFieldValue("CameraParameterSource", cameraParameterSource.toBytes());
                }

                if (terrainData.isModified()) {
                    recordset.setFieldValue("TerrainData", terrainData.toBytes());
                }

                // The result of update is what save returns when the record was found.
                updateResult = recordset.update();
            }
            recordset.dispose();

            return updateResult;
        }

        return false;
    }

    private void writeVideoParameters(Recordset recordset) {
        // The existing field content is read first so that any other children of the root element
        // survive the rewrite.
        byte[] longBinary = recordset.getLongBinary("VideoParameters");
        String parameters = new String(longBinary, StandardCharsets.UTF_8);

        org.w3c.dom.Document document = null;
        // An empty field, or one holding the literal text NULL, is treated as having no document,
        // and a fresh one is built from VideoToolKit's template.
        if (parameters.isEmpty() || parameters.equals("NULL")) {
            String doc = VideoToolKit.initHyperLinkXml();
            document = XmlObjectUtilities.stringToDocument(doc);
        } else {
            document = XmlObjectUtilities.stringToDocument(parameters);
        }

        Element parentNode = document.getDocumentElement();
        // If the root is not Desktop, a new Desktop element takes its place in the document.
        if (!parentNode.getNodeName().equals("Desktop")) {
            parentNode = document.createElement("Desktop");
            parentNode.setAttribute("xmlns", "http://www.torrerio.com.cn/desktop");
            // Replacing the root discards the old root together with all of its children.
            document.replaceChild(parentNode, document.getDocumentElement());
        }

        Element videoParametersNode = null;
        Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(parentNode);
        // Only the first VideoParameters child is taken. Any later child with the same name is
        // left in place.
        for (Element childElementNode : childElementNodes) {
            if (childElementNode.getNodeName().equals("VideoParameters")) {
                videoParametersNode = childElementNode;
                break;
            }
        }

        if (videoParametersNode != null) {
            // The old node is removed rather than edited, so the stored XML reflects only the
            // current videoParameters. The new node is appended as the last child of the root.
            parentNode.removeChild(videoParametersNode);
        }

        videoParametersNode = document.createElement("VideoParameters");
        videoParameters.toXML(document, videoParametersNode);
        parentNode.appendChild(videoParametersNode);

        // The root element, not the whole document object, is serialized and stored as UTF-8
        // bytes.
        recordset.setFieldValue("VideoParameters", XmlObjectUtilities.nodeToString(parentNode).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * \~chinese
     * @brief 视频像素坐标系转空间坐标系。
     * @param videoObject  地理对象，该地理对象需要处于视频坐标系下。
     * @param time 视频时间。
     * @param videoHeight 视频高。
     * @return 地理对象，该地理对象在空间坐标系下。
     */
    /**
     * \~english
     * @brief Convert video pixel coordinate system to spatial coordinate system.
     * @param videoObject  Geometry. In this situation, geometry should in video pixel coordinate system.
     * @param time Video time.
     * @param videoHeight Video Height.
     * @return Geometry in spatial coordinate system.
     */
    public Geometry toSpatialCoordinateInverted(Geometry videoObject, double time,double videoHeight){
        // Null is returned when there are no parameters, when no parameter applies to the given
        // time, or when the geometry type has no branch below.
        Geometry geometry = null;
        VideoParameters videoParameters = getVideoParameters();
        if(videoParameters == null){
            return geometry;
        }

        // The parameter chosen for the time supplies the calibration model used for every point of
        // this geometry.
        VideoParameter videoParameter = videoParameters.get(time);
        if (videoParameter != null) {

            if(videoObject instanceof GeoPoint){
                geometry = new GeoPoint();

                if(videoObject.getStyle() != null){
                    geometry.setStyle(videoObject.getStyle());
                }

                Point3D point = null;
                // Pixel coordinates go through toPixelPoint, which flips y against videoHeight and
                // truncates to integers. If the model returns null, the new point's coordinates
                // are left unset.
                point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(videoObject.getInnerPoint(),videoHeight));
                if(point != null){
                    ((GeoPoint)geometry).setX(point.getX());
                    ((GeoPoint)geometry).setY(point.getY());
                }
            } else if (videoObject instanceof GeoText) {
                // The text is built by copying the source, so only its inner point is then moved
                // to the spatial position.
                geometry = new GeoText((GeoText) videoObject);
                Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(videoObject.getInnerPoint(),videoHeight));
                if(point != null){
                    geometry.getInnerPoint().setX(point.getX());
                    geometry.getInnerPoint().setY(point.getY());
                }
            } else if(videoObject instanceof GeoPoint3D){
                geometry = new GeoPoint3D();
                if(((Geometry3D) videoObject).getStyle3D() != null){
                    ((Geometry3D) geometry).setStyle3D(((Geometry3D) videoObject).getStyle3D());
                }

                // The Z value comes from the calibration result, not from the input point.
                Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(((GeoPoint3D) videoObject).getInnerPoint3D(),videoHeight));
                if(point != null){
                    ((GeoPoint3D) geometry).setX(point.getX());
                    ((GeoPoint3D) geometry).setY(point.getY());
                    ((GeoPoint3D) geometry).setZ(point.getZ());
                }
            } else if(videoObject instanceof GeoRegion){
                geometry = new GeoRegion();
                if(videoObject.getStyle() != null){
                    geometry.setStyle(videoObject.getStyle());
                }

                GeoRegion geoRegion = (GeoRegion) videoObject;
                // Each part is converted on its own and always added, even when all of its points
                // failed and it is empty.
                for (int i = 0; i < geoRegion.getPartCount(); ++i){
                    Point2Ds oldPart = geoRegion.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        // Points that fail to convert are skipped, here as in the line and 3D
                        // branches, so a part may end up with fewer vertices or none.
                        if(point != null){
                            newPart.add(new Point2D(point.getX(),point.getY()));
                        }
                    }
                    ((GeoRegion)geometry).addPart(newPart);
                }
            } else if(videoObject instanceof GeoRegion3D){
                geometry = new GeoRegion3D();
                if(((Geometry3D) videoObject).getStyle3D() != null){
                    ((Geometry3D) geometry).setStyle3D(((Geometry3D) videoObject).getStyle3D());
                }

                GeoRegion3D geoRegion = (GeoRegion3D) videoObject;
                for (int i = 0; i < geoRegion.getPartCount(); ++i){
                    Point3Ds oldPart = geoRegion.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        // In this overload the 3D region takes Z from the calibration result; the
                        // overload with an object height keeps the input Z instead.
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        if(point != null){
                            newPart.add(new Point3D(point.getX(),point.getY(),point.getZ()));
                        }
                    }
                    ((GeoRegion3D)geometry).addPart(newPart);
                }
            } else if(videoObject instanceof GeoLine){
                geometry = new GeoLine();
                if(videoObject.getStyle() != null){
                    geometry.setStyle(videoObject.getStyle());
                }

                GeoLine geoLine = (GeoLine) videoObject;
                for (int i = 0; i < geoLine.getPartCount(); ++i){
                    Point2Ds oldPart = geoLine.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        // Lines follow the same per-part, skip-on-failure rule as regions.
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        if(point != null){
                            newPart.add(new Point2D(point.getX(),point.getY()));
                        }
                    }
                    ((GeoLine)geometry).addPart(newPart);
                }
            } else if(videoObject instanceof GeoLine3D){
                geometry = new GeoLine3D();
                if(((Geometry3D) videoObject).getStyle3D() != null){
                    ((Geometry3D) geometry).setStyle3D(((Geometry3D) videoObject).getStyle3D());
                }

                GeoLine3D geoLine = (GeoLine3D) videoObject;
                for (int i = 0; i < geoLine.getPartCount(); ++i){
                    Point3Ds oldPart = geoLine.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        // As with 3D regions here, Z comes from the calibrated point.
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        if(point != null){
                            newPart.add(new Point3D(point.getX(),point.getY(),point.getZ()));
                        }
                    }
                    ((GeoLine3D)geometry).addPart(newPart);
                }
            }

        }

        // Style is copied for the point, region and line branches, and Style3D for the 3D
        // branches.
        return geometry;
    }


    /**
     * \~chinese
     * @brief 视频像素坐标系转空间坐标系。
     * @param videoObject  地理对象，该地理对象需要处于视频坐标系下。
     * @param videoObjectHeight 视频对象Z方向上的项。
     * @param time 视频时间。
     * @param videoHeight 视频高。
     * @return 地理对象，该地理对象在空间坐标系下。
     */
    /**
     * \~english
     * @brief Convert video pixel coordinate system to spatial coordinate system.
     * @param videoObject  Geometry. In this situation, geometry should in video pixel coordinate system.
     * @param time Video time.
     * @param videoHeight Video Height.
     * @return Geometry in spatial coordinate system.
     */
    public Geometry toSpatialCoordinateInverted(Geometry videoObject, double videoObjectHeight, double time,double videoHeight){
        // Same mapping as the other overload, but a point is treated as the top of an object
        // standing videoObjectHeight above the ground, and its base position is computed. Region
        // and line branches ignore the height.
        Geometry geometry = null;
        VideoParameters videoParameters = getVideoParameters();
        if(videoParameters == null){
            return geometry;
        }

        VideoParameter videoParameter = videoParameters.get(time);
        if (videoParameter != null) {

            // Both 2D and 3D points produce a GeoPoint3D, and this branch copies no style. GeoText
            // has no branch in this overload, so it yields null.
            if(videoObject instanceof GeoPoint3D || videoObject instanceof GeoPoint){
                geometry = new GeoPoint3D();

                // Only the 2D inner point is used, so a 3D input's Z does not affect the pixel
                // lookup.
                Point2D pixPoint = videoObject.getInnerPoint();

                Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(pixPoint,videoHeight));
                if(point != null){

                    double xCamera = videoParameter.getCalibrationModel().getCameraLocation().getX();
                    double xFinal = point.getX();// 相机映射点位置
                    double yCamera = videoParameter.getCalibrationModel().getCameraLocation().getY();
                    double yFinal = point.getY();

                    double L_CH = videoParameter.getCalibrationModel().getCameraLocation().getZ();

                    // The ray from the camera through the object's top meets the ground at the
                    // mapped point. By similar triangles, the base lies back toward the camera by
                    // the fraction height/L_CH. Example: camera at (0,0) with Z 10, ground hit at
                    // x=20, height 2 gives xBase = 20 - 2*20/10 = 16. A camera Z of 0 makes this
                    // division yield infinity or NaN.
                    double xBase = xFinal - (videoObjectHeight * (xFinal - xCamera) / L_CH);
                    double yBase = yFinal - (videoObjectHeight * (yFinal - yCamera) / L_CH);

                    ((GeoPoint3D)geometry).setX(xBase);
                    ((GeoPoint3D)geometry).setY(yBase);

                    // The resulting Z is the object height plus the input point's own Z, or plus 0
                    // for a 2D point.
                    double z = 0;
                    if(videoObject instanceof GeoPoint3D){
                        z = ((GeoPoint3D)videoObject).getInnerPoint3D().getZ();
                    }

                    ((GeoPoint3D)geometry).setZ(videoObjectHeight + z);
                }
            } else if(videoObject instanceof GeoRegion){
                // The 2D region and line branches behave exactly as in the overload without a
                // height.
                geometry = new GeoRegion();
                if(videoObject.getStyle() != null){
                    geometry.setStyle(videoObject.getStyle());
                }

                GeoRegion geoRegion = (GeoRegion) videoObject;
                for (int i = 0; i < geoRegion.getPartCount(); ++i){
                    Point2Ds oldPart = geoRegion.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        if(point != null){
                            newPart.add(new Point2D(point.getX(),point.getY()));
                        }
                    }
                    ((GeoRegion)geometry).addPart(newPart);
                }
            } else if(videoObject instanceof GeoRegion3D){
                geometry = new GeoRegion3D();
                if(((Geometry3D) videoObject).getStyle3D() != null){
                    ((Geometry3D) geometry).setStyle3D(((Geometry3D) videoObject).getStyle3D());
                }

                GeoRegion3D geoRegion = (GeoRegion3D) videoObject;
                for (int i = 0; i < geoRegion.getPartCount(); ++i){
                    Point3Ds oldPart = geoRegion.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        if(point != null){
                            // Unlike the other overload, the 3D parts keep each input vertex's
                            // original Z and take only X and Y from the calibration.
                            newPart.add(new Point3D(point.getX(),point.getY(),oldPart.getItem(j).getZ()));
                        }
                    }
                    ((GeoRegion3D)geometry).addPart(newPart);
                }
            } else if(videoObject instanceof GeoLine){
                geometry = new GeoLine();
                if(videoObject.getStyle() != null){
                    geometry.setStyle(videoObject.getStyle());
                }

                GeoLine geoLine = (GeoLine) videoObject;
                for (int i = 0; i < geoLine.getPartCount(); ++i){
                    Point2Ds oldPart = geoLine.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        if(point != null){
                            newPart.add(new Point2D(point.getX(),point.getY()));
                        }
                    }
                    ((GeoLine)geometry).addPart(newPart);
                }
            } else if(videoObject instanceof GeoLine3D){
                geometry = new GeoLine3D();
                if(((Geometry3D) videoObject).getStyle3D() != null){
                    ((Geometry3D) geometry).setStyle3D(((Geometry3D) videoObject).getStyle3D());
                }

                GeoLine3D geoLine = (GeoLine3D) videoObject;
                for (int i = 0; i < geoLine.getPartCount(); ++i){
                    Point3Ds oldPart = geoLine.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for(int j = 0; j <oldPart.getCount(); j++){
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j),videoHeight));
                        if(point != null){
                            // 3D lines likewise keep the source Z for every converted vertex.
                            newPart.add(new Point3D(point.getX(),point.getY(),oldPart.getItem(j).getZ()));
                        }
                    }
                    ((GeoLine3D)geometry).addPart(newPart);
                }
            }

        }

        // Null is returned in the same cases as the other overload, plus for any geometry type
        // these branches do not handle.
        return geometry;
    }

    /**
     * \~chinese
     * @brief 转为像素点坐标。
     * @param point2D 地理对象的内点。
     * @param videoHeight 视频高。
     * @return 像素点坐标。
     */
    /**
     * \~english
     * @brief
     *      将二维点转换为像素点坐标。
     * @param point2D 地理对象的内点。
     * @param videoHeight 视频高。
     * @return 像素点坐标。
     */
    private Point toPixelPoint(Point2D point2D,double videoHeight){
        // Null input gives null output. Example: (10.7, 99.6) with a video height of 1080 becomes
        // (10, 980), because 1080 - 99.6 = 980.4 and the int cast truncates it.
        Point point = null;
        if(point2D != null){
            // 将像素坐标y轴方向反向。
            // 空间坐标系和屏幕坐标系y轴正方向不同。
            point = new Point((int) point2D.getX(),(int) (videoHeight - point2D.getY()));
        }
        return point;
    }

    /**
     * \~chinese
     * @brief 转为像素点坐标。
     * @param point3D 地理对象的内点。
     * @param videoHeight 视频高。
     * @return 像素点坐标。
     */
    /**
     * \~english
     * @brief
     *      将三维点转换为像素点坐标。
     * @param point3D 地理对象的内点。
     * @param videoHeight 视频高。
     * @return 像素点坐标。
     */
    private Point toPixelPoint(Point3D point3D,double videoHeight){
        // Same flip and truncation as the 2D version; the Z coordinate is dropped.
        Point point = null;
        if(point3D != null){
            // 将像素坐标y轴方向反向。
            // 空间坐标系和屏幕坐标系y轴正方向不同。
            point = new Point((int) point3D.getX(),(int) (videoHeight - point3D.getY()));
        }
        return point;
    }

    /**
     * Builds a pin-hole camera for the given pan, tilt and zoom relative to the first stored
     * parameter, and installs it as the collection's temporary parameter for the given time.
     * Returns false when there are no parameters or when the first one does not use a
     * PinHoleCamera.
     */
    public boolean rotationVideo(double pan, double tilt, double zoom, double time) {
        if (videoParameters.size() == 0) {
            return false;
        }

        VideoParameter videoParameterFirst = videoParameters.getAt(0);
        if (!(videoParameterFirst.getCalibrationModel() instanceof PinHoleCamera)) {
            return false;
        }

        int videoHeight = videoParameterFirst.getVideoHeight();
        int videoWidth = videoParameterFirst.getVideoWidth();

        PinHoleCamera pinHoleCameraFirst = (PinHoleCamera) videoParameterFirst.getCalibrationModel();

        // The temporary parameter is obtained from the collection and mutated in place, then
        // re-registered at the end.
        TemporaryVideoParameter temporaryVideoParameter = videoParameters.getTemporaryVideoParameter();

        temporaryVideoParameter.setTime(time);
        temporaryVideoParameter.setVideoHeight(videoHeight);
        temporaryVideoParameter.setVideoWidth(videoWidth);

        // The valid bounds cover the full frame of the first parameter's video size.
        temporaryVideoParameter.setValidBounds(new Rectangle(0, 0, videoWidth, videoHeight));

        double yawValue = pinHoleCameraFirst.getCameraLocation().getYaw();
        // Yaw shifts by the pan difference from the first parameter, with the sign set by the
        // pan-direction flag. Example: first pan 30, yaw 90, new pan 45 gives yaw 105 when pan
        // grows clockwise and 75 otherwise.
        double panInterval = pan - videoParameterFirst.getPan();
        if (videoParameters.getAuxiliaryCalibrationParameter().isPanGrowsClockwise()) {
            yawValue += panInterval;
        } else {
            yawValue -= panInterval;
        }

        double pitchValue = pinHoleCameraFirst.getCameraLocation().getPitch();
        // Pitch shifts by the tilt difference in the same way, with the sign set by whether tilt
        // grows upward.
        double tiltInterval = tilt - videoParameterFirst.getTilt();
        if (videoParameters.getAuxiliaryCalibrationParameter().isTiltGrowsUp()) {
            pitchValue += tiltInterval;
        } else {
            pitchValue -= tiltInterval;
        }

        // The new camera starts from the first camera's principal point and fields of view; both
        // custom flags are set so these values are used as given.
        PinHoleCamera pinHoleCamera = new PinHoleCamera(videoWidth, videoHeight);
        pinHoleCamera.setCustomExtrinsic(true);
        pinHoleCamera.setCustomIntrinsic(true);
        pinHoleCamera.setCenterX(pinHoleCameraFirst.getCenterX());
        pinHoleCamera.setCenterY(pinHoleCameraFirst.getCenterY());
        pinHoleCamera.setFovX(pinHoleCameraFirst.getFovX());
        pinHoleCamera.setFovY(pinHoleCameraFirst.getFovY());

        //视频变焦的变化是在原始焦距的基础上进行缩放的,算出来的FOV角是相对变化,所以前后的Zoom应该是放大倍数相除而不是取差值
        double zoomNew = zoom / videoParameterFirst.getZoom();
        // The focal lengths are scaled only when the zoom ratio exceeds 1. Example: a first zoom
        // of 2 and a new zoom of 4 give a ratio of 2, doubling fx and fy and narrowing both FOVs.
        // A ratio of 1 or less keeps the first camera's FOV.
        if (zoomNew > 1.0) {
            double fx = pinHoleCamera.fovXToFx(pinHoleCamera.getFovX());
            double newFx = zoomNew * fx;

            double fy = pinHoleCamera.fovYToFy(pinHoleCamera.getFovY());
            double newFy = zoomNew * fy;

            pinHoleCamera.setFovX(pinHoleCamera.fxToFOVx(newFx));
            pinHoleCamera.setFovY(pinHoleCamera.fyToFOVy(newFy));
        }

        // Only yaw and pitch change; roll and the X, Y, Z position are copied from the first
        // camera below.
        pinHoleCamera.getCameraLocation().setYaw(yawValue);
        pinHoleCamera.getCameraLocation().setPitch(pitchValue);

        pinHoleCamera.getCameraLocation().setRoll(pinHoleCameraFirst.getCameraLocation().getRoll());
        pinHoleCamera.getCameraLocation().setX(pinHoleCameraFirst.getCameraLocation().getX());
        pinHoleCamera.getCameraLocation().setY(pinHoleCameraFirst.getCameraLocation().getY());
        pinHoleCamera.getCameraLocation().setZ(pinHoleCameraFirst.getCameraLocation().getZ());
        // Build runs after every intrinsic and extrinsic value has been set, so the model reflects
        // the final configuration.
        pinHoleCamera.build();

        temporaryVideoParameter.setCalibrationModel(pinHoleCamera);

        // The remove-then-add pair re-registers the temporary parameter after all of its fields
        // have been set.
        videoParameters.removeTemporaryVideoParameter();
        videoParameters.addTemporaryVideoParameter();

        return true;
    }
}
