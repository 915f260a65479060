/*
 * Holds a camera's intrinsic matrix, distortion coefficients and pose, and uses them to map
 * between world coordinates and image pixels with OpenCV. Intrinsics come from calibrateCamera or
 * setCameraMatrix; calculateExtrinsic then solves the pose from point pairs, or calibrateCamera
 * sets it from its single view. The pose is kept as one-element lists whose element 0 is the only
 * entry the conversion methods read. Intrinsics must exist before the pose is solved, and a pose
 * must exist before any conversion. Every failure is swallowed: setters of state keep their old
 * values and converters return null or an empty string.
 */
package com.torrerio.videomap;

import com.torrerio.data.Point2D;
import com.torrerio.data.Point3D;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point;
import org.opencv.core.Point3;
import org.opencv.core.Scalar;
import org.opencv.core.Size;

/** 
 *  类名称：VideoOpenCVParameters
 *  类所在包：com.torrerio.videomap  
*/
public class VideoOpenCVParameters {
	/**
	 * 记录旋转矩阵
	 */
	private List<Mat> rvecList;
	/**
	 * 记录平移矩阵
	 */
	private List<Mat> tvecList;
	/**
	 * 相机矩阵
	 */
	private Mat cameraMatrix;
	/**
	 * 畸变参数
	 */
	private Mat distCoeffs;
	
	
	/**
	 * 获得旋转矩阵
	 */
	public List<Mat> getRvecs() {
		// Returns the stored list itself, not a copy; it is null until a pose has been set, solved
		// or calibrated.
		return rvecList;
	}


	/**
	 * 获得平移矩阵
	 */
	public List<Mat> getTvecs() {
		return tvecList;
	}

	/**
	 * 设置旋转矩阵
	 * @param rvecs
	 */
	public void setRotationalMatrix(Mat rvecs)
	{
		// Each call replaces the whole list with one entry, so the converters, which read element
		// 0, use exactly the given vector; the Mat is stored by reference.
		rvecList = new ArrayList<>();
		rvecList.add(rvecs);
	}
	
	/**
	 * 设置平移向量
	 * @param tvecs
	 */
	public void setTranslationalMatrix(Mat tvecs)
	{
		tvecList=new ArrayList<>();
		tvecList.add(tvecs);
	}
	
	/**
	 * 获取内参矩阵
	 * @return
	 */
	public Mat getCameraMatrix() {
		return cameraMatrix;
	}


	/**
	 * 设置内参矩阵（保存传入矩阵的副本）
	 * @param cameraMatrix 内参矩阵
	 */
	public void setCameraMatrix(Mat cameraMatrix) {
		
		// Cloning means later edits to the caller's Mat do not reach the stored intrinsics.
		this.cameraMatrix = cameraMatrix.clone();
	}

	/**
	 * 计算内参矩阵
	 * @param objectPoints 控制点
	 * @param imagePoints 图像点
	 * @param imageSize 图像大小
	 */
	 public void calibrateCamera(ArrayList<Point3> objectPoints,ArrayList<org.opencv.core.Point> imagePoints,Size imageSize)
	 {
	  MatOfPoint3f objectMatOfPoint3f = new MatOfPoint3f();
	  objectMatOfPoint3f.fromList(objectPoints);
	  MatOfPoint2f imageMatOfPoint2f = new MatOfPoint2f();
	  imageMatOfPoint2f.fromList(imagePoints);

	  // OpenCV calibration takes one list entry per view; here all points form a single view, so
	  // each list holds exactly one Mat.
	  ArrayList<Mat> imagePointsArrayList = new ArrayList<Mat>();
	  imagePointsArrayList.add(imageMatOfPoint2f);

	  ArrayList<Mat> objectPointsArrayList = new ArrayList<Mat>();
	  objectPointsArrayList.add(objectMatOfPoint3f);
	  try{
	   // The intrinsics, distortion and pose lists are reset before the call; if calibration
	   // throws, the camera matrix is dropped, so a caller sees that no intrinsics were obtained.
	   cameraMatrix = new Mat(3, 3, CvType.CV_64FC1);
	    distCoeffs=new Mat();
	   rvecList = new ArrayList<Mat>();
	   tvecList  = new ArrayList<Mat>();
	   // On success OpenCV writes one rotation and one translation vector, one for the single
	   // view, which become element 0 for the converters.
	   Calib3d.calibrateCamera(objectPointsArrayList,imagePointsArrayList,imageSize,cameraMatrix,distCoeffs,rvecList, tvecList);
	  
	  }
	  catch(Exception e)
	  {
	   // The pose lists are left as the fresh empty lists, so a later conversion fails on get(0)
	   // and returns null.
	   cameraMatrix = null;
	  }
	 }
	 
