/*
 * Shows the selected camera's name, its live video surface, an on-screen readout (temperature,
 * status LED, motion and input-alarm badges) and a nested pager of control pages. onCreateView
 * finds the views, hooks the nested pager to its adapter and fills the readout from
 * CameraManager's selected camera. becameSelected and becameUnselected must run on the main
 * thread; they start or stop video and reset the readout. The public update methods let other code
 * push new readings in. Page changes in the nested pager are forwarded to its adapter until
 * onDestroyView removes the listener.
 */
package com.fenroro.myivsion;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivel.view.MySurfaceView3;
import com.fenroro.myivsion.controls.ControlsViewPager;
import com.fenroro.myivsion.controls.ControlsViewPagerAdapter;

import junit.framework.Assert;

public class ControlFragment extends Fragment implements FragmentSelectionInterface {

    private static final String TAG = "ControlFragment";

    LinearLayout view;

    private TextView cameraName;
    private MySurfaceView3 videoSurface;

    private ControlsViewPager controlsViewPager;
    private ControlsViewPagerAdapter controlsViewPagerAdapter;

    private View led;
    private TextView temperature;
    private TextView motionBadge;
    private TextView inputAlarmBadge;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        RelativeLayout view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_control, null);

        cameraName = (TextView) view.findViewById(R.id.camera_name);

        videoSurface = (MySurfaceView3) view.findViewById(R.id.camera_view);

        controlsViewPager = (ControlsViewPager) view.findViewById(R.id.controls_view);
        // The listener forwards to controlsViewPagerAdapter, which is assigned below. No page can
        // be selected before the posted setAdapter runs, and by then the field is set.
        attachControlsViewPageListener();

        Assert.assertNotNull(controlsViewPager);
        controlsViewPager.setId(R.id.controls_pager);

        // specify an adapter
        controlsViewPagerAdapter = new ControlsViewPagerAdapter(getFragmentManager());
        Assert.assertNotNull(controlsViewPagerAdapter);

        // Given once the view is attached: the support library's pager measures a page it adds
        // while the tab pager's fragment transaction runs, and this pager's own pages would start a
        // second, nested one.
        controlsViewPager.post(new Runnable() {
            @Override
            public void run() {
                controlsViewPager.setAdapter(controlsViewPagerAdapter);
            }
        });

        led = (View) view.findViewById(R.id.led_osd);
        temperature = (TextView) view.findViewById(R.id.temperature_osd);
        motionBadge = (TextView) view.findViewById(R.id.motion_osd);
        inputAlarmBadge = (TextView) view.findViewById(R.id.input_osd);

        // Fills the readout once at creation from whichever camera is selected, or shows
        // placeholders if none is.
        updateControls();

        return view;
    }

    @Override
    public void onDestroyView() {
        detachControlsViewPageListener();
        super.onDestroyView();
    }

    /**
     * Pulls the four detection flags and the temperature from the selected camera and routes them
     * through the same public methods that outside updates use. With no selected camera the
     * readout is blanked instead.
     */
    private void updateControls() {
        Camera activeCamera = CameraManager.sharedInstance().selectedCamera();
        if (activeCamera != null) {
            updateDetection(activeCamera.getMotionDetectionEnabled(), activeCamera.getMotionDetected(),
                    activeCamera.getInputAlarmArmed(), activeCamera.getInputAlarmDetected());
            updateTemperature(activeCamera.getTemperature());
        }
        else {
            resetOsd();
        }
    }

    /**
     * Uses the same placeholder text that updateTemperature shows for a missing reading, and hides
     * the LED and both badges.
     */
    private void resetOsd() {
        temperature.setText("--.-°C");
        motionBadge.setVisibility(View.INVISIBLE);
        inputAlarmBadge.setVisibility(View.INVISIBLE);
        led.setVisibility(View.INVISIBLE);
    }

    // FragmentSelectionInterface

    public void becameUnselected() {
        // Touches views, so this must be called on the main thread. The video is stopped and the
        // name replaced only when a camera is selected; otherwise the label is left as it was.
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        Camera activeCamera = CameraManager.sharedInstance().selectedCamera();
        if(activeCamera != null) {
            stopVideo();
            cameraName.setText(R.string.no_camera_selected);
        }
    }

    /**
     * Order matters here. Video starts, the readout is blanked, and the name is set to the MAC
     * address. updateControls then refills the readout from the camera, so the blanks are replaced
     * at once. With no camera selected, only updateControls runs, and it resets the readout
     * itself.
     */
    public void becameSelected() {
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        Camera activeCamera = CameraManager.sharedInstance().selectedCamera();
        if(activeCamera != null) {
            startVideo();
            resetOsd();
            cameraName.setText(activeCamera.getMacAddress());
        }
        updateControls();
        // Each selection returns the control pager to its first page.
        controlsViewPager.setCurrentItem(0);
    }

    // View paging

    private void attachControlsViewPageListener() {
        //Catches page changes and updates the controlsViewPagerAdapter if it's a new page
        controlsViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) { }

            @Override
            public void onPageSelected(int newPosition) {
                controlsViewPagerAdapter.onPageSelected(newPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) { }
        });
    }

    private void detachControlsViewPageListener() {
        // Clearing the listener keeps the pager from calling into the adapter after the view is
        // destroyed.
        controlsViewPager.setOnPageChangeListener(null);
    }

    // Video control

    private void startVideo() {
        Camera activeCamera = CameraManager.sharedInstance().selectedCamera();
        // becameSelected calls this only after its own null check, so the assertion restates that
        // precondition.
        Assert.assertNotNull(activeCamera);

        activeCamera.startVideo(videoSurface);
    }

    private void stopVideo() {
        Camera activeCamera = CameraManager.sharedInstance().selectedCamera();
        // Reached only from becameUnselected, after it has checked that a camera is selected.
        activeCamera.stopVideo();
    }

    // Camera OSD Updates

    public void updateTemperature(float temp) {
        // Exactly -42 shows the placeholder. Any other value is printed with one decimal, so 23.46
        // becomes "23.5°C". String.format uses the default locale, so the decimal separator may be
        // a comma.
        if (temp == -42) {
            temperature.setText("--.-°C");
        }
        else {
            temperature.setText(String.format("%.01f°C", temp));
        }
    }

    public void updateDetection(boolean motionEnabled, boolean motionDetected,
                                boolean alarmEnabled, boolean alarmDetected) {
        // Light up LED if alarm has been enabled, but no detection has been made
        if (((motionEnabled) || (alarmEnabled)) && (!motionDetected) && (!alarmDetected)) {
            led.setBackgroundResource(R.drawable.green_led_background);
            led.setVisibility(View.VISIBLE);
        }
        else {
            led.setVisibility(View.INVISIBLE);
        }

        if (motionDetected) {
            motionBadge.setVisibility(View.VISIBLE);
            led.setBackgroundResource(R.drawable.red_led_background);
            led.setVisibility(View.VISIBLE);
        }
        else {
            motionBadge.setVisibility(View.INVISIBLE);
        }

        // An input-alarm detection also forces the red LED, so either detection alone is enough to
        // show red.
        if (alarmDetected) {
            inputAlarmBadge.setVisibility(View.VISIBLE);
            led.setBackgroundResource(R.drawable.red_led_background);
            led.setVisibility(View.VISIBLE);

        }
        else {
            inputAlarmBadge.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Hides only the LED; the badges and the temperature keep their state.
     */
    public void ledOff() {
        led.setVisibility(View.INVISIBLE);
    }

    private void connectFailedDialog(String strMsg) {
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.HoloAlertDialog));

        // The dialog is cancelable and the cancel button has no listener, so the back key and the
        // button both just dismiss it.
        exitDialog.setCancelable(true);
        exitDialog.setTitle(getString(R.string.connection_failed));
        exitDialog.setMessage(strMsg);
        exitDialog.setNegativeButton(getString(R.string.cancel), null);
        exitDialog.show();
    }
}
