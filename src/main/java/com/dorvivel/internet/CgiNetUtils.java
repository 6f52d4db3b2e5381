/*
 * Sends HTTP GET requests to a cloud service, whose URLs start with CGI_HEAD or
 * CGI_VERSION_UPDATE_HEAD, and to a camera's own CGI pages at host:port, then turns the replies
 * into strings or Gson beans. Each public request method builds its URL, hands it to getHtml, and
 * then parses or returns the body. getHtml opens the connection and read drains the stream into
 * bytes. Cloud calls that take a sid send it as a query parameter and skip the request when sid is
 * null. Camera calls carry user and pwd in every query string through encode.
 */
package com.dorvivel.internet;

import com.google.gson.Gson;
import com.dorvivel.camera.CameraBean;
import com.dorvivel.camlib.CamParaments;
import com.dorvivel.camlib.CamProperties;
import com.dorvivel.jsonbean.CamSearchedWifiInfo;
import com.dorvivel.jsonbean.GetAlarmLogsResult;
import com.dorvivel.jsonbean.GetAlarmStateResult;
import com.dorvivel.jsonbean.GetApkNewVersionResult;
import com.dorvivel.jsonbean.GetCamListResult;
import com.dorvivel.jsonbean.GetCamSearchedWifi;
import com.dorvivel.jsonbean.GetLogDetailResult;
import com.dorvivel.jsonbean.ServerAlarmStateInfo;
import com.dorvivel.jsonbean.ServerLogsDetail;
import com.dorvivel.jsonbean.ServerLogsInfo;
import com.dorvivel.log.MyLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

public class CgiNetUtils {

	/**
	 * Cloud prefix; callers append act=... and their own parameters directly, so it must keep
	 * ending with '?'.
	 */
	public static String CGI_HEAD = "https://www.alarmcloud.example/webapp/api/client.php?";
	/**
	 * Ends with authcode=, so a code string can be appended to complete the query.
	 */
	public static String CGI_PIC_HEAD = "https://www.alarmcloud.example/webapp/api/show.php?authcode=";
	/**
	 * Ends with sid=, so a session id can be appended directly.
	 */
	public static String CGI_VERIFY_HEAD = "https://www.alarmcloud.example/webapp/api/verifycode.php?sid=";
	/**
	 * getNewVersion appends the encoded version name right after version=.
	 */
	public static String CGI_VERSION_UPDATE_HEAD = "https://download.appupdate.example/upbin/api.php?type=8&version=";
	/**
	 * Scheme prefix for camera URLs, followed by host, ':' and port.
	 */
	public static String HTTP_HEAD = "http://";


	
	/** 获取摄像机属性信息 */
	public static CamProperties getCamProperties(String host, int port, String user, String pwd) {
		// user and pwd go through encode so characters such as & or space cannot split the query;
		// for example pwd "a&b" is sent as a%26b.
		String url = HTTP_HEAD + host + ":" + port + "/get_properties.cgi?user="+ encode(user) + "&pwd="+encode(pwd) + "&json=1";

		// The log line stops at the path, so the query holding the credentials is not written to
		// the log.
		MyLog.p("url="+HTTP_HEAD + host + ":" + port + "/get_properties.cgi");

		String result = getHtml(url);
		Gson gson = new Gson();
		
		// If getHtml returned null (a non-200 reply or an I/O error), Gson returns null for a null
		// string, so the caller gets null. A body that is not valid JSON makes Gson throw an
		// unchecked exception, which is not caught here.
		return gson.fromJson(result, CamProperties.class);
	}
	
	/** 获取摄像机设置信息 */
	public static CamParaments getCamParaments(String host, int port, String user, String pwd) {
		String url = HTTP_HEAD + host + ":" + port + "/get_params.cgi?user="+ encode(user) + "&pwd="+encode(pwd) + "&json=1";

		MyLog.p("url="+HTTP_HEAD + host + ":" + port + "/get_params.cgi");

		String result = getHtml(url);
		Gson gson = new Gson();
		
		// Same null rule as getCamProperties: a failed request yields null.
		return gson.fromJson(result, CamParaments.class);
	}
	
	/** 获取最新版本 */
	public static GetApkNewVersionResult getNewVersion(String versionName) {
		String url = CGI_VERSION_UPDATE_HEAD + encode(versionName);

		String result = getHtml(url);
		Gson gson = new Gson();
		// A failed request yields null here too, not an empty result object.
		return gson.fromJson(result, GetApkNewVersionResult.class);
	}
	
