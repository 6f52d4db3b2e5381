/*
 * Serializable record describing one device found by the LAN search: its id and name, firmware and
 * web versions, current and configured network addresses, port, HTTPS and DHCP flags, and optional
 * P2P data. CameraSearchTask fills it through the no-arg constructor field by field and stamps
 * searched_time. It later compares that stamp with the clock to find devices that stopped
 * answering.
 */
package com.dorvivel.camlib;

import java.io.Serializable;

/**
 * SerAPIlib interface for APP.searched DEV info
 * 
 */
public class CamSearchedInfo implements Serializable{
	/**
	 * A fixed version id keeps serialized instances readable while the field set stays compatible.
	 */
	private static final long serialVersionUID = 1L;
	/**
	 * Time of the last reply in seconds; 0 means never stamped, and the stale-device scan skips
	 * such entries.
	 */
	public long searched_time = 0;//用来判断设备网络的改变
	public String id;
	public String firmware_version;
	public String web_version;
	public String name;
	public String currect_ip;
	public String currect_netmask;
	public byte dhcp_flag;//0 static ip；1dhcp
	public String ip;
	public String netmask;
	public String gateway;
	public String dns1;
	public String dns2;
	public int port;
	public byte https_flag;//1 https
	public int model;
	public byte same_subnet;
	public byte id_type;// 0代表entity id,非0代表P2P id
	public int ppcn_enabled;
	public String p2pId;



	public CamSearchedInfo() {
	}



	/**
	 * Covers the network fields only, leaving searched_time at 0, ppcn_enabled at 0 and p2pId
	 * null.
	 */
	public CamSearchedInfo(String id, String firmware_version,
			String web_version, String name, String currect_ip,
			String currect_netmask, byte dhcp_flag, String ip,
			String netmask, String gateway, String dns1, String dns2,
			int port, byte https_flag,int model, byte same_subnet,byte id_type) {
		super();
		this.id = id;
		this.firmware_version = firmware_version;
		this.web_version = web_version;
		this.name = name;
		this.currect_ip = currect_ip;
		this.currect_netmask = currect_netmask;
		this.dhcp_flag = dhcp_flag;
		this.ip = ip;
		this.netmask = netmask;
		this.gateway = gateway;
		this.dns1 = dns1;
		this.dns2 = dns2;
		this.port = port;
		this.https_flag = https_flag;
		this.model = model;
		this.same_subnet = same_subnet;
		this.id_type = id_type;
	}



	@Override
	public String toString() {
		return "CamSearchedInfo [id=" + id + ", firmware_version="
				+ firmware_version + ", web_version=" + web_version
				+ ", name=" + name + ", currect_ip=" + currect_ip
				+ ", currect_netmask=" + currect_netmask + ", dhcp_flag="
				+ dhcp_flag + ", ip=" + ip + ", netmask=" + netmask
				+ ", gateway=" + gateway + ", dns1=" + dns1 + ", dns2="
				+ dns2 + ", port=" + port + ", https_flag=" + https_flag
				+ ", model=" + model + ", same_subnet=" + same_subnet
				+ ", id_type=" + id_type + ", ppcn_enabled="
				+ ppcn_enabled + ", p2pId=" + p2pId + "]";
	}




	
}
