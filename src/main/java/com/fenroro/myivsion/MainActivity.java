/*
 * Hosts three tab pages (control, search, manage) in a pager and keeps the tab radio buttons in
 * step with it. It also tracks network changes, holds a Wi-Fi multicast lock, and relays camera
 * events to the tab adapter, but only for the selected camera. onCreate initializes Helper, builds
 * the pager, starts network tracking, loads cameras and the P2P SDK, then posts the choice of the
 * first page. The static fields ctx, tabViewPager, netStatus, g_netId and isFirst are shared
 * across the process. Exiting releases the page listener, the receiver, the SDK, the CameraManager
 * singleton and the lock, then ends the process.
 */
package com.fenroro.myivsion;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.dorvivel.internet.NetUtils;
import com.dorvivel.log.MyLog;
import com.dorvivel.utils.CamUtils;
import com.fenroro.myivsion.setupwizard.CameraViewDelegate;

public class MainActivity extends FragmentActivity implements MainActivityInterface, CameraViewDelegate {

    private static final String TAG = "MainActivity";

    /**
     * These are the pager positions used by showViewPage, setTabButton and the tab adapter.
     */
    public static final int VIEW_PAGER_CONTROL_SCREEN = 0;
    public static final int VIEW_PAGER_SEARCH_SCREEN = 1;
    public static final int VIEW_PAGER_MANAGE_SCREEN = 2;
    public static final int VIEW_PAGER_NOT_SELECTED = -1;

    /**
     * Compared with NetUtils.getNetworkType results.
     */
    public static final int NETWORK_NONE = -1;
    public static final int NETWORK_MOBILE = 0;
    public static final int NETWORK_WIFI = 1;

    private TabViewPagerAdapter tabViewPagerAdapter;

    /**
     * Public and static so other classes can reach the pager; it is assigned in onCreate.
     */
    static public TabViewPager tabViewPager = null;
    private RadioGroup tabRadioGroup;
    private RadioButton controlTabButton;
    private RadioButton searchTabButton;
    private RadioButton manageTabButton;

    /**
     * Set while setTabButton checks a radio button, so the resulting onCheckedChanged does not
     * move the pager a second time.
     */
    private boolean ignorePageViewUpdates;

    private BusyDialogFragment busyDialog;

    public static MainActivity ctx = null;

    /**
     * The network type seen last; each broadcast compares the new type against it to detect a
     * change.
     */
    public static int netStatus = NETWORK_NONE;
    /**
     * Id of the last Wi-Fi network recorded by the receiver; -1 until one is seen.
     */
    private static int g_netId = -1;
    private static boolean isFirst = true;
    private NetWorkChangeListener mNetworkStateReceiver;
    private WifiManager.MulticastLock lock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must come before any Helper use, including the font lookup and the postOnUIThread calls
        // below.
        Helper.sharedInstance().init(this);
        setContentView(R.layout.activity_main);

        MainActivity.ctx = this;

        RelativeLayout mainView = (RelativeLayout) findViewById(R.id.mainview);

        tabViewPager = new TabViewPager(this);
        tabViewPager.setPagingEnabled(false);
        // The listener is attached before the adapter exists. Page events only start once
        // setAdapter runs, and by then tabViewPagerAdapter is assigned.
        attachTabViewPageListener();

        tabViewPager.setId(R.id.tab_pager);
        tabViewPagerAdapter = new TabViewPagerAdapter(getSupportFragmentManager());
        tabViewPager.setAdapter(tabViewPagerAdapter);

        mainView.addView(tabViewPager);

        // A limit of 2 with three pages keeps every page fragment alive, so switching tabs does
        // not tear down their views.
        tabViewPager.setOffscreenPageLimit(2);

        ignorePageViewUpdates = false;
        // Records the current network type, takes the multicast lock and registers the
        // connectivity receiver.
        initializeNetwork();

        tabRadioGroup = (RadioGroup) this.findViewById(R.id.tabRadioGroup);
        tabRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

