/*
 * Lists the camera quantities the refinement knows. getName gives the key used as the name
 * attribute in XML.
 */
package com.torrerio.videomap.caliberation.auxiliarycalibration;

public enum CameraParameterType {
	FOV_X("fovX"),
	FOV_Y("fovY"),
	CENTER_X("centerX"),
	CENTER_Y("centerY"),
	YAW("yaw"),
	PITCH("pitch"),
	ROLL("roll"),
	X("x"),
	Y("y"),
	Z("z")
	;

    private String name;

    private CameraParameterType(String name) {
    	this.name=name;
    }
    
    public String getName(){
    	return this.name;
    }
}
