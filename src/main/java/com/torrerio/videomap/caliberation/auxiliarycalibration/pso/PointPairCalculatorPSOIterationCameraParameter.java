/*
 * Estimates pinhole camera parameters by particle swarm search, fitting a camera to point pairs
 * that link ground coordinates to pixel positions seen from one or more pan, tilt and zoom
 * directions. run first works out, from a ground point seen in two directions, whether pixel X
 * grows with pan and pixel Y with tilt. It then builds the list of parameters to search, with
 * their ranges, leaving out the ones the caller fixed. A particle's error is summed over every
 * direction by loading its values into the one shared PinHoleCamera, shifting yaw and pitch by
 * that direction's pan and tilt offset, scaling focal length by relative zoom, and asking the
 * subclass for each point's error. The best values found so far live in the searched parameters
 * themselves, and at the end the camera is rebuilt from them for direction 0; listeners get
 * progress and can cancel.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration.pso;

import com.torrerio.data.DatasetVector;
import com.torrerio.data.SteppedEvent;
import com.torrerio.data.SteppedListener;
import com.torrerio.videomap.VideoMapProperties;
import com.torrerio.videomap.caliberation.PinHoleCamera;
import com.torrerio.videomap.caliberation.auxiliarycalibration.CameraIteratorParameter;
import com.torrerio.videomap.caliberation.auxiliarycalibration.CameraParameterType;
import com.torrerio.videomap.caliberation.auxiliarycalibration.PointPair;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * 基于粒子群（PSO）的迭代计算方式，提供计算FOV_X、FOV_Y、CENTER_X、CENTER_Y、YAW、PITCH、ROLL、X、Y、Z中的多个值
 */
public abstract class PointPairCalculatorPSOIterationCameraParameter {
    /**
     * Each generation calls calculateError once per particle, so the run costs about particleNum ×
     * genMax evaluations, each covering every direction and point pair.
     */
    private int particleNum = 1000;// 粒子数
    private double c1 = 1d;// 学习因子
    private double c2 = 1d;// 学习因子
    /**
     * One clamp for every parameter in its own unit, so a degree angle and a pixel centre alike
     * move at most 3 per generation.
     */
    private double maxVelocity = 3;// 位移速度限定值
    /**
     * The inertia weight falls linearly from wStart to wEnd over the generations; w below is
     * recomputed at the start of each generation, so its 0.9 start value is never used by
     * updateParticle.
     */
    private double wStart=0.9;
    private double wEnd=0.4;
    private double w=0.9;// 惯性权重
    /**
     * With the default 1000 particles and 1000 generations this gives 1,001,000 error evaluations,
     * counting the initial pass.
     */
    private int genMax=1000;// 最大迭代次数
    private int videoWidth;// 共享视频视频头的宽度
    private int videoHeight;// 共享视频视频头的高度
    /**
     * Set by calculatePanDirection and used to choose the sign of the pan offset added to yaw;
     * when every direction has the same pan the offset is zero, so the flag then has no effect.
     */
    private boolean panGrowsClockwise;
    /**
     * Set by calculateTiltDirection and used the same way for the tilt offset added to pitch.
     */
    private boolean tiltGrowsUp;
    /**
     * 关联的视频点数据集,计算误差时使用
     */
    protected DatasetVector videoDataset;
    /**
     * 各个方向的采集点，经过筛选后的有效点。
     */
    protected List<OneDirectionPoints> oneDirectionPoints=null;

    /**
     * The parameters being searched, rebuilt by initParameters; each one's value field holds the
     * best value found across all particles, which updateParticle reads as the swarm target and
     * buildPinHoleCamera reads as the result.
     */
    private ArrayList<CameraIteratorParameter> searchParameters=new ArrayList<>();
    /**
     * The caller's list, kept so applyZoom can re-read fixed FOV values for every direction.
     */
    private List<CameraIteratorParameter> sourceParameters;
    /**
     * One camera is overwritten for every particle and every direction, so error evaluations must
     * run one at a time; after run it holds the result for direction 0.
     */
    protected PinHoleCamera pinHoleCamera;
    /**
     * Both error totals are filled only at the end of runOptimization and stay 0 before the first
     * run.
     */
    private double allError=0;
    private double everyPointError=0;
    private ArrayList<SteppedListener> stepListeners = new ArrayList<>();

    public PointPairCalculatorPSOIterationCameraParameter(int videoWidth, int videoHeight, DatasetVector videoDataset) {
        this.videoWidth = videoWidth;
        this.videoHeight = videoHeight;
        this.videoDataset=videoDataset;

        // The camera is created once here and reused by every later run.
        pinHoleCamera = new PinHoleCamera(this.videoWidth, this.videoHeight);
    }

    /**
     * 获得粒子数，默认1000
     * @return 粒子数
     */
    public int getParticleNum() {
        return particleNum;
    }

    /**
     * 设置粒子数，默认1000
     * @param particleNum 粒子数
     */
    public void setParticleNum(int particleNum) {
        // Read when runOptimization allocates the swarm, so a change takes effect on the next run.
        this.particleNum = particleNum;
    }

