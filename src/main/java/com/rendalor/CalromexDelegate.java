/*
 * Receives camera search events for appearing, disappearing or changed cameras, and looks up an
 * Ipcamera by uid; CameraManager implements it.
 */
package com.rendalor;

import com.dorvivel.camlib.CamSearchedInfo;
import com.dorvivel.camlib.Ipcamera;

public interface CalromexDelegate
{
	void cameraAppeared(CamSearchedInfo searchedInfo);
	void cameraDisappeared(CamSearchedInfo searchedInfo);
	void cameraModified(CamSearchedInfo searchedInfo);
    Ipcamera getIpCameraByUid(String uuid);
}
