/*
 * Declares the two outcomes, success or failure, of validating a camera.
 */
package com.fenroro.myivsion;

public interface CameraValidationInterface
{
	void validateCameraSucceeded();
	void validateCameraFailed();
}
