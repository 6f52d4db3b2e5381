package com.dorvivel.camlib;

public interface P2PLibDelegate {
	/*
	 * p2p statu change callback
	 * uid:the device uid
	 * connect_port:the port you use to reach device 
	 */
	public void p2pStatusChangedCallback(String uid,int connect_port);
}
