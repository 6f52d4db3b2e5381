/*
 * Orders CamSearchedWifiInfo entries by rssi, highest first; equal values compare as 0, so a
 * stable sort keeps their order.
 */
package com.dorvivel.utils;

import com.dorvivel.jsonbean.CamSearchedWifiInfo;

import java.util.Comparator;

public class WifiSignalStrengthCmp implements Comparator<CamSearchedWifiInfo> { 
	 @Override
	 public int compare(CamSearchedWifiInfo info1, CamSearchedWifiInfo info2) { 
	  // strongest signal first
	  return info1.rssi > info2.rssi ? -1 : info1.rssi == info2.rssi ? 0 : 1; 
	 } 
	}
