/*
 * Shows the selected camera's brightness and contrast as two progress bars, and four buttons step
 * each value up or down. The buttons start disabled and are enabled only when the selected camera
 * reports imageParametersChanged; cameraConnecting disables them again. Each step is sent to the
 * camera, and the bar is then refreshed from the camera's own percentage getter. When no camera is
 * selected, each action and refresh does nothing.
 */
package com.fenroro.myivsion.controls;

import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.fenroro.myivsion.Camera;
import com.fenroro.myivsion.CameraManager;
import com.fenroro.myivsion.R;

public class BrightnessContrastFragment extends ControlsPageFragmentBase {

	private ProgressBar brightnessBar;
	private ProgressBar contrastBar;
	private Button brightnessMin;
	private Button brightnessPlus;
	private Button contrastMin;
	private Button contrastPlus;

	public BrightnessContrastFragment() {
		super();
	}

	/**
	 * Builds the page view, hooks up the brightness and contrast buttons and starts listening to the selected camera.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflation and every later widget update assume the main thread; the junit assertion
		// throws if this is called from any other thread.
		assertTrue(Looper.myLooper() == Looper.getMainLooper());
		// Inflates through the activity's inflater with a null parent, so the layout root gets no
		// layout params from a parent; the cast requires the layout root to be a RelativeLayout.
		RelativeLayout rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.controlpage_brightness_contrast, null);
        assertNotNull(rootView);

        brightnessBar = (ProgressBar)rootView.findViewById(R.id.brightness_progress_bar);
        assertNotNull(brightnessBar);

        contrastBar = (ProgressBar)rootView.findViewById(R.id.contrast_progress_bar);
        assertNotNull(contrastBar);
        
        brightnessMin = (Button)rootView.findViewById(R.id.brightness_min);
        assertNotNull(brightnessMin);
        brightnessMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedButton) {
        		decreaseBrightness();
            }
        });

        brightnessPlus = (Button)rootView.findViewById(R.id.brightness_plus);
        assertNotNull(brightnessMin);
        brightnessPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedButton) {
        		increaseBrightness();
            }
        });
        
        contrastMin = (Button)rootView.findViewById(R.id.contrast_min);
        assertNotNull(brightnessMin);
        contrastMin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedButton) {
        		decreaseContrast();
            }
        });

        contrastPlus = (Button)rootView.findViewById(R.id.contrast_plus);
        assertNotNull(brightnessMin);
        contrastPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View clickedButton) {
        		increaseContrast();
            }
        });

        // Order matters: the buttons stay disabled until the camera confirms its image parameters,
        // the bars show whatever values the camera already holds, and only then is the page
        // registered as a listener on the camera selected at this moment.
        disableControls();
        updateControls();
        addListener();
        return rootView;        
    }

	/**
	 * Called when the view of this page is destroyed.
	 */
    @Override
    public void onDestroyView() {
		super.onDestroyView();
    }

	@Override
	protected void updateControls() {
		updateControlsStarted();
		// With no selected camera, both bars keep their previous progress.
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
	        contrastBar.setProgress(camera.getContrastPercentage());
	        brightnessBar.setProgress(camera.getBrightnessPercentage());
		}
		updateControlsEnded();
	}

	/**
	 * Reads the camera's percentage back after the step, so the bar shows the camera's value
	 * rather than a count kept here.
	 */
	void increaseBrightness() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
			camera.increaseBrightness();
	        brightnessBar.setProgress(camera.getBrightnessPercentage());
		}
	}
	
	void decreaseBrightness() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
			camera.decreaseBrightness();
	        brightnessBar.setProgress(camera.getBrightnessPercentage());
		}
	}

	void increaseContrast() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
			camera.increaseContrast();
	        contrastBar.setProgress(camera.getContrastPercentage());
		}
	}
	
	void decreaseContrast() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
			camera.decreaseContrast();
	        contrastBar.setProgress(camera.getContrastPercentage());
		}
	}

	private void disableControls() {
		brightnessMin.setEnabled(false);
		brightnessPlus.setEnabled(false);
		contrastMin.setEnabled(false);
		contrastPlus.setEnabled(false);
	}
	
	private void enableControls() {
		brightnessMin.setEnabled(true);
		brightnessPlus.setEnabled(true);
		contrastMin.setEnabled(true);
		contrastPlus.setEnabled(true);
	}

	/**
	 * Only events from the currently selected camera count; the identity check ignores any other
	 * camera this page may still be registered with.
	 */
	@Override
	public void cameraConnecting(Camera camera)	{
		Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();
		if(camera == selectedCamera) {
			disableControls();
		}
	}

	/**
	 * Values are refreshed before the buttons are enabled, so the first press acts on a bar that
	 * already shows the camera's current settings.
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
