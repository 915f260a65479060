/*
 * Static helpers that sit between the rows of a vector video dataset and the camera models that
 * map video pixels to ground coordinates. addNewVideo and createSerializationParameters create a
 * row holding a pixel-frame polygon, a video address stored relative to a UDB or UDBX file, and an
 * XML VideoParameters block. parseVideoParameters and the field getters read that row back.
 * getVideoParameter then picks or linearly blends the calibrated VideoParameter for a playback
 * time. That parameter drives geometry conversion in both directions, ground footprints
 * (calculateSpatialBounds, getSpatialRegion) and homography-based warping of frames onto a map.
 * The only shared state is a set of static constants: the field names, the path separators and one
 * date format.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.data.CoordSysTransMethod;
import com.torrerio.data.CoordSysTransParameter;
import com.torrerio.data.CoordSysTranslator;
import com.torrerio.data.CursorType;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasource;
import com.torrerio.data.EngineType;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoLine;
import com.torrerio.data.GeoLine3D;
import com.torrerio.data.GeoPoint;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.GeoRegion3D;
import com.torrerio.data.GeoText;
import com.torrerio.data.Geometrist;
import com.torrerio.data.Geometry;
import com.torrerio.data.Geometry3D;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point2Ds;
import com.torrerio.data.Point3D;
import com.torrerio.data.Point3Ds;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.QueryParameter;
import com.torrerio.data.Recordset;
import com.torrerio.data.SpatialQueryMode;
import com.torrerio.mapping.Map;
import com.torrerio.videomap.utilities.XmlObjectUtilities;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.videoio.VideoCapture;
import org.opencv.videoio.Videoio;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Holds only static members, so it is never instantiated for state; every method takes the
 * dataset, recordset or parameters it works on as arguments.
 */
public class VideoToolKit {
    /**
     * Compared only after normalizeSeparator has been applied to both sides, so this Windows-style
     * prefix also matches "../" on systems whose separator is a forward slash.
     */
    private static final String PARENT_PREFIX = "..\\";
    /**
     * These names must match the field names of the video dataset; the same constants are used
     * both when a row is written (addNewVideo, setStartTime) and when it is read back, so changing
     * one breaks reading of rows already stored.
     */
    public static final String Field_VideoStartTime="StartTime";
    public static final String Field_VideoName="Name";
    public static final String Field_VideoEndTime="EndTime";
    public static final String Field_VideoAddress="Address";
    public static final String Field_CameraParameterSource="CameraParameterSource";
    public static final String Field_TerrainData="TerrainData";
    public static final String Field_VideoCameraLocation="CameraLocation";
    public static final String Field_VideoParameters ="VideoParameters";
    public static final String CUSTOM_SEPARATOR = "/";
    /**
     * SYSTEM_SEPARATOR and OTHER_SEPARATOR are always the two slash characters in opposite roles:
     * on Linux they are "/" and "\", on Windows "\" and "/". normalizeSeparator turns the second
     * into the first.
     */
    public static final String SYSTEM_SEPARATOR = File.separator;
    public static final String OTHER_SEPARATOR = File.separator.equals("/") ? "\\" : "/";
    /**
     * A single shared formatter with a 24-hour clock; the pattern gives four-digit year, month and
     * day joined by dashes, then hours, minutes and seconds joined by colons.
     */
    public final static SimpleDateFormat SIMPLE_DATE_FORMAT_Y_M_D_H_M_SECOND = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


    /**
     * Writes StartTime on the row whose SmID equals id. A null date or dataset is ignored without
     * error, an unknown id writes nothing, and the dataset must be a DatasetVector because of the
     * cast.
     */
    public static void setStartTime(Dataset dataset,int id, Date startTime) {
        if(startTime==null||dataset==null)
            return;
        // The recordset is disposed whether or not the seek succeeds.
        Recordset recordset = ((DatasetVector)dataset).getRecordset(false, CursorType.DYNAMIC);
        if(recordset!=null && recordset.seekID(id)) {
            recordset.edit();
            recordset.setDateTime(Field_VideoStartTime,startTime);
            recordset.update();
        }
        if(recordset!=null) {
            recordset.dispose();
        }
    }

    /**
     * Same flow as setStartTime, for the EndTime field: a dynamic cursor, seek by id, edit,
     * update, then dispose in every case where a recordset was obtained.
     */
    public static void setEndTime(Dataset dataset,int id, Date endTime){
        if(endTime==null||dataset==null)
            return;
        Recordset recordset=((DatasetVector)dataset).getRecordset(false,CursorType.DYNAMIC);
        if(recordset!=null && recordset.seekID(id)){
            recordset.edit();
            recordset.setDateTime(Field_VideoEndTime,endTime);
            recordset.update();
        }
        if(recordset!=null) {
            recordset.dispose();
        }
    }

    /**
     * Uses time 0 and frameSpeed 0. With frameSpeed 0, getVideoParameter returns a parameter only
     * when one is stored at exactly time 0, so this overload yields null for a video first
     * calibrated at a later time.
     */
    public static CameraLocation getCameraLocation(VideoParameters videoParameters){
        return getCameraLocation(videoParameters,0,0);
    }
    /**
     * Opens a static cursor just to read the Name field of one row; returns null when id is not
     * found. The recordset is disposed before returning.
     */
    public static String getVideoName(Dataset dataset, int id){
        String videoAddress=null;
        Recordset recordset=((DatasetVector)dataset).getRecordset(false,CursorType.STATIC);
        if(recordset.seekID(id)) {
            videoAddress=recordset.getString(Field_VideoName);
        }
        recordset.dispose();
        return videoAddress;
    }

    /**
     * Reads Address from the current row and resolves it against the datasource file, so a value
     * stored by addNewVideo as a parent-relative path comes back absolute.
     */
    public static String getVideoAddress(Recordset recordset){
        String relativePath = recordset.getString(Field_VideoAddress);
        return toAbsoluteAddress(relativePath, recordset.getDataset());
    }

    /**
     * Same resolution as the recordset overload but seeks the row by id first; returns null when
     * the id is absent.
     */
    public static String getVideoAddress(Dataset dataset,int id){
        String videoAddress=null;
        Recordset recordset=((DatasetVector)dataset).getRecordset(false,CursorType.STATIC);
        if(recordset.seekID(id)) {
            String relativePath = recordset.getString(Field_VideoAddress);
            videoAddress = toAbsoluteAddress(relativePath, recordset.getDataset());
        }
        recordset.dispose();
        return videoAddress;
    }

    /**
     * Falls back to a freshly constructed default when the field is missing or is not a long
     * binary, so older datasets without this field can still be read.
     */
    public static CameraParameterSource getCameraParameterSource(Recordset recordset){
        CameraParameterSource cameraParameterSource=new CameraParameterSource();
        FieldInfo fieldInfo=recordset.getFieldInfos().get(VideoToolKit.Field_CameraParameterSource);
        if(fieldInfo!=null && fieldInfo.getType()== FieldType.LONGBINARY){
            cameraParameterSource=CameraParameterSource.parseCameraParameterSource(recordset.getLongBinary(Field_CameraParameterSource));
        }
        return cameraParameterSource;
    }


    /**
     * After parsing, the terrain data is bound to the workspace of the dataset's datasource, and
     * the modified flag is cleared last so an object that was only loaded is not treated as
     * edited. Without the field, an empty TerrainData is returned instead of being parsed.
     */
    public static TerrainData getTerrainData(Recordset recordset){
        FieldInfo fieldInfo=recordset.getFieldInfos().get(VideoToolKit.Field_TerrainData);
        if(fieldInfo!=null && fieldInfo.getType()== FieldType.LONGBINARY){
            TerrainData terrainData=TerrainData.parseTerrainData(recordset.getLongBinary(Field_TerrainData));
            terrainData.init(recordset.getDataset().getDatasource().getWorkspace());
            terrainData.setModified(false);
            return terrainData;
        }
        return new TerrainData();
    }
    public static Date getStartTime(Recordset recordset){
        return recordset.getDateTime(VideoToolKit.Field_VideoStartTime);
    }


    public static Date getEndTime(Recordset recordset){
        return recordset.getDateTime(VideoToolKit.Field_VideoEndTime);
    }

