/*
 * Keeps one active video dataset layer in a 3D scene, builds a list of video managers from that
 * layer's dataset, and makes one of them current, writing its position to the native layer and
 * telling registered listeners. Layer-added and layer-removed listeners, registered in the
 * constructor, keep the active layer in step with the scene's layers. Adding a video dataset layer
 * makes it active, and removing the active one falls back to the first video dataset layer left.
 * The per-frame update methods look up the current manager's video parameters for a time and push
 * camera parameters, spatial regions and clip regions to each video vector layer through native
 * calls. The height-field and altitude accessors wrap native calls keyed on a layer handle, and
 * fromXML reloads a scene and rebuilds the cached state.
 */
package com.torrerio.videomap.scene;

import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.GeoRegion;
import com.torrerio.data.InternalHandle;
import com.torrerio.data.Point2Ds;
import com.torrerio.realspace.Layer3D;
import com.torrerio.realspace.Layer3DAddedEvent;
import com.torrerio.realspace.Layer3DAddedListener;
import com.torrerio.realspace.Layer3DRemovedEvent;
import com.torrerio.realspace.Layer3DRemovedListener;
import com.torrerio.realspace.Layer3Ds;
import com.torrerio.realspace.LayerVideoDataset;
import com.torrerio.realspace.LayerVideoVector;
import com.torrerio.realspace.Scene;
import com.torrerio.realspace.SceneOpenedEvent;
import com.torrerio.realspace.VideoMapNative;
import com.torrerio.ui.SceneControl;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.VideoManager;
import com.torrerio.videomap.caliberation.VideoParameter;
import com.torrerio.videomap.caliberation.VideoToolKit;
import com.torrerio.videomap.videoplay.VideoTimeUnit;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.EventListener;
import java.util.EventObject;

import javax.imageio.ImageIO;
import javax.swing.Timer;
import javax.swing.event.EventListenerList;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/**
 * VideoMap类
 *
 */
public class VideoMap extends Scene {
    /**
     * 背景视频图层的名称
     */
    public final String VideoMap_Background = "VIDEOMAP_BACKGROUND";
    /**
     * Current manager, set by setVideoManager and cleared when the active layer becomes null;
     * updateLayerParameters and updateLayerValidBounds read it without a null check, so their
     * public callers test it first.
     */
    private VideoManager videoManager = null;

    /**
     * Last minimum and maximum altitude written to or read from the native layer by the altitude
     * methods below.
     */
    private double minAltitudeValue = 0;
    private double maxAltitudeValue = 0;

    /**
     * Built from the active layer's dataset by loadVideoManagers and null until then; its indexes
     * start at 0 while the native active-video index starts at 1.
     */
    private VideoManagers videoManagers;
    private LayerVideoDataset activeVideoLayer = null;

    /**
     * 获取当前活动的视频图层
     *
     * @return 当前活动的视频图层
     */
    public LayerVideoDataset getActiveVideoLayer() {
        return activeVideoLayer;
    }

    /**
     * 设置当前活动的视频图层
     *
     * @param layer 需要设置成活动的视频图层
     */
    public void setActiveVideoLayer(LayerVideoDataset layer) {
        // A null layer clears the current manager and notifies listeners with a null manager, but
        // leaves activeVideoLayer as it was; the removal listener nulls it before calling here.
        if (layer == null) {
            videoManager = null;
            fireVideoManagerChanged(new VideoManagerChangedEvent(this, null));
            return;
        }
        // Layers are matched by name, so passing the active layer again, or another layer with the
        // same name, does not reload the managers.
        if (activeVideoLayer == null || !activeVideoLayer.getName().equals(layer.getName())) {
            activeVideoLayer = layer;
            loadVideoManagers();
        }
    }

    /**
     * 获取当前视频管理器索引号
     *
     * @return int (从1开始)
     */
    public int getActiveVideoIndex() {
        // Without an active layer this reports 1, the first video; otherwise it is the native
        // layer's own index, which setVideoManager writes as list index plus one.
        int result = 1;
        if (activeVideoLayer != null) {
            result = VideoMapNative.jni_getActiveVideo(activeVideoLayer.getHandle());
        }
        return result;
    }

    private void setActiveVideoIndex(int activeVideoIndex) {
        if (activeVideoLayer != null) {
            VideoMapNative.jni_setActiveVideo(activeVideoLayer.getHandle(), activeVideoIndex);
        }
    }