                                                     @Override
                                                     public void onCheckedChanged(RadioGroup group, int checkedId) {
                                                         // Maps each tab button to its page. showViewPage
                                                         // ignores these calls while setTabButton is syncing
                                                         // the buttons.
                                                         switch (checkedId) {
                                                             case R.id.tabControl:
                                                                 showViewPage(VIEW_PAGER_CONTROL_SCREEN);
                                                                 break;
                                                             case R.id.tabSearch:
                                                                 showViewPage(VIEW_PAGER_SEARCH_SCREEN);
                                                                 break;
                                                             case R.id.tabManage:
                                                                 showViewPage(VIEW_PAGER_MANAGE_SCREEN);
                                                                 break;
                                                             default:
                                                                 break;
                                                         }
                                                     }
                                                 }
        );

        Typeface font = Helper.sharedInstance().getFontFuturaMedium();

        controlTabButton = (RadioButton) findViewById(R.id.tabControl);
        controlTabButton.setTypeface(font);

        searchTabButton = (RadioButton) findViewById(R.id.tabSearch);
        searchTabButton.setTypeface(font);

        manageTabButton = (RadioButton) findViewById(R.id.tabManage);
        manageTabButton.setTypeface(font);

        // Load the cameras handled by CameraManager
        CameraManager.sharedInstance().loadCameras();

        //init P2P SDK - to manage P2P connections
        CameraManager.sharedInstance().initP2pSdk();

        // If there are no managable cameras, go to the search screen
        // Otherwise go to the control screen
        if (CameraManager.sharedInstance().numberOfCameras() == 0) {
            // Posting defers the first page choice until after onCreate returns.
            Helper.sharedInstance().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    showViewPage(VIEW_PAGER_SEARCH_SCREEN);
                }
            });
        }
        else {
            Helper.sharedInstance().postOnUIThread(new Runnable() {
                @Override
                public void run() {
                    // The pager already starts at position 0, so nothing would fire a page change.
                    // The button is checked and the adapter notified directly; the button's own
                    // callback is suppressed by setTabButton's flag.
                    MainActivity.this.setTabButton(VIEW_PAGER_CONTROL_SCREEN);
                    tabViewPagerAdapter.onPageSelected(VIEW_PAGER_CONTROL_SCREEN);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses any busy dialog still showing when the activity resumes.
        hideBusyIndicator();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        releaseAndExit();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void releaseAndExit() {
        // Runs from onDestroy and from the exit dialog. Resources are released in this order
        // before the process exits.
        detachTabViewPageListener();
        unregisterReceiver(mNetworkStateReceiver);
        CameraManager.sharedInstance().uninitP2pSdK();
        CameraManager.deleteInstance();
        deinitWifiMulticastLock();
        System.exit(0);

        android.app.ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        manager.killBackgroundProcesses(getPackageName());
        System.exit(0);
    }

    // return MainActivity.ctx
    public static MainActivity getMainActivityCtx() {
        return MainActivity.ctx;
    }

    // display the given page
    public void showViewPage(int view) {
        // Skipped while setTabButton runs. Otherwise it jumps without the scroll animation.
        if (!ignorePageViewUpdates) {
            tabViewPager.setCurrentItem(view, false);
        }
    }

    // set RadioButton checked state to view
    public void setTabButton(int view) {
        // setChecked fires onCheckedChanged synchronously, which calls showViewPage. The flag
        // turns that call into a no-op. Positions with no button, such as VIEW_PAGER_NOT_SELECTED,
        // check nothing.
        ignorePageViewUpdates = true;
        switch (view) {
            case VIEW_PAGER_CONTROL_SCREEN:
                controlTabButton.setChecked(true);
                break;
            case VIEW_PAGER_SEARCH_SCREEN:
                searchTabButton.setChecked(true);
                break;
            case VIEW_PAGER_MANAGE_SCREEN:
                manageTabButton.setChecked(true);
                break;
            default:
                break;
        }
        ignorePageViewUpdates = false;
    }

    // Enables and handles back button click
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is always consumed and opens an exit confirmation; every other key gets the
        // default handling.
        boolean retValue = true;

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK: {
                AlertDialog.Builder exitDialog = new AlertDialog.Builder(new ContextThemeWrapper(MainActivity.this, R.style.HoloAlertDialog));

                // The dialog is not cancelable, so only OK (release and exit) or Cancel (dismiss)
                // closes it.
                exitDialog.setCancelable(false);
                exitDialog.setTitle(getString(R.string.exit_title));
                exitDialog.setMessage(getString(R.string.exit_description));
                exitDialog.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int whichButton) {
                        releaseAndExit();
                    }

                });

                exitDialog.setNegativeButton(getString(R.string.cancel), null);
                exitDialog.show();
            }
            break;

            default:
                retValue = super.onKeyDown(keyCode, event);
        }
        return retValue;
    }

    //Starts tracking network status changes
    private void initializeNetwork() {
        // judge network status
        netStatus = NetUtils.getNetworkType(this);
        initWifiMulticastLock();
        listenNetworkChange();
    }

    private void listenNetworkChange() {
        IntentFilter mFilter = new IntentFilter();
        mNetworkStateReceiver = new NetWorkChangeListener();
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        if (mNetworkStateReceiver.isOrderedBroadcast()) {
        }
        registerReceiver(mNetworkStateReceiver, mFilter);
    }

    // Initialize the Wi-Fi multicast lock
    private void initWifiMulticastLock() {

        WifiManager wifiMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        this.lock = wifiMgr.createMulticastLock("test wifi");
        // The lock lets the Wi-Fi interface receive multicast packets. It is held until
        // deinitWifiMulticastLock runs at exit.
        this.lock.acquire();

    }

    // Release the Wi-Fi multicast lock
    private void deinitWifiMulticastLock() {
        // Releases only while the lock is held, so a repeated call does nothing.
        if (this.lock.isHeld()) {
            this.lock.release();
        }
    }

    // catch page changes and update the tabViewPagerAdapter if it's a new page
    private void attachTabViewPageListener() {

        tabViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageSelected(int newPosition) {
                // The adapter is notified first, then the buttons are synced; setTabButton's flag
                // stops the button change from calling setCurrentItem again.
                tabViewPagerAdapter.onPageSelected(newPosition);
                setTabButton(newPosition);
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
        });
    }

    //remove page listener
    private void detachTabViewPageListener() {
        tabViewPager.setOnPageChangeListener(null);
    }

    // BusyDialog - busy state indicator
    @Override
    public void showBusyIndicator(String text) {
        // Any previous dialog is dismissed before a new one is created, so the field tracks only
        // the latest.
        if (busyDialog != null) {
            busyDialog.dismiss();
        }

        busyDialog = new BusyDialogFragment();

        Bundle arguments = new Bundle();
        arguments.putString("text", text);

        busyDialog.setArguments(arguments);
        busyDialog.show(getFragmentManager(), "BusyDialogWizard");
    }

    @Override
    public void hideBusyIndicator() {
        // Does nothing if no dialog has been shown yet.
        if (busyDialog != null) {
            busyDialog.dismiss();
        }
    }

    @Override
    public void temperatureChanged(float tempValue, Camera camera) {
        // Compares references: readings from any camera other than the selected one are dropped.
        if (camera == CameraManager.sharedInstance().selectedCamera()) {
            tabViewPagerAdapter.updateTemperature(tempValue);
        }
    }

    @Override
    public void alarmDetected(boolean motionEnabled, boolean motionDetected, boolean alarmEnabled, boolean alarmDetected, Camera camera) {
        if (camera == CameraManager.sharedInstance().selectedCamera()) {
            tabViewPagerAdapter.updateDetection(motionEnabled, motionDetected, alarmEnabled, alarmDetected);
        }
    }

    @Override
    public void retrievalInProgress(Camera camera) {
        if (camera == CameraManager.sharedInstance().selectedCamera()) {
            // A retrieval in progress for the selected camera only hides the LED.
            tabViewPagerAdapter.ledOff();
        }
    }

    /**
     * Receiver for connectivity changes; it decides whether to reconnect cameras, stop their
     * connections, or do nothing.
     */
    class NetWorkChangeListener extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // judge network status
            int nStatus = NetUtils.getNetworkType(MainActivity.this);

            String message = "";
            // The network id tells Wi-Fi networks apart, so moving between two Wi-Fi networks
            // counts as a change.
            int netId = NetUtils.getNetworkId(context);
            // Only the first event, normally the sticky one sent on registration, is the start's own.
            boolean first = isFirst;
            isFirst = false;

            Log.i(TAG, "connect debug NetWorkChangeListener netStatus == " + netStatus + "g_netId==" + g_netId + " netId==" + netId);
            // This branch fires on Wi-Fi whenever the id differs from the last one recorded. For
            // example, with g_netId at -1, a first event on id 5 just records 5. A later move to
            // id 7 reconnects the cameras and shows a toast.
            if (NETWORK_WIFI == nStatus && g_netId != netId) {

                message = getString(R.string.connected_through_wifi);
                g_netId = netId;
                netStatus = nStatus;

                // isFirst is static. A first event on Wi-Fi only records the id and status, with no
                // reconnect or toast.
                if (first) {
                    Log.i(TAG, "connect debug NetWorkChangeListener return");
                    return;
                }

                CameraManager.sharedInstance().reconnectCameras();
                CamUtils.showShortToast(context, message);
            } else if (netStatus != nStatus) { //case in different between nNetStatus than last time

                MyLog.i(TAG, "CONNECT DEBUG NetWorkChangeListener into");
                if (netStatus == NETWORK_MOBILE && nStatus == NETWORK_WIFI) {
                    CameraManager.sharedInstance().stopConnections();
                }
                netStatus = nStatus;

                if (NETWORK_MOBILE == nStatus) {  // mobile case
                    message = getString(R.string.connected_through_mobile);
                    CameraManager.sharedInstance().reconnectCameras();
                } else if (NETWORK_WIFI == nStatus) { //WIFI type
                    message = getString(R.string.connected_through_wifi);
                    CameraManager.sharedInstance().reconnectCameras();
                } else {  // none
                    // With no network, connections are stopped instead of retried.
                    message = getString(R.string.no_network_connection);
                    CameraManager.sharedInstance().stopConnections();
                }
                CamUtils.showShortToast(context, message);
            }
        }
    }
}
