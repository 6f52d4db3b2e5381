package com.dorvivel.jsonbean;

/**
 * 功能: 摄像机搜索到的一个WIFI (one entry of wifi_scan.cgi's "ap" list)
 */
public class CamSearchedWifiInfo {
	public String ssid;
	public int type;
	public int auth;
	public int encrypt;
	public int rssi;

	@Override
	public String toString() {
		return "CamSearchedWifiInfo [ssid=" + ssid + ", type=" + type + ", auth=" + auth
				+ ", encrypt=" + encrypt + ", rssi=" + rssi + "]";
	}
}
