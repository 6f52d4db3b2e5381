/*
 * Gson target for getAlarmLogs; data starts as an empty list, not null.
 */
package com.dorvivel.jsonbean;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能: 获得日志信息的json转换 
 */
public class GetAlarmLogsResult {
	public int error;
	public List<ServerLogsInfo> data = new ArrayList<ServerLogsInfo>();
}
