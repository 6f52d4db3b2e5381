/*
 * Base for wizard pages that forwards camera access and busy-dialog calls to the hosting activity.
 * The activity must implement WizardPageNavigationInterface or the cast throws, and the assertions
 * fail when the fragment is not attached, because getActivity is then null.
 */
package com.fenroro.myivsion.setupwizard;

import android.support.v4.app.Fragment;

import com.fenroro.myivsion.Camera;

import junit.framework.Assert;

public class WizardFragmentBase extends Fragment {

    protected Camera getCamera() {
        WizardPageNavigationInterface navigationInterface = (WizardPageNavigationInterface) getActivity();
        Assert.assertNotNull(navigationInterface);
        return navigationInterface.getCamera();
    }

    protected void showBusyIndicator(String message) {
        WizardPageNavigationInterface navigationInterface = (WizardPageNavigationInterface) getActivity();
        Assert.assertNotNull(navigationInterface);
        navigationInterface.showBusyIndicator(message);
    }

    protected void hideBusyIndicator() {
        WizardPageNavigationInterface navigationInterface = (WizardPageNavigationInterface) getActivity();
        Assert.assertNotNull(navigationInterface);
        navigationInterface.hideBusyIndicator();
    }
}
