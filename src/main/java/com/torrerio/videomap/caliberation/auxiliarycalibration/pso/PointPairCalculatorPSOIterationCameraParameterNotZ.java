/*
 * Scores camera parameters in the plane: each pair's pixel is projected with toSpatialCoordinate,
 * which takes no Z, and compared with the pair's X and Y only. calculatorError returns
 * distanceTwoPoint for one pair, or Double.MAX_VALUE when the projected X or Y is NaN.
 * calculateEveryPointError calls buildPinHoleCamera for one direction, sums the square roots of
 * the per-pair errors, and, when a video dataset is set, writes measured and projected points into
 * two new 2D point datasets, the latter with its error as text.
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
import com.torrerio.data.GeoPoint;
import com.torrerio.data.Point3D;
import com.torrerio.data.Recordset;
import com.torrerio.videomap.caliberation.auxiliarycalibration.PointPair;

import java.awt.Point;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PointPairCalculatorPSOIterationCameraParameterNotZ extends PointPairCalculatorPSOIterationCameraParameter {

    public PointPairCalculatorPSOIterationCameraParameterNotZ(int videoWidth, int videoHeight, DatasetVector videoDataset) {
        super(videoWidth, videoHeight, videoDataset);
    }

    @Override
    protected double calculatorError(PointPair pointPair) {

        Point3D spatialCoordinate = pinHoleCamera.toSpatialCoordinate(new Point(pointPair.getPixelX(), pointPair.getPixelY()));

        // Only X and Y are checked because only they enter the distance.
        if (Double.isNaN(spatialCoordinate.getX()) || Double.isNaN(spatialCoordinate.getY())) {
            return Double.MAX_VALUE;
        }

        return distanceTwoPoint(pointPair.getCoordinateX(), pointPair.getCoordinateY(), spatialCoordinate.x, spatialCoordinate.y);
    }

    @Override
    protected double calculateEveryPointError(int index) {

        // Calls buildPinHoleCamera for this index first, so every projection in the loop below
        // uses the camera for this direction.
        buildPinHoleCamera(index);

        Recordset recordsetSource = null;
        Recordset recordsetResult = null;
        // With no video dataset both recordsets stay null and only the error sum is computed.
        if (this.videoDataset != null) {
            Datasets datasets = this.videoDataset.getDatasource().getDatasets();
            // Pan 10, tilt 5 and zoom 1 give the base P10.0T5.0Z1.0, passed through
            // getAvailableDatasetName before each create.
            String baseName = "P" + this.oneDirectionPoints.get(index).getPan() + "T" + this.oneDirectionPoints.get(index).getTilt() + "Z" + this.oneDirectionPoints.get(index).getZoom();
            // Both datasets here are plain POINT, unlike the POINT3D ones used when Z is taken
            // into account.
            DatasetVectorInfo datasetVectorInfoSource = new DatasetVectorInfo(datasets.getAvailableDatasetName(baseName + "Source"), DatasetType.POINT);
            DatasetVector datasetVectorSource = datasets.create(datasetVectorInfoSource);
            datasetVectorSource.setPrjCoordSys(this.videoDataset.getPrjCoordSys());
            recordsetSource = datasetVectorSource.getRecordset(false, CursorType.DYNAMIC);
            // Records are buffered in a batch begun here and committed by update after the loop.
            recordsetSource.getBatch().setMaxRecordCount(2000);
            recordsetSource.getBatch().begin();


            DatasetVectorInfo datasetVectorInfoResult = new DatasetVectorInfo(datasets.getAvailableDatasetName(baseName + "Result"), DatasetType.POINT);
            DatasetVector datasetVectorResult = datasets.create(datasetVectorInfoResult);
            datasetVectorResult.setPrjCoordSys(this.videoDataset.getPrjCoordSys());
            FieldInfos fieldInfos = datasetVectorResult.getFieldInfos();
            // Text field, so each unitError is stored as its String.valueOf form.
            FieldInfo fieldInfoError = new FieldInfo();
            fieldInfoError.setName("Error");
            fieldInfoError.setType(FieldType.WTEXT);
            fieldInfos.add(fieldInfoError);
            recordsetResult = datasetVectorResult.getRecordset(false, CursorType.DYNAMIC);
            recordsetResult.getBatch().setMaxRecordCount(2000);
            recordsetResult.getBatch().begin();

        }

        // A direction with no pairs writes nothing and returns 0.
        List<PointPair> pointPairs = this.oneDirectionPoints.get(index).getPointPairs();

        double allError = 0;
        for (PointPair pointPair : pointPairs) {

            Point3D spatialCoordinate = pinHoleCamera.toSpatialCoordinate(new Point(pointPair.getPixelX(), pointPair.getPixelY()));

            double error = distanceTwoPoint(pointPair.getCoordinateX(), pointPair.getCoordinateY(), spatialCoordinate.x, spatialCoordinate.y);
            // As in calculatorError, a projection with no intersection (NaN) counts as the worst
            // error, so it does not turn the sum and the stored text into NaN.
            if (Double.isNaN(error)) {
                error = Double.MAX_VALUE;
            }

            if (recordsetSource != null) {
                // The measured X and Y go to Source; the projected point goes to Result below.
                recordsetSource.addNew(new GeoPoint(pointPair.getCoordinateX(), pointPair.getCoordinateY()));
            }

            // The square root is applied to distanceTwoPoint's result before it is summed, and
            // stored when the points are written.
            double unitError = Math.sqrt(error);
            // A pair set to Double.MAX_VALUE adds its root, about 1.34e154, which outweighs any
            // finite fit, so that direction scores far worse.
            allError += unitError;
            if (recordsetResult != null) {
                Map value = new HashMap();
                value.put("Error", String.valueOf(unitError));
                recordsetResult.addNew(new GeoPoint(spatialCoordinate.x, spatialCoordinate.y), value);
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

        // Total of the per-point square roots for this one direction.
        return allError;
    }
}
