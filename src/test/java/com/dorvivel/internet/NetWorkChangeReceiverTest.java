/*
 * Checks that the network change receiver toasts the kind of the active network. For each
 * connected type, the test sets it as the active network info on the Robolectric shadow of the
 * connectivity manager. It then delivers a connectivity-change intent to a new receiver and
 * compares the text of the latest toast.
 */
package com.dorvivel.internet;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class NetWorkChangeReceiverTest {

    // A network change toasts mobile, Wi-Fi or disconnected after the active network
    @Test
    public void toastFollowsActiveNetwork() {
        Context ctx = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);
        // The two arrays run in parallel: expected[i] is the toast for types[i], and the mobile
        // text really has two spaces between its words.
        String[] expected = {"mobile  network", "wifi network"};
        int[] types = {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI};
        for (int i = 0; i < types.length; i++) {
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    types[i], 0, true, NetworkInfo.State.CONNECTED));
            new NetWorkChangeReceiver().onReceive(ctx, change);
            assertEquals(expected[i], ShadowToast.getTextOfLatestToast());
        }
        // A null active network is the no-network case, which the receiver reports as disconnect.
        shadowOf(cm).setActiveNetworkInfo(null);
        new NetWorkChangeReceiver().onReceive(ctx, change);
        assertEquals("disconnect", ShadowToast.getTextOfLatestToast());
    }
}
