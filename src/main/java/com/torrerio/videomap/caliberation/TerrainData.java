/*
 * Keeps the names of a datasource and a grid dataset, resolves them into a terrain grid, and
 * answers elevation and line-of-sight queries against it. init must run with both names set before
 * getZ or getSpatialCoordinate can read terrain; until then they fall back to 0 or -9999. The
 * setters raise the shared modified flag only on a real change. toBytes and parseTerrainData store
 * and restore just the two names, not the resolved grid.
 */
package com.torrerio.videomap.caliberation;

import com.torrerio.analyst.spatialanalyst.VisibilityAnalyst;
import com.torrerio.analyst.spatialanalyst.VisibleResult;
import com.torrerio.data.Dataset;
import com.torrerio.data.DatasetGrid;
import com.torrerio.data.Datasource;
import com.torrerio.data.Point2D;
import com.torrerio.data.Point3D;
import com.torrerio.data.PrjCoordSys;
import com.torrerio.data.Workspace;

import java.awt.Point;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

public class TerrainData {
    private String datasourceName;
    private String datasetName;
    /**
     * The grid that init resolves; null means no usable terrain, which every query checks first or
     * hits through its catch.
     */
    private DatasetGrid datasetGrid = null;
    /**
     * Set by the setters when a name changes and cleared only through setModified.
     */
    private boolean modified = false;

    public String getDatasourceName() {
        return datasourceName;
    }

    public void setDatasourceName(String datasourceName) {
        // Objects.equals compares nulls too, so re-setting the same value, even null, leaves
        // modified untouched.
        if (!Objects.equals(this.datasourceName, datasourceName)) {
            this.datasourceName = datasourceName;
            setModified(true);
        }
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        if (!Objects.equals(this.datasetName, datasetName)) {
            this.datasetName = datasetName;
            setModified(true);
        }
    }

    public void init(Workspace workspace) {
        // Cleared first so a failed lookup under new names never leaves the previous grid in use.
        datasetGrid = null;
        if (datasourceName == null || datasourceName.isEmpty() || datasetName == null || datasetName.isEmpty()) {
            return;
        }

        Datasource datasource = workspace.getDatasources().get(datasourceName);
        if (datasource == null) {
            return;
        }

        Dataset dataset = datasource.getDatasets().get(datasetName);
        // instanceof is false for a missing or non-grid dataset, so the grid stays null.
        if (dataset instanceof DatasetGrid) {
            datasetGrid = (DatasetGrid) dataset;
        }
    }

    /**
     * 判断地形数据是否可用
     *
     * @return 地形栅格数据集存在且未释放时返回true
     */
    public boolean isEnabled() {
        return datasetGrid != null && !datasetGrid.isDisposed();
    }

    /**
     * 获取指定二维坐标点的高程
     *
     * @param point2D 平面坐标点
     * @return 返回该点的高程值
     */
    public double getZ(Point2D point2D) {
        double z = 0;
        // Any failure, including a null grid before init or a point off the grid, yields 0.
        try {
            // The grid cell comes back with X as column and Y as row.
            Point point = datasetGrid.xyToGrid(point2D);
            int rowIndex = (int) point.getY();
            int colIndex = (int) point.getX();
            z = datasetGrid.getValue(colIndex, rowIndex);
            if (z == datasetGrid.getNoValue()) {
                z = 0;
            }
        } catch (Exception e) {
            // 出错时高程按0处理
            z = 0;
        }
        return z;
    }