    /**
     * 获取时间单位 VideoTimeUnit 默认Seconds
     *
     * @return VideoTimeUnit 时间单位
     */
    public VideoTimeUnit getTimeUnit() {
        return timeUnit;
    }

    /**
     * 设置时间单位 VideoTimeUnit 默认Seconds
     *
     * @param value VideoTimeUnit
     */
    public void setTimeUnit(VideoTimeUnit value) {
        timeUnit = value;
    }

    private VideoTimeUnit timeUnit = VideoTimeUnit.SECONDS;

    /**
     * 获取步长 默认5
     *
     * @return 步长
     */
    public double getStep() {
        return step;
    }

    /**
     * 设置步长 默认5
     */
    public void setStep(double value) {
        if (Double.compare(step, value) != 0) {
            step = value;
        }
    }

    /**
     * 获取是否循环播放视频
     *
     * @return 是否循环播放视频
     */
    public boolean isLoop() {
        return loop;
    }

    /**
     * 设置是否循环播放视频
     *
     * @param value 是否循环播放视频
     */
    public void setLoop(boolean value) {
        if (loop != value) {
            loop = value;
        }
    }

    private boolean loop = true;
    private double step = 5.0;

    public VideoManager getVideoManager() {
        return videoManager;
    }

    /**
     * 设置VideoManager (摄像机模型和视频播放者趋势, 连接视频对象)
     *
     * @param value VideoManager
     */
    public void setVideoManager(VideoManager value) {
        // A null manager, or no list loaded yet, is ignored without notifying anyone.
        if (value == null)
            return;
        if (videoManagers == null) {
            return;
        }

        //找到value所在的索引
        int videoIndex = videoManagers.indexOf(value);
        // A manager not in the list gives -1 and is ignored. For the third manager indexOf returns
        // 2, so the native index becomes 3; build runs before listeners are notified.
        if (videoIndex > -1) {
            setActiveVideoIndex(videoIndex + 1);
            videoManager = value;
            videoManager.build();
            fireVideoManagerChanged(new VideoManagerChangedEvent(this, value));
        }
    }

    /**
     * VideoMap类的构造函数
     *
     * @param handle         参数
     * @param sceneControl   参数
     * @param eventGenerator 参数
     */
    public VideoMap(long handle, SceneControl sceneControl, Timer eventGenerator) {
        // Field initializers run after super returns and before this body, so both listener fields
        // are already set when they are registered here.
        super(handle, sceneControl, eventGenerator);
        getLayers().addLayer3DAddedListener(layer3DAddedListener);
        getLayers().addLayer3DRemovedListener(layer3DRemovedListener);
    }

    /**
     * 图层添加事件
     */
    private Layer3DAddedListener layer3DAddedListener = new Layer3DAddedListener() {
        @Override
        public void layer3DAdded(Layer3DAddedEvent layer3DAddedEvent) {
            // Any added video dataset layer becomes active, replacing the current one unless their
            // names match.
            if (layer3DAddedEvent.getLayer3D() instanceof LayerVideoDataset) {
                setActiveVideoLayer((LayerVideoDataset) layer3DAddedEvent.getLayer3D());
            }
        }
    };

    /**
     * 图层删除事件
     */
    private Layer3DRemovedListener layer3DRemovedListener = new Layer3DRemovedListener() {
        @Override
        public void layer3DRemoved(Layer3DRemovedEvent layer3DRemovedEvent) {
            // Removing any layer while none is active does nothing; removing a layer other than
            // the active one also leaves everything unchanged.
            if (activeVideoLayer == null) {
                return;
            }

            boolean disposed = false;
            try {
                // Any exception from getName is taken to mean the active layer object can no
                // longer be used, and it is then treated as removed.
                activeVideoLayer.getName();
            } catch (Exception e) {
                activeVideoLayer = null;
                disposed = true;
            }

            // The disposed flag short-circuits the test, so the nulled field is not dereferenced.
            // The replacement is the first video dataset layer in scene order; if none remains,
            // null is passed and listeners learn there is no manager.
            if (disposed || layer3DRemovedEvent.getName().equals(activeVideoLayer.getName())) {
                activeVideoLayer = null;
                LayerVideoDataset nextVideoLayer = null;
                Layer3Ds layer3Ds = getLayers();
                Layer3D layer3D;
                for (int i = 0; i < layer3Ds.getCount(); i++) {
                    layer3D = layer3Ds.get(i);
                    if (layer3D instanceof LayerVideoDataset) {
                        nextVideoLayer = (LayerVideoDataset) layer3D;
                        break;
                    }
                }
                // activeVideoLayer is null here, so a non-null replacement always passes the name
                // check and its managers are loaded.
                setActiveVideoLayer(nextVideoLayer);
            }
        }
    };