    /**
     * getVideoParameter may interpolate between two stored parameters, so the location returned
     * can be a blended one that exists in no row. The calibration model is cast to PinHoleCamera;
     * any other model type throws ClassCastException.
     */
    public static CameraLocation getCameraLocation(VideoParameters videoParameters, double time, int frameSpeed) {
        CameraLocation cameraLocation=null;
        VideoParameter videoParameter = getVideoParameter(videoParameters, time, frameSpeed);
        if (videoParameter != null) {
            PinHoleCamera pinHoleCamera = (PinHoleCamera) videoParameter.getCalibrationModel();
            cameraLocation = pinHoleCamera.getCameraLocation();
        }
        return cameraLocation;
    }
    /**
     * Returns the stored location of the given parameter without any time lookup; null in, null
     * out.
     */
    public static CameraLocation getCameraLocation(VideoParameter videoParameter){
        CameraLocation cameraLocation=null;
        if (videoParameter!=null) {
            PinHoleCamera pinHoleCamera = (PinHoleCamera) videoParameter.getCalibrationModel();
            cameraLocation = pinHoleCamera.getCameraLocation();
        }
        return cameraLocation;
    }

    /**
     * Takes an inner point of the ground footprint; it is null whenever calculateSpatialBounds
     * returns null, for example for an invalid calibration model.
     */
    public static Point2D calculateCenterPoint(VideoParameter videoParameter){
        Point2D centerPoint=null;
        GeoRegion geoRegion=calculateSpatialBounds(videoParameter);
        if(geoRegion!=null){
            centerPoint=geoRegion.getInnerPoint();
        }
        return centerPoint;
    }

    /**
     * Computes the ground footprint of the visible image area. With a clip region, the clip
     * polygon's first part is intersected with the valid-bounds rectangle, both first turned from
     * stored y-up coordinates to rows counted from the top by y' = height - y. Each vertex of the
     * result is projected through the pinhole camera and the x and y kept. Without a clip region,
     * the four flipped valid-bounds corners are projected. It returns null when the model is
     * invalid or there is neither a clip region nor valid bounds.
     */
    public static GeoRegion calculateSpatialBounds(VideoParameter videoParameter) {
        GeoRegion spatialValidBounds = null;
        Point2Ds regionPart = new Point2Ds();
        if (videoParameter == null || !videoParameter.getCalibrationModel().isValid())
            return null;
        PinHoleCamera pinholeCamera = (PinHoleCamera) videoParameter.getCalibrationModel();
        if (videoParameter != null && videoParameter.getClipRegion() != null) {
            Rectangle videoValidBounds = videoParameter.getValidBounds();
            GeoRegion polygonClip = new GeoRegion();
            // Cloned because intersectGeometries disposes both geometries it receives; passing the
            // stored part directly would destroy the clip region held by the parameter.
            Point2Ds point2Ds = videoParameter.getClipRegion().getPart(0).clone();
            for (int i = 0; i < point2Ds.getCount(); i++) {
                // Example: with a video height of 1080, a stored clip vertex (100, 80) becomes
                // (100, 1000).
                point2Ds.setItem(i, new Point2D(point2Ds.getItem(i).getX(), (videoParameter.getVideoHeight() - point2Ds.getItem(i).getY())));
            }
            polygonClip.addPart(point2Ds);

            GeoRegion polygonValid = new GeoRegion();
            point2Ds = new Point2Ds();
            point2Ds.add(new Point2D(videoValidBounds.getX(), videoParameter.getVideoHeight() - videoValidBounds.getY()));
            point2Ds.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoParameter.getVideoHeight() - videoValidBounds.getY()));
            point2Ds.add(new Point2D(videoValidBounds.getX() + videoValidBounds.getWidth(), videoParameter.getVideoHeight() - (videoValidBounds.getY() + videoValidBounds.getHeight())));
            point2Ds.add(new Point2D(videoValidBounds.getX(), videoParameter.getVideoHeight() - (videoValidBounds.getY() + videoValidBounds.getHeight())));
            polygonValid.addPart(point2Ds);