    /**
     * 获取与摄像头在地形上可视的点
     * 返回指定点的三维坐标,如果该点在可视范围内，直接返回其Z值;如果不在可视范围内，返回可视的遮挡点Z值
     *
     * @param point3D 摄像头的三维坐标
     * @param point2D 平面坐标点
     * @return 可视点的三维坐标
     */
    public Point3D getSpatialCoordinate(Point3D point3D, Point2D point2D) {
        // Starts at the input X and Y with Z -9999; that value is returned unchanged when there is
        // no grid or when an exception occurs before Z is set.
        Point3D result = new Point3D(point2D.getX(), point2D.getY(), -9999);
        //如果没有指定地形数据，则直接返回平面坐标点
        if (datasetGrid == null || datasetGrid.isDisposed()) {
            return result;
        }
        try {
            Point gridPoint = datasetGrid.xyToGrid(point2D);
            int rowIndex = (int) gridPoint.getY();
            int colIndex = (int) gridPoint.getX();
            double z = datasetGrid.getValue(colIndex, rowIndex);
            if (z == datasetGrid.getNoValue()) {
                z = 0;
            }
            Point3D targetPoint = new Point3D(point2D.x, point2D.y, z); //目标点
            //可视性分析
            VisibleResult visibleResult = VisibilityAnalyst.isVisible(datasetGrid, point3D, targetPoint);
            // When the target is visible, the returned point keeps its plane position and takes
            // the terrain Z.
            if (visibleResult.getVisible()) {//目标点可见
                result.setZ(z);
            } else {
                // When the target is blocked, the result moves to the barrier's X and Y.
                result.setX(visibleResult.getBarrierPoint().getX());
                result.setY(visibleResult.getBarrierPoint().getY());
                // 获取阻碍点的Z值
                result.setZ(calculateBarrierZ(point3D, targetPoint, visibleResult.getBarrierPoint()));
            }
        } catch (Exception e) {
            // 出错时返回当前已得到的坐标
        }
        return result;
    }


    /**
     * Interpolates Z linearly against each point's distance from the coordinate origin. For
     * example, a camera at distance 10 with Z 100, a target at distance 0 with Z 0, and a barrier
     * at distance 5 give gradientZ -100, gradientXY 10, bValue 0, so (0 + 100*5)/10 = 50.
     */
    private double calculateBarrierZ(Point3D point3D, Point3D targetPoint, Point3D barrierPoint) {
        double distanceA = Math.sqrt(point3D.getX() * point3D.getX() + point3D.getY() * point3D.getY());//摄像头点到坐标原点的距离
        double distanceB = Math.sqrt(targetPoint.getX() * targetPoint.getX() + targetPoint.getY() * targetPoint.getY());//目标点到坐标原点的距离
        double distanceC = Math.sqrt(barrierPoint.getX() * barrierPoint.getX() + barrierPoint.getY() * barrierPoint.getY());//阻碍点到坐标原点的距离

        double gradientZ = targetPoint.getZ() - point3D.getZ();
        double gradientXY = distanceA - distanceB;
        double bValue = distanceB * point3D.getZ() - distanceA * targetPoint.getZ();

        return (-bValue - gradientZ * distanceC) / gradientXY;
    }

    /**
     * 获取地形数据的投影坐标系统
     *
     * @return 投影坐标系统
     */
    public PrjCoordSys getPrjCoordSys() {
        if (datasetGrid != null && !datasetGrid.isDisposed()) {
            return datasetGrid.getPrjCoordSys();
        }
        return null;

    }

    public boolean isModified() {
        return this.modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public byte[] toBytes() {
        // Written as "DatasourceName=a,DatasetName=b" in UTF-8, the layout parseTerrainData splits
        // on the comma.
        String result = "DatasourceName=" + datasourceName +
                "," + "DatasetName=" + datasetName;
        return result.getBytes(StandardCharsets.UTF_8);
    }

    public static TerrainData parseTerrainData(byte[] bytes) {
        TerrainData terrainData = new TerrainData();
        // Null or empty input yields an instance with no names.
        if (bytes == null || bytes.length <= 0) {
            return terrainData;
        }
        try {
            String terrainDataStr = new String(bytes, StandardCharsets.UTF_8);
            // Input without a comma makes split[1] throw, so the catch returns a fresh instance.
            String[] split = terrainDataStr.split(",");
            terrainData.setDatasourceName(split[0].replace("DatasourceName=", ""));
            // The names change from null here, so a parsed instance comes back with modified set
            // to true.
            terrainData.setDatasetName(split[1].replace("DatasetName=", ""));
        } catch (Exception e) {
            // 解析失败时返回空的地形数据
            return new TerrainData();
        }
        return terrainData;
    }
}
