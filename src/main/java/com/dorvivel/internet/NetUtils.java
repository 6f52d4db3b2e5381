/*
 * Answers questions about the device's current connectivity through Android's ConnectivityManager
 * and WifiManager system services. Each method fetches its service from the given Context on every
 * call and keeps no state. The int-returning methods start from -1 and return it when there is no
 * active network or no Wi-Fi manager.
 */
package com.dorvivel.internet;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.dorvivel.log.MyLog;

public class NetUtils {

	/**
	 * 判断网络是否能用
	 * 
	 * @return boolean true表示连接上了,反之则未连接上；
	 */
	public static boolean isConn(Context context) {
		boolean isConnected = false;
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network means no connection, so false is returned without asking
		// isAvailable.
		NetworkInfo network = conManager.getActiveNetworkInfo();
		if (network != null) {
			isConnected = conManager.getActiveNetworkInfo().isAvailable();
		}
		return isConnected;
	}

	/**
	 * 判断是否是Wi-Fi用
	 * 
	 * @return true-是Wi-Fi, false-不是Wi-Fi
	 */
	public static boolean isWifiConn(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo.State wifiState = conManager.getNetworkInfo(
				ConnectivityManager.TYPE_WIFI).getState();
		// Only CONNECTED counts; CONNECTING or any other state returns false.
		return wifiState == NetworkInfo.State.CONNECTED;
	}

	public static String getCurWifiSSID(Context context) {
		WifiManager wifi_service = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifi_service.getConnectionInfo();
		MyLog.p("wifi info ="+wifiInfo);
		// Android returns the name wrapped in double quotes when it decodes as UTF-8, so a
		// comparison with a plain SSID needs the quotes stripped.
		return wifiInfo.getSSID();
	}
	
	/** 获取当前网络类型 */
	public static int getNetworkType(Context context){
		// -1 marks no active network; otherwise the value is a ConnectivityManager TYPE_ constant
		// such as TYPE_WIFI.
		int netType = -1;
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService( Context.CONNECTIVITY_SERVICE );
		NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
		MyLog.p(networkInfo);
		if ( networkInfo != null ) {
		    netType = networkInfo.getType();
		}
		return netType;
	}
	
	/** 获取当前WIFI网络ID */
	public static int getNetworkId(Context context){
		int netId = -1;
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		if ( wifiManager != null ) {
			// The platform's WifiInfo network id is itself -1 when Wi-Fi is not associated, so -1
			// can also come from this line.
			netId = wifiManager.getConnectionInfo().getNetworkId();
		}
		return netId;
	}
	
	public static void startDownload(String filename, String filesuffix, String url) {
	}

}