	/**
	 * 获得指定摄像机的日志信息
	 */
	public static List<ServerLogsInfo> getAlarmLogs(int id, String sid) {
		GetAlarmLogsResult re = null;
		
		// With no session id, no request is made and the method falls through to the empty-list
		// return.
		if(sid != null){
			// sid is appended without encode, so it must already be URL-safe; id is an int and
			// needs no encoding.
			String url = CGI_HEAD+"act=getalarm&obj_id="+id+"&sid="+sid;
			MyLog.p("url="+url);
			
			String result = getHtml(url);
			MyLog.p("result="+result);
			
			Gson gson = new Gson();
			re = gson.fromJson(result, GetAlarmLogsResult.class);
		}
		// A failed or skipped request gives a new empty list instead of null. Gson builds the bean
		// through its no-argument constructor, so a reply without a data key keeps the initialised
		// empty list.
		return (re == null) ? new ArrayList<ServerLogsInfo>() : re.data;
	}
	
	/**
	 * 获得日志的详细信息
	 * @param aid 日志ID
	 */
	public static List<ServerLogsDetail> getLogsDetail(int aid, String sid) {

		GetLogDetailResult re = null;
		if(sid != null){
			String url = CGI_HEAD+"act=getalarm_file&aid="+aid+"&sid="+sid;
			MyLog.p("url="+url);
			
			String result = getHtml(url);
			MyLog.p("result="+result);
			
			Gson gson = new Gson();
			re = gson.fromJson(result, GetLogDetailResult.class);
		}
		// Same empty-list fallback as getAlarmLogs.
		return (re == null) ? new ArrayList<ServerLogsDetail>() : re.data;
	}
	
	/**
	 * 获取日志的状态信息
	 */
	public static List<ServerAlarmStateInfo> refreshAlarmsState(String sid) {
		GetAlarmStateResult re = null;
		if(sid != null){
			String url = CGI_HEAD+"act=getalarms&sid="+sid;
			MyLog.p("url="+url);
			
			String result = getHtml(url);
			MyLog.p("result="+result);
			
			Gson gson = new Gson();
			re = gson.fromJson(result, GetAlarmStateResult.class);
		}
		return (re == null) ? new ArrayList<ServerAlarmStateInfo>() : re.data;
	}
	
	
	/**
	 * 登陆接口
	 * @param account	登陆帐号
	 * @param pwd		登陆密码
	 * @param code		验证码
	 * @param sid		验证码对应的sid
	 * @return			登陆结果
	 */
	public static String login(String account, String pwd, String code, String sid) {
		String url;
		// Without a captcha code, only username and password are sent. With one, both code and its
		// sid are sent, and a null sid goes out as the text null through encode.
		if(code == null){
			url = CGI_HEAD+"act=login&username="+encode(account)+"&password="+encode(pwd);
		}else{
			url = CGI_HEAD+"act=login&username="+encode(account)+"&password="+encode(pwd)+"&code="+encode(code)+"&sid="+encode(sid);
		}

		// Only the account is logged, not the password.
		MyLog.p(CGI_HEAD+"act=login&username="+account);
		// Returns the raw reply body, or null on failure; parsing it is left to the caller.
		return getHtml(url);
	}

	
	/**
	 * 获取摄像机列表
	 */
	public static List<CameraBean> getCamList(String sid) {

		GetCamListResult re = null;
		if(sid != null){
			String url = CGI_HEAD+"act=getobjs&sid="+sid;
			MyLog.p("url="+url);
			
			String result = getHtml(url);
			MyLog.p("result="+result);
			
			Gson gson = new Gson();
			re = gson.fromJson(result, GetCamListResult.class);
		}
		// Same empty-list fallback as the other sid-based calls.
		return (re == null) ? new ArrayList<CameraBean>() : re.data;
	}
	
	/** 获取摄像机已经搜索到的WIFI列表 */
	public static GetCamSearchedWifi getcamSearchedWifi(String ip, int port, String user, String pwd) {
		// json=1 asks the camera for a JSON reply, which is parsed into GetCamSearchedWifi below.
		String url = HTTP_HEAD + ip + ":" + port + "/wifi_scan.cgi?user="+ encode(user) + "&pwd="+encode(pwd) + "&json=1";

		MyLog.p("url="+HTTP_HEAD + ip + ":" + port + "/wifi_scan.cgi");

		String result = getHtml(url);

		MyLog.p("result="+result);

		Gson gson = new Gson();
		// There is no fallback here: a failed request returns null, not an empty
		// GetCamSearchedWifi.
		GetCamSearchedWifi re = gson.fromJson(result, GetCamSearchedWifi.class);
		MyLog.p("result="+re);
		
		return re;
	}
	