    /**
     * 更换视频数据集后，需要调用该方法刷新视频管理器
     */
    public void refreshActiveLayerVideoDataset() {
        // The managers are dropped and loaded again from the refreshed dataset, which makes the
        // first video the current one.
        videoManagers = null;
        // Without an active layer the list stays null, and setVideoManager ignores every call
        // until a layer becomes active.
        if (activeVideoLayer != null) {
            activeVideoLayer.updateData();
            loadVideoManagers();
        }
    }


    /**
     * 加载视频
     */
    private void loadVideoManagers() {
        // With no active layer, the first video dataset layer in the scene is adopted; otherwise
        // the list is rebuilt from the active layer. The layer's dataset must be a DatasetVector
        // for the cast to succeed. An empty list leaves the previous current manager in place and
        // fires no event.
        if (activeVideoLayer == null) {

            Layer3Ds layer3Ds = this.getLayers();
            Layer3D layer3D;
            for (int i = 0; i < layer3Ds.getCount(); i++) {
                layer3D = layer3Ds.get(i);
                if (layer3D instanceof LayerVideoDataset) {
                    activeVideoLayer = (LayerVideoDataset) layer3D;

                    videoManagers = new VideoManagers((DatasetVector) activeVideoLayer.getDataset());
                    if (videoManagers.size() > 0) {
                        setVideoManager(videoManagers.get(0));
                    }
                    break;
                }
            }
        } else {
            videoManagers = new VideoManagers((DatasetVector) activeVideoLayer.getDataset());
            if (videoManagers.size() > 0) {
                setVideoManager(videoManagers.get(0));
            }
        }
    }

    /**
     * 获取VideoManagers对象
     *
     * @return VideoManagers
     */
    public VideoManagers getVideoManagers() {
        return videoManagers;
    }

    /**
     * VideoManager对象改变时发生
     */
    public class VideoManagerChangedEvent extends java.util.EventObject {
        /**
         * Null when the active layer was cleared and no manager is current.
         */
        private VideoManager videoManager;

        /**
         * 获取当前VideoManager对象
         *
         * @return 当前VideoManager对象
         */
        public VideoManager getVideoManager() {
            return videoManager;
        }

        public VideoManagerChangedEvent(Object source, VideoManager videoManager) {
            super(source);
            this.videoManager = videoManager;
        }
    }

    /**
     * VideoManager对象改变后引发的事件
     */
    public interface VideoManagerChangedListener extends EventListener {
        void videoManagerChanged(VideoManagerChangedEvent videoManagerChangedEvent);
    }

    /**
     * 创建一个新的背景图片
     *
     * @param color 图片背景色
     */
    private void createBackgroundImage(Color color) {
        // A null colour does nothing. Otherwise a 50 by 50 image filled with the colour is written
        // as VIDEOMAP_BACKGROUND.png, a path relative to the working directory, and becomes the
        // scene image; if writing throws, the exception is dropped and the image path is not
        // changed.
        if (color != null) {
            BufferedImage image = new BufferedImage(50, 50, BufferedImage.TYPE_INT_RGB);
            Graphics2D graphics = image.createGraphics();
            graphics.setPaint(color);
            graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
            File file = new File(VideoMap_Background + ".png");
            try {
                ImageIO.write(image, "png", file);
                graphics.dispose();
                setImagePath(file.getPath());
            } catch (Exception e) {

            }
        }
    }

