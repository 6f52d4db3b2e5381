/*
 * The wizard's first page, which edits the camera's name, user name and password and then
 * validates and saves the camera. Next shows the busy dialog and checks the name locally. If the
 * name passes, the page registers itself as the camera's validation delegate and starts a
 * credential check, so the result returns through validateCameraSucceeded or validateCameraFailed.
 * Success stores the fields on the camera, adds and persists it through CameraManager and moves to
 * the next page. A bad name or a failed check clears the delegate and hides the busy dialog, and
 * both exit paths leave the delegate null.
 */
package com.fenroro.myivsion.setupwizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroro.myivsion.Camera;
import com.fenroro.myivsion.CameraManager;
import com.fenroro.myivsion.CameraValidationInterface;
import com.fenroro.myivsion.FragmentSelectionInterface;
import com.fenroro.myivsion.Helper;
import com.fenroro.myivsion.R;

import junit.framework.Assert;

public class UsernamePasswordFragment extends WizardFragmentBase implements FragmentSelectionInterface, CameraValidationInterface {
    private EditText cameraNameField;
    private EditText userNameField;
    private EditText passwordField;
    RelativeLayout view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

            // The fields are kept as members because the validation callbacks read them after this
            // method has returned.
            view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_username_password, null);

            Typeface fontNormal = Helper.sharedInstance().getFontFuturaMedium();
            Typeface fontSpecial = Helper.sharedInstance().getFontMyriadProLight();

            Button nextButton = (Button) view.findViewById(R.id.username_next_button);
            TextView cameraNameLabel = (TextView) view.findViewById(R.id.camera_name_label);
            TextView accountSettingsLabel = (TextView) view.findViewById(R.id.account_settings_label);
            cameraNameField = (EditText) view.findViewById(R.id.camera_name_field);
            userNameField = (EditText) view.findViewById(R.id.username_field);
            passwordField = (EditText) view.findViewById(R.id.password_field);
            TextView userNameLabel = (TextView) view.findViewById(R.id.username_label);
            TextView passwordLabel = (TextView) view.findViewById(R.id.password_label);

            nextButton.setTypeface(fontSpecial);

            cameraNameLabel.setTypeface(fontNormal);
            accountSettingsLabel.setTypeface(fontNormal);
            cameraNameField.setTypeface(fontNormal);
            userNameField.setTypeface(fontNormal);
            passwordField.setTypeface(fontNormal);
            userNameLabel.setTypeface(fontNormal);
            passwordLabel.setTypeface(fontNormal);

            nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    nextButtonPressed();
                }
            });


            // fill in current values
            cameraNameField.setText(getCamera().getCameraName());
            userNameField.setText(getCamera().getUserName());
            passwordField.setText(getCamera().getPassword());

        // done
        return view;
    }

    private void nextButtonPressed() {
        startValidateAndSave();
    }

    private void startValidateAndSave() {
        // The busy dialog opens before the name check; an invalid name closes it again through
        // abortValidateAndSave before the error dialog is seen.
        showBusyIndicator(getString(R.string.checking_camera));

        if (validateCameraname(cameraNameField)) {
            WizardPageNavigationInterface navigationInterface = (WizardPageNavigationInterface) getActivity();

            if (navigationInterface.isUsingCloudOnlySetup()) {
                continueValidateAndSave();

            } else {
                Camera camera = getCamera();
                camera.cameraValidationDelegate = this;  // make this fragment respond to the camera validation callbacks
                // Host and port come from the camera itself, while user name and password are read
                // untrimmed from the fields and are not yet stored on the camera; 5000 is passed
                // as the timeout.
                camera.startValidateCamera(camera.getHostName(), camera.getPortNumber(), userNameField.getText().toString(), passwordField.getText().toString(), 5000);
            }

        } else {
            abortValidateAndSave();
        }
    }

    private void continueValidateAndSave() {
        hideBusyIndicator();

        Camera camera = getCamera();
        // Clearing the delegate stops further validation callbacks from reaching this page; on the
        // cloud-only path it was never set.
        camera.cameraValidationDelegate = null;
        // The name is trimmed the same way as in validateCameraname, while user name and password
        // are kept exactly as typed.
        camera.setCameraName(cameraNameField.getText().toString().trim());

        camera.setUserName(userNameField.getText().toString());
        camera.setPassword(passwordField.getText().toString());
        // Sends the stored name to the camera itself; the camera is added and saved locally
        // without waiting for this call's outcome.
        camera.startSetCameraName(camera.getCameraName(), 5000);

        // add the newly created Cameraobject to our cameralist and persist
        CameraManager.sharedInstance().addCamera(camera);
        CameraManager.sharedInstance().saveCameras();
        // Saving comes before reconnecting, so the new camera is persisted even if reconnecting
        // fails.
        CameraManager.sharedInstance().reconnectCameras();

        WizardPageNavigationInterface navigationInterface = (WizardPageNavigationInterface) getActivity();
        // On this page WizardViewPager.next finishes the activity, so a successful save ends the
        // wizard.
        navigationInterface.gotoNextPage();
    }

    private void abortValidateAndSave() {
        Camera camera = getCamera();
        camera.cameraValidationDelegate = null;
        hideBusyIndicator();
    }

    // check that the name is not empty and not already in use
    private boolean validateCameraname(TextView cameraNameField) {
        boolean isValid = true;
        // Example: "  Porch " becomes "Porch" and goes on to the duplicate check, while "   "
        // becomes "" and shows the empty-name dialog.
        String cameraname = cameraNameField.getText().toString().trim();

        if (cameraname.length() == 0) {
            Helper.sharedInstance().showOkDialog(getActivity(), getString(R.string.cameraname_not_empty_title), getString(R.string.cameraname_not_empty_message));
            isValid = false;

        } else if (CameraManager.sharedInstance().cameraExists(cameraname)) {
            Helper.sharedInstance().showOkDialog(getActivity(), getString(R.string.cameraname_name_exits_title), getString(R.string.cameraname_name_exits_message));
            isValid = false;
        }

        return isValid;
    }

    // CameraValidationInterface
    @Override
    public void validateCameraSucceeded() {
        continueValidateAndSave();
    }

    @Override
    public void validateCameraFailed() {
        abortValidateAndSave();
        // abortValidateAndSave runs first, so the busy dialog is gone before this error dialog
        // appears.
        Helper.sharedInstance().showOkDialog(getActivity(), getString(R.string.could_not_connect), getString(R.string.check_username_password));
    }

    @Override
    public void becameUnselected() {
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());
    }

    @Override
    public void becameSelected() {
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());
    }
}
