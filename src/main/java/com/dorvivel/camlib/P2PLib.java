/*
 * Static bridge to the native p2plib library: loadLibrary must run before the native methods are
 * used. Native code reports connection changes through p2pStatusChangedCallback, which asserts
 * that a delegate is registered and forwards to it.
 */
package com.dorvivel.camlib;

import junit.framework.Assert;

public class P2PLib
{
	public static P2PLibDelegate delegate;

	public static void p2pStatusChangedCallback(String uid,int connectStatus)
	{
		Assert.assertNotNull(delegate);
		delegate.p2pStatusChangedCallback(uid,connectStatus);
	}
	
	public static void loadLibrary()
	{
		System.loadLibrary("p2plib");
	}
	public static native int initP2PLib(String p2p1_server, String p2p2_server_host, int p2p2_server_port, int local_port);
	public static native void deinitIpcamLib();
	public static native int openP2P(String uid);
	public static native int closeP2P(String uid);
}
