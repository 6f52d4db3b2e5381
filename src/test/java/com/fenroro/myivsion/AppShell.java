/*
 * Drives the app interactively inside one Robolectric test. A daemon thread queues standard-input
 * lines, and the test loop polls that queue every 20 ms. Between lines, pump advances the main
 * looper's clock by the real time that has passed, follows activity starts and finishes through
 * the controller stack, and redraws the top window. Each command acts on views found in the open
 * dialog or the top activity and answers with a text dump built by screen. The fields stack,
 * lastTick, lastReal and frame carry state from one pump to the next, and keepFiles and network
 * run before the first launch so MainActivity starts with linked files and a Wi-Fi connection.
 */
package com.fenroro.myivsion;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivel.view.MySurfaceView3;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * The start: Android's part, played by Robolectric. It launches MainActivity, keeps the main looper
 * running in real time and takes one typed command a line on standard input for what a user does
 * on a phone (see README). Run through main(); as a test class it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AppShell {

    /**
     * Boolean.getBoolean reads this system property, so start has to set it before JUnitCore runs
     * the class for run to go past its first check.
     */
    private static final String RUN = "appshell.run";

    /** The activity stack, bottom first, as Android keeps it. */
    final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    /**
     * Looper clock (uptime millis) at the end of the last pump step, paired with lastReal so each
     * step can add exactly the real milliseconds that passed since then.
     */
    private long lastTick = SystemClock.uptimeMillis();
    private long lastReal = System.nanoTime();
    /**
     * Bitmap reused by drawFrame across calls and re-created only when the decor view's size
     * changes.
     */
    private Bitmap frame;

    public static void main(String[] args) {
        // Going through JUnitCore lets RobolectricTestRunner build the Android environment before
        // run executes.
        start(AppShell.class, RUN);
    }

    /** Runs a Robolectric class in this process with the property set that makes it act, and exits with its result. */
    public static void start(Class<?> c, String property) {
        System.setProperty(property, "true");
        Result result = JUnitCore.runClasses(c);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Exits with 0 only when every test in the class passed, whatever threads are still alive.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        if (!Boolean.getBoolean(RUN)) {
            return;
        }
        final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        // Reading standard input on its own thread keeps the loop below from blocking, so the
        // looper keeps running while no line is typed.
        Thread reader = new Thread(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) {
                    lines.put(line);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When input ends or reading fails, the queued "quit" makes run return instead of
            // polling forever.
            lines.add("quit");
        });
        // As a daemon, a reader blocked in readLine cannot keep the JVM alive.
        reader.setDaemon(true);
        reader.start();

        keepFiles();
        // The broadcast is sticky here because receivers the app registers later, during launch,
        // still get the last connectivity intent.
        network("wifi", true);
        launch(MainActivity.class, null);
        // One second of real time lets startup messages and delayed posts run before the first
        // screen dump.
        pump(1000);
        System.out.println(screen());
        while (true) {
            // The 20 ms timeout paces the loop; pump(0) then runs a single step without sleeping,
            // so the app keeps running between commands.
            String line = lines.poll(20, TimeUnit.MILLISECONDS);
            pump(0);
            if (line == null || line.trim().isEmpty()) {
                continue;
            }
            if (line.trim().equals("quit")) {
                return;
            }
            try {
                System.out.println(command(line.trim()));
            } catch (Exception e) {
                System.out.println("error: " + e);
            }
        }
    }

    /** Keeps the app's private files in appdata/ between runs, as a phone does: its files folder becomes a link there. */
    private static void keepFiles() throws IOException {
        Path files = RuntimeEnvironment.getApplication().getFilesDir().toPath();
        // Files.delete throws if the existing files folder is not empty, so it only works on a
        // fresh folder; it is then replaced by a link to ./appdata, resolved against the working
        // directory and created when missing.
        Files.delete(files);
        Files.createSymbolicLink(files, Files.createDirectories(Path.of("appdata")).toAbsolutePath());
    }

    /** Runs one typed command and returns what the screen shows after it. */
    String command(String line) throws Exception {
        // The limit of 3 keeps spaces in the third word, so "type name Cam 1" sets the text "Cam
        // 1".
        String[] w = line.split(" ", 3);
        switch (w[0]) {
            case "screen":
                return screen();
            case "tap":
                find(w[1]).performClick();
                break;
            case "row":
                row(Integer.parseInt(w[1])).performClick();
                break;
            case "rowtap":
                // The id is looked up inside that row only; a row without it gives null, and the
                // click then fails with an error.
                row(Integer.parseInt(w[1])).findViewById(id(w[2])).performClick();
                break;
            case "type":
                ((EditText) find(w[1])).setText(w.length > 2 ? w[2] : "");
                break;
            case "hold":
            case "release":
                touch(find(w[1]), w[0].equals("hold") ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP);
                break;
            case "swipe":
                // Any direction word other than "left" swipes right.
                swipe(find(w[1]), w[2].equals("left"));
                break;
            case "back":
                Activity top = top();
                // Both the down and the up event are sent, a full key press, to the top activity
                // even while a dialog is open.
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "dialog":
                // Skips "dialog " (7 characters) of the whole line, so a label may contain spaces.
                dialogButton(line.substring(7)).performClick();
                break;
            case "wait":
                // Seconds may be fractional: "wait 1.5" runs the looper for 1500 ms.
                pump((long) (Double.parseDouble(w[1]) * 1000));
                break;
            case "network":
                network(w[1], false);
                break;
            case "shot":
                shot(w[1]);
                // Returns before the pump and screen dump that the other actions get.
                return "saved " + w[1];
            default:
                return "unknown command; commands: screen, tap ID, row N, rowtap N ID, type ID TEXT, hold ID, "
                        + "release ID, swipe ID left|right, back, dialog TEXT, wait SECONDS, network wifi|mobile|none, shot FILE.png, quit";
        }
        // 300 ms of real time after each action lets clicks, posts and short animations settle
        // before the screen is read.
        pump(300);
        return screen();
    }

    /** Runs the main looper in real time for the given milliseconds, then follows the activity stack. */
    void pump(long millis) throws InterruptedException {
        // For pump(0), end is already about now, so the do-while body runs exactly once.
        long end = System.nanoTime() + millis * 1000000L;
        do {
            long now = System.nanoTime();
            // Target looper time is the last looper time plus the real milliseconds since then;
            // for example, lastTick 5000 with 250 ms passed gives due 5250, and idleFor advances
            // by 5250 minus the current uptime, or by 0 if the clock is already past it.
            long due = lastTick + (now - lastReal) / 1000000L;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(0, due - SystemClock.uptimeMillis())));
            lastTick = due;
            lastReal = now;
            // Stack changes and redraws are checked after every looper step so the next step runs
            // against the current top activity.
            followStack();
            drawFrame();
            if (millis > 0) {
                // Only timed pumps sleep, so the loop does not spin for the whole interval.
                Thread.sleep(10);
            }
        } while (System.nanoTime() < end);
    }

    /** Draws the top window when it changed, as the phone's renderer does: scrolls and animations advance. */
    private void drawFrame() {
        View root = top().getWindow().getDecorView();
        // A view that is not laid out has a width or height of 0, and createBitmap rejects zero
        // sizes, so it is skipped until layout.
        if (root.isDirty() && root.getWidth() > 0 && root.getHeight() > 0) {
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** Starts what the top activity started, and destroys a finished top one, resuming the one below. */
    private void followStack() {
        // Robolectric records activities started by the top one; each call takes the next recorded
        // intent, so one start is followed per pump step.
        Intent next = shadowOf(top()).getNextStartedActivity();
        if (next != null) {
            // The old top is paused and stopped before the new one is set up, as Android does when
            // an activity covers another.
            stack.get(stack.size() - 1).pause().stop();
            launch(next.getComponent().getClassName(), next);
        } else if (top().isFinishing()) {
            // A finishing top is removed and taken through pause, stop and destroy; the one below
            // then gets restart, start and resume.
            stack.remove(stack.size() - 1).pause().stop().destroy();
            if (!stack.isEmpty()) {
                stack.get(stack.size() - 1).restart().start().resume();
            }
        }
    }

    @SuppressWarnings("unchecked")
    void launch(Object activity, Intent intent) {
        try {
            // Takes either a Class or a class name, such as the component name of an intent that
            // the app started.
            Class<? extends Activity> c = activity instanceof Class ? (Class<? extends Activity>) activity
                    : (Class<? extends Activity>) Class.forName((String) activity);
            // setup() takes the new activity through create, start and resume to a visible state;
            // the intent is null for the first launch.
            stack.add(Robolectric.buildActivity(c, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    Activity top() {
        // The top activity is the last element of the stack.
        return stack.get(stack.size() - 1).get();
    }

    /** Sets the phone's network and sends the connectivity broadcast, as Android does. */
    void network(String kind, boolean sticky) {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A fresh WifiInfo on each call; only "wifi" sets its network id to 1, while "mobile" and
        // "none" keep the new instance's default.
        WifiInfo wifiInfo = ShadowWifiInfo.newInstance();
        NetworkInfo info = null;
        if (!kind.equals("none")) {
            int type = kind.equals("wifi") ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE;
            // Connected and available, with the subtype 0.
            info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
            if (kind.equals("wifi")) {
                shadowOf(wifiInfo).setNetworkId(1);
            }
        }
        // For "none" the active network info is null, which is how Android reports no connection.
        shadowOf(cm).setActiveNetworkInfo(info);
        shadowOf((WifiManager) ctx.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifiInfo);
        Intent intent = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        if (sticky) {
            ctx.sendStickyBroadcast(intent);
        } else {
            ctx.sendBroadcast(intent);
        }
    }

    private Dialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // The latest dialog may already have been dismissed, so it counts only while it is
        // showing.
        return d != null && d.isShowing() ? d : null;
    }

    private View window() {
        Dialog d = dialog();
        // While a dialog shows, find, screen and shot all look only inside the dialog's window.
        return d != null ? d.getWindow().getDecorView() : top().getWindow().getDecorView();
    }

    private int id(String name) {
        // Resolves an id name in the top activity's package; getIdentifier gives 0 for an unknown
        // name.
        return top().getResources().getIdentifier(name, "id", top().getPackageName());
    }

    /** The shown view with that id name, in the open dialog first. */
    View find(String name) {
        // Only views collect finds shown and on screen can match; when several share the id (one
        // per row, say), the first in drawing order wins.
        List<View> found = new ArrayList<>();
        collect(window(), found);
        for (View v : found) {
            if (v.getId() == id(name)) {
                return v;
            }
        }
        throw new IllegalArgumentException("no view '" + name + "' on screen");
    }

    private View row(int n) {
        // n is the index among the row views laid out now, not an adapter position, so after
        // scrolling, row 0 is the first visible row.
        return ((ListView) find("listview")).getChildAt(n);
    }

    private Button dialogButton(String label) {
        AlertDialog d = (AlertDialog) dialog();
        // The open dialog must be an AlertDialog; its positive, negative and neutral buttons are
        // tried in that order, and the label must match exactly.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
            Button b = d.getButton(which);
            if (b != null && b.getVisibility() == View.VISIBLE && b.getText().toString().equals(label)) {
                return b;
            }
        }
        throw new IllegalArgumentException("no dialog button '" + label + "'");
    }

    private void touch(View v, int action) {
        long t = SystemClock.uptimeMillis();
        // One event at the view's centre, timed at the current looper uptime.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, v.getWidth() / 2f, v.getHeight() / 2f, 0));
    }

    /** A finger drawn across the view: left shows the next page of a pager, right the previous one. */
    private void swipe(View v, boolean left) throws InterruptedException {
        long t = SystemClock.uptimeMillis();
        float y = v.getHeight() / 2f;
        // For a width of 1000, a left swipe starts at 800 and moves by -100 six times, 20 ms
        // apart, lifting at 200 after 140 ms; a right swipe goes from 200 to 800.
        float from = v.getWidth() * (left ? 0.8f : 0.2f);
        float step = v.getWidth() * (left ? -0.1f : 0.1f);
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, y, 0));
        for (int i = 1; i <= 6; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, from + i * step, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 140, MotionEvent.ACTION_UP, from + 6 * step, y, 0));
    }

    /** Shown views with an id (ListView rows too), on screen, in the order they are drawn. */
    private static void collect(View v, List<View> out) {
        // Skips a view and its whole subtree when it is hidden or fully clipped off screen.
        if (!v.isShown() || !v.getGlobalVisibleRect(new Rect())) {
            return;
        }
        // Rows are kept even without an id so that screen can list them; their children are still
        // visited, so row children with ids appear too.
        if (v.getId() != View.NO_ID || v.getParent() instanceof ListView) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** What a user sees: the top activity, its views, list rows, an open dialog and the last toast. */
    String screen() {
        // The header names the top activity even while a dialog covers it.
        StringBuilder s = new StringBuilder("[" + top().getClass().getSimpleName() + "]\n");
        Dialog d = dialog();
        if (d instanceof AlertDialog) {
            ShadowAlertDialog a = shadowOf((AlertDialog) d);
            // Title and message come from Robolectric's record of how the dialog was built.
            s.append("dialog: ").append(a.getTitle()).append(" / ").append(a.getMessage()).append('\n');
        }
        List<View> views = new ArrayList<>();
        collect(window(), views);
        for (View v : views) {
            s.append("  ").append(describe(v)).append('\n');
        }
        // The last toast Robolectric recorded stays reported on every later dump, not only right
        // after it appears.
        if (ShadowToast.getLatestToast() != null) {
            s.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
        }
        return s.toString();
    }

    private String describe(View v) {
        if (v.getParent() instanceof ListView) {
            List<String> texts = new ArrayList<>();
            texts(v, texts);
            // Gives, for example, "row 2: Cam1 | online", with the row's texts in depth-first
            // order.
            return "row " + ((ListView) v.getParent()).indexOfChild(v) + ": " + String.join(" | ", texts);
        }
        // A view without a positive id is shown as "?".
        String name = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "?";
        StringBuilder s = new StringBuilder(name + " " + v.getClass().getSimpleName());
        if (v instanceof TextView) {
            s.append(" \"").append(((TextView) v).getText()).append('"');
        }
        if (v instanceof CompoundButton) {
            s.append(((CompoundButton) v).isChecked() ? " checked" : " unchecked");
        }
        if (!v.isEnabled()) {
            s.append(" disabled");
        }
        if (v instanceof MySurfaceView3) {
            Bitmap b = ((MySurfaceView3) v).getBitmap();
            // The size of the last frame that view holds, or "no frame" when it holds none.
            s.append(b == null ? " no frame" : " frame " + b.getWidth() + "x" + b.getHeight());
        }
        return s.toString();
    }

    private static void texts(View v, List<String> out) {
        if (v instanceof TextView) {
            // Any TextView counts, buttons and text fields included; its children are not searched
            // further.
            out.add(((TextView) v).getText().toString());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                texts(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /** The top window as a PNG, each video view showing its last frame under the views drawn over it, as on a phone. */
    void shot(String file) throws Exception {
        View root = window();
        List<View> views = new ArrayList<>();
        collect(root, views);
        for (View v : views) {
            if (v instanceof MySurfaceView3 && ((MySurfaceView3) v).getBitmap() != null) {
                // For the one draw below, each video view's last frame is set as its background,
                // so it is painted under the views drawn over it.
                v.setBackground(new BitmapDrawable(v.getResources(), ((MySurfaceView3) v).getBitmap()));
            }
        }
        // The 1-pixel minimum keeps createBitmap valid for a window that has no size yet.
        Bitmap shot = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        for (View v : views) {
            if (v instanceof MySurfaceView3) {
                // The video views' backgrounds are set back to null after drawing.
                v.setBackground(null);
            }
        }
        // The file name is resolved against the working directory; PNG ignores the quality value
        // 100.
        try (FileOutputStream out = new FileOutputStream(file)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
