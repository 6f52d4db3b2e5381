/*
 * Shows a two-choice radio group for the selected camera's resolution and sends the user's choice
 * to that camera. The view starts disabled with neither button checked, is then filled from the
 * camera, and is enabled only when the camera reports new image parameters. It is disabled again
 * when that camera starts connecting. updateControls wraps its own check() calls in
 * updateControlsStarted/updateControlsEnded, and the change listener tests updateControlsIsBusy,
 * so values loaded from the camera are not sent back to it. Every camera callback ignores events
 * for any camera other than the one CameraManager has selected.
 */
package com.fenroro.myivsion.controls;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.fenroro.myivsion.Camera;
import com.fenroro.myivsion.CameraManager;
import com.fenroro.myivsion.R;

import junit.framework.Assert;

public class ResolutionFragment extends ControlsPageFragmentBase {
    private RadioGroup resolution;
    private RadioButton low;
    private RadioButton high;

    public ResolutionFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflation and listener setup must run on the main thread, or the assertion fails.
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        // The container argument is not used, and inflating with a null parent means the root's
        // layout_ attributes are not applied.
        RelativeLayout view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.controlpage_resolution, null);

        // find UI controls
        resolution = (RadioGroup) view.findViewById(R.id.resolutionGroup);
        Assert.assertNotNull(resolution);

        low = (RadioButton) view.findViewById(R.id.resolutionLow);
        high = (RadioButton) view.findViewById(R.id.resolutionHigh);

        // attach listeners
        resolution.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Skips changes made by updateControls itself, so only the user's taps reach the
                // camera.
                if (!updateControlsIsBusy()) {
                    Camera camera = CameraManager.sharedInstance().selectedCamera();
                    Assert.assertNotNull(camera);
                    // Any other id, including -1 when the group is cleared, falls to the default
                    // case and sends nothing.
                    switch (checkedId) {
                        case R.id.resolutionLow:
                            camera.setResolutionLow();
                            break;
                        case R.id.resolutionHigh:
                            camera.setResolutionHigh();
                            break;
                        default:
                            break;
                    }
                }
            }
        });

        // update controls
        disableControls();
        // This fills the checked button only if a camera is already selected; the group stays
        // disabled until imageParametersChanged enables it.
        updateControls();

        addListener();

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    protected void updateControls() {
        Camera camera = CameraManager.sharedInstance().selectedCamera();

        // check() fires the change listener, so the busy flag must be set first or the listener
        // would push the same value back to the camera.
        updateControlsStarted();

        // With no selected camera the buttons keep whatever state they already had.
        if (camera != null) {
            if (camera.resolutionIsHigh())
                resolution.check(R.id.resolutionHigh);
            else
                resolution.check(R.id.resolutionLow);
        }

        updateControlsEnded();
    }

    private void disableControls() {

        resolution.setEnabled(false);
        // Clearing both buttons means no resolution is shown while the camera connects.
        low.setChecked(false);
        high.setChecked(false);
    }

    private void enableControls() {

        resolution.setEnabled(true);
    }

    @Override
    public void cameraConnecting(Camera camera) {
        Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();

        // A different camera connecting leaves these controls untouched.
        if (camera == selectedCamera)
            disableControls();
    }

    @Override
    public void imageParametersChanged(Camera camera) {
        Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();

        if (camera == selectedCamera) {
            updateControls();
            // Enabling comes after updateControls, so the group becomes usable already showing the
            // camera's current value.
            enableControls();
        }
    }

    @Override
    public void cameraParametersChanged(Camera camera) {
        Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();
    }

}
