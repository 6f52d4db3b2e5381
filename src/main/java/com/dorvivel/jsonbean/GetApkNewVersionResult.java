/*
 * Gson target for getNewVersion; data stays null when the reply has no data object.
 */
package com.dorvivel.jsonbean;

/**
 * 获取最新版本信息的结果
 */
public class GetApkNewVersionResult {
	public int error;
	public ApkVersionInfo data;
	@Override
	public String toString() {
		return "GetApkNewVersionResult [error=" + error + ", data=" + data
				+ "]";
	}
	
}