    /**
     * 获得学习因子1，默认1.0
     * @return 学习因子1
     */
    public double getC1() {
        return c1;
    }

    /**
     * 设置学习因子1，默认1.0
     * @param c1 学习因子1
     */
    public void setC1(double c1) {
        this.c1 = c1;
    }

    /**
     * 获得学习因子2，默认1.0
     * @return 学习因子2
     */
    public double getC2() {
        return c2;
    }

    /**
     * 设置学习因子2，默认1.0
     * @param c2 学习因子2
     */
    public void setC2(double c2) {
        this.c2 = c2;
    }

    /**
     * 设置最大迭代次数，默认1000
     * @param genMax 最大迭代次数
     */
    public void setGenMax(int genMax) {
        // With 0 no generation runs and no progress event is sent; the result is the best of the
        // random initial particles.
        this.genMax = genMax;
    }

    public boolean isPanGrowsClockwise() {
        return panGrowsClockwise;
    }

    public boolean isTiltGrowsUp() {
        return tiltGrowsUp;
    }

    /**
     * 计算相机参数
     * @param cameraIteratorParametersSource 参数，计算时，只有设置了Value==NaN，才会参与计算，若Value不是NaN，那么这个参数不会参与计算，仅会在计算中使用该值
     * @param oneDirectionPoints 已经过滤后的有效点对
     * @return 计算后的针孔相机，无法判断pan或tilt的变化方向时返回null
     */
    public PinHoleCamera run(List<CameraIteratorParameter> cameraIteratorParametersSource,
                             List<OneDirectionPoints> oneDirectionPoints) {
        // The steps must run in this order: yaw limits in initParameters use panGrowsClockwise,
        // and runOptimization needs searchParameters. The source list must hold entries for X, Y,
        // FOV_X, FOV_Y and Z, because the lookups in initParameters read their values without a
        // null check.
        this.oneDirectionPoints = oneDirectionPoints;

        if(!determineDirections()){
            // Returned before any parameter is set up, so the camera still holds what an earlier
            // run left in it.
            return  null;
        }
        initParameters(cameraIteratorParametersSource);
        runOptimization();
        // During the search the camera was left with the last particle's values, so it is rebuilt
        // from the best values for the first direction.
        buildPinHoleCamera(0);
        return pinHoleCamera;
    }

    private boolean determineDirections() {
        // With no directions there is nothing to compare, and both flags keep their current
        // values.
        if( oneDirectionPoints.size()>0) {
            //判断是否需要计算pan的变化方向
            boolean needCalculatePanDirection=false;
            // The pan direction only matters if some direction's pan differs from the first one;
            // the comparison is exact.
            double basePan= oneDirectionPoints.get(0).getPan();
            for (int i = 1; i< oneDirectionPoints.size(); i++) {
                if ( oneDirectionPoints.get(i).getPan() != basePan) {
                    needCalculatePanDirection=true;
                    break;
                }
            }
            // Starts true so that a set taken at a single pan passes this check.
            boolean calculatePanDirectionResult=true;
            if(needCalculatePanDirection){
                calculatePanDirectionResult= calculatePanDirection();
            }

            //判断是否需要计算tilt的变化方向
            boolean needCalculateTiltDirection=false;
            double baseTilt= oneDirectionPoints.get(0).getTilt();
            for (int i = 1; i< oneDirectionPoints.size(); i++) {
                if ( oneDirectionPoints.get(i).getTilt() != baseTilt) {
                    needCalculateTiltDirection=true;
                    break;
                }
            }
            boolean calculateTiltDirectionResult=true;
            if(needCalculateTiltDirection){
                calculateTiltDirectionResult= calculateTiltDirection();
            }
            return calculatePanDirectionResult && calculateTiltDirectionResult;
        }else{
            return true;
        }
    }

