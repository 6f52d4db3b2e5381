/*
 * Gson target for refreshAlarmsState, which reads only data; error and result come from matching
 * keys.
 */
package com.dorvivel.jsonbean;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能: 获得日志信息的状态 
 */
public class GetAlarmStateResult {
	public int error;
	public int result;
	public List<ServerAlarmStateInfo> data = new ArrayList<ServerAlarmStateInfo>();
}
