/*
 * Supplies the wizard's two fixed pages and tracks which one is current. Both fragments are
 * created once in the constructor, and getItem hands back those same instances. onPageSelected,
 * called from the activity's page-change listener, tells the old page it was unselected and the
 * new page it was selected, then records the new position. The title and button-label getters and
 * WizardViewPager's next and back all read that position. Positions 0 and 1 map to the two
 * constants, and any other position yields null.
 */
package com.fenroro.myivsion.setupwizard;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.fenroro.myivsion.FragmentSelectionInterface;

import junit.framework.Assert;

public class WizardViewPagerAdapter extends FragmentPagerAdapter {

    public static final int USERNAME_PASSWORD_VIEW = 0;
    public static final int ASK_FOR_WIFI_VIEW = 1;
    /**
     * Must match the length of tabtitles and the two position constants.
     */
    final int NumberOfTabs = 2;
    /**
     * Indexed directly by position, so the order must follow the constants above.
     */
    private String tabtitles[] = new String[]{"Camera settings", "WiFi Set Up"};
    private UsernamePasswordFragment usernamePasswordFragment;
    private AskForWifiFragment askForWifiFragment;
    private int currentPosition;

    public WizardViewPagerAdapter(FragmentManager mFragmentManager) {
        super(mFragmentManager);
        // create fragments
        this.usernamePasswordFragment = new UsernamePasswordFragment();
        this.askForWifiFragment = new AskForWifiFragment();

        this.currentPosition = USERNAME_PASSWORD_VIEW;
    }

    public String getWizardPageTitle() {
        Assert.assertTrue(this.currentPosition >= 0);
        // Only the lower bound is asserted; the position stays 0 or 1 because onPageSelected
        // accepts only positions that have a fragment.
        return this.tabtitles[this.currentPosition];
    }

    public String getLeftButtonTitle() {
        String string;
        switch (currentPosition) {
            case USERNAME_PASSWORD_VIEW:
            case ASK_FOR_WIFI_VIEW:
                string = "〈";
                break;
            default:
                string = null;
        }
        return string;
    }

    public String getRightButtonTitle() {
        String string;
        switch (currentPosition) {
            case USERNAME_PASSWORD_VIEW:
            case ASK_FOR_WIFI_VIEW:
                // Both pages get an empty right title, so the right button shows no text.
                string = "";
                break;
            default:
                string = null;
        }
        return string;
    }

    public int getCurrentPosition() {
        return this.currentPosition;
    }

    @Override
    public int getCount() {
        return NumberOfTabs;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        switch (position) {
            case USERNAME_PASSWORD_VIEW:
                fragment = usernamePasswordFragment;
                break;
            case ASK_FOR_WIFI_VIEW:
                fragment = askForWifiFragment;
                break;
            default:
                fragment = null;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabtitles[position];
    }

    // called from the page change listener in the SetupWizardActivity whenever another page is selected
    public void onPageSelected(int newPosition) {
        // Selecting the page that is already current does nothing.
        if (this.currentPosition != newPosition) {
            // tell the old position fragment that it will become UNSELECTED
            FragmentSelectionInterface oldFragment = (FragmentSelectionInterface) getItem(this.currentPosition);
            if (oldFragment != null) {
                oldFragment.becameUnselected();
            }
            // tell the new position fragment that it became SELECTED
            FragmentSelectionInterface newFragment = (FragmentSelectionInterface) getItem(newPosition);
            if (newFragment != null) {
                newFragment.becameSelected();
                // Example: moving from 1 to 0 calls AskForWifiFragment.becameUnselected, then
                // UsernamePasswordFragment.becameSelected, and then sets currentPosition to 0; an
                // out-of-range position leaves it unchanged.
                this.currentPosition = newPosition; // finally update the current position
            }
        }
    }
}
