/*
 * Lists the cameras in CameraManager's found-camera list, showing each one's name, IP and id, and
 * starts the setup wizard for the tapped one. While its view exists, the fragment is
 * CameraManager's searchDelegate: onCreateView registers it and onDestroyView clears it. Each
 * foundCamerasUpdated call then refreshes the list, whose adapter reads the shared list directly
 * on every getCount and getView.
 */
package com.fenroro.myivsion;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivel.camlib.Ipcamera;
import com.fenroro.myivsion.setupwizard.SetupWizardActivity;

import junit.framework.Assert;

public class SearchFragment extends Fragment implements SearchDelegate, FragmentSelectionInterface {
    SearchAdapter searchAdapter;
    RelativeLayout view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // AssertionFailedError is thrown if this is not the main thread.
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper()); // this should only run on the UI thread
        view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_search, null);

        Typeface typeface = Helper.sharedInstance().getFontFuturaMedium();

        TextView fragmentTitle = (TextView)view.findViewById(R.id.title);
        fragmentTitle.setTypeface(typeface);

        TextView helpText = (TextView)view.findViewById(R.id.helptext);
        helpText.setTypeface(typeface);

        ListView listView = (ListView)view.findViewById(R.id.listview);
        searchAdapter = new SearchAdapter(getActivity());
        listView.setAdapter(searchAdapter);
        searchAdapter.notifyDataSetChanged();

        // Registration comes after searchAdapter is assigned, so a callback that arrives straight
        // away finds the adapter ready.
        CameraManager.sharedInstance().searchDelegate = this;

        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the reference means CameraManager no longer points at this fragment once its
        // list view is gone.
        CameraManager.sharedInstance().searchDelegate = null;
    }

    // SearchDelegate
    @Override
    public void foundCamerasUpdated() {
        // notifyDataSetChanged redraws views, so foundCamerasUpdated has to be called on the UI
        // thread; the assertion in getView checks this when the rows rebuild.
        searchAdapter.notifyDataSetChanged();
    }

    // FragmentSelectionInterface
    public void becameUnselected() {
    }
    public void becameSelected() {
    }


    private class SearchAdapter extends ArrayAdapter<Ipcamera> {
        public SearchAdapter(Context context) {
            // The superclass gets no resource ids or items; rows come from foundCameraList
            // instead.
            super(context, -1, -1);
        }
        public int getCount() {
            // The size is read live, so cameras added to the shared list appear after the next
            // foundCamerasUpdated.
            return CameraManager.sharedInstance().foundCameraList.size();
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper()); // this should only run on the UI thread

            // A fresh row is built on every call, so the click listener below captures the
            // position passed on this call.
            LinearLayout cellLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.cell_search_cameras, null);

            TextView cameraName = (TextView)cellLayout.findViewById(R.id.cell_primary_text);
            Assert.assertNotNull(cameraName);
            TextView ipAddress = (TextView)cellLayout.findViewById(R.id.cell_secondary_text_top);
            Assert.assertNotNull(ipAddress);
            TextView macAddress = (TextView)cellLayout.findViewById(R.id.cell_secondary_text_bottom);
            Assert.assertNotNull(ipAddress);
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FuturaStd-Medium.otf");

            FoundCamera foundCamera = CameraManager.sharedInstance().foundCameraList.get(position);
            cameraName.setText(foundCamera.getCameraName());
            cameraName.setTypeface(typeface);
            // The top secondary line shows the camera's current IP, and the bottom line shows
            // cameraInfo.id.
            ipAddress.setText(foundCamera.cameraInfo.currect_ip);
            ipAddress.setTypeface(typeface);
            macAddress.setText(foundCamera.cameraInfo.id);
            macAddress.setTypeface(typeface);

            String id = foundCamera.cameraInfo.id;
            cellLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The busy indicator is shown before the wizard activity starts.
                    Helper.sharedInstance().showBusyIndicator(null);
                    Intent myIntent = new Intent(getActivity(), SetupWizardActivity.class);
                    // SELECTED_CAMERA carries the row's int index into foundCameraList, not the
                    // camera object itself.
                    myIntent.putExtra("SELECTED_CAMERA", position);
                    startActivity(myIntent);
                }
            });

            return cellLayout;
        }
    }
}