    /**
     * Looks for the same ground point seen both in direction 0 and in a direction with a different
     * pan, and compares its pixel X in the two views; the first match decides the flag.
     */
    private boolean calculatePanDirection() {
        double basePan= oneDirectionPoints.get(0).getPan();
        List< PointPair> basePointPairs= oneDirectionPoints.get(0).getPointPairs();
        for(PointPair basePointPair:basePointPairs){
            for(int i = 1; i< oneDirectionPoints.size(); i++){
                if ( oneDirectionPoints.get(i).getPan() != basePan) {
                    List< PointPair> pointPairs= oneDirectionPoints.get(i).getPointPairs();
                    for(PointPair pointPair:pointPairs) {
                        // A squared distance of exactly 0 means both pairs carry the same world
                        // coordinate; there is no tolerance, so coordinates that differ by
                        // rounding do not match.
                        double v = distanceTwoPoint(basePointPair.getCoordinateX(), basePointPair.getCoordinateY(),
                                pointPair.getCoordinateX(), pointPair.getCoordinateY());
                        if (v==0) {
                            // Example: base pan 30, other pan 10, point at pixel X 400 in the base
                            // and 600 in the other; the smaller pan shows it further right, so
                            // panGrowsClockwise is true.
                            if( oneDirectionPoints.get(i).getPan()< oneDirectionPoints.get(0).getPan()){
                                panGrowsClockwise=pointPair.getPixelX() > basePointPair.getPixelX();
                                return true;
                            }else{
                                panGrowsClockwise=pointPair.getPixelX() < basePointPair.getPixelX();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        // No ground point was shared across pans, so the direction is unknown and run returns
        // null.
        return false;
    }

    /**
     * Same search as calculatePanDirection, but over directions with a different tilt, comparing
     * pixel Y to set tiltGrowsUp.
     */
    private boolean calculateTiltDirection() {
        double baseTilt= oneDirectionPoints.get(0).getTilt();
        List< PointPair> basePointPairs= oneDirectionPoints.get(0).getPointPairs();
        for(PointPair basePointPair:basePointPairs){
            for(int i = 1; i< oneDirectionPoints.size(); i++){
                if ( oneDirectionPoints.get(i).getTilt() != baseTilt) {
                    List< PointPair> pointPairs= oneDirectionPoints.get(i).getPointPairs();
                    for(PointPair pointPair:pointPairs) {
                        double v = distanceTwoPoint(basePointPair.getCoordinateX(), basePointPair.getCoordinateY(),
                                pointPair.getCoordinateX(), pointPair.getCoordinateY());
                        if (v==0) {
                            if( oneDirectionPoints.get(i).getTilt()< oneDirectionPoints.get(0).getTilt()){
                                // Example: base tilt 20, other tilt 10, point at pixel Y 400 in
                                // the base and 300 in the other; 300 < 400, so tiltGrowsUp is
                                // true.
                                tiltGrowsUp=pointPair.getPixelY() <  basePointPair.getPixelY();
                                return true;
                            }else{
                                tiltGrowsUp=pointPair.getPixelY() > basePointPair.getPixelY();
                                return true;
                            }
                        }
                    }
                }
            }
        }
        return false;
    }

    private void initParameters(List<CameraIteratorParameter> cameraIteratorParametersSource) {
        // Kept for applyZoom, which runs on every error evaluation.
        sourceParameters=cameraIteratorParametersSource;
        // A second run starts from an empty list rather than adding to the first run's.
        searchParameters.clear();
        // A NaN value on X or Y means that coordinate is searched; otherwise it is fixed at that
        // value.
        CameraIteratorParameter cameraIteratorParameterSourceX=findParameter(cameraIteratorParametersSource, CameraParameterType.X);
        CameraIteratorParameter cameraIteratorParameterSourceY=findParameter(cameraIteratorParametersSource, CameraParameterType.Y);

        pinHoleCamera.setCustomExtrinsic(true);
        pinHoleCamera.setCustomIntrinsic(true);
        //设置Intrinsic的默认参数
        pinHoleCamera.setCenterX(videoWidth/2.0);
        pinHoleCamera.setCenterY(videoHeight/2.0);

        //设置相机坐标默认值
        pinHoleCamera.getCameraLocation().setX(cameraIteratorParameterSourceX.getValue());
        pinHoleCamera.getCameraLocation().setY(cameraIteratorParameterSourceY.getValue());

        //计算yaw的limit
        double minAngle=-180;
        double maxAngle=180;
        // With a known camera position, the yaw range shrinks to the spread of bearings from the
        // camera to the ground points, instead of the full -180 to 180.
        if(! Double.isNaN(cameraIteratorParameterSourceX.getValue()) && ! Double.isNaN(cameraIteratorParameterSourceY.getValue())){
            minAngle=180;
            maxAngle=-180;
            for(int i = 0; i< oneDirectionPoints.size(); i++) {
                OneDirectionPoints directionPoints=oneDirectionPoints.get(i);
                if(directionPoints.getZoom()>1&& oneDirectionPoints.size()>1){//多个方向时跳过zoom>1的方向
                    continue;
                }
                List<PointPair> pointPairs = directionPoints.getPointPairs();
                for (PointPair pointPair : pointPairs) {
                    double tempAngle = calculateAngle(cameraIteratorParameterSourceX.getValue(), cameraIteratorParameterSourceY.getValue(), pointPair.getCoordinateX(), pointPair.getCoordinateY());
                    // Turns a bearing seen in direction i into a direction-0 yaw by removing the
                    // pan offset; calculateError adds it back. Example: clockwise, pan offset 30,
                    // bearing 70 gives 40.
                    if (i > 0) {
                        double panInterval = directionPoints.getPan() -  oneDirectionPoints.get(0).getPan();
                        if (panGrowsClockwise) {
                            tempAngle -= panInterval;
                        } else {
                            tempAngle += panInterval;
                        }
                    }
                    if (tempAngle < minAngle) {
                        minAngle = tempAngle;
                    }
                    if (tempAngle > maxAngle) {
                        maxAngle = tempAngle;
                    }
                }
            }
        }else{

            // Yaw stays -180 to 180 here, and only the coordinates left as NaN are searched, each
            // within the caller's range.
            if(Double.isNaN(cameraIteratorParameterSourceX.getValue())){
                CameraIteratorParameter cameraIteratorParameterX = new CameraIteratorParameter(CameraParameterType.X);
                cameraIteratorParameterX.setMinValue(cameraIteratorParameterSourceX.getMinValue());
                cameraIteratorParameterX.setMaxValue(cameraIteratorParameterSourceX.getMaxValue());
                searchParameters.add(cameraIteratorParameterX);
            }
            if(Double.isNaN(cameraIteratorParameterSourceY.getValue())){
                CameraIteratorParameter cameraIteratorParameterY = new CameraIteratorParameter(CameraParameterType.Y);
                cameraIteratorParameterY.setMinValue(cameraIteratorParameterSourceY.getMinValue());
                cameraIteratorParameterY.setMaxValue(cameraIteratorParameterSourceY.getMaxValue());
                searchParameters.add(cameraIteratorParameterY);
            }
        }

        CameraIteratorParameter cameraIteratorParameterSourceFovX=findParameter(cameraIteratorParametersSource, CameraParameterType.FOV_X);
        // Three cases: a value fixes the FOV; a range with a NaN value searches that range;
        // nothing set searches 5 to 120.
        if(cameraIteratorParameterSourceFovX.isSetAnyValue()){
            if(! Double.isNaN(cameraIteratorParameterSourceFovX.getValue())) {
                pinHoleCamera.setFovX(cameraIteratorParameterSourceFovX.getValue());
            }else{
                CameraIteratorParameter cameraIteratorParameterFovX = new CameraIteratorParameter(CameraParameterType.FOV_X);
                cameraIteratorParameterFovX.setMinValue(cameraIteratorParameterSourceFovX.getMinValue());
                cameraIteratorParameterFovX.setMaxValue(cameraIteratorParameterSourceFovX.getMaxValue());
                searchParameters.add(cameraIteratorParameterFovX);
            }
        }else {
            CameraIteratorParameter cameraIteratorParameterFovX = new CameraIteratorParameter(CameraParameterType.FOV_X);
            cameraIteratorParameterFovX.setMinValue(5);
            cameraIteratorParameterFovX.setMaxValue(120);
            searchParameters.add(cameraIteratorParameterFovX);
        }


        CameraIteratorParameter cameraIteratorParameterSourceFovY=findParameter(cameraIteratorParametersSource, CameraParameterType.FOV_Y);
        if(cameraIteratorParameterSourceFovY.isSetAnyValue()){
            if(! Double.isNaN(cameraIteratorParameterSourceFovY.getValue())){
                pinHoleCamera.setFovY(cameraIteratorParameterSourceFovY.getValue());
            }else {
                CameraIteratorParameter cameraIteratorParameterFovY = new CameraIteratorParameter(CameraParameterType.FOV_Y);
                cameraIteratorParameterFovY.setMinValue(cameraIteratorParameterSourceFovY.getMinValue());
                cameraIteratorParameterFovY.setMaxValue(cameraIteratorParameterSourceFovY.getMaxValue());
                searchParameters.add(cameraIteratorParameterFovY);
            }
        }else {
            CameraIteratorParameter cameraIteratorParameterFovY = new CameraIteratorParameter(CameraParameterType.FOV_Y);
            cameraIteratorParameterFovY.setMinValue(5);
            cameraIteratorParameterFovY.setMaxValue(120);
            searchParameters.add(cameraIteratorParameterFovY);
        }

        CameraIteratorParameter cameraIteratorParameterSourceZ=findParameter(cameraIteratorParametersSource, CameraParameterType.Z);
        // If Z was not set at all it is neither searched nor assigned, and the camera keeps the Z
        // it already had.
        if(cameraIteratorParameterSourceZ.isSetAnyValue()){
            if(! Double.isNaN(cameraIteratorParameterSourceZ.getValue())){
                pinHoleCamera.getCameraLocation().setZ(cameraIteratorParameterSourceZ.getValue());
            }else {
                CameraIteratorParameter cameraIteratorParameterZ = new CameraIteratorParameter(CameraParameterType.Z);
                cameraIteratorParameterZ.setMinValue(cameraIteratorParameterSourceZ.getMinValue());
                cameraIteratorParameterZ.setMaxValue(cameraIteratorParameterSourceZ.getMaxValue());
                searchParameters.add(cameraIteratorParameterZ);
            }
        }
        CameraIteratorParameter cameraIteratorParameterCenterX = new CameraIteratorParameter(CameraParameterType.CENTER_X);
        // The centre is searched within half its default on either side; for a 1920-wide video the
        // centre is 960 and the range 480 to 1440.
        cameraIteratorParameterCenterX.setMinValue(pinHoleCamera.getCenterX()-pinHoleCamera.getCenterX()/2);
        cameraIteratorParameterCenterX.setMaxValue(pinHoleCamera.getCenterX()+pinHoleCamera.getCenterX()/2);
        CameraIteratorParameter cameraIteratorParameterCenterY = new CameraIteratorParameter(CameraParameterType.CENTER_Y);
        cameraIteratorParameterCenterY.setMinValue(pinHoleCamera.getCenterY()-pinHoleCamera.getCenterY()/2);
        cameraIteratorParameterCenterY.setMaxValue(pinHoleCamera.getCenterY()+pinHoleCamera.getCenterY()/2);
        CameraIteratorParameter cameraIteratorParameterYaw = new CameraIteratorParameter(CameraParameterType.YAW);
        // When the position is known this is the bearing spread found above, otherwise the full
        // circle.
        cameraIteratorParameterYaw.setMinValue(minAngle);
        cameraIteratorParameterYaw.setMaxValue(maxAngle);

        // Pitch is searched between -90 and 0, and roll between -45 and 45.
        CameraIteratorParameter cameraIteratorParameterPitch = new CameraIteratorParameter(CameraParameterType.PITCH);
        cameraIteratorParameterPitch.setMinValue(-90);
        cameraIteratorParameterPitch.setMaxValue(0);
        CameraIteratorParameter cameraIteratorParameterRoll = new CameraIteratorParameter(CameraParameterType.ROLL);
        cameraIteratorParameterRoll.setMinValue(-45);
        cameraIteratorParameterRoll.setMaxValue(45);
        // Particles copy their parameters in this order, so it is also the order in which
        // calculateError applies them.
        searchParameters.add(cameraIteratorParameterCenterX);
        searchParameters.add(cameraIteratorParameterCenterY);
        searchParameters.add(cameraIteratorParameterYaw);
        searchParameters.add(cameraIteratorParameterPitch);
        searchParameters.add(cameraIteratorParameterRoll);
    }

    /**
     * Returns the first entry of the given type, or null if the list has none.
     */
    private CameraIteratorParameter findParameter(List<CameraIteratorParameter> cameraIteratorParametersSource,
                                                  CameraParameterType cameraParameterType) {
        for (CameraIteratorParameter cameraIteratorParameter:cameraIteratorParametersSource) {
            if(cameraIteratorParameter.getCameraParameterType()==cameraParameterType){
                return  cameraIteratorParameter;
            }
        }
        return null;
    }

    /**
     * Bearing in degrees, clockwise from the +Y axis. Examples from (0,0): to (1,1) gives 90-45 =
     * 45; to (-1,1) gives 45-90 = -45; to (-1,-1) gives -90-45 = -135; to (1,-1) falls through to
     * 90+45 = 135.
     */
    private double calculateAngle(double startX, double startY, double endX, double endY) {
        double tan = Math.atan(Math.abs((endY - startY) / (endX - startX))) * 180 / Math.PI;
        if (endX > startX && endY > startY) {
            return 90 - tan;
        }
        if (endX < startX && endY > startY) {
            return  tan -90;
        }
        if (endX < startX && endY < startY) {
            return - 90 - tan;
        }
        return 90 + tan;
    }

    private void runOptimization() {
        // Starts at the largest double, so the first particle with a finite error becomes the
        // global best.
        double gBest = Double.MAX_VALUE;
        // Unseeded, so two runs on the same data can give different results.
        Random random = new Random();

        Particle[] particleArr = new Particle[particleNum];
        // 初始化每个粒子的初始值和初速度，计算每个粒子的误差（用pValue表示）
        for (int i = 0; i < particleArr.length; i++) {
            particleArr[i] = new Particle(searchParameters, random);// 生成一个粒子，初始化参数
            // A new particle's starting position is also its personal best.
            particleArr[i].saveBestValues();
            // 计算每个（即第i个）粒子的误差（用pValue表示）
            double pValue = calculateError(particleArr[i].parameters);

            particleArr[i].setPBest(pValue);// 存储误差
            // The global best is stored by copying each particle value into the search parameter
            // it points to, matched by identity.
            if (pValue < gBest) {// 记录所有粒子中最小的pValue
                for (CameraIteratorParameter cameraIteratorParameter:searchParameters) {
                    for (CameraIteratorParameterPSO cameraIteratorParameterPSO:particleArr[i].parameters) {
                        if(cameraIteratorParameterPSO.getCameraIteratorParameter()==cameraIteratorParameter){
                            cameraIteratorParameter.setValue(cameraIteratorParameterPSO.getValue());
                            break;
                        }
                    }
                }
                gBest = pValue;
            }
        }

        //迭代调整每个粒子的参数值、速度
        long startTime=System.currentTimeMillis();

        for (int i = 0; i < genMax; i++) {
            if(i>0) {
                // Every listener gets an event, but only the last listener's event is checked for
                // cancel; with no listeners the loop never stops early. Time left is elapsed /
                // fraction - elapsed, so 10 s at i = 250 of 1000 gives 10 / 0.25 - 10 = 30 s.
                SteppedEvent steppedEvent=null;
                for (SteppedListener steppedListener : stepListeners) {
                    double percent = i * 100.0 / genMax;
                    double leftTime = (System.currentTimeMillis() - startTime) / (i * 1.0 / genMax) -
                            (System.currentTimeMillis() - startTime);
                    steppedEvent = new SteppedEvent(this, (int) percent, (long) leftTime, "",
                            MessageFormat.format(VideoMapProperties.getString("String_Iterating"), (i+1) + "/" + genMax), "");
                    steppedListener.stepped(steppedEvent);
                }
                if (steppedEvent != null && steppedEvent.getCancel()) {
                    break;
                }
            }
            // Example with genMax 1000: i = 0 gives 0.5 × 999 / 1000 + 0.4 = 0.8995, and i = 999
            // gives exactly wEnd, 0.4.
            w=(wStart-wEnd)*(genMax-(i+1))/genMax+wEnd;
            for (int j = 0; j < particleNum; j++){
                // Each particle value is moved towards its own best and towards the global best
                // held in its matching search parameter.
                for (CameraIteratorParameterPSO cameraIteratorParameterPSO : particleArr[j].parameters) {
                    for (CameraIteratorParameter cameraIteratorParameter:searchParameters) {
                        if(cameraIteratorParameterPSO.getCameraIteratorParameter()==cameraIteratorParameter){
                            updateParticle(cameraIteratorParameterPSO, random, cameraIteratorParameter);
                            break;
                        }
                    }
                }
                // 计算每个（即第j个）粒子的更新后的误差（用pValue表示）
                double pValue = calculateError(particleArr[j].parameters);

                // The personal best only ever gets lower, and the values saved with it are the
                // ones that gave that error.
                if (pValue < particleArr[j].getPBest()) {// 新的误差pValue小于旧的误差pbest
                    particleArr[j].saveBestValues();
                    particleArr[j].setPBest(pValue);// 存储误差
                }
                // The global best is replaced in the middle of a generation, so particles later in
                // the same generation already follow the new best.
                if (pValue < gBest) {// 记录所有粒子中最小的pValue
                    for (CameraIteratorParameter cameraIteratorParameter:searchParameters) {
                        for (CameraIteratorParameterPSO cameraIteratorParameterPSO : particleArr[j].parameters) {
                            if(cameraIteratorParameter==cameraIteratorParameterPSO.getCameraIteratorParameter()){
                                cameraIteratorParameter.setValue(cameraIteratorParameterPSO.getValue());
                                break;
                            }
                        }
                    }
                    gBest = pValue;
                }
            }
        }

        // Totals the error over all directions through the subclass; everyPointError is the mean
        // per point pair, and with no point pairs the division gives NaN or infinity rather than
        // throwing.
        int pointCount=0;
        for (OneDirectionPoints oneDirectionPoint:oneDirectionPoints){
            pointCount+=oneDirectionPoint.getPointPairsSize();
        }
        // Reset so a second run does not add to the previous total.
        allError=0;
        for (int i=0;i< oneDirectionPoints.size();i++){
            allError+= calculateEveryPointError(i);
        }
        everyPointError=allError/pointCount;
    }

    /**
     * Example with c1 = c2 = 1, w = 0.5, v = 2, best minus value = 4, global minus value = -2 and
     * both randoms 0.5: v becomes 1 + 2 - 1 = 2; a raw 5 would be cut to 3.
     */
    private void updateParticle(CameraIteratorParameterPSO cameraIteratorParameterPSO, Random random, CameraIteratorParameter cameraIteratorParameter) {
        // 给粒子i的参数j更新速度,参考第i个粒子最优参数（取值）的速度更新公式
        cameraIteratorParameterPSO.setValueV(w * cameraIteratorParameterPSO.getValueV() +
                c1 * random.nextDouble() * (cameraIteratorParameterPSO.getBestValue() - cameraIteratorParameterPSO.getValue()) +
                c2 * random.nextDouble() * (cameraIteratorParameter.getValue() - cameraIteratorParameterPSO.getValue()));

        // 限制最大速度
        if (cameraIteratorParameterPSO.getValueV() > maxVelocity) {
            cameraIteratorParameterPSO.setValueV(maxVelocity);
        } else if (cameraIteratorParameterPSO.getValueV() < -maxVelocity) {
            cameraIteratorParameterPSO.setValueV(-maxVelocity);
        }
        // 更新粒子j的参数值
        double nextX = cameraIteratorParameterPSO.getValue() + cameraIteratorParameterPSO.getValueV();
        // A value pushed past its range stops at the bound; the velocity is left as it is, so it
        // may push against the bound again next generation.
        if (nextX > cameraIteratorParameter.getMaxValue()) {
            nextX = cameraIteratorParameter.getMaxValue();
        } else if (nextX < cameraIteratorParameter.getMinValue()) {
            nextX = cameraIteratorParameter.getMinValue();
        }
        cameraIteratorParameterPSO.setValue(nextX);
    }

    /**
     * The camera is rebuilt once per direction, so each point's error is measured in the view it
     * was captured in. Searched parameters come from the particle, while fixed X, Y and Z stay as
     * initParameters set them.
     */
    private double calculateError(ArrayList<CameraIteratorParameterPSO> cameraIteratorParameterPSOS) {
        double error=0;

        for (int i=0;i< oneDirectionPoints.size();i++){
            for (CameraIteratorParameterPSO cameraIteratorParameterPSO:cameraIteratorParameterPSOS) {
                switch (cameraIteratorParameterPSO.getCameraIteratorParameter().getCameraParameterType()) {
                    case FOV_X:
                        pinHoleCamera.setFovX(cameraIteratorParameterPSO.getValue());
                        break;
                    case FOV_Y:
                        pinHoleCamera.setFovY(cameraIteratorParameterPSO.getValue());
                        break;
                    case CENTER_X:
                        pinHoleCamera.setCenterX(cameraIteratorParameterPSO.getValue());
                        break;
                    case CENTER_Y:
                        pinHoleCamera.setCenterY(cameraIteratorParameterPSO.getValue());
                        break;
                    case YAW:
                        // Example: direction 0 pan 10, direction i pan 40, clockwise and particle
                        // yaw 20 gives 20 + 30 = 50 for that direction.
                        double yawValue = cameraIteratorParameterPSO.getValue();
                        if (i > 0) {
                            double panInterval = oneDirectionPoints.get(i).getPan() - oneDirectionPoints.get(0).getPan();
                            if (panGrowsClockwise) {
                                yawValue += panInterval;
                            } else {
                                yawValue -= panInterval;
                            }
                        }
                        pinHoleCamera.getCameraLocation().setYaw(yawValue);
                        break;
                    case PITCH:
                        double pitchValue = cameraIteratorParameterPSO.getValue();
                        if (i > 0) {
                            double tiltInterval = oneDirectionPoints.get(i).getTilt() - oneDirectionPoints.get(0).getTilt();
                            if (tiltGrowsUp) {
                                pitchValue += tiltInterval;
                            } else {
                                pitchValue -= tiltInterval;
                            }
                        }
                        pinHoleCamera.getCameraLocation().setPitch(pitchValue);
                        break;
                    case ROLL:
                        pinHoleCamera.getCameraLocation().setRoll(cameraIteratorParameterPSO.getValue());
                        break;
                    case X:
                        pinHoleCamera.getCameraLocation().setX(cameraIteratorParameterPSO.getValue());
                        break;
                    case Y:
                        pinHoleCamera.getCameraLocation().setY(cameraIteratorParameterPSO.getValue());
                        break;
                    case Z:
                        pinHoleCamera.getCameraLocation().setZ(cameraIteratorParameterPSO.getValue());
                        break;
                }
            }

            // Runs after the particle values are set, so zoom scales the FOV this particle chose,
            // or the caller's fixed FOV that applyZoom puts back.
            applyZoom(i);

            // The camera must be rebuilt before any point error is measured against it.
            pinHoleCamera.build();

            List< PointPair> pointPairs= oneDirectionPoints.get(i).getPointPairs();
            for (PointPair pointPair : pointPairs) {
                // Errors are summed without weights, so directions with more point pairs count for
                // more.
                error += calculatorError(pointPair);
            }
        }

        return error;
    }

    /**
     * 计算当前视角下的某个点像素位置的误差
     * @param pointPair 点对
     * @return 误差
     */
    protected abstract double calculatorError(PointPair pointPair);

    /**
     * 计算某个方向上所有点的误差
     * @param index 方向的索引
     * @return 该方向上的误差
     */
    protected abstract double calculateEveryPointError(int index);

    /**
     * 根据不同的角度和放大倍率重新设置pinHoleCamera的各项参数
     * @param index 方向的索引
     */
    protected void buildPinHoleCamera(int index) {
        // Uses the best values stored in searchParameters instead of a particle's; protected so
        // subclasses can rebuild the camera for any direction.
        for (CameraIteratorParameter cameraIteratorParameter:searchParameters) {
            switch (cameraIteratorParameter.getCameraParameterType()) {
                case FOV_X:
                    pinHoleCamera.setFovX(cameraIteratorParameter.getValue());
                    break;
                case FOV_Y:
                    pinHoleCamera.setFovY(cameraIteratorParameter.getValue());
                    break;
                case CENTER_X:
                    pinHoleCamera.setCenterX(cameraIteratorParameter.getValue());
                    break;
                case CENTER_Y:
                    pinHoleCamera.setCenterY(cameraIteratorParameter.getValue());
                    break;
                case YAW:
                    double yawValue = cameraIteratorParameter.getValue();
                    if (index > 0) {
                        double panInterval = oneDirectionPoints.get(index).getPan() - oneDirectionPoints.get(0).getPan();
                        if (panGrowsClockwise) {
                            yawValue += panInterval;
                        } else {
                            yawValue -= panInterval;
                        }
                    }
                    pinHoleCamera.getCameraLocation().setYaw(yawValue);
                    break;
                case PITCH:
                    double pitchValue = cameraIteratorParameter.getValue();
                    if (index > 0) {
                        double tiltInterval = oneDirectionPoints.get(index).getTilt() - oneDirectionPoints.get(0).getTilt();
                        if (tiltGrowsUp) {
                            pitchValue += tiltInterval;
                        } else {
                            pitchValue -= tiltInterval;
                        }
                    }
                    pinHoleCamera.getCameraLocation().setPitch(pitchValue);
                    break;
                case ROLL:
                    pinHoleCamera.getCameraLocation().setRoll(cameraIteratorParameter.getValue());
                    break;
                case X:
                    pinHoleCamera.getCameraLocation().setX(cameraIteratorParameter.getValue());
                    break;
                case Y:
                    pinHoleCamera.getCameraLocation().setY(cameraIteratorParameter.getValue());
                    break;
                case Z:
                    pinHoleCamera.getCameraLocation().setZ(cameraIteratorParameter.getValue());
                    break;
            }
        }

        applyZoom(index);

        pinHoleCamera.build();
    }

    /**
     * Zoom is taken relative to direction 0. Example: zoom 4 against 2 gives 2, so fx and fy are
     * doubled, which narrows the FOV. A fixed FOV is put back first, so that one zoomed direction
     * does not zoom the FOV the one before it zoomed.
     */
    private void applyZoom(int index) {
        // Direction 0's zoom must not be zero; a ratio of 1 or less leaves the FOV as it was set.
        double zoom= oneDirectionPoints.get(index).getZoom()/ oneDirectionPoints.get(0).getZoom();
        CameraIteratorParameter cameraIteratorParameterSourceFovX=findParameter(sourceParameters, CameraParameterType.FOV_X);
        if(cameraIteratorParameterSourceFovX.isSetAnyValue()){
            if(! Double.isNaN(cameraIteratorParameterSourceFovX.getValue())){
                pinHoleCamera.setFovX(cameraIteratorParameterSourceFovX.getValue());
            }
        }
        CameraIteratorParameter cameraIteratorParameterSourceFovY=findParameter(sourceParameters, CameraParameterType.FOV_Y);
        if(cameraIteratorParameterSourceFovY.isSetAnyValue()){
            if(! Double.isNaN(cameraIteratorParameterSourceFovY.getValue())){
                pinHoleCamera.setFovY(cameraIteratorParameterSourceFovY.getValue());
            }
        }
        if(zoom>1) {//相对第一个方向放大时，按倍率放大焦距
            // The FOV is turned into a focal length in pixels, scaled, and turned back, so a
            // larger zoom gives a narrower FOV.
            double fx = pinHoleCamera.fovXToFx(pinHoleCamera.getFovX());
            double newFx = zoom * fx;
            double fy = pinHoleCamera.fovYToFy(pinHoleCamera.getFovY());
            double newFy = zoom * fy;
            pinHoleCamera.setFovX(pinHoleCamera.fxToFOVx(newFx));
            pinHoleCamera.setFovY(pinHoleCamera.fyToFOVy(newFy));
        }
    }

    /**
     * 计算2个点(x1,y1)和(x2,y2)的距离平方
     */
    protected double distanceTwoPoint(double x1, double y1, double x2, double y2) {
        // No square root is taken; the only caller here compares the result with zero.
        double xDistance = x1 - x2, yDistance = y1 - y2;
        return xDistance * xDistance + yDistance * yDistance;
    }

    /**
     * 粒子
     */
    class Particle {
        /**
         * One value per search parameter, in the order of searchParameters, each pointing back to
         * the parameter it was made from.
         */
        private ArrayList<CameraIteratorParameterPSO> parameters = new ArrayList<>();
        /**
         * The lowest error this particle has reached so far.
         */
        private double pBest;

        public Particle(ArrayList<CameraIteratorParameter> cameraIteratorParameters, Random random) {
            for (CameraIteratorParameter cameraIteratorParameter:cameraIteratorParameters) {
                CameraIteratorParameterPSO cameraIteratorParameterPSO = new CameraIteratorParameterPSO(cameraIteratorParameter,random);
                cameraIteratorParameterPSO.initValue();
                this.parameters.add(cameraIteratorParameterPSO);
            }
        }

        /**
         * Copies the current values into each parameter's best value; it must be called together
         * with setPBest so the two stay in step.
         */
        public void saveBestValues() {
            for (CameraIteratorParameterPSO cameraIteratorParameterPSO:parameters) {
                cameraIteratorParameterPSO.setBestValue(cameraIteratorParameterPSO.getValue());
            }
        }

        public double getPBest() {
            return pBest;
        }

        public void setPBest(double pBest) {
            this.pBest = pBest;
        }
    }

    /**
     * Summed over all directions by calculateEveryPointError; 0 until a run has finished its
     * search.
     */
    public double getAllError() {
        return allError;
    }

    /**
     * allError divided by the total number of point pairs.
     */
    public double getEveryPointError() {
        return everyPointError;
    }

    public void addStepListener(SteppedListener steppedListener) {
        // Listeners are called on the thread that calls run, once for every generation after the
        // first.
        stepListeners.add(steppedListener);
    }

    public void removeStepListener(SteppedListener steppedListener) {
        stepListeners.remove(steppedListener);
    }
}
