/*
 * Checks how MySurfaceView sizes itself and what it paints first. setVideoLayout is called with
 * the portrait code, the landscape code and an unknown code, and the expected sizes are worked out
 * from the screen size in the display metrics. assertSize checks that the stored surface size and
 * the layout params agree. The paint test hands surfaceCreated a proxy SurfaceHolder whose
 * lockCanvas draws into a small bitmap, then reads a pixel from it.
 */
package com.dorvivel.view;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import java.lang.reflect.Proxy;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MySurfaceViewTest {

    static void assertSize(MySurfaceView v, int w, int h) {
        assertEquals(w, v.mSurfaceWidth);
        assertEquals(h, v.mSurfaceHeight);
        assertEquals(w, v.getLayoutParams().width);
        assertEquals(h, v.getLayoutParams().height);
    }

    // Portrait fills the width, landscape the height, the other side from the ratio (0.75 when not positive)
    @Test
    public void setVideoLayoutSizes() {
        MySurfaceView v = new MySurfaceView(RuntimeEnvironment.getApplication());
        // Layout params are set first because assertSize reads their width and height back.
        v.setLayoutParams(new ViewGroup.LayoutParams(1, 1));
        DisplayMetrics d = v.getResources().getDisplayMetrics();
        int w = d.widthPixels, h = d.heightPixels;
        v.setVideoLayout(MySurfaceView.PORT_LAYOUT, 0.5625f);
        // The cast truncates: on a screen 1080 pixels wide, 0.5625 gives 607.5, which becomes 607.
        assertSize(v, w, (int) (w * 0.5625));
        v.setVideoLayout(MySurfaceView.PORT_LAYOUT, 0f);
        assertSize(v, w, (int) (w * 0.75));
        v.setVideoLayout(MySurfaceView.LAND_LAYOUT, 0.5625f);
        // Landscape divides the height by the ratio; for example, 720 / 0.75 gives 960.
        assertSize(v, (int) (h / 0.5625), h);
        v.setVideoLayout(MySurfaceView.LAND_LAYOUT, -1f);
        assertSize(v, (int) (h / 0.75), h);
        // Code 7 is neither layout constant and gives the same size as landscape at 0.75.
        v.setVideoLayout(7, 0.5f);
        assertSize(v, (int) (h / 0.75), h);
    }

    // A new surface is filled dark grey until the first frame
    @Test
    public void newSurfaceIsDarkGrey() {
        MySurfaceView v = new MySurfaceView(RuntimeEnvironment.getApplication());
        Bitmap b = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // Only lockCanvas returns something; every other SurfaceHolder method called on the proxy
        // returns null.
        v.surfaceCreated((SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(), new Class<?>[] {SurfaceHolder.class},
                (proxy, m, args) -> m.getName().equals("lockCanvas") ? new Canvas(b) : null));
        // 0xffaaaaaa is fully opaque with three equal colour channels, the grey the test names.
        assertEquals(0xffaaaaaa, b.getPixel(0, 0));
    }
}