	 /**
	  * 计算外参矩阵
	  * @param objectPoints 控制点
	  * @param imagePoints 图像点
	  * @param extrinsicMode 1为RANSAC算法 其他为普通计算
	  */
	 public void calculateExtrinsic(ArrayList<Point3> objectPoints,ArrayList<org.opencv.core.Point> imagePoints,int extrinsicMode)
	 {
	  try {
	   MatOfPoint3f objectMatOfPoint3f = new MatOfPoint3f();
	   objectMatOfPoint3f.fromList(objectPoints);
	   MatOfPoint2f imageMatOfPoint2f = new MatOfPoint2f();
	   imageMatOfPoint2f.fromList(imagePoints);

	   ArrayList<MatOfPoint2f> imagePointsArrayList = new ArrayList<MatOfPoint2f>();
	   imagePointsArrayList.add(imageMatOfPoint2f);

	   ArrayList<MatOfPoint3f> objectPointsArrayList = new ArrayList<MatOfPoint3f>();
	   objectPointsArrayList.add(objectMatOfPoint3f);
	   Mat rvecs = new Mat();
	   Mat tvecs = new Mat();
	   // Before any calibration distCoeffs is null, and an empty coefficient matrix makes OpenCV
	   // assume no lens distortion.
	   MatOfDouble matOfDoubleDistCoeffs=null;
	   if(this.distCoeffs!=null)
	   {
		   matOfDoubleDistCoeffs = new MatOfDouble(this.distCoeffs);
	   }
	   else
	   {
		   matOfDoubleDistCoeffs = new MatOfDouble();
	   }
	   
	   // Mode 1 selects the RANSAC solver, with OpenCV's default 100 iterations; any other value
	   // uses plain iterative solvePnP. Both run without an initial guess.
	   if(extrinsicMode == 1)
	    Calib3d.solvePnPRansac(objectMatOfPoint3f, imageMatOfPoint2f,cameraMatrix,matOfDoubleDistCoeffs, rvecs, tvecs,false,100);
	   else
	    Calib3d.solvePnP(objectMatOfPoint3f, imageMatOfPoint2f, cameraMatrix,matOfDoubleDistCoeffs,rvecs, tvecs,false,Calib3d.SOLVEPNP_ITERATIVE);
	   
	   if(this.distCoeffs!=null)
	   {
		   matOfDoubleDistCoeffs.copyTo(distCoeffs);
	   }
	   
	   // The pose is replaced only after the solver returns; if anything throws, the empty catch
	   // leaves the previous pose in place.
	   rvecList = new ArrayList<Mat>();
	   rvecList.add(rvecs);
	   tvecList = new ArrayList<Mat>();
	   tvecList.add(tvecs);
	  } catch (Exception e) {
	   
	  } 
	 }
	 
	 
	 /**
	  * 将大地坐标转换为像素坐标
	  * @param point3D 大地坐标
	  * @return 像素坐标
	  */
	 public Point2D convertToPixel(Point3D point3D)
	 {
	  Point2D output = null;
	  try
	  {
	   // Without a pose the result is null; any exception, such as missing intrinsics or an empty
	   // pose list, also yields null.
	   if(this.rvecList!=null)
	   {
	    MatOfPoint3f matOfPoint3f = new MatOfPoint3f();
	    List<Point3> point3s = new ArrayList<Point3>();
	    // The point is stored in a float matrix, so each coordinate keeps about 7 significant
	    // digits: for example 500000.123 becomes 500000.125.
	    Point3 point3 = new Point3((float) point3D.getX(), (float) point3D.getY(), point3D.getZ());
	    point3s.add(point3);
	    matOfPoint3f.fromList(point3s);

	    MatOfPoint2f matOfPoint2f = new MatOfPoint2f();
	    MatOfDouble matOfDouble=null;
	    if(this.distCoeffs!=null)
	    {
	     matOfDouble=new MatOfDouble(this.distCoeffs);     
	    }
	    else
	    {
	     matOfDouble=new MatOfDouble();
	    }
	    // Only the first rotation and translation vectors are used, matching the one-element lists
	    // kept by the setters and solvers.
	    Calib3d.projectPoints(matOfPoint3f, this.rvecList.get(0), this.tvecList.get(0),this.cameraMatrix, matOfDouble, matOfPoint2f);
	    List<Point> result = matOfPoint2f.toList();
	    if(result.size() > 0)
	    {
	     output = new Point2D(result.get(0).x, result.get(0).y);
	    }
	   
	   }
	  }catch (Exception e) {
	  }
	  return output;
	 }
	 
