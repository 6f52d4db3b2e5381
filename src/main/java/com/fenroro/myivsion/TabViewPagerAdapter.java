/*
 * Supplies the three main tabs to a ViewPager from fragments built once along with the adapter, so
 * getItem always returns the same instances. onPageSelected tells the fragment being left that it
 * became unselected and tells the new one that it became selected. The update methods forward
 * temperature, detection and LED changes to the control tab's fragment.
 */
package com.fenroro.myivsion;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class TabViewPagerAdapter extends FragmentPagerAdapter {
    /**
     * These indices must match the order of tabtitles and the cases in getItem.
     */
    public static final int CONTROL_FRAGMENT_TAB = 0;
    public static final int SEARCH_FRAGMENT_TAB = 1;
    public static final int MANAGE_FRAGMENT_TAB = 2;
    final int numberOfTabs = 3;
    private String tabtitles[] = new String[] { "Control", "Search", "Manage" };
    /**
     * Building the fragments here means that getItem and the update methods below always reach the
     * same instances.
     */
    private ControlFragment controlsTab = new ControlFragment();
    private SearchFragment searchTab = new SearchFragment();
    private ManageFragment manageTab = new ManageFragment();
    /**
     * -1 means no tab has been selected yet; getItem(-1) falls to the default case and returns
     * null, so the first selection skips becameUnselected.
     */
    private int previousPosition = -1;

    public TabViewPagerAdapter(FragmentManager fm) {
        super(fm);
    }
    @Override
    public int getCount() {
        return numberOfTabs;
    }
    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;

        switch (position) {
            case CONTROL_FRAGMENT_TAB:
                fragment = controlsTab;
                break;
            case SEARCH_FRAGMENT_TAB:
                fragment = searchTab;
                break;
            case MANAGE_FRAGMENT_TAB:
                fragment = manageTab;
                break;
            default:
                break;
        }

        return fragment;
    }
    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException.
        return tabtitles[position];
    }

    /**
     * Example: moving from Search (1) to Manage (2) calls searchTab.becameUnselected, then
     * manageTab.becameSelected, and records 2. Selecting the same position again does nothing.
     */
    public void onPageSelected(int newPosition) {
        if (previousPosition != newPosition) {
            FragmentSelectionInterface previousFragment = (FragmentSelectionInterface)getItem(previousPosition);
            if (previousFragment != null) {
                previousFragment.becameUnselected();
            }

            FragmentSelectionInterface nextFragment = (FragmentSelectionInterface)getItem(newPosition);
            if (nextFragment != null) {
                nextFragment.becameSelected();
                // The position is recorded only when it maps to a fragment, so an out-of-range
                // position leaves the previous tab recorded.
                previousPosition = newPosition;
            }
        }
    }
    public void updateTemperature(float temperatureCelsius) {
        if (controlsTab != null) {
            controlsTab.updateTemperature(temperatureCelsius);
        }
    }
    public void updateDetection(boolean cameraMotionDetectionActive, boolean motionDetected, boolean inputSensorSettingActive, boolean inputSensorAlarmDetected)  {
        if (controlsTab != null) {
            controlsTab.updateDetection(cameraMotionDetectionActive, motionDetected, inputSensorSettingActive, inputSensorAlarmDetected);
        }
    }
    public void ledOff() {
        if (controlsTab != null) {
            controlsTab.ledOff();
        }
    }
}
