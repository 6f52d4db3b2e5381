/*
 * One entry of the getAlarmLogs reply; obj_id shares its name with the query parameter
 * getAlarmLogs sends, and type and read are plain ints.
 */
package com.dorvivel.jsonbean;

/**
 * 功能: 描述服务器上日志的信息
 */
public class ServerLogsInfo {
	public int obj_id;
	/** 日志id */
	public int aid;
	
	public String obj_name;
	public int type;
	public int read;
	/** 日期 */
	public String dateline;
	@Override
	public String toString() {
		return "ServerLogsInfo [ obj_id=" + obj_id + ", aid=" + aid
				+ ", obj_name=" + obj_name + ", type=" + type + ", read="
				+ read + ", obj_state=" + dateline +  "]";
	}
}
