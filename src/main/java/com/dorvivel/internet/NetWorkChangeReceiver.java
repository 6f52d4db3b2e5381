/*
 * Reacts to each broadcast it receives by reading the active network type and showing a long toast
 * for mobile, Wi-Fi or disconnected, then logging the type. It does not check the intent action,
 * so it acts on every broadcast it is registered for.
 */
package com.dorvivel.internet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

import com.dorvivel.log.MyLog;

/**
 * 功能:广播接收器，监听网络状态变化 
 */
public class NetWorkChangeReceiver extends BroadcastReceiver {
	
	private static final String TAG = NetWorkChangeReceiver.class.getSimpleName();
	
 
	@Override
	public void onReceive(Context context, Intent intent) {
		        Log.e(TAG, "网络状态改变");  
		        // -1 stands for no active network and stays unchanged when getActiveNetworkInfo
		        // returns null.
		        int netType = -1;  
		        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );  
		        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();  
		        MyLog.p(networkInfo);
		        if ( networkInfo != null ) {  
		            netType = networkInfo.getType(); // 网络类型
		        }  
		       
		        	
		            if (ConnectivityManager.TYPE_MOBILE == netType) {  
		            	Toast.makeText(context, "mobile  network", Toast.LENGTH_LONG).show();
		            	
		            } else if (ConnectivityManager.TYPE_WIFI == netType) {  
		            	Toast.makeText(context, "wifi network", Toast.LENGTH_LONG).show();
		                  
		            } else {  
		            	// This branch covers -1 and every other network type, such as ethernet, so
		            	// those also show disconnect.
		            	Toast.makeText(context, "disconnect", Toast.LENGTH_LONG).show();
		            }  
		        Log.e(TAG, ""+netType);
		
	}

}