            // Both temporary polygons are consumed here; they must not be used after this call.
            Geometry result = intersectGeometries(polygonClip, polygonValid);
            if (result instanceof GeoRegion) {
                ArrayList validClipRegion = new ArrayList();
                // Only the first part of the intersection is projected; its coordinates are
                // truncated to whole pixels before the camera maps them.
                point2Ds = ((GeoRegion) result).getPart(0);
                for (int i = 0; i < point2Ds.getCount(); i++) {
                    Point pixelPoint = new Point((int) point2Ds.getItem(i).getX(), (int) point2Ds.getItem(i).getY());
                    validClipRegion.add(pixelPoint);

                    Point3D spatialCoordinate = pinholeCamera.toSpatialCoordinate(pixelPoint);
                    regionPart.add(new Point2D(spatialCoordinate.x, spatialCoordinate.y));
                }
                spatialValidBounds = new GeoRegion();
                spatialValidBounds.addPart(regionPart);
            } else {
                ArrayList validClipRegion = new ArrayList();
                point2Ds = videoParameter.getClipRegion().getPart(0);
                for (int i = 0; i < point2Ds.getCount(); i++) {
                    Point pixelPoint = new Point((int) point2Ds.getItem(i).getX(), (int) (videoParameter.getVideoHeight() - point2Ds.getItem(i).getY()));
                    validClipRegion.add(pixelPoint);

                    Point3D spatialCoordinate = pinholeCamera.toSpatialCoordinate(pixelPoint);
                    regionPart.add(new Point2D(spatialCoordinate.x, spatialCoordinate.y));
                }
                spatialValidBounds = new GeoRegion();
                spatialValidBounds.addPart(regionPart);
            }
        } else {
            // No clip region: the footprint is the four valid-bounds corners, taken in order
            // top-left, top-right, bottom-right, bottom-left of the flipped rectangle. Example:
            // bounds (0, 0, 1920, 1080) at height 1080 project pixels (0,1080), (1920,1080),
            // (1920,0) and (0,0).
            if (videoParameter.getValidBounds() != null) {
                spatialValidBounds = new GeoRegion();
                ArrayList validClipRegion = new ArrayList();
                Point3D spatialCoordinate = pinholeCamera.toSpatialCoordinate(new Point(videoParameter.getValidBounds().x, videoParameter.getVideoHeight() - videoParameter.getValidBounds().y));
                regionPart.add(new Point2D(spatialCoordinate.x, spatialCoordinate.y));
                spatialCoordinate = pinholeCamera.toSpatialCoordinate(new Point(videoParameter.getValidBounds().x + videoParameter.getValidBounds().width, videoParameter.getVideoHeight() - videoParameter.getValidBounds().y));
                regionPart.add(new Point2D(spatialCoordinate.x, spatialCoordinate.y));
                spatialCoordinate = pinholeCamera.toSpatialCoordinate(new Point(videoParameter.getValidBounds().x + videoParameter.getValidBounds().width, videoParameter.getVideoHeight() - (videoParameter.getValidBounds().y + videoParameter.getValidBounds().height)));
                regionPart.add(new Point2D(spatialCoordinate.x, spatialCoordinate.y));
                spatialCoordinate = pinholeCamera.toSpatialCoordinate(new Point(videoParameter.getValidBounds().x, videoParameter.getVideoHeight() - (videoParameter.getValidBounds().y + videoParameter.getValidBounds().height)));
                regionPart.add(new Point2D(spatialCoordinate.x, spatialCoordinate.y));
                spatialValidBounds.addPart(regionPart);

                validClipRegion.add(new Point(videoParameter.getValidBounds().x, videoParameter.getValidBounds().y));
                validClipRegion.add(new Point(videoParameter.getValidBounds().x + videoParameter.getValidBounds().width, videoParameter.getValidBounds().y));
                validClipRegion.add(new Point(videoParameter.getValidBounds().x + videoParameter.getValidBounds().width, videoParameter.getValidBounds().y + videoParameter.getValidBounds().height));
                validClipRegion.add(new Point(videoParameter.getValidBounds().x, videoParameter.getValidBounds().y + videoParameter.getValidBounds().height));
            }

        }
        return spatialValidBounds;
    }


    /**
     * Parses the VideoParameters XML stored in the current row; null when the field is empty or
     * holds the text NULL.
     */
    public static VideoParameters getVideoParameters(Recordset recordset, VideoManager videoManager) {
        return parseVideoParameters(recordset, videoManager);
    }


    /**
     * Converts an absolute video path to one relative to the UDB or UDBX file, so a datasource and
     * its videos can be moved together. Other engine types keep the address unchanged. Any
     * IllegalArgumentException, which covers both an unparsable path and paths that cannot be
     * related, also leaves it unchanged.
     */
    private static String toRelativeAddress(String address, Dataset dataset) {
        String result = address;
        if (isUdbDatasource(dataset)) {
            try {
                String serverPath = dataset.getDatasource().getConnectionInfo().getServer();

                // On Windows the first path segments (the drive, such as "C:" versus "D:") are
                // compared before relativizing, because a path on another drive cannot be
                // expressed relative to the datasource. A camera index such as "0" also differs
                // here and is stored unchanged.
                if (isWindows()) {
                    String[] split = address.replace("\\", "/").split("/");
                    String[] split1 = serverPath.replace("\\", "/").split("/");
                    if (!split[0].equals(split1[0])) {
                        return address;
                    }
                }

                Path pathVideo = Paths.get(address);
                Path pathDatasource = Paths.get(serverPath);
                // relativize measures from the datasource file itself, not its folder. For
                // example, server C:\data\a.udbx and video C:\data\v.mp4 give ..\v.mp4 (../v.mp4 on
                // Linux), which is why toAbsoluteAddress strips one level per leading "..".
                Path relativePath = pathDatasource.relativize(pathVideo);
                result = relativePath.toString();
            } catch (IllegalArgumentException exception) {
                // 无法计算相对路径时保留原地址
            }
        }
        return result;
    }

    /**
     * 将输入的文件名转换为可分析的文件名，注意只能转换相对路径的文件名，且只能是UDB类型的
     *
     * @param relativePath 相对路径
     * @param dataset      文件文件名存放的数据集
     */
    private static String toAbsoluteAddress(String relativePath, Dataset dataset) {

        // Only addresses beginning with a parent step are resolved, and only for UDB or UDBX
        // datasources. Absolute paths, stream addresses and the camera index "0" pass through
        // unchanged.
        String result = relativePath;
        // Both separators are understood: toRelativeAddress writes "../" on Linux and "..\" on
        // Windows.
        if (normalizeSeparator(result).startsWith(normalizeSeparator(PARENT_PREFIX))) {
            if (isUdbDatasource(dataset)) {//udb或udbx数据源
                String datasourcePath = dataset.getDatasource().getConnectionInfo().getServer();
                // Example on Windows: server C:\data\a.udbx and stored ..\v.mp4. joinPaths starts
                // from "C:\data\a.udbx\", the "..\" replaces that with its parent "C:\data\", and
                // the trailing separator is dropped, giving C:\data\v.mp4. joinPaths consumes
                // exactly one leading parent step per child string.
                result = joinPaths(new String[]{datasourcePath, relativePath}, false);
            }
        }

        return result;
    }

    /**
     * 分隔符统一
     *
     * @param path 路径
     */
    private static String normalizeSeparator(String path) {
        // Example on Linux: "..\v.mp4" becomes "../v.mp4"; on Windows the forward slashes are
        // turned into backslashes instead.
        return path.replace(OTHER_SEPARATOR, SYSTEM_SEPARATOR);
    }

    /**
     * 拼接路径
     *
     * @param isFolder 是否是文件夹，true表示拼接为文件夹（末尾加/），false表示为文件（最后不加/）
     */
    private static String joinPaths(String[] paths, boolean isFolder) {
        // An empty array gives an empty string: the lone separator added below is removed again
        // when isFolder is false. Null or empty child entries are skipped.
        String result = "";
        if (paths.length > 0) {
            result = normalizeSeparator(paths[0]);
        }

        //保证以/结尾
        if (!result.endsWith(SYSTEM_SEPARATOR)) {
            result += SYSTEM_SEPARATOR;
        }

        //然后进行合并
        for (int i = 1; i < paths.length; i++) {
            String childPath = paths[i];
            if (isNullOrEmpty(childPath)) {
                continue;
            }

            childPath = normalizeSeparator(childPath);

            // A leading separator on a child is dropped so that joining does not produce a doubled
            // separator; a child starting with ".." and the separator instead moves the result up
            // one level. The substring of 3 removes those three characters.
            if (childPath.startsWith(SYSTEM_SEPARATOR)) {//字符串以/开头，则去掉开头的/
                childPath = childPath.substring(1);
            } else if (childPath.startsWith(".." + SYSTEM_SEPARATOR)) {//相对路径
                result = getParentPath(result);
                childPath = childPath.substring(3);
            }
            result += childPath;

            //保证以/结尾
            if (!result.endsWith(SYSTEM_SEPARATOR)) {
                result += SYSTEM_SEPARATOR;
            }
        }

        // Removes only one trailing separator, which is the one this method itself appended after
        // the last child.
        if (!isFolder && result.endsWith(SYSTEM_SEPARATOR)) {
            result = result.substring(0, result.length() - 1);
        }

        return result;

    }

    /**
     * 返回一个路径的父路径
     *
     * @param pathName 输入的路径
     */
    private static String getParentPath(String pathName) {
        // Drops the last path segment and rebuilds the rest with a trailing separator. Example:
        // "/home/u/a.udbx/" splits into "", "home", "u", "a.udbx" and yields "/home/u/"; a null or
        // empty input yields an empty string.
        String result = pathName;

        StringBuilder stringBuilder = new StringBuilder();
        if (!isNullOrEmpty(result)) {
            result = normalizeSeparator(result);
            String[] splits = splitPath(result);
            for (int i = 0; i < splits.length - 1; i++) {
                stringBuilder.append(splits[i]).append(CUSTOM_SEPARATOR);
            }
        }

        return normalizeSeparator(stringBuilder.toString());
    }

    /**
     * 分割输入的地址，注意如果输入的是文件夹，最后可能存在一个空白
     *
     * @param path 路径
     */
    private static String[] splitPath(String path) {
        // String.split drops trailing empty strings, so a path ending in a separator yields no
        // blank last element; a leading separator yields an empty first element, which keeps the
        // root when getParentPath rejoins the parts.
        path = normalizeSeparator(path);

        return path.replace(SYSTEM_SEPARATOR, CUSTOM_SEPARATOR).split(CUSTOM_SEPARATOR);
    }


    /**
     * UDB and UDBX are file datasources whose server string is the datasource file's path; the
     * relative-address logic depends on that.
     */
    private static boolean isUdbDatasource(Dataset dataset) {
        return dataset.getDatasource().getEngineType() == EngineType.UDB || dataset.getDatasource().getEngineType() == EngineType.UDBX;
    }

    /**
     * Chooses the camera parameter for a playback time. A parameter returned by get(time) is used
     * only when its time equals time exactly. Otherwise, with a non-zero frameSpeed, it scans for
     * the neighbours of time.
     */
    public static VideoParameter getVideoParameter(VideoParameters videoParameters, double time, int frameSpeed) {
        VideoParameter videoParameter = null;
        if (videoParameters != null) {
            videoParameter = videoParameters.get(time);
            if (videoParameter != null && videoParameter.getTime() == time) {
                return videoParameter;
            }
            // frameSpeed 0 turns off both the neighbour search and interpolation, so only exact
            // matches are returned.
            if (frameSpeed == 0) {
                return null;
            }
            VideoParameter currentParameter = null;
            VideoParameter nextParameter = null;
            // Expects the list sorted by ascending time, because the scan stops at the first entry
            // later than time. Example: entries at 0, 10 and 20 with time 12 leave current at 10
            // and next at 20; time 25 leaves current at 20 and next null; time -1 leaves both null
            // and the method returns null.
            for (int i = 0; i < videoParameters.size(); i++) {
                if (videoParameters.getAt(i).getTime() > time) {
                    break;
                }
                currentParameter = videoParameters.getAt(i);
                if (i + 1 < videoParameters.size()) {
                    nextParameter = videoParameters.getAt(i + 1);
                } else {
                    nextParameter = null;
                }
            }
            // Blending happens only when the collection allows it and the time falls between two
            // entries; otherwise the latest entry at or before time is held until the next one.
            if (currentParameter != null && nextParameter != null && videoParameters.isParameterInterpolation()) {
                videoParameter = interpolateParameter(currentParameter, nextParameter, time, frameSpeed);
                if (videoParameter == null) {
                    videoParameter = currentParameter;
                }
            } else {
                videoParameter = currentParameter;
            }
        }
        return videoParameter;
    }

    /**
     * Builds a new parameter for a time between two stored ones. Frame size, valid bounds, pan,
     * tilt and zoom come unchanged from the earlier parameter; only the camera location is
     * blended. The time of the result is not set. If anything throws, the stack trace is printed
     * and the parameter is returned without the new calibration model.
     */
    private static VideoParameter interpolateParameter(VideoParameter currentParameter, VideoParameter nextParameter, double time, int frameSpeed) {
        VideoParameter videoParameter = new VideoParameter();

        videoParameter.setVideoHeight(currentParameter.getVideoHeight());
        videoParameter.setVideoWidth(currentParameter.getVideoWidth());
        videoParameter.setValidBounds(currentParameter.getValidBounds());
        videoParameter.setPan(currentParameter.getPan());
        videoParameter.setTilt(currentParameter.getTilt());
        videoParameter.setZoom(currentParameter.getZoom());

        double currentDifferent;
        double timeDifferent;

        try {
            currentDifferent = time - currentParameter.getTime();
            timeDifferent = nextParameter.getTime() - currentParameter.getTime();

            CameraLocation cameraLocation = interpolateCameraLocation(currentParameter.getCalibrationModel().cameraLocation, nextParameter.getCalibrationModel().cameraLocation, currentDifferent, timeDifferent);
            // The camera is copied from the earlier parameter so that the stored one is not
            // modified. The custom flags and the explicit field of view and principal point keep
            // the earlier intrinsics. build() is called last so the camera uses the new location.
            PinHoleCamera pinHoleCamera = new PinHoleCamera((PinHoleCamera) currentParameter.getCalibrationModel());
            pinHoleCamera.setCameraLocation(cameraLocation);
            pinHoleCamera.setCustomExtrinsic(true);
            pinHoleCamera.setCustomIntrinsic(true);
            pinHoleCamera.setFovX(((PinHoleCamera) currentParameter.getCalibrationModel()).getFovX());
            pinHoleCamera.setFovY(((PinHoleCamera) currentParameter.getCalibrationModel()).getFovY());
            pinHoleCamera.setCenterX(((PinHoleCamera) currentParameter.getCalibrationModel()).getCenterX());
            pinHoleCamera.setCenterY(((PinHoleCamera) currentParameter.getCalibrationModel()).getCenterY());
            pinHoleCamera.build();
            videoParameter.setCalibrationModel(pinHoleCamera);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return videoParameter;
    }

    /**
     * Plain linear blend of each component by the fraction currentDifference / timeDifference.
     * Example: yaw 10 to 30, with 2 of 10 seconds elapsed, gives 10 + 20 * 0.2 = 14. Angles are
     * blended as plain numbers, so 350 to 10 halfway gives 180. Equal times make the divisor zero,
     * which with doubles gives NaN or infinity instead of an exception.
     */
    private static CameraLocation interpolateCameraLocation(CameraLocation location1, CameraLocation location2, double currentDifference, double timeDifference) {
        CameraLocation cameraLocation = new CameraLocation();
        double pitch = location1.getPitch() + (location2.getPitch() - location1.getPitch()) * currentDifference / timeDifference;// 俯仰角
        double yaw = location1.getYaw() + (location2.getYaw() - location1.getYaw()) * currentDifference / timeDifference;// 偏航角
        double roll = location1.getRoll() + (location2.getRoll() - location1.getRoll()) * currentDifference / timeDifference;// 翻滚角

        double x = location1.getX() + (location2.getX() - location1.getX()) * currentDifference / timeDifference;
        double y = location1.getY() + (location2.getY() - location1.getY()) * currentDifference / timeDifference;
        double z = location1.getZ() + (location2.getZ() - location1.getZ()) * currentDifference / timeDifference;

        cameraLocation.setPitch(pitch);
        cameraLocation.setYaw(yaw);
        cameraLocation.setRoll(roll);
        cameraLocation.setX(x);
        cameraLocation.setY(y);
        cameraLocation.setZ(z);
        return cameraLocation;
    }

    /**
     * Both inputs are disposed in the finally block even when one of them is returned as a clone,
     * so callers must pass geometries they no longer need. With one input null, a clone of the
     * other is returned; with both null, null is returned.
     */
    private static Geometry intersectGeometries(Geometry geometry1, Geometry geometry2) {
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
            if (geometry1 != null) {
                geometry1.dispose();
            }

            if (geometry2 != null) {
                geometry2.dispose();
            }
        }
    }

    /**
     * Projects a ground geometry into pixel coordinates using the parameter that get(time)
     * returns, without interpolation. The model is rebuilt before every conversion. Styles are
     * copied when present, and 3D types keep each source vertex's Z. Geometry types other than the
     * seven handled here give null.
     */
    public static Geometry toVideoCoordinate(VideoParameters videoParameters, Geometry spatialObject, double time) {
        Geometry geometry = null;
        VideoParameter videoParameter = videoParameters.get(time);
        if (videoParameter != null) {
            videoParameter.getCalibrationModel().build();
            if (spatialObject instanceof GeoPoint) {
                geometry = new GeoPoint();
                if (spatialObject.getStyle() != null)
                    geometry.setStyle(spatialObject.getStyle());
                // When the camera cannot project the point, the new GeoPoint keeps its default
                // coordinates instead of becoming null.
                Point point = videoParameter.getCalibrationModel().toVideoCoordinate(spatialObject.getInnerPoint());
                if (point != null) {
                    ((GeoPoint) geometry).setX(point.getX());
                    ((GeoPoint) geometry).setY(point.getY());
                }
            } else if (spatialObject instanceof GeoText) {
                geometry = new GeoText((GeoText) spatialObject);
                Point point = videoParameter.getCalibrationModel().toVideoCoordinate(spatialObject.getInnerPoint());
                if (point != null) {
                    geometry.getInnerPoint().setX(point.getX());
                    geometry.getInnerPoint().setY(point.getY());
                }
            } else if (spatialObject instanceof GeoPoint3D) {
                geometry = new GeoPoint3D();
                if (spatialObject.getStyle() != null)
                    geometry.setStyle(spatialObject.getStyle());
                if (((Geometry3D) spatialObject).getStyle3D() != null)
                    ((Geometry3D) geometry).setStyle3D((((Geometry3D) spatialObject).getStyle3D()));
                Point point = videoParameter.getCalibrationModel().toVideoCoordinate(((GeoPoint3D) spatialObject).getInnerPoint3D());
                if (point != null) {
                    ((GeoPoint3D) geometry).setX(point.getX());
                    ((GeoPoint3D) geometry).setY(point.getY());
                    ((GeoPoint3D) geometry).setZ(((GeoPoint3D) spatialObject).getInnerPoint3D().getZ());
                }
            } else if (spatialObject instanceof GeoRegion) {
                geometry = new GeoRegion();
                if (spatialObject.getStyle() != null)
                    geometry.setStyle(spatialObject.getStyle());
                GeoRegion geoRegion = (GeoRegion) spatialObject;
                for (int i = 0; i < geoRegion.getPartCount(); i++) {
                    Point2Ds oldPart = geoRegion.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point point = videoParameter.getCalibrationModel().toVideoCoordinate(oldPart.getItem(j));
                        newPart.add(new Point2D(point.getX(), point.getY()));
                    }
                    ((GeoRegion) geometry).addPart(newPart);
                }
            } else if (spatialObject instanceof GeoRegion3D) {
                geometry = new GeoRegion3D();
                if (spatialObject.getStyle() != null)
                    geometry.setStyle(spatialObject.getStyle());
                if (((Geometry3D) spatialObject).getStyle3D() != null)
                    ((Geometry3D) geometry).setStyle3D((((Geometry3D) spatialObject).getStyle3D()));
                GeoRegion3D geoRegion = (GeoRegion3D) spatialObject;
                for (int i = 0; i < geoRegion.getPartCount(); i++) {
                    Point3Ds oldPart = geoRegion.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point point = videoParameter.getCalibrationModel().toVideoCoordinate(oldPart.getItem(j));
                        newPart.add(new Point3D(point.getX(), point.getY(), oldPart.getItem(j).getZ()));
                    }
                    ((GeoRegion3D) geometry).addPart(newPart);
                }
            } else if (spatialObject instanceof GeoLine) {
                geometry = new GeoLine();
                if (spatialObject.getStyle() != null)
                    geometry.setStyle(spatialObject.getStyle());
                GeoLine geoLine = (GeoLine) spatialObject;
                for (int i = 0; i < geoLine.getPartCount(); i++) {
                    Point2Ds oldPart = geoLine.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point point = videoParameter.getCalibrationModel().toVideoCoordinate(oldPart.getItem(j));
                        newPart.add(new Point2D(point.getX(), point.getY()));
                    }
                    ((GeoLine) geometry).addPart(newPart);
                }
            } else if (spatialObject instanceof GeoLine3D) {
                geometry = new GeoLine3D();
                if (spatialObject.getStyle() != null)
                    geometry.setStyle(spatialObject.getStyle());
                if (((Geometry3D) spatialObject).getStyle3D() != null)
                    ((Geometry3D) geometry).setStyle3D((((Geometry3D) spatialObject).getStyle3D()));
                GeoLine3D geoLine = (GeoLine3D) spatialObject;
                for (int i = 0; i < geoLine.getPartCount(); i++) {
                    Point3Ds oldPart = geoLine.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point point = videoParameter.getCalibrationModel().toVideoCoordinate(oldPart.getItem(j));
                        newPart.add(new Point3D(point.getX(), point.getY(), oldPart.getItem(j).getZ()));
                    }
                    ((GeoLine3D) geometry).addPart(newPart);
                }
            }
        }
        return geometry;
    }

    /**
     * Converts every row of the recordset with the parameter at time 0.
     */
    public static void toVideoCoordinate(VideoParameters videoParameters, Recordset recordset) {
        toVideoCoordinate(videoParameters, recordset, 0);
    }

    /**
     * The batch, if there is one, is started before the loop, so each row is written only by the
     * final batch update. The loop's per-row update runs only when getBatch returns null.
     */
    public static void toVideoCoordinate(VideoParameters videoParameters, Recordset recordset, double time) {
        if (recordset != null) {
            recordset.moveFirst();
            if (recordset.getBatch() != null) {
                recordset.getBatch().begin();
            }
            while (!recordset.isEOF()) {
                Geometry geometry = recordset.getGeometry();
                // Each row's geometry is replaced in place; after the loop the cursor is left at
                // EOF.
                geometry = toVideoCoordinate(videoParameters, geometry, time);
                recordset.setGeometry(geometry);
                if (recordset.getBatch() == null){
                    recordset.update();
                }
                recordset.moveNext();
            }
            if (recordset.getBatch() != null) {
                recordset.getBatch().update();
            }
        }
    }

    public static void toSpatialCoordinate(VideoParameters videoParameters, Recordset recordset) {
        toSpatialCoordinate(videoParameters, recordset, 0);
    }

    /**
     * The same conversion as toVideoCoordinate; both also work on recordsets that have no batch.
     */
    public static void toSpatialCoordinate(VideoParameters videoParameters, Recordset recordset, double time) {
        if (recordset != null) {
            recordset.moveFirst();
            if (recordset.getBatch() != null) {
                recordset.getBatch().begin();
            }
            while (!recordset.isEOF()) {
                Geometry geometry = recordset.getGeometry();
                geometry = toSpatialCoordinate(videoParameters, geometry, time);
                recordset.setGeometry(geometry);
                if (recordset.getBatch() == null){
                    recordset.update();
                }
                recordset.moveNext();
            }

            if (recordset.getBatch() != null) {
                recordset.getBatch().update();
            }
        }
    }


    /**
     * Inverse of toVideoCoordinate: pixel geometries are truncated to whole pixels and projected
     * to the ground through the parameter at time, without interpolation. Unlike the video
     * direction, this does not call build first; build(VideoParameters) prepares every stored
     * model. For 3D types the Z comes from the projection, not from the source.
     */
    public static Geometry toSpatialCoordinate(VideoParameters videoParameters, Geometry videoObject, double time) {
        Geometry geometry = null;
        VideoParameter videoParameter = videoParameters.get(time);
        if (videoParameter != null) {
            if (videoObject instanceof GeoPoint) {
                geometry = new GeoPoint();
                if (videoObject.getStyle() != null)
                    geometry.setStyle(videoObject.getStyle());
                Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(videoObject.getInnerPoint()));
                if (point != null) {
                    ((GeoPoint) geometry).setX(point.getX());
                    ((GeoPoint) geometry).setY(point.getY());
                }
            } else if (videoObject instanceof GeoText) {
                geometry = new GeoText((GeoText) videoObject);
                Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(videoObject.getInnerPoint()));
                if (point != null) {
                    ((GeoText) geometry).getInnerPoint().setX(point.getX());
                    ((GeoText) geometry).getInnerPoint().setY(point.getY());
                }
            } else if (videoObject instanceof GeoPoint3D) {
                geometry = new GeoPoint3D();
                if (((Geometry3D) videoObject).getStyle3D() != null)
                    ((Geometry3D) geometry).setStyle3D((((Geometry3D) videoObject).getStyle3D()));
                Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(((GeoPoint3D) videoObject).getInnerPoint3D()));
                if (point != null) {
                    ((GeoPoint3D) geometry).setX(point.getX());
                    ((GeoPoint3D) geometry).setY(point.getY());
                    ((GeoPoint3D) geometry).setZ(point.getZ());
                }
            } else if (videoObject instanceof GeoRegion) {
                geometry = new GeoRegion();
                if (videoObject.getStyle() != null)
                    geometry.setStyle(videoObject.getStyle());
                GeoRegion geoRegion = (GeoRegion) videoObject;
                for (int i = 0; i < geoRegion.getPartCount(); i++) {
                    Point2Ds oldPart = geoRegion.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j)));
                        newPart.add(new Point2D(point.getX(), point.getY()));
                    }
                    ((GeoRegion) geometry).addPart(newPart);
                }
            } else if (videoObject instanceof GeoRegion3D) {
                geometry = new GeoRegion3D();
                if (((Geometry3D) videoObject).getStyle3D() != null)
                    ((Geometry3D) geometry).setStyle3D((((Geometry3D) videoObject).getStyle3D()));
                GeoRegion3D geoRegion = (GeoRegion3D) videoObject;
                for (int i = 0; i < geoRegion.getPartCount(); i++) {
                    Point3Ds oldPart = geoRegion.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j)));
                        newPart.add(new Point3D(point.getX(), point.getY(), point.getZ()));
                    }
                    ((GeoRegion3D) geometry).addPart(newPart);
                }
            } else if (videoObject instanceof GeoLine) {
                geometry = new GeoLine();
                if (videoObject.getStyle() != null)
                    geometry.setStyle(videoObject.getStyle());
                GeoLine geoLine = (GeoLine) videoObject;
                for (int i = 0; i < geoLine.getPartCount(); i++) {
                    Point2Ds oldPart = geoLine.getPart(i);
                    Point2Ds newPart = new Point2Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j)));
                        newPart.add(new Point2D(point.getX(), point.getY()));
                    }
                    ((GeoLine) geometry).addPart(newPart);
                }
            } else if (videoObject instanceof GeoLine3D) {
                geometry = new GeoLine3D();
                if (((Geometry3D) videoObject).getStyle3D() != null)
                    ((Geometry3D) geometry).setStyle3D((((Geometry3D) videoObject).getStyle3D()));
                GeoLine3D geoLine = (GeoLine3D) videoObject;
                for (int i = 0; i < geoLine.getPartCount(); i++) {
                    Point3Ds oldPart = geoLine.getPart(i);
                    Point3Ds newPart = new Point3Ds();
                    for (int j = 0; j < oldPart.getCount(); j++) {
                        Point3D point = videoParameter.getCalibrationModel().toSpatialCoordinate(toPixelPoint(oldPart.getItem(j)));
                        newPart.add(new Point3D(point.getX(), point.getY(), point.getZ()));
                    }
                    ((GeoLine3D) geometry).addPart(newPart);
                }
            }
        }
        return geometry;
    }

    /**
     * Truncates toward zero: 12.9 becomes 12 and -0.5 becomes 0. A null point gives null.
     */
    private static Point toPixelPoint(Point2D point2D) {
        Point point = null;
        if (point2D != null) {
            point = new Point((int) point2D.getX(), (int) point2D.getY());
        }
        return point;
    }

    private static Point toPixelPoint(Point3D point3D) {
        Point point = null;
        if (point3D != null) {
            point = new Point((int) point3D.getX(), (int) point3D.getY());
        }
        return point;
    }

    /**
     * Recomputes the ground footprint and stores it as the row's geometry. The return value is
     * true whenever a recordset could be opened, even if the id was absent or the footprint was
     * null and nothing was written.
     */
    public static boolean updateRecordsetGeometry(Dataset dataset, int id, VideoParameter videoParameter) {
        boolean result = false;
        Recordset recordset;
        if (videoParameter != null && dataset != null)
            if ((recordset = ((DatasetVector) dataset).getRecordset(false, CursorType.DYNAMIC)) != null) {
                if (recordset.seekID(id)) {
                    recordset.edit();
                    GeoRegion geoRegion = calculateSpatialBounds(videoParameter);
                    if (geoRegion != null) {
                        recordset.setGeometry(geoRegion);
                        recordset.update();
                    }
                }
                recordset.dispose();
                result = true;
            }
        return result;
    }

    public static void toSpatialCoordinate(VideoParameters videoParameters, Mat frame, Map map, double time, int frameSpeed, BufferedImage bufferedImageTarget) {
        toSpatialCoordinate(videoParameters, null, frame, map, time, frameSpeed, bufferedImageTarget);
    }

    /**
     * Warps a video frame onto the map view. getVideoParameter chooses or blends the parameter for
     * time, calculateHomography relates image pixels to map pixels, and the warped image is copied
     * byte for byte into the target's raster. The target must be backed by a DataBufferByte
     * holding at least width × height × channels bytes of the frame. The homography is released
     * here.
     */
    public static void toSpatialCoordinate(VideoParameters videoParameters, PrjCoordSys prjCoordSys, Mat frame, Map map, double time, int frameSpeed, BufferedImage bufferedImageTarget) {
        VideoParameter videoParameter = getVideoParameter(videoParameters, time, frameSpeed);
        if (videoParameter != null) {
            Mat homography = calculateHomography(map, videoParameter, prjCoordSys);
            Mat warpedFrame = new Mat(bufferedImageTarget.getWidth(), bufferedImageTarget.getHeight(), CvType.CV_8UC3);
            if (homography != null) {
                Imgproc.warpPerspective(frame, warpedFrame, homography, new Size(bufferedImageTarget.getWidth(), bufferedImageTarget.getHeight()));
                // warpPerspective gives the output the frame's type and the size passed as dsize,
                // so the byte count is target width × target height × frame channels. OpenCV
                // stores the bytes row by row with interleaved channels.
                int bufferSize = warpedFrame.channels() * warpedFrame.cols() * warpedFrame.rows();
                byte[] buffer = new byte[bufferSize];
                warpedFrame.get(0, 0, buffer); // 获取所有的像素点
                byte[] targetPixels = ((DataBufferByte) bufferedImageTarget.getRaster().getDataBuffer()).getData();
                System.arraycopy(buffer, 0, targetPixels, 0, buffer.length);
                homography.release();
            }
            warpedFrame.release();
        }
    }

    /**
     * Same warp for a given parameter with no time lookup, but the homography is returned instead
     * of released; the caller owns it and must release it. It is null when no homography could be
     * computed.
     */
    public static Mat toSpatialCoordinate(VideoParameter videoParameter, PrjCoordSys prjCoordSys, Mat frame, Map map, BufferedImage bufferedImageTarget) {
        Mat homography = null;
        if (videoParameter != null) {
            homography = calculateHomography(map, videoParameter, prjCoordSys);
            Mat warpedFrame = new Mat(bufferedImageTarget.getWidth(), bufferedImageTarget.getHeight(), CvType.CV_8UC3);
            if (homography != null) {
                Imgproc.warpPerspective(frame, warpedFrame, homography, new Size(bufferedImageTarget.getWidth(), bufferedImageTarget.getHeight()));
                int bufferSize = warpedFrame.channels() * warpedFrame.cols() * warpedFrame.rows();
                byte[] buffer = new byte[bufferSize];
                warpedFrame.get(0, 0, buffer); // 获取所有的像素点
                byte[] targetPixels = ((DataBufferByte) bufferedImageTarget.getRaster().getDataBuffer()).getData();
                System.arraycopy(buffer, 0, targetPixels, 0, buffer.length);
            }
        }
        return homography;
    }

    public static Mat toSpatialCoordinate(VideoParameter videoParameter, Mat frame, Map map, BufferedImage bufferedImageTarget) {
        return toSpatialCoordinate(videoParameter, null, frame, map, bufferedImageTarget);
    }

    /**
     * Ground polygon of the visible area without the clip and valid-bounds intersection used by
     * calculateSpatialBounds. With an invalid model, the full frame rectangle is returned in pixel
     * units, not projected. Otherwise the clip region's first part, the flipped valid bounds, or
     * the full frame is projected, in that order of preference.
     */
    public static GeoRegion getSpatialRegion(VideoParameter videoParameter) {
        if (!videoParameter.getCalibrationModel().isValid()) {
            GeoRegion geoRegion = new GeoRegion();
            Point2Ds point2Ds = new Point2Ds();
            point2Ds.add(new Point2D(0, 0));
            point2Ds.add(new Point2D(videoParameter.getVideoWidth(), 0));
            point2Ds.add(new Point2D(videoParameter.getVideoWidth(), videoParameter.getVideoHeight()));
            point2Ds.add(new Point2D(0, videoParameter.getVideoHeight()));
            geoRegion.addPart(point2Ds);
            return geoRegion;
        }
        GeoRegion clipRegion = videoParameter.getClipRegion();
        GeoRegion geoRegion = new GeoRegion();
        Point2Ds point2Ds = new Point2Ds();
        if (clipRegion != null && clipRegion.getPartCount() != 0 && clipRegion.getPart(0).getCount() != 0) {
            Point2Ds clipPart = clipRegion.getPart(0);
            for (int i = 0; i < clipPart.getCount(); i++) {
                point2Ds.add(toSpatialPoint(videoParameter, new Point2D(clipPart.getItem(i).getX(), videoParameter.getVideoHeight() - clipPart.getItem(i).getY())));
            }
        } else if (videoParameter.getValidBounds() != null) {
            // All four corners are flipped, as in the clip-region branch, from the video's y-up
            // rows to the camera's rows counted from the top.
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(videoParameter.getValidBounds().getX(), videoParameter.getVideoHeight() - videoParameter.getValidBounds().getY())));
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(videoParameter.getValidBounds().getX() + videoParameter.getValidBounds().getWidth(), videoParameter.getVideoHeight() - videoParameter.getValidBounds().getY())));
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(videoParameter.getValidBounds().getX() + videoParameter.getValidBounds().getWidth(), videoParameter.getVideoHeight() - (videoParameter.getValidBounds().getY() + videoParameter.getValidBounds().getHeight()))));
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(videoParameter.getValidBounds().getX(), videoParameter.getVideoHeight() - (videoParameter.getValidBounds().getY() + videoParameter.getValidBounds().getHeight()))));
        } else {
            // The full-frame corners need no flip: y' = height - y maps (0,0) to (0,height) and
            // back, so the same four corners are produced.
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(0, 0)));
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(videoParameter.getVideoWidth(), 0)));
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(videoParameter.getVideoWidth(), videoParameter.getVideoHeight())));
            point2Ds.add(toSpatialPoint(videoParameter, new Point2D(0, videoParameter.getVideoHeight())));
        }
        geoRegion.addPart(point2Ds);
        return geoRegion;
    }

    /**
     * Returns the input point unchanged when there is no parameter or the model is invalid, so
     * callers may get pixel coordinates back; otherwise it truncates to whole pixels and keeps
     * only the ground x and y.
     */
    private static Point2D toSpatialPoint(VideoParameter videoParameter, Point2D point2D) {
        if (videoParameter == null)
            return point2D;
        if (!videoParameter.getCalibrationModel().isValid()) {
            return point2D;
        }
        Point3D spatialCoordinate = videoParameter.getCalibrationModel().toSpatialCoordinate(new Point((int) point2D.x, (int) point2D.y));
        return new Point2D(spatialCoordinate.x, spatialCoordinate.y);
    }

    /**
     * Pairs image points with the map pixels where their ground positions appear, then fits a
     * perspective transform. Unlike getSpatialRegion, the y values are passed to the camera
     * without flipping. Example: valid bounds (10, 20, 100, 50) give corners (10,20), (110,20),
     * (110,70) and (10,70).
     */
    private static Mat calculateHomography(Map map, VideoParameter videoParameter, PrjCoordSys prjCoordSys) {
        ArrayList objectPoints = new ArrayList();
        ArrayList imagePoints = new ArrayList();

        Point2Ds point2Ds;
        GeoRegion clipRegion = videoParameter.getClipRegion();
        if (clipRegion != null && clipRegion.getPartCount() != 0 && clipRegion.getPart(0).getCount() != 0) {
            point2Ds = clipRegion.getPart(0);
        } else if (videoParameter.getValidBounds() != null) {
            point2Ds = new Point2Ds();
            point2Ds.add(new Point2D(videoParameter.getValidBounds().getX(), videoParameter.getValidBounds().getY()));
            point2Ds.add(new Point2D(videoParameter.getValidBounds().getX() + videoParameter.getValidBounds().getWidth(), videoParameter.getValidBounds().getY()));
            point2Ds.add(new Point2D(videoParameter.getValidBounds().getX() + videoParameter.getValidBounds().getWidth(), videoParameter.getValidBounds().getY() + videoParameter.getValidBounds().getHeight()));
            point2Ds.add(new Point2D(videoParameter.getValidBounds().getX(), videoParameter.getValidBounds().getY() + videoParameter.getValidBounds().getHeight()));
        } else {
            point2Ds = new Point2Ds();
            point2Ds.add(new Point2D(0, 0));
            point2Ds.add(new Point2D(videoParameter.getVideoWidth(), 0));
            point2Ds.add(new Point2D(videoParameter.getVideoWidth(), videoParameter.getVideoHeight()));
            point2Ds.add(new Point2D(0, videoParameter.getVideoHeight()));
        }

        org.opencv.core.Point pointOpenCV;
        Point pointJava;
        for (int i = 0; i < point2Ds.getCount(); i++) {
            pointOpenCV = new org.opencv.core.Point(point2Ds.getItem(i).getX(), point2Ds.getItem(i).getY());
            imagePoints.add(pointOpenCV);

            pointJava = null;
            Point3D groundPoint3D = videoParameter.getCalibrationModel().toSpatialCoordinate(new Point((int) point2Ds.getItem(i).getX(), (int) point2Ds.getItem(i).getY()));
            Point2D groundPoint = new Point2D(groundPoint3D.x, groundPoint3D.y);
            // With dynamic projection, ground points are converted from prjCoordSys to the map's
            // system before mapToPixel; with a null prjCoordSys convertPoint leaves them
            // unchanged.
            if (map.isDynamicProjection()) {
                groundPoint = convertPoint(groundPoint, prjCoordSys, map.getPrjCoordSys());
            }
            pointJava = map.mapToPixel(groundPoint);
            if (pointJava != null) {
                pointOpenCV = new org.opencv.core.Point(pointJava.getX(), pointJava.getY());
                objectPoints.add(pointOpenCV);
            }
        }

        MatOfPoint2f imageMatOfPoint2f = new MatOfPoint2f();
        imageMatOfPoint2f.fromList(imagePoints);

        MatOfPoint2f objectMatOfPoint2f = new MatOfPoint2f();
        objectMatOfPoint2f.fromList(objectPoints);

        Mat homography = null;
        // No map pixels means nothing to fit, so null is returned without calling OpenCV.
        if (objectPoints.size() == 0)
            return homography;

        // findHomography needs at least four correspondences and returns an empty matrix when it
        // cannot fit one; a height of zero is therefore turned into null for callers.
        homography = Calib3d.findHomography(imageMatOfPoint2f, objectMatOfPoint2f);
        if (homography.height() == 0)
            homography = null;
        return homography;
    }

    /**
     * Converts in place inside a one-point collection and returns its only element. It does
     * nothing when either system is null or both are equal, and otherwise uses default
     * transformation parameters with the coordinate-frame method.
     */
    private static Point2D convertPoint(Point2D sourcePoint, PrjCoordSys sourcePrj, PrjCoordSys targetPrj) {
        Point2Ds point2Ds = new Point2Ds();
        point2Ds.add(sourcePoint);
        if (sourcePrj != null && targetPrj != null && !sourcePrj.equals(targetPrj)) {
            CoordSysTranslator.convert(point2Ds, sourcePrj, targetPrj, new CoordSysTransParameter(), CoordSysTransMethod.MTH_COORDINATE_FRAME);
        }
        return point2Ds.getItem(0);
    }

    /**
     * Builds every stored calibration model; toSpatialCoordinate on geometries relies on models
     * that were built beforehand, since it does not build them itself.
     */
    public static void build(VideoParameters videoParameters) {
        if (videoParameters != null)
            for (int i = 0; i < videoParameters.size(); i++) {
                videoParameters.getAt(i).getCalibrationModel().build();
            }
    }

    private static VideoParameters parseVideoParameters(Recordset recordset, VideoManager videoManager) {
        VideoParameters videoParameters = null;
        Document document;
        if (recordset != null) {
            byte[] longBinary = recordset.getLongBinary(Field_VideoParameters);
            // The field is read as UTF-8 text; an empty string or the literal NULL means that no
            // parameters are stored.
            String parameters = new String(longBinary, StandardCharsets.UTF_8);
            if (!parameters.isEmpty() && !parameters.equals("NULL")) {
                document = XmlObjectUtilities.stringToDocument(parameters);
                Element parentNode = document.getDocumentElement();
                // If the root is not <Desktop>, a new Desktop element takes its place in the
                // document. The search below then finds nothing in it and the method returns null.
                if (!parentNode.getNodeName().equals("Desktop")) {
                    parentNode = document.createElement("Desktop");
                    parentNode.setAttribute("xmlns", "http://www.torrerio.com.cn/desktop");
                    document.replaceChild(parentNode, document.getDocumentElement());
                }
                Element videoParametersNode = null;
                // Only the first direct child named VideoParameters is used; later ones and deeper
                // ones are ignored.
                Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(parentNode);
                for (Element childElementNode : childElementNodes) {
                    if (childElementNode.getNodeName().equals("VideoParameters")) {
                        videoParametersNode = childElementNode;
                        break;
                    }
                }

                if (videoParametersNode != null) {
                    videoParameters = new VideoParameters(videoParametersNode, videoManager);
                }
            }
        }
        return videoParameters;
    }

    /**
     * Query and conversion with the parameter at time 0.
     */
    public static Recordset query(VideoParameters videoParameters, Dataset dataset, GeoRegion pixelObject, CoordinateType queryCoordinateType, CoordinateType targetCoordinateType) {
        return query(videoParameters, 0, dataset, pixelObject, queryCoordinateType, targetCoordinateType);
    }

    /**
     * Selects records whose geometry intersects the bounding rectangle of pixelObject, not the
     * polygon itself. If the requested coordinate type differs from the query's, every returned
     * row is converted in place to that type using the parameter at time. The caller owns the
     * returned recordset.
     */
    public static Recordset query(VideoParameters videoParameters, double time, Dataset dataset, GeoRegion pixelObject, CoordinateType queryCoordinateType, CoordinateType targetCoordinateType) {

        QueryParameter queryParameter = new QueryParameter();
        queryParameter.setSpatialQueryObject(pixelObject.getBounds());
        queryParameter.setSpatialQueryMode(SpatialQueryMode.INTERSECT);
        Recordset recordset = ((DatasetVector) dataset).query(queryParameter);

        if (!targetCoordinateType.equals(queryCoordinateType)) {
            if (targetCoordinateType.equals(CoordinateType.VIDEO))
                toVideoCoordinate(videoParameters, recordset, time);
            else
                toSpatialCoordinate(videoParameters, recordset, time);
        }
        return recordset;
    }

    public static int addNewVideo(Dataset dataset, String videoPath) {
        return addNewVideo(dataset, videoPath, false);
    }

    /**
     * Adds a video row and returns its new id, or -1 when the update fails. The stored geometry is
     * the pixel frame rectangle. When the video cannot be opened, a 2000 by 2000 frame is assumed.
     */
    public static int addNewVideo(Dataset dataset, String videoPath, boolean addDefaultVideoParameter) {
        int id = -1;
        Recordset recordset = ((DatasetVector) dataset).getRecordset(true, CursorType.DYNAMIC);
        int height = 2000;
        int width = 2000;
        VideoCapture videoCapture = new VideoCapture();
        videoCapture.set(420, 20);
        boolean openVideoResult;
        // The address "0" opens capture device index 0 rather than a file; isOnlineVideo treats
        // the same value as a live source.
        if ("0".equals(videoPath)) {
            openVideoResult = videoCapture.open(0);
        } else
            openVideoResult = videoCapture.open(videoPath);
        if (openVideoResult) {
            width = (int) videoCapture.get(Videoio.CAP_PROP_FRAME_WIDTH);
            height = (int) videoCapture.get(Videoio.CAP_PROP_FRAME_HEIGHT);
        }
        videoCapture.release();

        Point2D[] points = {new Point2D(0, 0), new Point2D(width, 0), new Point2D(width, height), new Point2D(0, height)};
        GeoRegion geoRegion = new GeoRegion(new Point2Ds(points));
        recordset.addNew(geoRegion);

        // The address is stored relative to a UDB or UDBX file when possible and resolved again by
        // getVideoAddress.
        recordset.setFieldValue(VideoToolKit.Field_VideoAddress, toRelativeAddress(videoPath, dataset));
        // The row starts with a Desktop element holding an empty VideoParameters element, which
        // parseVideoParameters can read back as an empty collection.
        recordset.setFieldValue(Field_VideoParameters, createSerializationParameters());
        recordset.setFieldValue(Field_VideoName, getVideoCaption(videoPath));
        if (recordset.update()) {
            id = recordset.getID();
            // The default parameter is added only if the video opened and the caller asked for it.
            // It is an uncalibrated pinhole camera for the full frame at time 0, saved through a
            // VideoManager that works on this same recordset, so this must happen before the
            // dispose below.
            if (openVideoResult&&addDefaultVideoParameter) {
                VideoManager videoManager = new VideoManager(recordset);
                Rectangle videoValidBounds = new Rectangle(0, 0, width, height);
                VideoParameter videoParameter = new VideoParameter();
                videoParameter.setTime(0);
                videoParameter.setVideoWidth(width);
                videoParameter.setVideoHeight(height);
                videoParameter.setValidBounds(videoValidBounds);
                CalibrationModel calibrationModel = new PinHoleCamera(videoParameter.getVideoWidth(), videoParameter.getVideoHeight());
                calibrationModel.build();
                videoParameter.setCalibrationModel(calibrationModel);
                videoManager.getVideoParameters().add(videoParameter);
                videoManager.save();
            }
        }
        // The recordset is disposed after the update, whether it succeeded or not; on failure -1
        // is returned.
        recordset.dispose();
        return id;
    }

    /**
     * Returns UTF-8 bytes of a Desktop element that holds exactly one VideoParameters element. The
     * document is built from initHyperLinkXml, so the null and missing-child branches add the
     * elements only if that template lacks them.
     */
    public static byte[] createSerializationParameters() {
        String doc = initHyperLinkXml();
        Document xmlDocument = XmlObjectUtilities.stringToDocument(doc);
        Element parentNode = xmlDocument.getDocumentElement();
        if (parentNode == null) {
            parentNode = xmlDocument.createElement("Desktop");
            parentNode.setAttribute("xmlns", "http://www.torrerio.com.cn/desktop");
            xmlDocument.appendChild(parentNode);
        }
        Element[] childElementNodes = XmlObjectUtilities.getChildElementNodes(parentNode);
        Element videoParametersNode = null;
        for (Element childElementNode : childElementNodes) {
            if (childElementNode.getNodeName().equals("VideoParameters")) {
                videoParametersNode = childElementNode;
                break;
            }
        }
        if (videoParametersNode == null) {
            videoParametersNode = xmlDocument.createElement("VideoParameters");
            parentNode.appendChild(videoParametersNode);
        }
        return XmlObjectUtilities.nodeToString(parentNode).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Serializes only the root Desktop element carrying the desktop namespace attribute; it has no
     * children.
     */
    public static String initHyperLinkXml() {
        Document document = XmlObjectUtilities.getEmptyDocument();
        Element parentNode = document.createElement("Desktop");
        parentNode.setAttribute("xmlns", "http://www.torrerio.com.cn/desktop");
        document.appendChild(parentNode);
        return XmlObjectUtilities.nodeToString(parentNode);
    }


    /**
     * 在指定的数据源中新建视频数据集
     *
     * @param datasource  目标数据源
     * @param datasetName 设置新建的视频数据集的名称
     */
    public static Dataset createNewDataset(Datasource datasource, String datasetName) {
        // Creates a VIDEO-type dataset under a name that the datasource reports as free; a null
        // datasource gives null.
        Dataset dataset = null;
        if (datasource != null) {
            datasetName = getAvailableName(datasource, datasetName);
            DatasetVectorInfo datasetVectorInfo = new DatasetVectorInfo();
            datasetVectorInfo.setType(DatasetType.VIDEO);
            datasetVectorInfo.setName(datasetName);
            dataset = datasource.getDatasets().create(datasetVectorInfo);
        }
        return dataset;
    }


    private static boolean isNullOrEmpty(String text) {
        return null == text || text.isEmpty();
    }

    /**
     * 获取数据集可用的名称
     *
     * @param datasource  新建的数据集所在的数据源
     * @param datasetName 希望使用的数据集名称
     */
    private static String getAvailableName(Datasource datasource, String datasetName) {
        // A null or empty request becomes "dataset"; numeric suffixes are stripped before the
        // datasource is asked for a free name.
        if (isNullOrEmpty(datasetName)) {
            datasetName = "dataset";
        }
        String baseName = removeNumericSuffix(datasetName);
        return datasource.getDatasets().getAvailableDatasetName(baseName);
    }

    /**
     * 删除名称中的下划线及后面的数字
     *
     * @param text 需要处理的字符串
     */
    private static String removeNumericSuffix(String text) {
        // The pattern matches the whole run of trailing underscore-number groups in one match, so
        // the loop runs once. Example: "cam_01_2" becomes "cam", "cam2" stays unchanged, and "_5"
        // becomes an empty string.
        if (isNullOrEmpty(text)) {
            return "";
        }
        Pattern pattern = Pattern.compile("(_[0-9]+)+$");
        Matcher matcher = pattern.matcher(text);
        String result = text;
        while (matcher.find()) {
            result = text.substring(0, matcher.start());
        }
        return result;
    }

    /**
     * "0" (a capture device) counts as online. An existing local file does not. Any other
     * non-empty text counts as online, including a stream address or a file path that does not
     * exist. An empty string gives false.
     */
    public static boolean isOnlineVideo(String address) {
        if ("0".equals(address)) {
            return true;
        }
        if (new File(address).exists()) {
            return false;
        }
        return !isNullOrEmpty(address);
    }

    public static String getVideoCaption(VideoManager videoManager) {
        if (videoManager == null) {
            return "";
        }
        return getVideoCaption(videoManager.getAddress());
    }

    /**
     * Keeps the text after the last slash of either kind: "videos/clip.mp4" gives "clip.mp4", and
     * an address with no slash is returned whole because lastIndexOf gives -1.
     */
    public static String getVideoCaption(String videoFullPath) {
        videoFullPath = videoFullPath.replace("/", "\\");
        return videoFullPath.substring(videoFullPath.lastIndexOf("\\") + 1);
    }

    /**
     * 秒数转化成00:00或00:00:00格式的字符串
     */
    public static String secondToVideoTimeString(int sourceSecond) {
        // Examples: 59 gives "00:59", 3599 gives "59:59", 3600 gives "01:00:00", and 3661 gives
        // "01:01:01". Zero or negative input gives "00:00". From 100 hours (360000 seconds) upward
        // the result is fixed at "99:59:59".
        if (sourceSecond <= 0) {
            return "00:00";
        }

        String retStr;
        int intMinute = sourceSecond / 60;
        if (intMinute < 60) {
            // 分钟小于60，秒数即为总秒数与分钟对应秒数的差值
            int intSecond = sourceSecond % 60;
            retStr = padTwoDigits(intMinute) + ":" + padTwoDigits(intSecond);
        } else {
            // 分钟大于等于60，至少有一个小时
            int intHour = intMinute / 60;
            if (intHour > 99) {
                return "99:59:59";
            }

            intMinute = intMinute % 60;
            // Equal to sourceSecond % 60, computed by subtracting whole hours and minutes; for
            // 3661 this is 3661 - 3600 - 60 = 1.
            int intSecond = sourceSecond - (intHour * 3600) - (intMinute * 60);
            retStr = padTwoDigits(intHour) + ":" + padTwoDigits(intMinute) + ":" + padTwoDigits(intSecond);
        }

        return retStr;
    }

    /**
     * 对于单位数，在前面补齐一个0，组成两位数；大于等于两位数的，直接返回
     */
    private static String padTwoDigits(int value) {
        // Pads only 0 to 9; 123 stays "123" and -5 stays "-5".
        String retStr;
        if ((value >= 0) && (value < 10)) {
            retStr = "0" + value;
        } else {
            retStr = "" + value;
        }

        return retStr;
    }
    /**
     * Decided from the os.name system property starting with "Windows"; toRelativeAddress uses it
     * to compare drive prefixes before relativizing.
     */
    public static boolean isWindows() {
        boolean isWindows = false;
        String system = System.getProperties().getProperty("os.name");
        if (system.startsWith("Windows")) {
            isWindows = true;
        }

        return isWindows;
    }
}
