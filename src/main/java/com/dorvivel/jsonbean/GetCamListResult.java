/*
 * Gson target for getCamList; data starts as an empty list of CameraBean.
 */
package com.dorvivel.jsonbean;

import com.dorvivel.camera.CameraBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 获得摄像机列表的json转换
 */
public class GetCamListResult {
	public int error;
	public List<CameraBean> data = new ArrayList<CameraBean>();
}
