/*
 * Declares three callbacks, each passed the Camera whose parameters or connecting state changed.
 */
package com.fenroro.myivsion;

public interface CameraControlPageDelegate
{
	void cameraParametersChanged(Camera camera);
	void imageParametersChanged(Camera camera);
	void cameraConnecting(Camera camera);	
}
