/*
 * A control page with a radio group that chooses low, medium or high motion sensitivity for the
 * selected camera. A user's choice is sent to the camera from the group's listener. updateControls
 * checks the matching button under the base busy flag, so that refresh is not sent back.
 * cameraConnecting disables the group and clears its selection, and imageParametersChanged
 * refreshes and re-enables it.
 */
package com.fenroro.myivsion.controls;

import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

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

public class MotionSensitivityFragment extends ControlsPageFragmentBase {
	private RadioGroup motionSensitivity;
	private RadioButton low;
	private RadioButton medium;
	private RadioButton high;

	public MotionSensitivityFragment() {
		super();
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		assertTrue(Looper.myLooper() == Looper.getMainLooper());
		RelativeLayout rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.controlpage_motion_sensitivity, null);
        assertNotNull(rootView);

        motionSensitivity = (RadioGroup)rootView.findViewById(R.id.motionSensitivityGroup);
        assertNotNull(motionSensitivity);
        
        low = (RadioButton)rootView.findViewById(R.id.motionSensitivityLow);
        medium = (RadioButton)rootView.findViewById(R.id.motionSensitivityMedium);
        high = (RadioButton)rootView.findViewById(R.id.motionSensitivityHigh);
        
        motionSensitivity.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				// RadioGroup.check in updateControls and clearCheck in disableControls also fire
				// this listener, so those calls are skipped while the busy flag is set.
				if(!updateControlsIsBusy()) {
					Camera camera = CameraManager.sharedInstance().selectedCamera();
					assertNotNull(camera);
			        // Ids other than the three buttons, such as the -1 a cleared group reports,
			        // fall through and change nothing.
			        switch(checkedId) {
			        case R.id.motionSensitivityLow:
			        	camera.setMotionSensitivityLow();
			        	break;
			        case R.id.motionSensitivityMedium:
			        	camera.setMotionSensitivityMedium();
			        	break;
			        case R.id.motionSensitivityHigh:
			        	camera.setMotionSensitivityHigh();
			        	break;
			        }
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
		// Fetched before the busy flag is raised; only the check calls below need the flag.
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		updateControlsStarted();
		if(camera!=null) {
	        // Medium is tested first, then high; any other camera state, low included, shows the
	        // low button.
	        if(camera.motionSensitivityIsMedium()) {
	            motionSensitivity.check(R.id.motionSensitivityMedium);
	        }
	        else if(camera.motionSensitivityIsHigh()) {
	            motionSensitivity.check(R.id.motionSensitivityHigh);
	        }
	        else {
	        	motionSensitivity.check(R.id.motionSensitivityLow);
	        }
		}
		updateControlsEnded();
	}

	private void disableControls() {
		motionSensitivity.setEnabled(false);
		// Each button is unchecked before the group is cleared, so the page shows no choice until
		// the camera reports its parameters again.
		low.setChecked(false);
		medium.setChecked(false);
		high.setChecked(false);
		// The group forgets its checked id too, so the next check of the same choice shows it.
		updateControlsStarted();
		motionSensitivity.clearCheck();
		updateControlsEnded();
	}
	
	/**
	 * Only the group is re-enabled; its selection is restored separately by updateControls.
	 */
	private void enableControls() {
		motionSensitivity.setEnabled(true);
	}

	@Override
	public void cameraConnecting(Camera camera)	{
		Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();
		if(camera == selectedCamera) {
			disableControls();
		}
	}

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
