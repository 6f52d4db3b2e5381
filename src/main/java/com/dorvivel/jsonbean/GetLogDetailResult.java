/*
 * Gson target for getLogsDetail; data starts as an empty list.
 */
package com.dorvivel.jsonbean;

import java.util.ArrayList;
import java.util.List;

/**
 * 功能: 获得日志信息详情的json转换 
 */
public class GetLogDetailResult {
	public int error;
	public List<ServerLogsDetail> data = new ArrayList<ServerLogsDetail>();
}
