/*
 * A wizard page that only inflates a fixed layout; its selection callbacks do nothing beyond
 * asserting that they run on the main thread.
 */
package com.fenroro.myivsion.setupwizard;

import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.fenroro.myivsion.FragmentSelectionInterface;
import com.fenroro.myivsion.R;

import junit.framework.Assert;

public class AskForWifiFragment extends Fragment implements FragmentSelectionInterface {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper());

        // The container argument is ignored, and a null parent means the root's layout_ attributes
        // from the XML are not applied.
        RelativeLayout view = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_ask_for_wifi, null);
        // done
        return view;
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