	 /**
	  * 计算虚拟点经过投影后的像素坐标
	  * @param point2D 虚拟点
	  * @return 像素坐标
	  */
	 public Point2D convertToPixel(Point2D point2D)
	 {
	  Point2D output = null;
	  try
	  {
	   if(this.rvecList!=null)
	   {
	    MatOfPoint3f matOfPoint3f = new MatOfPoint3f();
	    List<Point3> point3s = new ArrayList<Point3>();
	    // The planar point is lifted onto the world plane Z = 0 before projection.
	    Point3 point3 = new Point3((float) point2D.getX(), (float) point2D.getY(), 0);
	    point3s.add(point3);
	    matOfPoint3f.fromList(point3s);

	    MatOfPoint2f matOfPoint2f = new MatOfPoint2f();
	    MatOfDouble matOfDouble=null;
	    if(this.distCoeffs!=null)
	    {
	     matOfDouble=new MatOfDouble(this.distCoeffs);     
	    }
	    else
	    {
	     matOfDouble=new MatOfDouble();
	    }
	    Calib3d.projectPoints(matOfPoint3f, this.rvecList.get(0), this.tvecList.get(0),this.cameraMatrix, matOfDouble, matOfPoint2f);
	    List<Point> result = matOfPoint2f.toList();
	    if(result.size() > 0)
	    {
	     output = new Point2D(result.get(0).x, result.get(0).y);
	    }
	   
	   }
	  }catch (Exception e) {
	  }
	  return output;
	 }
	 
	 
	 /**
	  * 将像素坐标转换为大地坐标
	  * @param px 像素坐标 
	  * @return 虚拟大地坐标
	  */
	 public Point2D convertToWorld(Point2D px){
		Point2D output = null;
		try{
		  if(this.rvecList != null)
		  {
			  // The pixel is written in homogeneous form (u, v, 1) so it can be multiplied by the
			  // inverse intrinsic matrix.
			  Mat uvPoint = new Mat(3, 1, CvType.CV_64FC1);
			  uvPoint.put(0, 0, px.getX());
			  uvPoint.put(1, 0, px.getY());
			  uvPoint.put(2, 0, 1);
			  //旋转矩阵
			  Mat rvecs = new Mat(3,3, CvType.CV_64FC1);
			  // Rodrigues expands the 3x1 rotation vector into the 3x3 rotation matrix R that is
			  // inverted below.
			  Calib3d.Rodrigues(this.rvecList.get(0), rvecs);
			  
			  //m = R^(-1)*K^(-1)*uv
			  Mat m = new Mat();
			  Core.gemm(rvecs.inv(), this.cameraMatrix.inv(), 1, new Mat(), 0, m);
			  Core.gemm(m, uvPoint, 1, new Mat(), 0, m);
			  //n = R^(-1)*t
			  Mat n = new Mat();
			  // n is the camera translation expressed in world axes; its Z component fixes where
			  // the viewing ray meets the chosen plane.
			  Core.gemm(rvecs.inv(), this.tvecList.get(0), 1, new Mat(), 0, n);
			  //计算比例因子 s，使结果点的 Z 等于常量 h
			  double s;
			  double h = 0;
			  // The world point is s*m - n, so setting its Z to h gives s = (n_z + h) / m_z. For
			  // example, n_z = -10 and m_z = -0.5 give s = 20. If m_z is 0 the ray runs parallel
			  // to the plane and the double division yields infinity or NaN rather than an
			  // exception.
			  double x1 = n.get(2, 0)[0]+h;
			  double x2 = m.get(2, 0)[0];
			  s = x1/x2;
			  
			  //P = R^(-1)*(s*K^(-1)*uv - t)
			  Mat local = new Mat();
			  Core.gemm(cameraMatrix.inv(), uvPoint, 1, new Mat(), 0, local);
			  Core.multiply(local, new Scalar(s), local);
			  Core.subtract(local, this.tvecList.get(0), local);
			  Core.gemm(rvecs.inv(), local, 1, new Mat(), 0, local);
			  
			  // Only X and Y are returned, because Z equals h (0) by construction.
			  output = new Point2D(local.get(0,0)[0],local.get(1, 0)[0]);
		  }
		}
		catch (Exception e) {
		}
		return output;
	 }
   
	 public void calculatetest(double lon,double lat,double alt)
	 {
		 Mat cam=new Mat(3,1,CvType.CV_64FC1);
		 cam.put(0, 0,lon);
		 cam.put(1, 0, lat);
		 cam.put(2, 0, alt);
		 //旋转矩阵
		 Mat rv=new Mat();
		 Calib3d.Rodrigues(this.rvecList.get(0), rv);
		 Core.gemm(rv, cam, 1, new Mat(), 0,cam);
		 Core.multiply(cam, new Scalar(-1), cam);
	 
	 }
	
	 /**
	  * 显示内参矩阵数据
	  * @return 返回内参矩阵中的fx,fy,cx,cy值
	  */
	 public String displayIntrinsicParameters()
	 {
		 String output = "";
		try{
			// The values are read from the standard intrinsic layout: fx at (0,0), fy at (1,1), cx
			// at (0,2) and cy at (1,2). Without intrinsics, or if a read fails, the result is an
			// empty string.
			if(cameraMatrix!=null)
				output = "Fx: " + cameraMatrix.get(0, 0)[0] + " Fy: " + cameraMatrix.get(1, 1)[0] + " Cx: " + cameraMatrix.get(0, 2)[0] + " Cy: " + cameraMatrix.get(1,2)[0];
		}
		catch (Exception e) {
		}
		return output;
	 }
}
