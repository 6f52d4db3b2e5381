/*
 * Holds the data object of the new-version reply, which Gson fills by matching field names to JSON
 * keys.
 */
package com.dorvivel.jsonbean;

import java.io.Serializable;

/**
 * 最新Apk版本信息
 */
public class ApkVersionInfo implements Serializable {

	/**
	 * 序列号
	 */
	private static final long serialVersionUID = -5286382628504649549L;
	/**
	 * 最新版本名称
	 */
	public String version;
	public String bin;
	public String html;

	@Override
	public String toString() {
		return "ApkVersionInfo [version=" + version + ", bin=" + bin + ", html=" + html + "]";
	}

}
