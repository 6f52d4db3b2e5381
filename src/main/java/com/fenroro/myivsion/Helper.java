/*
 * Process-wide singleton holding the MainActivity passed to init. Through it, other code reaches
 * the application context, assets, the main view and the busy indicator. init must run before any
 * accessor, since each one reads that activity. The static parse helpers take capture group 1 from
 * a whole-string regex match and convert it, falling back to "", 0 or false. deleteInstance drops
 * the singleton, so the next sharedInstance returns a new Helper that needs init again.
 */
package com.fenroro.myivsion;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.ContextThemeWrapper;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Helper implements MainActivityInterface {

    private static final String TAG = "Helper";
    private static Helper instance = null;
    private MainActivity mainActivity;

    //prohibit initialization
    private Helper() {
    }

    /**
     * Created on first call; after deleteInstance the next call builds a fresh, uninitialized
     * instance.
     */
    public static Helper sharedInstance() {
        if (instance == null) {
            instance = new Helper();
        }
        return instance;
    }

    public static void deleteInstance() {
        instance = null;
    }

    /**
     * MainActivity.onCreate calls this before setContentView, so every accessor below is usable
     * from that point on.
     */
    public void init(MainActivity ctx) {
        mainActivity = ctx;
    }

    public Context getContext() {
        return mainActivity.getApplicationContext();
    }

    public MainActivity getMainActivity() {
        return mainActivity;
    }

    //font for BUTTONS
    public Typeface getFontFuturaMedium() {
        // Each call loads the font from assets again; nothing is cached here.
        return android.graphics.Typeface.createFromAsset(mainActivity.getAssets(), "fonts/FuturaStd-Medium.otf");
    }

    public Typeface getFontMyriadProLight() {
        return android.graphics.Typeface.createFromAsset(mainActivity.getAssets(), "fonts/MyriadPro-Light.otf");
    }

    public Typeface getFontMyriadProBold() {
        return android.graphics.Typeface.createFromAsset(mainActivity.getAssets(), "fonts/MyriadPro-Bold.otf");
    }

    public int dpToPx(float dp) {
        float density = getContext().getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel. At density 1.5, 3dp gives 4.5
        // + 0.5 = 5, while 10dp gives 15.5, which truncates to 15.
        return (int) (dp * density + 0.5f);
    }

    /**
     * Posts to the main view's message queue, so the runnable runs on the UI thread after the
     * current work finishes. This needs init to have run and the mainview layout to be set as
     * content.
     */
    public static void postOnUIThread(Runnable runnable) {
        View v = Helper.sharedInstance().getMainActivity().findViewById(R.id.mainview);
        v.post(runnable);
    }


    public void showOkDialog(Activity activity, String title, String mesg) {
        String btnOKText = activity.getString(R.string.ok);

        AlertDialog.Builder dialog = new AlertDialog.Builder(new ContextThemeWrapper(activity, R.style.HoloAlertDialog));

        // The dialog is not cancelable, so only the OK button closes it, through its own cancel
        // call.
        dialog.setCancelable(false);
        dialog.setTitle(title);
        dialog.setMessage(mesg);
        dialog.setNegativeButton(btnOKText, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * matches() needs the whole input to match, and the pattern needs a first capture group.
     * DOTALL lets "." cross newlines, so "name=(.*)" on "name=cam\n" yields "cam\n". With no match
     * the result is "".
     */
    public static String parseString(String s, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = p.matcher(s);
        String value = "";

        if (matcher.matches())
            value = matcher.group(1);

        return value;
    }

    /**
     * Returns 0 both when nothing matches and when group 1 doesn't parse; for example, "12a"
     * throws and is swallowed.
     */
    public static int parseInt(String s, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = p.matcher(s);
        int value = 0;

        if (matcher.matches()) {
            String strValue = matcher.group(1);

            try {
                value = Integer.parseInt(strValue);
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * Same fallback as parseInt: "3.5" gives 3.5f, while no match or an unparsable group gives 0.
     */
    public static float parseFloat(String s, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = p.matcher(s);
        float value = 0;

        if (matcher.matches()) {
            String strValue = matcher.group(1);

            try {
                value = Float.parseFloat(strValue);
            } catch (Exception e) {
            }
        }
        return value;
    }

    /**
     * True only when group 1 parses as exactly 1. "0", "2", "true" or no match all give false.
     */
    public static boolean parseBoolean(String s, String pattern) {
        Pattern p = Pattern.compile(pattern, Pattern.DOTALL);
        Matcher matcher = p.matcher(s);
        int iValue = 0;

        if (matcher.matches()) {
            String strValue = matcher.group(1);
            try {
                iValue = Integer.parseInt(strValue);
            } catch (Exception e) {
            }
        }

        return (iValue == 1);
    }

    @Override
    public void showBusyIndicator(String text) {
        // Forwards to the activity stored by init.
        MainActivity mainActivity = getMainActivity();
        mainActivity.showBusyIndicator(text);
    }

    @Override
    public void hideBusyIndicator() {
        MainActivity mainActivity = getMainActivity();
        mainActivity.hideBusyIndicator();
    }

}
