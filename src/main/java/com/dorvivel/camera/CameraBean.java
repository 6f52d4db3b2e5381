package com.dorvivel.camera;

/**
 * Camera record as saved on the server. Only id, name, uid and state come from the constructor;
 * alarms and unread start at 0, and obj_time and type stay unset until assigned.
 */
public class CameraBean {

	public int obj_id; // 摄像头 id 唯一标志
	public String obj_name; // 摄像头的名字
	public String obj_allid; //摄像头的 uid,用来搜索设备
	public int obj_state;	// 摄像头的状态
	public int alarms = 0;
	public String obj_time;//用来显示移动侦测时间
	public int unread = 0;
	public int type;


	/**
	 * 
	 * Camera infomation which was save in Server.
	 * 
	 * @param obj_id
	 *            devices id,just unique flag
	 * @param obj_name
	 *            devices name
	 * @param obj_allid
	 *            devices uid,which is used to devices search
	 * @param obj_state
	 *            devices state
	 * 
	 */
	public CameraBean(int obj_id, String obj_name, String obj_allid, int obj_state) {

		this.obj_id = obj_id;
		this.obj_name = obj_name;
		this.obj_allid = obj_allid;
		this.obj_state = obj_state;
	}

	@Override
	public String toString() {
		return "ServerCamInfo [ obj_id=" + obj_id + ", obj_name=" + obj_name
				+ ", obj_allid=" + obj_allid + ", obj_state=" + obj_state
				+ ", alarms=" + alarms + ", unread=" + unread + "]";
	}

}
