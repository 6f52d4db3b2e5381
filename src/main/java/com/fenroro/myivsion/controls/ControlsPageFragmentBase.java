/*
 * Shared base for the camera control pages. It attaches the page as a listener to whichever camera
 * is selected. It also keeps a busy flag that subclasses raise around programmatic widget
 * refreshes, so their change listeners can tell a refresh from user input.
 */
package com.fenroro.myivsion.controls;

import android.support.v4.app.Fragment;

import com.fenroro.myivsion.Camera;
import com.fenroro.myivsion.CameraControlPageDelegate;
import com.fenroro.myivsion.CameraManager;
import com.fenroro.myivsion.FragmentSelectionInterface;

public abstract class ControlsPageFragmentBase extends Fragment implements CameraControlPageDelegate, FragmentSelectionInterface {

	private boolean updateControlsBusy = false;

	abstract void updateControls();
	
	/**
	 * Called when the view of this page is destroyed.
	 */
    @Override
    public void onDestroyView() {
		super.onDestroyView();
    }

	protected void addListener() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
			camera.addListener(this);
		}
    }
	
	/**
	 * Detaches from whichever camera is selected now, so it undoes addListener only if the
	 * selection has not changed in between.
	 */
	protected void removeListener() {
		Camera camera = CameraManager.sharedInstance().selectedCamera();
		if(camera!=null) {
			camera.removeListener(this);
		}            	
	}
	
	protected void updateControlsStarted() {
		updateControlsBusy = true;
	}

	protected void updateControlsEnded() {
		updateControlsBusy = false;
	}

	public boolean updateControlsIsBusy() {
		return updateControlsBusy;
	}

	@Override
	public void becameUnselected() {
		removeListener();
	}

	@Override
	public void becameSelected() {
		addListener();
		updateControls();
	}

}