	/** 设置摄像机的WIFI */
	public static String setCamWifi(String ip, int port, String user, String pwd, CamSearchedWifiInfo wifi, String wifiPwd, int keyType) {
		// wifi must not be null. Its ssid is encoded, while type, auth and encrypt are appended
		// without encode.
		String url = HTTP_HEAD+ip+":"+port+"/set_params.cgi?save=1&wifi=1&wifi_ssid="+encode(wifi.ssid)+"&wifi_type="+wifi.type+"&wifi_auth="+wifi.auth+"&wifi_encrypt="+wifi.encrypt;
		
		// When auth equals 2, the password is sent as wifi_key1 together with wifi_defkey=1 and
		// the keyType argument. Any other auth value sends it as wifi_wpapsk and ignores keyType.
		// Both branches end with the camera credentials and json=1.
		if(wifi.auth == 2){
			url=url+"&wifi_defkey=1&wifi_keytype="+keyType+"&wifi_key1="+encode(wifiPwd)+"&user="+ encode(user) + "&pwd="+encode(pwd) + "&json=1";
		}else{
			url=url+"&wifi_wpapsk="+encode(wifiPwd)+"&user="+ encode(user) + "&pwd="+encode(pwd) + "&json=1";
		}

		MyLog.p("result="+HTTP_HEAD+ip+":"+port+"/set_params.cgi?save=1&wifi=1&wifi_ssid="+wifi.ssid);

		String result = getHtml(url);
		
		MyLog.p("result="+result);

		//重启摄像机
		String rebootUrl = HTTP_HEAD+ip+":"+port+"/set_params.cgi?save=1&reboot=1&user="+ encode(user) + "&pwd="+encode(pwd);
		
		// The reboot request is sent whatever the first request returned. Its reply replaces
		// result, so the caller sees only the reboot reply, and the settings reply is only logged.
		result = getHtml(rebootUrl);
		
		MyLog.p("result="+result);

		return result;
	}
	
	/** 登陆摄像机 */
	public static boolean checkUser(String ip, int port, String user, String pwd) {
		String url = HTTP_HEAD+ip+":"+port+"/check_user.cgi?user="+encode(user)+"&pwd="+encode(pwd);
		
		String result = getHtml(url);
		
		MyLog.p("result="+result);
		
		// Any HTTP 200 reply counts as success whatever its body; a non-200 code or an I/O error
		// gives false.
		return result != null;
	}
	
	/** 重启摄像机 */
	public static String rebootCam(String ip, int port, String user, String pwd) {
		// Unlike the reboot step in setCamWifi, this request adds json=1.
		String url = HTTP_HEAD+ip+":"+port+"/set_params.cgi?save=1&reboot=1&user="+encode(user)+"&pwd="+encode(pwd)+"&json=1";
		
		String result = getHtml(url);
		
		MyLog.p("result="+result);
		
		return result;
	}
	
	/**
	 * 通过给定的路径，访问网络，将结果返回
	 */
	public static String getHtml(String path){
		HttpURLConnection connection = null;
		try {
			URL url = new URL(path);
			connection = (HttpURLConnection) url.openConnection();
			// Connect and read waits are each capped at 5000 ms. A silent host therefore fails
			// within about five seconds per phase, and getHtml returns null.
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			connection.setRequestMethod("GET");
			
			// Only HTTP 200 yields a body; any other code, such as 401 or 404, falls through to
			// return null.
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
				InputStream inStream = connection.getInputStream();
				byte[] data = read(inStream);
				// The body is decoded as UTF-8 whatever charset the server declares.
				return new String(data, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			// disconnect runs after the return value is built, on success, on a non-200 reply and
			// after an exception alike.
			if (connection != null)
				connection.disconnect();
		}
		// null is the single failure signal, for both a non-200 reply and a caught IOException.
		return null;
	}
	
	/**
	 * Same request as getHtml, but the cast needs an https URL. An http URL opens a plain
	 * HttpURLConnection, and the resulting ClassCastException is not caught.
	 */
	public static String getHtml2(String path){
		HttpsURLConnection connection = null;
		try {
			URL url = new URL(path);
			connection = (HttpsURLConnection) url.openConnection();
	
			connection.setRequestMethod("GET");
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			
			if(connection.getResponseCode() == HttpURLConnection.HTTP_OK){
			
				InputStream inStream = connection.getInputStream();
				byte[] data = read(inStream);
				return new String(data, "UTF-8");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}
	
	/**
	 * String.valueOf turns null into the text null, so a null argument is sent as null instead of
	 * throwing. For example, encode("a b&c") gives a+b%26c. Java always supports UTF-8, so the
	 * catch branch does not run.
	 */
	private static String encode(String value) {
		try {
			return URLEncoder.encode(String.valueOf(value), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(value);
		}
	}
	
	/**
	 * 将输入流中的数据读取
	 */
	public static byte[] read(InputStream inStream) throws IOException{
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		// Copies at most 1024 bytes per read until read returns -1. A 2500-byte body might arrive
		// as chunks of 1024, 1024 and 452.
		byte[] buffer = new byte[1024];
		int len = 0;
		while((len=inStream.read(buffer)) != -1){
			outputStream.write(buffer, 0, len);
		}
		// The stream is closed here, so callers must not read from it afterwards.
		inStream.close();
		return outputStream.toByteArray();
	}
}
