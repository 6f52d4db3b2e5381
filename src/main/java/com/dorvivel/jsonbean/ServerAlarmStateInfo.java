/*
 * One per-camera entry of the refreshAlarmsState reply: an object id with alarm and unread counts
 * as plain ints.
 */
package com.dorvivel.jsonbean;

/**
 * 功能: 服务器上日志的状态信息
 */
public class ServerAlarmStateInfo {
	public int obj_id;
	public int alarms;
	public int unread;
	@Override
	public String toString() {
		return "ServerCamInfo [ obj_id=" + obj_id
				+ ", alarms=" + alarms + ", unread=" + unread + "]";
	}
}
