/*
 * Shows CameraManager's shared camera list as rows. Tapping a row opens that camera on the control
 * page, the delete icon removes it, and the left button opens the settings screen. The adapter
 * keeps no items of its own: getCount and getView read CameraManager's list on every call. Because
 * of this, notifyDataSetChanged is what brings the rows up to date after a removal or when the tab
 * becomes selected. onCreateView has to run before becameSelected, because onCreateView is where
 * manageAdapter is created.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvivel.camlib.Ipcamera;
import com.dorvivel.ui.SettingActivity;

import junit.framework.Assert;

public class ManageFragment extends Fragment implements FragmentSelectionInterface {
    ManageAdapter manageAdapter;
    RelativeLayout view;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with no parent, and the cast needs the root of fragment_manage to
        // be a RelativeLayout.
        view = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_manage, null);

        Typeface typeface = Helper.sharedInstance().getFontFuturaMedium();

        TextView fragmentTitle = (TextView)view.findViewById(R.id.title);
        fragmentTitle.setTypeface(typeface);

        TextView helpText = (TextView)view.findViewById(R.id.helptext);
        helpText.setTypeface(typeface);

        ListView listView = (ListView)view.findViewById(R.id.listview);
        // Kept in a field so that becameSelected and the delete handler can refresh the list.
        manageAdapter = new ManageAdapter(getActivity());
        listView.setAdapter(manageAdapter);

        Button leftButton = (Button)view.findViewById(R.id.left_button);
        leftButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                openAppSettings();
            }
        });

        return view;
    }

    public void onDestroyView() {
        super.onDestroyView();
    }

    private void openAppSettings(){
        Intent myIntent = new Intent(getActivity(), SettingActivity.class);
        startActivity(myIntent);
    }

    // FragmentSelectionInterface
    public void becameUnselected() {
    }
    public void becameSelected() {
        // The junit assertion throws AssertionFailedError if this is not the main thread, because
        // notifying the adapter redraws views.
        Assert.assertTrue(Looper.myLooper() == Looper.getMainLooper()); // this should only be called on the UI thread
        manageAdapter.notifyDataSetChanged();
    }


    private class ManageAdapter extends ArrayAdapter<Ipcamera> {
        public ManageAdapter(Context context) {
            // The -1 resource ids and missing array leave the superclass's own item storage empty,
            // since getCount and getView are overridden to read CameraManager instead.
            super(context, -1, -1);
        }
        public int getCount() {
            // The size is read live from the shared list, so a removal shows up on the next
            // notifyDataSetChanged.
            return CameraManager.sharedInstance().getCameraList().size();
        }
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A fresh row is inflated on every call, so the listeners below always capture the
            // position passed on this call.
            LinearLayout cellLayout = (LinearLayout)getActivity().getLayoutInflater().inflate(R.layout.cell_configured_cameras, null);
            TextView cameraName = (TextView)cellLayout.findViewById(R.id.cell_primary_text);
            Assert.assertNotNull(cameraName);
            Typeface typeface = Typeface.createFromAsset(getActivity().getAssets(), "fonts/FuturaStd-Medium.otf");
            Camera camera = CameraManager.sharedInstance().getCameraList().get(position);
            cameraName.setText(camera.getCameraName());
            cameraName.setTypeface(typeface);
            cellLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // The position indexes the shared list as it stood when this row was built;
                    // the pager then switches to the control screen.
                    CameraManager.sharedInstance().selectCamera(position);
                    Helper.sharedInstance().getMainActivity().showViewPage(MainActivity.VIEW_PAGER_CONTROL_SCREEN);
                }
            });
            ImageView btnRemove = (ImageView) cellLayout.findViewById(R.id.cell_delete);
            btnRemove.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    CameraManager.sharedInstance().removeCamera(position);
                    // Removal shifts later indices down by one, and refreshing rebuilds every row
                    // so each listener captures its new position. For example, removing index 0 of
                    // three cameras rebuilds the old index 2 row with position 1.
                    manageAdapter.notifyDataSetChanged();
                }
            });

            return cellLayout;
        }
    }

}
