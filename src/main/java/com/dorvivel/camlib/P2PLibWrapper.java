/*
 * Lazily created singleton that registers itself as P2PLib's delegate and loads the native library
 * on first creation. It forwards each P2P call to P2PLib and passes status callbacks on to
 * Ipcamera.
 */
package com.dorvivel.camlib;

public class P2PLibWrapper implements P2PLibDelegate {

	private static P2PLibWrapper instance = null;

	private P2PLibWrapper() {

		P2PLib.delegate = this;
		P2PLib.loadLibrary();

	}

	public static P2PLibWrapper sharedInstance() {

		if (instance == null) {
			instance = new P2PLibWrapper();
		}

		return instance;
	}

	public static void deleteInstance() {

		// Only drops the reference: P2PLib.delegate still points at the old instance until a later
		// sharedInstance creates and registers a new one.
		instance = null;
	}

	public int initP2PLib(String p2p1_server, String p2p2_server_host,
			int p2p2_server_port, int local_port) {
		return P2PLib.initP2PLib(p2p1_server, p2p2_server_host,
				p2p2_server_port, local_port);
	}

	public void deinitIpcamLib() {
		P2PLib.deinitIpcamLib();
	}

	public int openP2P(String uid) {
		return P2PLib.openP2P(uid);
	}

	public int closeP2P(String uid) {
		return P2PLib.closeP2P(uid);
	}

	@Override
	public void p2pStatusChangedCallback(String uid, int connect_port) {

		Ipcamera.p2pStatusChangedCallback(uid, connect_port);

	}

}
