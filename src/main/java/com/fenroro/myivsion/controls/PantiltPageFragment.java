/*
 * A control page with four buttons that pan and tilt the selected camera for as long as a button
 * is held. Each touch-down starts a move in one direction, and each release or cancel sends a
 * single stop. The page has no values to show: updateControls only toggles the busy flag. The
 * buttons are never disabled, so a press with no selected camera fails its assertion.
 */
package com.fenroro.myivsion.controls;

import static junit.framework.Assert.assertNotNull;
import static junit.framework.Assert.assertTrue;

import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import com.fenroro.myivsion.Camera;
import com.fenroro.myivsion.CameraManager;
import com.fenroro.myivsion.R;

public class PantiltPageFragment extends ControlsPageFragmentBase {

	public PantiltPageFragment( ) {
		super();
	}

	/**
	 * Builds the page view and hooks up the pan and tilt buttons; a move lasts while its button is held down.
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		assertTrue(Looper.myLooper() == Looper.getMainLooper());
		// The cast requires the layout root to be a RelativeLayout; the four buttons are held only
		// in locals because nothing later refers to them.
		RelativeLayout rootView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.controlpage_pantilt, null);
        Button tiltUp = (Button)rootView.findViewById(R.id.tilt_up);
        Button tiltDown = (Button)rootView.findViewById(R.id.tilt_down);
        Button panLeft = (Button)rootView.findViewById(R.id.pan_left);
        Button panRight = (Button)rootView.findViewById(R.id.pan_right);
        
        tiltUp.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	boolean handled;
            	switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	moveUpPressed();
	            	handled = true;
	            	break;
	            // A cancelled gesture, for instance when a parent view takes over the touch, also
	            // stops the camera, so a move does not keep running after the finger has left.
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            	moveReleased();
	            	handled = true;
	            	break;
	            default:
	            	handled = false;
	            	break;
            	}
                // Returning true for down, up and cancel means the Button's own onTouchEvent is
                // skipped for those events, so they give it no pressed state or click.
                return handled;
            }
        });

        tiltDown.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	boolean handled;
            	switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	moveDownPressed();
	            	handled = true;
	            	break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            	moveReleased();
	            	handled = true;
	            	break;
	            default:
	            	handled = false;
	            	break;
            	}
                return handled;
            }
        });

        // These listeners return false, so the Button's own touch handling still runs after the
        // move starts or stops.
        panLeft.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	moveLeftPressed();
	            	break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            	moveReleased();
	            	break;
            	}
                return false;
            }
        });        

        panRight.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            	switch(event.getAction()) {
	            case MotionEvent.ACTION_DOWN:
	            	moveRightPressed();
	            	break;
	            case MotionEvent.ACTION_CANCEL:
	            case MotionEvent.ACTION_UP:
	            	moveReleased();
	            	break;
            	}
                return false;
            }
        });
        
        // There is nothing to refresh here; the call and the listener registration keep this page
        // in step with the base lifecycle.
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
		updateControlsEnded();
	}

	private void moveUpPressed() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		assertNotNull(camera);
		camera.moveUp();
	}
	
	private void moveDownPressed() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		assertNotNull(camera);
		camera.moveDown();
	}

	private void moveLeftPressed() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		assertNotNull(camera);
		camera.moveLeft();
	}

	private void moveRightPressed() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		assertNotNull(camera);
		camera.moveRight();
	}

	/**
	 * One stop serves all four directions.
	 */
	private void moveReleased() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		assertNotNull(camera);
		camera.moveStop();
	}

	/**
	 * The buttons stay enabled while a camera connects.
	 */
	@Override
	public void cameraConnecting(Camera camera) {
		CameraManager.sharedInstance().selectedCamera();
	}

	@Override
	public void imageParametersChanged(Camera camera) {
		Camera selectedCamera = CameraManager.sharedInstance().selectedCamera();
    	if(camera == selectedCamera) {
    		updateControls();
    	}
	}

	@Override
	public void cameraParametersChanged(Camera camera) {
		CameraManager.sharedInstance().selectedCamera();
	}
}
