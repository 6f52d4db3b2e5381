package com.misc.objc;

/**
 * Receives a stream's events on the run loop it is scheduled on (see CFStream for the event
 * numbers).
 */
public interface CFStreamClientCallBack {
	void excute(CFStream stream, int eventType, Object info);
}
