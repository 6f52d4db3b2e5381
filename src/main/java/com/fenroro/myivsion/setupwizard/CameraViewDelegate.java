/*
 * Callbacks reporting a camera's alarm flags, temperature in Celsius and a pending retrieval to a
 * listener.
 */
package com.fenroro.myivsion.setupwizard;

import com.fenroro.myivsion.Camera;

public interface CameraViewDelegate {
    public void alarmDetected(boolean motion, boolean sound, boolean input, boolean output, Camera camera);
    public void temperatureChanged(float degreesCelsius, Camera camera);
    public void retrievalInProgress(Camera camera);
}
