/*
 * Bean for a login reply; error starts at -1, so a reply without an error key leaves -1.
 */
package com.dorvivel.jsonbean;

/**
 * 功能:  登陆结果的json转换
 */
public class LoginResult {
	
	public int error = -1;
	public String result;
	public String push_id;
	public String sid;
	
	@Override
	public String toString() {
		return "LoginResult [ error=" + error + ", result=" + result
				+ ", push_id=" + push_id + ", sid=" + sid + "]";
	}
}
