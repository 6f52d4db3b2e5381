/*
 * What a wizard activity offers its pages: moving between pages, the camera being set up, the
 * setup mode and the busy dialog.
 */
package com.fenroro.myivsion.setupwizard;

import com.fenroro.myivsion.Camera;

public interface WizardPageNavigationInterface {
    public void gotoNextPage  ();
    public void gotoPreviousPage();
    public boolean isUsingCloudOnlySetup();
    public Camera getCamera();
    public void hideBusyIndicator();
    public void showBusyIndicator(String message);
}
