/*
 * Gson target for getcamSearchedWifi. Scanned networks arrive under the JSON key ap, as the
 * CamSearchedWifiInfo objects that setCamWifi takes.
 */
package com.dorvivel.jsonbean;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能: 获得周围WIFI信息列表的json转换 
 */
public class GetCamSearchedWifi {
	public int error;
	public int result;
	public List<CamSearchedWifiInfo> ap = new ArrayList<CamSearchedWifiInfo>();
	@Override
	public String toString() {
		return "GetCamSearchedWifi [error=" + error + ", result=" + result
				+ ", ap=" + ap + "]";
	}
}
