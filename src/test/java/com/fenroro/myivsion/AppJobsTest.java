/*
 * Drives the app end to end under Robolectric. AppShell launches MainActivity, pumps the looper,
 * types, taps and swipes by view name, and returns the screen as text, while StandInCamera answers
 * for two cameras on local ports. Each test resets the app's statics, optionally writes a saved
 * camera file, and then polls the text screen or the camera's recorded state through until. until
 * keeps polling until a condition holds or a deadline fails the test with the screen attached.
 * tearDown releases the P2P SDK and the CameraManager and Helper singletons and stops the cameras,
 * so every test begins from the same state.
 */
package com.fenroro.myivsion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.MotionEvent;
import android.widget.CompoundButton;
import android.widget.ProgressBar;

import com.dorvivel.camlib.Ipcamera;

import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.security.Permission;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StandInCamera;

/**
 * The app's jobs, driven as a user drives them through the start (AppShell), against the
 * stand-in camera.
 */
@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {

    static final String A = "ABCDEF123456";
    static final String B = "BCDEF1234567";
    /**
     * Prefix of the video view's line on the text screen; a frame size such as 320x240 follows it.
     */
    static final String VIDEO = "camera_view MySurfaceView3 frame ";

    StandInCamera cam;
    final AppShell app = new AppShell();

    @Before
    public void setUp() throws Exception {
        // Two cameras with the same login, each on its own port with its own P2P id; their ids A
        // and B are the MAC addresses the app later reports.
        cam = StandInCamera.start("--camera", "id=" + A + ",name=Cam1,port=18081,user=admin,pwd=admin123,p2p=PPCN-000001-TESTA",
                "--camera", "id=" + B + ",name=Cam2,port=18082,user=admin,pwd=admin123,p2p=PPCN-000002-TESTB");
    }

    @After
    public void tearDown() {
        // uninitP2pSdK runs on the current shared manager, so it has to come before deleteInstance
        // discards that manager.
        CameraManager.sharedInstance().uninitP2pSdK();
        CameraManager.deleteInstance();
        Helper.deleteInstance();
        cam.stop();
    }

    void start() throws Exception {
        start("wifi");
    }

    /** A start on the given network, the app's statics as a new process has them. */
    void start(String network) throws Exception {
        // Statics outlive a test in the same JVM, so without this reset the previous test's
        // isFirst and g_netId would carry into this launch.
        staticField(MainActivity.class, "isFirst").set(null, true);
        staticField(MainActivity.class, "g_netId").set(null, -1);
        // Camera keeps its listeners in a static list; clearing it drops pages registered by an
        // earlier test's activities.
        listeners().clear();
        // The network is set before launch so MainActivity sees it on its first start.
        app.network(network, true);
        app.launch(MainActivity.class, null);
        // Pumping for 500 ms lets the work posted by the launch run before the test reads the
        // screen.
        app.pump(500);
    }

    /** A restart with saved cameras: the file as the app writes it, the first one selected. */
    void startWithSaved(String... ids) throws Exception {
        // Writes one serialized HashMap per camera with mode 0 (Context.MODE_PRIVATE);
        // MainActivity reads the file when start() launches it.
        try (ObjectOutputStream os = new ObjectOutputStream(RuntimeEnvironment.getApplication().openFileOutput("camconfig.txt", 0))) {
            for (String id : ids) {
                HashMap<String, Object> m = new HashMap<>();
                // A gets the alias Porch and port 18081; any other id gets Garden and 18082.
                boolean a = id.equals(A);
                m.put("id", id);
                m.put("alias", a ? "Porch" : "Garden");
                m.put("host", "127.0.0.1");
                m.put("port", a ? 18081 : 18082);
                m.put("user", "admin");
                m.put("pwd", "admin123");
                m.put("p2pId", a ? "PPCN-000001-TESTA" : "PPCN-000002-TESTB");
                m.put("ppcn_enabled", 1);
                // Only the first id is marked selected, so startWithSaved(B, A) selects B.
                m.put("selected", id.equals(ids[0]));
                os.writeObject(m);
            }
        }
        start();
    }

    /**
     * Opens a private field for reflection; callers pass null as the instance because every field
     * read this way is static.
     */
    static Field staticField(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The control pages that listen to the cameras. */
    static List<?> listeners() throws Exception {
        return (List<?>) staticField(Camera.class, "cameraListeners").get(null);
    }

    /**
     * Uses real time: each round checks done, then pumps for 100 ms, so a condition set from a
     * camera thread is seen within about one round; the failure message carries the screen so a
     * timeout shows what was on display.
     */
    void until(String what, int seconds, BooleanSupplier done) throws Exception {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("no " + what + " within " + seconds + " s; screen:\n" + app.screen());
            }
            app.pump(100);
        }
    }

    /**
     * Returns the screen read again after the match, so callers can make further assertions on it.
     */
    String until(String text, int seconds) throws Exception {
        until("'" + text + "'", seconds, () -> app.screen().contains(text));
        return app.screen();
    }

    String cmd(String line) throws Exception {
        return app.command(line);
    }

    int rowOf(String id) throws Exception {
        // Finds the row number of the line that holds the id; [^\n]* keeps the match within one
        // row line, in the form "row N: ... id", and until first waits up to 15 s for the id to
        // appear anywhere.
        Matcher m = Pattern.compile("row (\\d+): [^\n]*" + id).matcher(until(id, 15));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }

    StandInCamera.Cam camA() {
        return cam.camera(A);
    }

    /**
     * Starts with A saved and selected, waits for video, then moves the controls pager one page
     * per swipe; watch(2), for example, lands where ResolutionFragment is registered.
     */
    void watch(int swipes) throws Exception {
        startWithSaved(A);
        until(VIDEO, 15);
        for (int i = 0; i < swipes; i++) {
            cmd("swipe controls_pager left");
        }
        app.pump(500);
    }

    // No saved camera shows Search; the radio tabs switch pages
    @Test
    public void startWithNoSavedCameraShowsSearch() throws Exception {
        start();
        String screen = app.screen();
        assertTrue(screen, screen.contains("tabSearch RadioButton \"Search\" checked"));
        assertTrue(screen, screen.contains("listview ListView"));
        assertTrue(cmd("tap tabManage").contains("title TextView \"Manage\""));
        assertTrue(cmd("tap tabControl").contains("camera_name TextView \"No camera selected\""));
    }

    // With saved cameras the Control tab shows the selected one
    @Test
    public void startWithSavedCameraShowsControl() throws Exception {
        startWithSaved(B, A);
        String screen = app.screen();
        assertTrue(screen, screen.contains("tabControl RadioButton \"Control\" checked"));
        // The camera name view shows the MAC address, here B, not the saved alias.
        assertTrue(screen, screen.contains("camera_name TextView \"" + B + "\""));
    }

    // The list redraw on loss runs on the UI thread
    @Test
    public void searchListsCamerasAndDropsSilentOnes() throws Exception {
        start();
        String screen = until(B, 15);
        // A search row reads "Camera N | address | MAC".
        assertTrue(screen, Pattern.compile("row \\d+: Camera \\d+ \\| 127.0.0.1 \\| " + A).matcher(screen).find());
        // Once the cameras stop, every row must go within 40 s, so cameras that no longer answer
        // are dropped from the list.
        cam.stop();
        until("empty list", 40, () -> !app.screen().contains("row 0:"));
    }

    // The login reaches the camera link; the overlay follows the first camera
    @Test
    public void wizardAddsCamera() throws Exception {
        start();
        cmd("row " + rowOf(A));
        String wizard = app.screen();
        assertTrue(wizard, wizard.startsWith("[SetupWizardActivity]") && wizard.contains("username_field EditText \"\"")
                && wizard.contains("password_field EditText \"\""));
        // The text after the field name is blank, which the wizard must reject as a missing name.
        cmd("type camera_name_field  ");
        cmd("tap username_next_button");
        until("dialog: Camera name missing", 5);
        cmd("dialog OK");
        cmd("type camera_name_field Porch");
        cmd("type username_field admin");
        // A wrong password must end in the connect-failure dialog before the right one is tried.
        cmd("type password_field wrong");
        cmd("tap username_next_button");
        until("dialog: Could not connect", 10);
        cmd("dialog OK");
        cmd("type password_field admin123");
        cmd("tap username_next_button");
        until("tabManage RadioButton \"Manage\" checked", 10);
        until("Porch", 5);
        // The alias is also checked on the camera itself, so the name reaches the device and not
        // only the app's list.
        until("alias", 5, () -> "Porch".equals(camA().alias));

        cmd("tap tabSearch");
        cmd("row " + rowOf(B));
        // Giving B the alias Porch, which A already has, is refused.
        cmd("type camera_name_field Porch");
        cmd("tap username_next_button");
        until("dialog: Name in use", 5);
        cmd("dialog OK");
        assertTrue(cmd("back").startsWith("[MainActivity]"));

        cmd("tap tabControl");
        until(VIDEO + "320x240", 20);
        // After the camera's reading is set to 30.5, the overlay must show 26.5°C, which pins the
        // app's conversion of the reading.
        until("temperature_osd TextView \"19.5°C\"", 10);
        cam.command("temp " + A + " 30.5");
        until("temperature_osd TextView \"26.5°C\"", 10);
    }

    // Select, delete, and the list survives a restart
    @Test
    public void manageSelectsDeletesAndKeepsCameras() throws Exception {
        startWithSaved(A, B);
        String screen = cmd("tap tabManage");
        assertTrue(screen, screen.contains("row 0: Porch") && screen.contains("row 1: Garden"));
        assertTrue(cmd("row 1").contains("camera_name TextView \"" + B + "\""));
        cmd("tap tabManage");
        // rowtap taps the delete cell inside row 0, removing Porch; Garden moves up to row 0.
        screen = cmd("rowtap 0 cell_delete");
        assertTrue(screen, screen.contains("row 0: Garden") && !screen.contains("row 1:"));
        // B was selected by the row tap above and stays selected after A is deleted.
        assertEquals(B, selected().getMacAddress());

        // Dropping the manager and starting again without writing the file checks that the
        // deletion itself was saved.
        CameraManager.sharedInstance().uninitP2pSdK();
        CameraManager.deleteInstance();
        start();
        screen = cmd("tap tabManage");
        assertTrue(screen, screen.contains("row 0: Garden") && !screen.contains("row 1:"));
    }

    // Deleting the selected camera selects the first one left, which then connects and starts selected
    @Test
    public void deletingSelectedCameraSelectsTheFirstLeft() throws Exception {
        startWithSaved(A, B);
        cmd("tap tabManage");
        cmd("rowtap 0 cell_delete");
        Ipcamera ipcam = selected().getIpcamera();
        assertEquals(B, ipcam.id);
        // Switching to the mobile network makes the app reconnect, and this is what brings B to
        // CONNECTED here.
        cmd("network mobile");
        until("reconnected", 15, () -> ipcam.camera_status == Ipcamera.CONNECTED);
        app.pump(500);

        CameraManager.sharedInstance().uninitP2pSdK();
        CameraManager.deleteInstance();
        start();
        assertTrue(app.screen().contains("camera_name TextView \"" + B + "\""));
    }

    @Test
    public void settingsButtonOpensSettings() throws Exception {
        start();
        cmd("tap tabManage");
        String screen = cmd("tap left_button");
        assertTrue(screen, screen.startsWith("[SettingActivity]") && screen.contains("version TextView \"1.0\""));
        assertTrue(cmd("tap back").startsWith("[MainActivity]"));
    }

    // Through the P2P tunnel at start, then over the LAN once the search sees the camera
    @Test
    public void selectedCameraShowsVideo() throws Exception {
        startWithSaved(A);
        until(VIDEO + "320x240", 15);
        Ipcamera ipcam = CameraManager.sharedInstance().selectedCamera().getIpcamera();
        // Right after start the camera is reached through P2P; it moves to LAN once the search
        // finds it on the local network.
        assertEquals(Ipcamera.NET_P2P, ipcam.lan_status);
        until("LAN connection", 20, () -> ipcam.lan_status == Ipcamera.NET_LAN && ipcam.camera_status == Ipcamera.CONNECTED);
        until("video over the LAN", 15, () -> ipcam.video_status == Ipcamera.PLAYING);
    }

    @Test
    public void overlayFollowsCameraStatus() throws Exception {
        // Motion detection is armed on the camera before the app starts, so the LED overlay
        // appears once the status is read, while the motion badge waits for reported motion.
        camA().motionArmed = true;
        startWithSaved(A);
        until("temperature_osd TextView \"19.5°C\"", 15);
        until("led_osd", 10);
        assertFalse(app.screen().contains("motion_osd"));
        cam.command("motion " + A + " on");
        String screen = until("motion_osd TextView", 10);
        assertTrue(screen, screen.contains("toast: Motion detected"));
        // The LED is red while motion is reported and green again after it stops; the background
        // is checked by the resource it was created from.
        assertEquals(R.drawable.red_led_background, shadowOf(app.find("led_osd").getBackground()).getCreatedFromResId());
        cam.command("motion " + A + " off");
        until("motion badge gone", 10, () -> !app.screen().contains("motion_osd"));
        assertEquals(R.drawable.green_led_background, shadowOf(app.find("led_osd").getBackground()).getCreatedFromResId());
    }

    // A move marks the camera moving, so release stops it at once
    @Test
    public void panTiltWhileHeld() throws Exception {
        watch(0);
        cmd("hold tilt_up");
        // lastPtz 0 is the command the test names up, and 1 is the stop that the release must
        // send.
        until("up", 5, () -> camA().lastPtz == 0);
        app.pump(500);
        // The release is sent straight to the view, and the loop below only idles the main looper,
        // so the stop must come from the release within 3 s.
        app.find("tilt_up").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, 1, 0));
        long end = System.currentTimeMillis() + 3000;
        while (camA().lastPtz != 1 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("stop sent on release, before the move timer", 1, camA().lastPtz);
    }

    // A step ends its update, so status polling resumes
    @Test
    public void brightnessAndContrastSteps() throws Exception {
        watch(1);
        until("buttons enabled", 10, () -> app.find("brightness_plus").isEnabled());
        cmd("tap brightness_plus");
        // The temperature is changed after the tap, so the overlay can only reach 26.5°C if
        // polling runs again once the step is done.
        cam.command("temp " + A + " 30.5");
        until("brightness", 5, () -> camA().brightness == 144);
        // 144 of 255 is 56.47 %, shown as 56 after truncation; the same rule gives 2 of 6 contrast
        // as 33.
        assertEquals(56, ((ProgressBar) app.find("brightness_progress_bar")).getProgress());
        until("temperature_osd TextView \"26.5°C\"", 6);
        cmd("tap contrast_min");
        until("contrast", 5, () -> camA().contrast == 2);
        assertEquals(33, ((ProgressBar) app.find("contrast_progress_bar")).getProgress());
    }

    @Test
    public void resolutionLowAndHigh() throws Exception {
        watch(2);
        // listeners() gives the pages now registered with Camera; after two swipes the resolution
        // page is present and the brightness page is not.
        String pages = listeners().toString();
        assertTrue(pages, pages.contains("ResolutionFragment") && !pages.contains("BrightnessContrastFragment"));
        cmd("tap resolutionHigh");
        until(VIDEO + "640x480", 10);
        // The camera records the high setting as 32, and the frames become 640x480.
        assertEquals(32, camA().resolution);
        cmd("tap resolutionLow");
        until(VIDEO + "320x240", 10);
    }

    @Test
    public void motionDetectionAndMail() throws Exception {
        watch(3);
        until("toggle enabled", 10, () -> app.find("motion_on_off").isEnabled());
        // Mail stays disabled until motion detection is armed, and becomes disabled again after
        // disarming.
        assertFalse(app.find("mail_on_off").isEnabled());
        cmd("tap motion_on_off");
        until("armed", 5, () -> camA().motionArmed);
        cmd("tap mail_on_off");
        until("mail", 5, () -> camA().mail);
        cmd("tap motion_on_off");
        until("disarmed", 5, () -> !camA().motionArmed);
        assertFalse(app.find("mail_on_off").isEnabled());
    }

    @Test
    public void motionSensitivityLevels() throws Exception {
        camA().motionArmed = true;
        watch(4);
        until("group enabled", 10, () -> app.find("motionSensitivityGroup").isEnabled());
        cmd("tap motionSensitivityHigh");
        // The camera receives 0 for high, 4 for medium and 9 for low.
        until("high", 5, () -> camA().motionSensitivity == 0);
        cmd("tap motionSensitivityMedium");
        until("medium", 5, () -> camA().motionSensitivity == 4);
        cmd("tap motionSensitivityLow");
        until("low", 5, () -> camA().motionSensitivity == 9);
        // After the network switch the low button is first unchecked, then checked again once the
        // setting is read back from the camera.
        cmd("network mobile");
        CompoundButton low = (CompoundButton) app.find("motionSensitivityLow");
        assertFalse(low.isChecked());
        until("low shown again", 15, low::isChecked);
    }

    @Test
    public void networkChangesShowToastsAndReconnectOrStop() throws Exception {
        watch(0);
        Ipcamera ipcam = CameraManager.sharedInstance().selectedCamera().getIpcamera();
        assertTrue(cmd("network mobile").contains("toast: Connected through the mobile network"));
        until("reconnected", 15, () -> ipcam.camera_status == Ipcamera.CONNECTED);
        // Losing the network must stop the camera after a single idle of the main looper, with no
        // waiting.
        app.network("none", false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Ipcamera.STOP, ipcam.camera_status);
        assertTrue(app.screen().contains("toast: No network connection"));
        assertTrue(cmd("network wifi").contains("toast: Connected through Wi-Fi"));
        until("reconnected", 15, () -> ipcam.camera_status == Ipcamera.CONNECTED);
    }

    // A phone that started on mobile data and then joins Wi-Fi says so (the first Wi-Fi change is not swallowed)
    @Test
    public void joiningWifiAfterStartingOnMobile() throws Exception {
        start("mobile");
        assertTrue(cmd("network wifi").contains("toast: Connected through Wi-Fi"));
    }

    // Back asks; Cancel stays; OK ends the app (its System.exit is caught here)
    @Test
    public void backAsksAndOkEndsTheApp() throws Exception {
        start();
        String screen = cmd("back");
        assertTrue(screen, screen.contains("dialog: Exit / Do you want to close the app?"));
        assertFalse(cmd("dialog Cancel").contains("dialog:"));
        cmd("back");
        // The current security manager is kept so that finally can restore it whether or not the
        // exit is reached.
        SecurityManager before = System.getSecurityManager();
        // -1 means checkExit was never called; the array lets the anonymous class write the code.
        int[] status = {-1};
        System.setSecurityManager(new SecurityManager() {
            // Allows every other check, so that only the exit is intercepted.
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int code) {
                // Records the code and throws, which stops the JVM from exiting; the test then
                // expects 0.
                status[0] = code;
                throw new SecurityException("exit");
            }
        });
        try {
            cmd("dialog OK");
        } catch (SecurityException e) {
            // the app's exit path ran up to System.exit
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals(0, status[0]);
    }

    Camera selected() {
        return CameraManager.sharedInstance().selectedCamera();
    }

    // Camera's steps stay in range: brightness 0-255 by 16, contrast 0-6
    @Test
    public void brightnessAndContrastStepsAreClamped() throws Exception {
        // Starting from 250 and 1: one brightness step of 16 would give 266 and is capped at 255;
        // contrast goes 1 to 0, stays at 0, and goes back to 1. 250 of 255 reads as 98 %.
        camA().brightness = 250;
        camA().contrast = 1;
        watch(0);
        until("parameters read", 10, () -> selected().getBrightnessPercentage() == 98);
        selected().increaseBrightness();
        selected().decreaseContrast();
        selected().decreaseContrast();
        selected().increaseContrast();
        until("steps sent", 10, () -> camA().brightness == 255 && camA().contrast == 1);
        assertEquals(100, selected().getBrightnessPercentage());
    }

    // Camera's mirror / flip: moves are turned round to match the image
    @Test
    public void movesFollowMirrorAndFlip() throws Exception {
        // With flip 3 both axes are turned round: moveUp arrives as 2, which the test names down,
        // and moveLeft as 4, which it names right. A stored sensitivity of 3 reads as medium,
        // while setting low sends 9.
        camA().flip = 3;
        camA().motionSensitivity = 3;
        camA().motionArmed = true;
        watch(0);
        until("parameters read", 10, () -> selected().motionSensitivityIsMedium() && selected().getMotionDetectionEnabled());
        selected().moveUp();
        until("down", 5, () -> camA().lastPtz == 2);
        selected().moveLeft();
        until("right", 5, () -> camA().lastPtz == 4);
        selected().setMotionSensitivityLow();
        until("low", 5, () -> camA().motionSensitivity == 9);
        assertTrue(selected().motionSensitivityIsLow() && !selected().motionSensitivityIsMedium());
    }

    // CameraManager keeps one camera per MAC address and moves to the Manage tab on a new one
    @Test
    public void addCameraDeduplicatesByMac() throws Exception {
        startWithSaved(A);
        CameraManager manager = CameraManager.sharedInstance();
        // The same MAC A with a new alias adds no camera and keeps the old alias, so Again is not
        // found afterwards.
        manager.addCamera(new Camera(new Ipcamera(A, "Again", "127.0.0.1", 18081, "admin", "admin123", "PPCN-000001-TESTA", 1)));
        assertEquals(1, manager.numberOfCameras());
        manager.addCamera(new Camera(new Ipcamera(B, "Garden", "127.0.0.1", 18082, "admin", "admin123", "PPCN-000002-TESTB", 1)));
        assertEquals(2, manager.numberOfCameras());
        assertTrue(manager.cameraExists("Garden") && !manager.cameraExists("Again"));
        // Adding a camera with a new MAC, B, switches the screen to the Manage tab.
        until("tabManage RadioButton \"Manage\" checked", 5);
    }

    // CameraManager: a saved camera with no MAC address leaves the search working
    @Test
    public void searchListsCamerasBesideOneWithNoMac() throws Exception {
        start();
        // A camera with a null MAC is added, and the search must still list B beside it.
        CameraManager.sharedInstance().addCamera(new Camera(new Ipcamera(null, "NoMac", "127.0.0.1", 18082, "admin", "admin123", "", 1)));
        cmd("tap tabSearch");
        rowOf(B);
    }
}