    /**
     * 初始化背景视频
     *
     * @param background_x          横坐标
     * @param background_y          纵坐标
     * @param background_width      宽度
     * @param background_height     高度
     * @param videoParameterCapacity 帧速
     * @param background_color      颜色
     */
    public void initializeBackground(int background_x, int background_y, int background_width, int background_height, int videoParameterCapacity, Color background_color) {
        // Works only when there is an active layer whose dataset type is VIDEO; in every other
        // case it just refreshes. background_x and background_y are not read. Exceptions are
        // passed on, and refresh is then skipped.
        try {
            //背景图片的颜色
            createBackgroundImage(background_color);
            //在视频图层中创建背景视频对象
            LayerVideoDataset layer = getActiveVideoLayer();
            if (layer != null) {
                Dataset datasetBackGround = layer.getDataset();

                if (datasetBackGround.getType().equals(DatasetType.VIDEO)) {
                    long handle = layer.getHandle();

                    ///视频边界。应在跟初始化视频时的宽高比相同。
                    double[] xpos = {0, 0, background_width, background_width};
                    double[] ypos = {0, background_height, background_height, 0};
                    // The four corners are (0,0), (0,h), (w,h), (w,0); for a 1920 by 1080
                    // background, xpos is {0,0,1920,1920} and ypos is {0,1080,1080,0}.
                    VideoMapNative.jni_UpdateVideoBounds(handle, xpos, ypos);
                    // The camera parameters are taken at time 0 and pushed to the video dataset
                    // layer before its data is updated.
                    updateLayerParameters(layer, 0, videoParameterCapacity);
                    layer.updateData();
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
        refresh();
    }

    /**
     * 创建VideoMap实例
     */
    protected static Scene createInstance(long handle, SceneControl sceneControl, Timer timer) {
        // Factory used by VideoMapControl.getScene to build the scene for a native handle.
        return new VideoMap(handle, sceneControl, timer);
    }

    /**
     * 移除背景视频图层
     */
    public void removeBackground() {
        // Only the tracking-layer entry named VIDEOMAP_BACKGROUND is removed, if present; the
        // image file and scene image path are left unchanged.
        int index = getTrackingLayer().indexOf(VideoMap_Background);
        if (index != -1) {
            getTrackingLayer().remove(index);
        }
    }

    /**
     * 设置对象是否根据相对高度字段来设置其高程
     *
     * @param layer             矢量图层对象
     * @param maxHeightFieldActive 最大相对高度标志
     */
    public void setMaxHeightActive(LayerVideoVector layer, boolean maxHeightFieldActive) {
        // This and the following height-field accessors call the native layer directly; a null
        // layer raises NullPointerException, which the catch passes on unchanged.
        try {
            long handle = layer.getHandle();
            VideoMapNative.jni_setMaxHeightFieldActive(handle, maxHeightFieldActive);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 获取对象是否根据相对高度字段来设置其高程
     *
     * @param layer 矢量图层对象
     *
     * @return 最大相对高度标志
     */
    public boolean isMaxHeightFieldActive(LayerVideoVector layer) {
        boolean maxHeightFieldActive = false;
        try {
            long handle = layer.getHandle();
            maxHeightFieldActive = VideoMapNative.jni_isMaxHeightFieldActive(handle);
        } catch (Exception ex) {
            throw ex;
        }
        return maxHeightFieldActive;
    }

    /**
     * 设置对象是否根据相对高度字段来设置其高程
     *
     * @param layer             矢量图层对象
     * @param minHeightFieldActive 最小相对高度标志
     */
    public void setMinHeightActive(LayerVideoVector layer, boolean minHeightFieldActive) {
        try {
            long handle = layer.getHandle();
            VideoMapNative.jni_setMinHeightFieldActive(handle, minHeightFieldActive);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 获取对象是否根据相对高度字段来设置其高程
     *
     * @param layer 矢量图层对象
     *
     * @return 最小相对高度标志
     */
    public boolean isMinHeightFieldActive(LayerVideoVector layer) {
        boolean minHeightFieldActive = false;
        try {
            long handle = layer.getHandle();
            minHeightFieldActive = VideoMapNative.jni_isMinHeightFieldActive(handle);
        } catch (Exception ex) {
            throw ex;
        }
        return minHeightFieldActive;
    }

    /**
     * 获取矢量图层中的最大高度值是哪个字段
     *
     * @param layer 矢量图层对象
     *
     * @return 字段名
     */
    public String getMaxHeightField(LayerVideoVector layer) {
        String valueField = "";
        try {
            long handle = layer.getHandle();
            valueField = VideoMapNative.jni_getMaxHeightField(handle);
        } catch (Exception ex) {
            throw ex;
        }
        return valueField;
    }

    /**
     * 设置矢量图层中的最大高度值字段
     *
     * @param layer              矢量图层对象
     * @param maxHeightFieldName 字段名
     */
    public void setMaxHeightField(LayerVideoVector layer, String maxHeightFieldName) {
        try {
            long handle = layer.getHandle();
            VideoMapNative.jni_setMaxHeightField(handle, maxHeightFieldName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 获取矢量图层中的最小高度值是哪个字段
     *
     * @param layer 矢量图层对象
     *
     * @return 字段名
     */
    public String getMinHeightField(LayerVideoVector layer) {

        String valueField = "";
        try {
            long handle = layer.getHandle();
            valueField = VideoMapNative.jni_getMinHeightField(handle);
        } catch (Exception ex) {
            throw ex;
        }
        return valueField;
    }

    /**
     * 设置矢量图层中的最小高度值字段
     *
     * @param layer              矢量图层对象
     * @param minHeightFieldName 字段名
     */
    public void setMinHeightField(LayerVideoVector layer, String minHeightFieldName) {
        try {
            long handle = layer.getHandle();
            VideoMapNative.jni_setMinHeightField(handle, minHeightFieldName);
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 设置CAD最大高程当前值
     *
     * @param layer 矢量图层对象
     * @param value CAD最大高程当前值
     */
    public void updateMaxAltitudeValue(LayerVideoVector layer, double value) {
        // The layer's current minimum is read back from native code, which also updates the cached
        // minimum, and both values are sent together. With a native minimum of 10 and value 200,
        // the call is jni_SetMinMaxAltitude(handle, 10, 200). A null layer is ignored.
        try {
            if (layer != null) {
                long handle = layer.getHandle();
                //跟新最大高程值
                maxAltitudeValue = value;
                VideoMapNative.jni_SetMinMaxAltitude(handle, getMinAltitude(layer), value);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 设置CAD最小高程当前值
     *
     * @param layer 矢量图层对象
     * @param value CAD最小高程当前值
     */
    public void updateMinAltitudeValue(LayerVideoVector layer, double value) {
        // Mirror of updateMaxAltitudeValue: the native maximum is read back and sent with the new
        // minimum, and a null layer is ignored.
        try {
            if (layer != null) {
                long handle = layer.getHandle();
                //跟新最小高程值
                minAltitudeValue = value;
                VideoMapNative.jni_SetMinMaxAltitude(handle, value, getMaxAltitude(layer));
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 获取CAD最小高程当前值
     *
     * @param layer 矢量图层对象
     *
     * @return CAD最小高程当前值
     */
    public double getMinAltitude(LayerVideoVector layer) {
        // A null layer returns 0 and leaves the cached minimum unchanged.
        double value = 0;
        try {
            if (layer != null) {
                long handle = layer.getHandle();
                value = VideoMapNative.jni_GetMinHeight(handle);
                // Reading also refreshes the cache; updateMaxAltitudeValue reads the layer's own
                // minimum this way and sends it along with the new maximum.
                minAltitudeValue = value;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return value;
    }

    /**
     * 获取CAD最大高程当前值
     *
     * @param layer 矢量图层对象
     *
     * @return CAD最大高程当前值
     */
    public double getMaxAltitude(LayerVideoVector layer) {
        // A null layer returns 0 and leaves the cached maximum unchanged; otherwise the native
        // value is also cached.
        double value = 0;
        try {
            if (layer != null) {
                long handle = layer.getHandle();
                value = VideoMapNative.jni_GetMaxHeight(handle);
                maxAltitudeValue = value;
            }
        } catch (Exception ex) {
            throw ex;
        }
        return value;
    }

    /**
     * 刷新所有CAD图层
     */
    public void refreshCADLayers() {

        // Only video vector layers whose dataset type is CAD, TEXT, POINT or POINT3D are updated;
        // VideoMapControl calls this after every object edit.
        Layer3Ds layer3Ds = this.getLayers();
        for (int i = 0; i < layer3Ds.getCount(); i++) {
            if (layer3Ds.get(i) instanceof LayerVideoVector) {
                if (((LayerVideoVector) layer3Ds.get(i)).getDataset().getType().equals(DatasetType.CAD) || ((LayerVideoVector) layer3Ds.get(i)).getDataset().getType().equals(DatasetType.TEXT) || ((LayerVideoVector) layer3Ds.get(i)).getDataset().getType().equals(DatasetType.POINT) || ((LayerVideoVector) layer3Ds.get(i)).getDataset().getType().equals(DatasetType.POINT3D)) {

                    LayerVideoVector layerARVector = (LayerVideoVector) layer3Ds.get(i);
                    layerARVector.updateData();
                }
            }
        }
    }

    /**
     * 刷新所有矢量图层
     */
    public void refreshVectorLayers() {

        // Calls updateData on every video vector layer, whatever its dataset type.
        Layer3Ds layer3Ds = this.getLayers();
        for (int i = 0; i < layer3Ds.getCount(); i++) {
            if (layer3Ds.get(i) instanceof LayerVideoVector) {
                layer3Ds.get(i).updateData();
            }
        }
    }

    /**
     * 刷新所有图层
     */
    public void refreshLayers() {

        // Same loop as refreshVectorLayers: only video vector layers are updated, and video
        // dataset layers are left alone.
        Layer3Ds layer3Ds = this.getLayers();
        for (int i = 0; i < layer3Ds.getCount(); i++) {
            if (layer3Ds.get(i) instanceof LayerVideoVector) {
                layer3Ds.get(i).updateData();
            }
        }
    }

    /**
     * 每一个图层根据给定的视频参数更新可视区域
     *
     * @param layer         图层对象
     * @param currentTime   视频当前时间
     * @param videoParamCapacity 帧速
     */
    private void updateLayerParameters(Layer3D layer, double currentTime, int videoParamCapacity) {
        // Only video dataset and video vector layers have a handle taken here; any other layer
        // type returns with no effect.
        long handle = 0;

        try {
            if (layer instanceof LayerVideoDataset) {
                LayerVideoDataset layerVideoDataset = (LayerVideoDataset) layer;
                handle = layerVideoDataset.getHandle();

            } else if (layer instanceof LayerVideoVector) {
                LayerVideoVector layerVideoVector = (LayerVideoVector) layer;
                handle = layerVideoVector.getHandle();
            } else {
                return;
            }
            // If no parameter exists for this time, or its calibration model is missing or
            // invalid, nothing is sent and the layer keeps its previous settings.
            VideoParameter parameter = videoManager.getVideoParameters().getVideoParameter(currentTime, videoParamCapacity);

            if (parameter == null || parameter.getCalibrationModel() == null || !parameter.getCalibrationModel().isValid()) {
                return;
            }

            // The calibration model must be a PinHoleCamera; any other model type fails this cast.
            PinHoleCamera pinHoleCamera = (PinHoleCamera) parameter.getCalibrationModel();

            //指定 小孔成像摄像机参数
            double fx, fy, cx, cy;
            double tx, ty, tz;
            double[] roll1, pitch1, yaw1, roll2, pitch2, yaw2;
            // Focal lengths in pixels come from the fields of view; cx and cy are the principal
            // point.
            fx = pinHoleCamera.fovXToFx(pinHoleCamera.getFovX());
            fy = pinHoleCamera.fovYToFy(pinHoleCamera.getFovY());
            cx = pinHoleCamera.getCenterX();
            cy = pinHoleCamera.getCenterY();

            Mat R = pinHoleCamera.getRotationMatrix();// getRotationMatrix = (rx,ry,rz) is 3*1
            Mat T = pinHoleCamera.getTranslationMatrix();// getTranslationMatrix = (tx,ty,tz)

            // Translation components are rows 0 to 2 of the single column of T.
            tx = T.get(0, 0)[0];
            ty = T.get(1, 0)[0];
            tz = T.get(2, 0)[0];
            Mat RM = new Mat(); //rx,ry,rz    RM =  a[0][0] b[0][1] c[0][2]
            Calib3d.Rodrigues(R, RM);   //          a[1][0] b[1][1] c[1][2]
            //                                  a[2][0] b[2][1] c[2][2]

            roll1 = new double[]{RM.get(0, 0)[0], RM.get(0, 1)[0], RM.get(0, 2)[0]};
            // roll1, pitch1 and yaw1 are rows 0, 1 and 2 of the 3 by 3 rotation matrix, passed as
            // matrix rows rather than as angles.
            pitch1 = new double[]{RM.get(1, 0)[0], RM.get(1, 1)[0], RM.get(1, 2)[0]};
            yaw1 = new double[]{RM.get(2, 0)[0], RM.get(2, 1)[0], RM.get(2, 2)[0]};

            //假设该矩阵的逆矩阵为M     M   =  m[0][0] n[0][1] g[0][2]
            //                                  m[1][0] n[1][1] g[1][2]
            //                                  m[2][0] n[2][1] g[2][2]
            Mat M = RM.inv();
            // roll2, pitch2 and yaw2 take the rows of the inverse in the same order.
            roll2 = new double[]{M.get(0, 0)[0], M.get(0, 1)[0], M.get(0, 2)[0]};
            pitch2 = new double[]{M.get(1, 0)[0], M.get(1, 1)[0], M.get(1, 2)[0]};
            yaw2 = new double[]{M.get(2, 0)[0], M.get(2, 1)[0], M.get(2, 2)[0]};

            //内参矩阵F，随后取其逆矩阵
            Mat F = new Mat(3, 3, CvType.CV_64FC1);
            // A Mat built with only size and type has uninitialized contents, so each cell is
            // zeroed before the intrinsic entries are set.
            for (int i = 0; i < 3; i++) {
                for (int j = 0; j < 3; j++) {
                    double[] temp = {0};
                    F.put(i, j, temp);
                }
            }
            // F becomes [[fx,0,cx],[0,fy,cy],[0,0,1]].
            F.put(0, 0, new double[]{fx});
            F.put(1, 1, new double[]{fy});
            F.put(0, 2, new double[]{cx});
            F.put(1, 2, new double[]{cy});
            F.put(2, 2, new double[]{1});

            // The inverse is [[1/fx,0,-cx/fx],[0,1/fy,-cy/fy],[0,0,1]], so f5 is 1; with fx 1000
            // and cx 960, f1 is 0.001 and f3 is -0.96.
            F = F.inv();
            double f1, f2, f3, f4, f5;
            f1 = F.get(0, 0)[0];
            f2 = F.get(1, 1)[0];
            f3 = F.get(0, 2)[0];
            f4 = F.get(1, 2)[0];
            f5 = F.get(2, 2)[0];

            //计算视频的空间范围
            GeoRegion region = VideoToolKit.calculateSpatialBounds(parameter);

            // Only the first part of the region is sent. A null or empty region skips all three
            // native calls, so the camera parameters are not sent either.
            if (region != null && region.getPartCount() != 0 && region.getPart(0).getCount() != 0) {
                //更新视频对应的物理图像位置
                Point2Ds points = region.getPart(0);

                int count = points.getCount();
                double[] xpos = new double[count];
                double[] ypos = new double[count];

                for (int i = 0; i < count; i++) {
                    xpos[i] = points.getItem(i).getX();
                    ypos[i] = points.getItem(i).getY();
                }
                VideoMapNative.jni_UpdateSpatialRegion(handle, xpos, ypos, count);

                //更新摄像机参数
                VideoMapNative.jni_UpdatePinHoleParameters(handle, fx, fy, cx, cy, tx, ty, tz, roll1, pitch1, yaw1, pinHoleCamera.getVideoWidth(), pinHoleCamera.getVideoHeight(), f1, f2, f3, f4, f5, roll2, pitch2, yaw2);

                VideoMapNative.jni_setVideoParametersMode(handle, 1);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 设置图层有效可视区域 在给定视频时间时
     */
    private void updateLayerValidBounds(Layer3D layer, double currentTime, int videoParamCapacity) {
        // Same handle selection and parameter lookup as updateLayerParameters, but only the first
        // part of the parameter's clip region is sent, as the layer's valid bounds, and no pinhole
        // cast is made.
        long handle = 0;
        try {
            if (layer instanceof LayerVideoDataset) {
                LayerVideoDataset layerVideoDataset = (LayerVideoDataset) layer;
                handle = layerVideoDataset.getHandle();

            } else if (layer instanceof LayerVideoVector) {
                LayerVideoVector layerVideoVector = (LayerVideoVector) layer;
                handle = layerVideoVector.getHandle();
            } else {
                return;
            }

            VideoParameter parameter = videoManager.getVideoParameters().getVideoParameter(currentTime, videoParamCapacity);
            if (parameter == null || parameter.getCalibrationModel() == null || !parameter.getCalibrationModel().isValid()) {
                return;
            }

            //获取区域
            GeoRegion region = parameter.getClipRegion();

            if (region != null && region.getPartCount() != 0 && region.getPart(0).getCount() != 0) {
                int count = region.getPart(0).getCount();
                double[] xpos = new double[count];
                double[] ypos = new double[count];

                for (int i = 0; i < count; i++) {
                    xpos[i] = region.getPart(0).getItem(i).getX();
                    ypos[i] = region.getPart(0).getItem(i).getY();
                }
                VideoMapNative.jni_UpdateVideoValidBounds(handle, xpos, ypos, count);
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 更新图层可视范围
     */
    public void updateLayersVideoParameters(double currentTime, int videoParamCapacity) {
        // Only video vector layers are updated; the video dataset layer gets its parameters in
        // initializeBackground. Nothing happens while no manager or parameter set is present.
        try {
            if (videoManager != null && videoManager.getVideoParameters() != null) {
                Layer3Ds layer3Ds = getLayers();
                for (int i = 0; i < layer3Ds.getCount(); i++) {
                    if (layer3Ds.get(i) instanceof LayerVideoVector) {
                        updateLayerParameters(layer3Ds.get(i), currentTime, videoParamCapacity);
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * 更新图层的视频显示区域
     */
    public void updateLayersValidBounds(double currentTime, int videoParamCapacity) {
        // Skipped while no manager or parameter set is present; only video vector layers receive
        // clip bounds.
        try {
            if (videoManager != null && videoManager.getVideoParameters() != null) {

                Layer3Ds layer3Ds = getLayers();
                for (int i = 0; i < layer3Ds.getCount(); i++) {
                    if (layer3Ds.get(i) instanceof LayerVideoVector) {
                        updateLayerValidBounds(layer3Ds.get(i), currentTime, videoParamCapacity);
                    }
                }
            }
        } catch (Exception ex) {
            throw ex;
        }
    }

    /**
     * Requires a native handle and a workspace, and throws IllegalStateException otherwise. Null
     * or blank content returns false without a native call.
     */
    public boolean fromXML(String content) {
        if (getHandle() == 0) {
            String message = "Handle is null";
            throw new IllegalStateException(message);
        }
        if (m_workspace == null || InternalHandle.getHandle(m_workspace) == 0) {
            String message = "workspace is null";
            throw new IllegalStateException(message);
        }

        boolean result = false;
        if (content == null || content.trim().length() == 0) {
            return result;
        }
        // The directory is the parent of the workspace server path when that file exists, else
        // empty; a server path of /data/ws/project.dat gives /data/ws.
        String directory = "";
        if (getWorkspace() != null) {
            String path = getWorkspace().getConnectionInfo().getServer();
            File m_file = new File(path);
            if (m_file.exists()) {
                directory = m_file.getParent();
            }
        }

        // Stays 0 when there is no workspace, and that handle is passed to the native load.
        long workspace = 0;
        if (getWorkspace() != null) {
            workspace = InternalHandle.getHandle(getWorkspace());
        }

        result = VideoMapNative.jni_FromXML(getHandle(), content, directory, workspace);

        // After a successful load, the cached state is cleared and the layers, video managers and
        // terrain are fetched again before listeners learn that the scene opened. The active video
        // layer belonged to the previous scene, so the managers come from the new scene's first
        // video layer.
        if (result) {
            clearLocalVariable();
            activeVideoLayer = null;
            getLayers();
            loadVideoManagers();
            getTerrainLayers();
            SceneOpenedEvent e = new SceneOpenedEvent(this, this);
            fireSceneOpened(e);
        }
        // A false result leaves the cached layers, managers and active layer as they were, and no
        // event fires.
        return result;
    }

    /**
     * Holds the VideoManagerChangedListener registrations used by fireVideoManagerChanged.
     */
    private EventListenerList listenerList = new EventListenerList();

    private void fireVideoManagerChanged(VideoManagerChangedEvent videoViewpointChangedEvent) {
        // Guaranteed to return a non-null array
        Object[] listeners = listenerList.getListeners(VideoManagerChangedListener.class);
        // getListeners builds an array of the requested listener type, so this cast holds; each
        // listener is called in turn on the calling thread.
        for (VideoManagerChangedListener listener : (VideoManagerChangedListener[]) listeners) {
            listener.videoManagerChanged(videoViewpointChangedEvent);
        }
    }

    /**
     * 添加当前VideoManager对象更改后事件
     */
    public void addVideoManagerChangedListener(VideoManagerChangedListener listener) {
        // EventListenerList ignores a null listener; a listener added twice is called twice per
        // event.
        listenerList.add(VideoManagerChangedListener.class, listener);
    }

    /**
     * 删除当前VideoManager对象更改后事件
     */
    public void removeVideoManagerChangedListener(VideoManagerChangedListener listener) {
        // Removes one registration of the listener; one that was never added is ignored.
        listenerList.remove(VideoManagerChangedListener.class, listener);
    }
}
