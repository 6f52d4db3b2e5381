/*
 * Hosts the two-page camera setup wizard: a WizardViewPager filled by WizardViewPagerAdapter, a
 * title, and left and right buttons. onCreate builds the camera being set up from the
 * CameraManager found-camera entry whose index arrives in the SELECTED_CAMERA extra, and pages
 * reach it through WizardPageNavigationInterface. Swiping is off, so pages change only through the
 * buttons and the back key, which call the pager's next and back. When a page is selected, the
 * listener first updates the adapter's position and then refreshes the title and button labels
 * from it. Pages can also show and hide a busy dialog here.
 */
package com.fenroro.myivsion.setupwizard;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivel.camlib.Ipcamera;
import com.fenroro.myivsion.BusyDialogFragment;
import com.fenroro.myivsion.Camera;
import com.fenroro.myivsion.CameraManager;
import com.fenroro.myivsion.FoundCamera;
import com.fenroro.myivsion.Helper;
import com.fenroro.myivsion.R;

import junit.framework.Assert;

public class SetupWizardActivity extends FragmentActivity implements WizardPageNavigationInterface {

    public WizardViewPager wizardViewPager;
    private WizardViewPagerAdapter wizardViewPagerAdapter;
    public Camera camera;
    private TextView title;
    private Button leftButton;
    private Button rightButton;
    private BusyDialogFragment busyDialog;
    private LinearLayout busyBackground;
    private ImageView busyIcon;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setupwizard);

        wizardViewPager = new WizardViewPager(this);
        // With paging off the pager ignores touches, so next() and back() are the only ways to
        // move between pages.
        wizardViewPager.setPagingEnabled(false);
        attachViewPageListener();
        // FragmentPagerAdapter tags its fragments using the pager's id, so a pager created in code
        // needs an id before it shows pages.
        wizardViewPager.setId(R.id.wizard_pager);
        wizardViewPagerAdapter = new WizardViewPagerAdapter(getSupportFragmentManager());
        wizardViewPager.setAdapter(wizardViewPagerAdapter);
        attachViewPageListener();

        // put the wizard view pager in the relative layout
        RelativeLayout wizardLayout = (RelativeLayout) findViewById(R.id.setupwizard);
        wizardLayout.addView(wizardViewPager);

        title = (TextView) findViewById(R.id.title);
        Typeface fontFutura = Helper.sharedInstance().getFontFuturaMedium();
        title.setTypeface(fontFutura);

        leftButton = (Button) findViewById(R.id.left_button);
        rightButton = (Button) findViewById(R.id.right_button);

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoNextPage();
            }
        });
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoPreviousPage();
            }
        });
        // Labels depend only on the adapter's position, which starts at the first page, so they
        // can be set before the camera exists; the adapter must already be created.
        updateControls();

        // get the selected camera
        Bundle extras = getIntent().getExtras();
        Assert.assertNotNull(extras);

        // Bundle.getInt returns 0 when the key is missing, which selects the first found camera.
        int selectedCameraIndex = extras.getInt("SELECTED_CAMERA");
        FoundCamera foundCamera = CameraManager.sharedInstance().foundCameraList.get(selectedCameraIndex);
        Assert.assertNotNull(foundCamera);

        // reload camera
        Ipcamera ipcam = new Ipcamera(foundCamera.cameraInfo.id, foundCamera.cameraInfo.name,
                foundCamera.cameraInfo.currect_ip, foundCamera.cameraInfo.port, "", "", foundCamera.cameraInfo.p2pId,Ipcamera.CAM_PPCN_ENABLE);
        Assert.assertNotNull(ipcam);
        // The alias comes from the found camera's display name, not from the raw search info
        // passed to the constructor.
        ipcam.alias = foundCamera.getCameraName();
        camera = new Camera(ipcam);
        // The search info is applied again after wrapping, so the Camera also reflects fields the
        // Ipcamera constructor does not take.
        camera.updateWithCameraSearchInfo(foundCamera.cameraInfo);

        Assert.assertNotNull(camera);
        Assert.assertNotNull(foundCamera.cameraInfo.id);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The listener refers to this activity, so it is cleared when the activity is destroyed.
        detachViewPageListener();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled;

        // Back steps back through the wizard instead of the default handling; on the first page
        // back() finishes the activity itself.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            gotoPreviousPage();
            handled = true;

        } else {
            handled = super.onKeyDown(keyCode, event);
        }

        return handled;
    }

    private void updateControls() {
        // The title is looked up by the adapter's current position, so onPageSelected must run on
        // the adapter before this.
        title.setText(wizardViewPagerAdapter.getWizardPageTitle());
        String leftButtonTitle = wizardViewPagerAdapter.getLeftButtonTitle();
        String rightButtonTitle = wizardViewPagerAdapter.getRightButtonTitle();

        // depending on the button title set a different font
        boolean isLeftButton = false | leftButtonTitle.equalsIgnoreCase("〈") | leftButtonTitle.equalsIgnoreCase("〉")
                | leftButtonTitle.equalsIgnoreCase("<") | leftButtonTitle.equalsIgnoreCase(">");
        boolean isRightButton = false | rightButtonTitle.equalsIgnoreCase("〈") | rightButtonTitle.equalsIgnoreCase("〉")
                | rightButtonTitle.equalsIgnoreCase("<") | rightButtonTitle.equalsIgnoreCase(">");

        setButtonFont(leftButton, isLeftButton);
        setButtonFont(rightButton, isRightButton);

        leftButton.setText(leftButtonTitle);
        rightButton.setText(rightButtonTitle);
    }

    @SuppressWarnings("deprecation")
    private void setButtonFont(Button button, boolean fontIsMyriadPro) {
        Typeface font;
        int fontSize; // in sp unit

        if (fontIsMyriadPro) {
            font = Helper.sharedInstance().getFontMyriadProBold();
            fontSize = 26;

        } else {
            font    = Helper.sharedInstance().getFontFuturaMedium();
            fontSize = 18;
        }

        button.setTypeface(font);
        // Sizes are set in scaled pixels, so they follow the user's text-size setting.
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
    }

    // WizardPageNavigationInterface
    public void gotoNextPage() {
        wizardViewPager.next();
    }

    public void gotoPreviousPage() {
        wizardViewPager.back();
    }

    @Override
    public Camera getCamera() {
        return camera;
    }

    @Override
    public boolean isUsingCloudOnlySetup() {
        // Always false here, so the username page always validates credentials against the camera
        // before saving.
        return false;
    }

    @Override
    public void showBusyIndicator(String message) {
        // Each call creates a new dialog and replaces the field, so hideBusyIndicator dismisses
        // only the most recent one.
        busyDialog = new BusyDialogFragment();
        Bundle args = new Bundle();
        args.putString("text", message);
        busyDialog.setArguments(args);
        busyDialog.show(getFragmentManager(), "BusyDialogWizard");
    }

    @Override
    public void hideBusyIndicator() {
        // The null check covers a hide before any show; the reference is kept after dismiss.
        if (busyDialog != null) busyDialog.dismiss();
    }

    private void attachViewPageListener() {
        wizardViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int newPosition) {
                // The adapter is updated first so that updateControls reads titles for the new
                // position; the adapter also sends the selection callbacks to the old and new
                // pages.
                wizardViewPagerAdapter.onPageSelected(newPosition);
                updateControls();
            }
        });
    }

    private void detachViewPageListener() {
        // Clearing the listener drops its reference to this activity.
        wizardViewPager.setOnPageChangeListener(null);
    }
}
