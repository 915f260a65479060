/*
 * Scores camera parameters by projecting each pair's pixel into 3D at the pair's own Z through the
 * inherited pinHoleCamera and comparing it with the pair's measured coordinate. calculatorError
 * gives the squared 3D distance for one pair. calculateEveryPointError calls buildPinHoleCamera
 * for one direction, sums the unsquared distances over its pairs, and, when a video dataset is
 * set, writes the measured points and the projected points with their error into two new 3D point
 * datasets.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration.pso;

import com.torrerio.data.CursorType;
import com.torrerio.data.DatasetType;
import com.torrerio.data.DatasetVector;
import com.torrerio.data.DatasetVectorInfo;
import com.torrerio.data.Datasets;
import com.torrerio.data.FieldInfo;
import com.torrerio.data.FieldInfos;
import com.torrerio.data.FieldType;
import com.torrerio.data.GeoPoint3D;
import com.torrerio.data.Point3D;
import com.torrerio.data.Recordset;
import com.torrerio.videomap.caliberation.auxiliarycalibration.PointPair;

import java.awt.Point;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointPairCalculatorPSOIterationCameraParameterContainerZ extends PointPairCalculatorPSOIterationCameraParameter {


    public PointPairCalculatorPSOIterationCameraParameterContainerZ(int videoWidth, int videoHeight, DatasetVector videoDataset) {
        super(videoWidth, videoHeight, videoDataset);

    }

    /**
     * Returns the squared distance, so it differs from the per-point values summed in
     * calculateEveryPointError: an offset of (3, 4, 0) gives 25 here and 5 there.
     */
    @Override
    protected double calculatorError(PointPair pointPair) {

        Point3D spatialCoordinate = pinHoleCamera.toSpatialCoordinate3D(new Point(pointPair.getPixelX(), pointPair.getPixelY()), pointPair.getCoordinateZ());

        return squaredDistance3D(pointPair.getCoordinateX(), pointPair.getCoordinateY(), pointPair.getCoordinateZ(), spatialCoordinate.x, spatialCoordinate.y, spatialCoordinate.z);
    }

    /**
     * No square root is taken: (1, 2, 3) and (4, 6, 3) give 9 + 16 + 0 = 25.
     */
    private double squaredDistance3D(double x1, double y1, double z1, double x2, double y2, double z2) {
        double xDistance = x1 - x2;
        double yDistance = y1 - y2;
        double zDistance = z1 - z2;
        return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance;
    }

    @Override
    protected double calculateEveryPointError(int index) {

        // Calls buildPinHoleCamera for this index first, so every projection in the loop below
        // uses the camera for this direction.
        buildPinHoleCamera(index);

        Recordset recordsetSource = null;
        Recordset recordsetResult = null;
        // Dataset output happens only when a video dataset was given; with null, both recordsets
        // stay null and only the error sum is computed.
        if (this.videoDataset != null) {
            Datasets datasets = this.videoDataset.getDatasource().getDatasets();
            // Doubles print in Java's text form, so pan 10, tilt 5 and zoom 1 give the base
            // P10.0T5.0Z1.0; each name is passed through getAvailableDatasetName before create.
            String baseName = "P" + this.oneDirectionPoints.get(index).getPan() + "T" + this.oneDirectionPoints.get(index).getTilt() + "Z" + this.oneDirectionPoints.get(index).getZoom();
            DatasetVectorInfo datasetVectorInfoSource = new DatasetVectorInfo(datasets.getAvailableDatasetName(baseName + "Source"), DatasetType.POINT3D);
            DatasetVector datasetVectorSource = datasets.create(datasetVectorInfoSource);
            // The new dataset takes the video dataset's projection so its coordinates are in the
            // same system.
            datasetVectorSource.setPrjCoordSys(this.videoDataset.getPrjCoordSys());
            recordsetSource = datasetVectorSource.getRecordset(false, CursorType.DYNAMIC);
            // Records are buffered in a batch begun here and committed by update after the loop.
            recordsetSource.getBatch().setMaxRecordCount(2000);
            recordsetSource.getBatch().begin();


            DatasetVectorInfo datasetVectorInfoResult = new DatasetVectorInfo(datasets.getAvailableDatasetName(baseName + "Result"), DatasetType.POINT3D);
            DatasetVector datasetVectorResult = datasets.create(datasetVectorInfoResult);
            datasetVectorResult.setPrjCoordSys(this.videoDataset.getPrjCoordSys());
            FieldInfos fieldInfos = datasetVectorResult.getFieldInfos();
            // The Error field is text, so each unitError is stored in its String.valueOf form
            // rather than as a number.
            FieldInfo fieldInfoError = new FieldInfo();
            fieldInfoError.setName("Error");
            fieldInfoError.setType(FieldType.WTEXT);
            fieldInfos.add(fieldInfoError);
            recordsetResult = datasetVectorResult.getRecordset(false, CursorType.DYNAMIC);
            recordsetResult.getBatch().setMaxRecordCount(2000);
            recordsetResult.getBatch().begin();

        }

        // A direction with no pairs writes no records and returns 0.
        List<PointPair> pointPairs = this.oneDirectionPoints.get(index).getPointPairs();

        double allError = 0;
        for (PointPair pointPair : pointPairs) {

            Point3D spatialCoordinate = pinHoleCamera.toSpatialCoordinate3D(new Point(pointPair.getPixelX(), pointPair.getPixelY()), pointPair.getCoordinateZ());

            double error = squaredDistance3D(pointPair.getCoordinateX(), pointPair.getCoordinateY(), pointPair.getCoordinateZ(), spatialCoordinate.x, spatialCoordinate.y, spatialCoordinate.z);

            if (recordsetSource != null) {
                // The measured coordinate goes to the Source dataset; the projected one goes to
                // Result below.
                recordsetSource.addNew(new GeoPoint3D(pointPair.getCoordinateX(), pointPair.getCoordinateY(), pointPair.getCoordinateZ()));
            }

            // The squared error is turned back into a distance and summed whether or not the points
            // are written. For example, 25 becomes 5.
            double unitError = Math.sqrt(error);
            allError += unitError;
            if (recordsetResult != null) {
                Map value = new HashMap();
                value.put("Error", String.valueOf(unitError));
                recordsetResult.addNew(new GeoPoint3D(spatialCoordinate.x, spatialCoordinate.y, spatialCoordinate.z), value);
            }
        }

        // update commits the batched records before dispose releases the recordset.
        if (recordsetSource != null) {
            recordsetSource.getBatch().update();
            recordsetSource.dispose();
        }

        if (recordsetResult != null) {
            recordsetResult.getBatch().update();
            recordsetResult.dispose();
        }

        // Total of the per-point distances for this one direction.
        return allError;
    }
}
