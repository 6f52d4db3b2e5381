package com.dorvivel.ui;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class SettingActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
	}
	
	public void onClick(View v){
	    
	}
	
	

}
