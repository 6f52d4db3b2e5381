/*
 * Wraps a camera search result with a display name built from the localized "Camera" string and a
 * static counter, giving "Camera 1", "Camera 2" and so on.
 */
package com.fenroro.myivsion;

import com.dorvivel.camlib.CamSearchedInfo;

public class FoundCamera {

    private static int index = 0;

    private String cameraName;
    public CamSearchedInfo cameraInfo;


    public FoundCamera(CamSearchedInfo cameraInfo) {
        this.index++;
        this.cameraName = Helper.sharedInstance().getContext().getString(R.string.Camera) + " " + index;
        this.cameraInfo = cameraInfo;
    }

    public String getCameraName() {
        return cameraName;
    }
}
