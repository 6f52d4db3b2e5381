/*
 * Application subclass whose onCreate only calls the superclass, adding no setup.
 */
package com.dorvivel.ui;

import android.annotation.SuppressLint;
import android.app.Application;

@SuppressLint("NewApi")
public class MyApplication extends Application {
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
	}

}
