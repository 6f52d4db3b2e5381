/*
 * A control page with two toggles: one for the selected camera's motion detection and one for
 * mailing on alarm. Toggle changes made by the user are written to the camera, while changes made
 * by updateControls are held back by the base busy flag. The mail toggle can be used only while
 * motion detection is on. Both toggles start disabled until the camera reports
 * imageParametersChanged.
 */
package com.fenroro.myivsion.controls;

import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.fenroro.myivsion.Camera;
import com.fenroro.myivsion.CameraManager;
import com.fenroro.myivsion.R;

public class MotionMailFragment extends ControlsPageFragmentBase {
	private ToggleButton motionToggleButton;
	private ToggleButton mailToggleButton;

	public MotionMailFragment() {
		super();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		assertTrue(Looper.myLooper() == Looper.getMainLooper());
		RelativeLayout rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.controlpage_motion_mail, null);
        assertNotNull(rootView);
        
        motionToggleButton = (ToggleButton)rootView.findViewById(R.id.motion_on_off);
        assertNotNull(motionToggleButton);
        motionToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
				// setChecked in updateControls also fires this listener; the busy flag stops those
				// refreshes from being written back to the camera.
				if(!updateControlsIsBusy()) {
					Camera camera = CameraManager.sharedInstance().selectedCamera();
					// A user toggle assumes a selected camera; with none, the assertion throws.
					assertNotNull(camera);
					camera.setMotionDetection(isChecked);
				}
				// Runs outside the busy check, so the mail toggle's enabled state follows every
				// change of the motion toggle, user or programmatic, and both toggles become
				// enabled.
				enableControls();
			}
        });
		
        mailToggleButton = (ToggleButton)rootView.findViewById(R.id.mail_on_off);
        assertNotNull(mailToggleButton);
        mailToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton toggleButton, boolean isChecked) {
				if(!updateControlsIsBusy()) {
					Camera camera = CameraManager.sharedInstance().selectedCamera();
					assertNotNull(camera);
					camera.setMailOnAlarm(isChecked);
				}
			}
        });

        disableControls();
        updateControls();
        addListener();
        return rootView;
    }

	@Override
    public void onDestroyView() {
		super.onDestroyView();
    }

	@Override
	protected void updateControls() {
		updateControlsStarted();
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
			motionToggleButton.setChecked(camera.getMotionDetectionEnabled());
			mailToggleButton.setChecked(camera.getMailOnAlarmEnabled());
		}
		updateControlsEnded();
	}

	private void disableControls() {
		motionToggleButton.setEnabled(false);
		mailToggleButton.setEnabled(false);
	}
	
	/**
	 * Example: with the motion toggle checked, both toggles are enabled; with it unchecked, motion
	 * stays enabled and mail is disabled.
	 */
	private void enableControls() {
		motionToggleButton.setEnabled(true);
		if(motionToggleButton.isChecked()) {
			mailToggleButton.setEnabled(true);
		}
		else {
			mailToggleButton.setEnabled(false);
		}
	}

	@Override
	public void cameraConnecting(Camera camera)	{
		Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();
		if(camera == selectedCamera) {
			disableControls();
		}
	}

	/**
	 * Refreshes the toggle states before enabling, so the mail toggle's enabled state is computed
	 * from the camera's current motion setting.
	 */
	@Override
	public void imageParametersChanged(Camera camera) {
		Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();
    	if(camera == selectedCamera) {
    		updateControls();
    		enableControls();
    	}
	}

	@Override
	public void cameraParametersChanged(Camera camera) {
		CameraManager.sharedInstance().selectedCamera();
	}
}
