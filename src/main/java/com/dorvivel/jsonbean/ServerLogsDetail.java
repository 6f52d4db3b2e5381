/*
 * One entry of the getLogsDetail reply; every field, filesize and dateline included, keeps the raw
 * string the JSON gives.
 */
package com.dorvivel.jsonbean;

/**
 * 功能: 描述服务器上的日志详细信息(比ServerLogsInfo更加详细) 
 */
public class ServerLogsDetail {

	public String authcode;
	public String dateline;
	public String filesize;
	public String filename;
	
	@Override
	public String toString() {
		return "ServerLogsDetail [ authcode=" + authcode + ", dateline="
				 + dateline
				+ ", filesize=" + filesize + ", filename=" + filename + "]";
	}
}
