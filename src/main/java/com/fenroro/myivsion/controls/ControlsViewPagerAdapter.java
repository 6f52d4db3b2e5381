/*
 * Supplies the control pages to a ViewPager and tells each page when it goes on or off screen. The
 * page fragments are created once in the constructor, and getItem hands out those same instances.
 * onPageSelected uses previousPosition to pair each becameSelected with a becameUnselected on the
 * page that was showing before.
 */
package com.fenroro.myivsion.controls;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenroro.myivsion.FragmentSelectionInterface;

public class ControlsViewPagerAdapter extends FragmentPagerAdapter {
	final int numberOfPages = 5;
	private ResolutionFragment pageVideoQuality;
	private Fragment pageAudio;
	private PantiltPageFragment pagePanTilt;
	private MotionMailFragment pageMotionDetection;
	private MotionSensitivityFragment pageMotionSensitivity;
	private BrightnessContrastFragment pageBrightnessContrast;
	
	private int previousPosition;
	
	public ControlsViewPagerAdapter(FragmentManager fm) {
		super(fm);
		
		pageVideoQuality = new ResolutionFragment();
		pageAudio = new Fragment();
		pagePanTilt = new PantiltPageFragment();
		pageMotionDetection = new MotionMailFragment();
		pageMotionSensitivity = new MotionSensitivityFragment();
		pageBrightnessContrast = new BrightnessContrastFragment();
		// For -1, getItem returns null, so the first onPageSelected only calls becameSelected.
		previousPosition = -1; // Set to invalid
	}

	@Override
	public int getCount() {
		// Return the total number of pages.
		return numberOfPages;
	}

	public final static int CONTROLS_PAGE_VIDEO_QUALITY			= 0;
	public final static int CONTROLS_PAGE_AUDIO					= 1;
	public final static int CONTROLS_PAGE_PANTILT				= 2;
	public final static int CONTROLS_PAGE_MOTION_DETECTION		= 3;
	public final static int CONTROLS_PAGE_MOTION_SENSITIVITY	= 4;
	public final static int CONTROLS_PAGE_BRIGHTNESS_CONTRAST	= 5;
	
	@Override
	public Fragment getItem(int position) {
		// Positions 0 to 4 map in order to pagePanTilt, pageBrightnessContrast, pageVideoQuality,
		// pageMotionDetection and pageMotionSensitivity; any other position returns null.
		ControlsPageFragmentBase page = null;
		switch(position) {
		case 0:
			page = pagePanTilt;
			break;
		case 1:
			page = pageBrightnessContrast;
			break;
		case 2:
			page = pageVideoQuality;
			break;
		case 3:
			page = pageMotionDetection;
			break;
		case 4:
			page = pageMotionSensitivity;
			break;
		}
		return page;
	}

	/**
	 * FragmentPagerAdapter does not call this itself; the code owning the pager must forward page
	 * changes here. Selecting the position that is already current does nothing.
	 */
	public void onPageSelected(int newPosition) {
		if(previousPosition != newPosition) {
			FragmentSelectionInterface previousFragment = (FragmentSelectionInterface) getItem(previousPosition);
			if(previousFragment != null) {
				previousFragment.becameUnselected(); // tell the previous fragment that it is going off screen
			}
			FragmentSelectionInterface nextFragment = (FragmentSelectionInterface) getItem(newPosition);
			if(nextFragment != null) {
				nextFragment.becameSelected(); // tell the next fragment that it is going on screen
				// Updated only when a page was found, so a position that maps to null leaves the
				// last real page as the one to unselect next.
				previousPosition = newPosition;
			}
		}
    }
	
}
