/*
 * Shows the settings layout and fills its version text view with the installed package's version
 * name; onClick finishes the activity whichever view was clicked.
 */
package com.dorvivel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dorvivel.utils.CamUtils;
import com.fenroro.myivsion.R;

public class SettingActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		((TextView) findViewById(R.id.version)).setText(CamUtils.getApkVersionName(this));
	}
	
	public void onClick(View v){
	    finish();
	}
	
	

}
