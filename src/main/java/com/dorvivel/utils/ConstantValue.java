/*
 * Gathers constants for a camera client: picture-setting values, result codes, string tags,
 * storage paths and file suffixes, enums for connection, alarm, playback, codec, resolution and
 * pan/tilt commands, and lookup tables whose positions line up with some of those enums. No code
 * runs here. Every member is static except selectedReset, which belongs to each instance. Several
 * tables are public static but not final, so any caller can replace or edit them for every other
 * user.
 */
package com.dorvivel.utils;

public class ConstantValue {
	/**
	 * Equals Integer.MAX_VALUE, 2147483647, the largest positive int.
	 */
	public static final int SEQ_MAX_VALUE	 = 0x7fffffff;
	
	public static final int MAX_BRIGHTNESS	 = 255;
	public static final int MAX_CONTRAST	 = 6;
	public static final int INT_BRIGHT		 = 1;
	public static final int INT_CONTRAST	 = 2;
	public static final int INT_SATURATION	 = -1;
	public static final int INT_SHARPNESS	 = -1;
	public static final int INT_HUE			 = -1;
	
	//音频数据包固定长度
	public static final int AUDIO_BUFFER_SIZE	 = 640;
	
	//音频数据进数组文件的个数
	public static final int AUDIO_BUF_SIZE	 	 = 50;
	public static final int BIT_TO_BYTE	 		 = 1024;
	
	public static final String SSID  		= 	"ssid";
	public static final String WIFI_TEXT  	= 	"wifi_text";
	/**
	 * The stored strings keep the spelling "remeber_", so readers and writers must go through
	 * these constants rather than retype the words.
	 */
	public static final String REMEBER_PWD  					= 	"remeber_pwd";
	public static final String REMEBER_USERNAME  					= 	"remeber_username";
	
	
	/**
	 * Ends with a slash so a file name can be appended directly; DCIM_PATH below has none and
	 * needs a separator added.
	 */
	public static final String SOSOCAM_PATH  	= 	"/mnt/sdcard/DCIM/UCCAM/";
	
	public static final String DCIM_PATH = "/mnt/sdcard/DCIM";
	public static final String IMAGE_PATH	 = "image_path";
	public static final String IMAGE_ID 	= "image_id";
	
	public static final String SUFFIX_3GP	 = ".3gp";
	public static final String SUFFIX_MOV	 = ".mov";
	public static final String SUFFIX_AVI	 = ".avi";
	public static final String SUFFIX_JPG	 = ".jpg";

	public static final String STR_DDNS_HOST = "ddns_host";
	public static final String STR_DDNS_PORT = "ddns_port";
	
	public static final String STR_CLASS = "class";
	public static final String STR_INTENT = "intent";
	public static final String STR_ALIAS = "alias";
	public static final String STR_ID = "id";
	/**
	 * The value is "accout", not "account", so a hand-typed lookup with the usual spelling would
	 * miss entries stored through this constant.
	 */
	public static final String STR_ACCOUNT = "accout";
	public static final String STR_INTERNET_MODE = "internet_mode";
	public static final String STR_KEY = "key";
	public static final String STR_KEY_TYPE = "key_type";
	public static final String STR_UID = "uid";
	public static final String STR_SID = "sid";
	public static final String STR_PATH = "path";
	public static final String STR_QR_INFO = "content";
	public static final String STR_HOST = "host";
	public static final String STR_PORT = "port";
	public static final String STR_TITLE = "title";
	public static final String STR_CAMERA = "camera";
	public static final String STR_REC_MSG = "rec_msg";
	public static final String STR_REC_MSG_BACKGROUND = "background_rec_msg";
	public static final String STR_WIFI = "wifi";	
	public static final String STR_POSITION = "position";
	public static final String STR_WIFI_PWD = "wifi_pwd";
	public static final String STR_GUIDE_TYPE = "guide";
	public static final String STR_SEARCHED_INFO = "searched_info";
	public static final String STR_PPCN_ENABLE = "ppcn_enabled";
	public static final String STR_BUFFER_TIMER = "buffer_time";
	public static final String STR_VIDEO_SPEED_QUALITY = "video_speed_quality";
	public static final String STR_MOBLE_RECONNABLE	 = "mobile_reconnable";
	public static final String STR_WIFI_RECONNABLE	 = "wifi_reconnable";
	public static final String STR_SET_INFO	 = "set_info";
	
	public static final String STR_VIDEO_MODE	 = "video_mode";
	public static final String STR_ACCOUNT_INFO	 = "account_info";
	
	//保存默认添加的摄像头名字
	public static final String STR_NAME_LIST	 = "name_list";	
	//保存默认添加的摄像头对应的值
	public static final String STR_VALUE_LIST	 = "value_list";
	
	public static final String STR_P2PID	 = "p2p_id";
	
	
	public static final String STR_MODE	 = "mode";
	
	/*参数设置*/
	public final static int GET_PARAMETERS_RESULT	= 103;
	public final static int SET_PARAMETERS_RESULT	= 102;
	public final static int CAMERA_STATISTIC		= 101;
	public static final int GET_PROPERTISE_RESULT = 104;
	public final static int MONITORED_STATUS_RESULT	= 105;
	public final static int PTZ_CONTROL_RESULT	= 106;
	
	public enum CAMERA_CONNECT_MODE {
		CONNECT_TO_CAMERA,
		CONNECT_BY_CAMERA,
		P2P,
	};
		
	//用户验证IDD
	public static final int CHECK_TYPE_USER = 100;
	//命令状态验证IDD
	public static final int CHECK_TYPE_CMD 	= 200;
	//监控状态变化
	public static final int MONITORED_STATUS_CHANGED 	= 100;
	
	//标题栏内容字符
	public static final String STR_BRIGHT	= "brightness";
	public static final String STR_CONTRAST	= "contrast";
	public static final String STR_HUE		= "hue";
	public static final String STR_SATURATION	= "saturation";
	public static final String STR_SHARPNESS	= "sharpness";
	public static final String STR_USER	= "user";
	public static final String STR_PWD	= "pwd";	
	public static final String STR_STREAM	= "stream";
	/**
	 * The value is spelled "munual_add"; only that exact string matches.
	 */
	public static final String STR_MANUAL_ADD	= "munual_add";
	
	//二维码信息字符
	public static final String ENCRYPTION 			= "encryption";
	
	//局域网地址获取方式
	public static final int GUIDE_AP 	=	0;
	public static final int GUIDE_WPS	=	1;
	public static final int GUIDE_LINE 	=	2;
	public static final int GUIDE_QRCODE	=	3;

	
	/**
	 * Two property names, each ended by a NUL character: "model", NUL, "resolution_capability",
	 * NUL, 28 chars in all (5+1+21+1); splitting on '\0' yields just the two names.
	 */
	public static final String STR_INIT_PROPERTIES = "model" + '\0' + "resolution_capability" + '\0';
	public final static String STR_MODEL		= "model";
	
	public final static String STR_SSL		= "ssl";
	
	public final static String VIDEO_RESOLUTION_320_240	= "320*240";
	public final static String VIDEO_RESOLUTION_160_120	= "160*120";
	public final static String VIDEO_RESOLUTION_640_480	= "640*480";
	public static final byte VIDEO_ACTIVE_FLIP_VERTICAL = 0x01;
	public static final byte VIDEO_ACTIVE_HORIZONTAL_MIRRORING = 0x02;
	/**
	 * Flip and mirror are separate bits, so 0x01 | 0x02 gives this combined value.
	 */
	public static final byte VIDEO_ACTIVE_FLIP_VERTICAL_HORIZONTAL_MIRRORING = 0x03;
	
	/**
	 * Each resolution code is a single bit (0x08, 0x02, 0x20); 0x02 equals the mirroring bit
	 * above, so such a byte can only be read once it is known which setting it carries.
	 */
	public static final byte VIDEO_ACTIVE_RESOLUTION_320_240	= 0x08;
	public static final byte VIDEO_ACTIVE_RESOLUTION_160_120	= 0x02;
	public static final byte VIDEO_ACTIVE_RESOLUTION_640_480	= 0x20;
	
	public static final byte VIDEO_ACTIVE_NORMAL	= 0x00;
	
	public enum CAM_ERROR {
		ERROR_OK,
	}
	
	/**
	 * Enums declared without public, like this one, ALARM_STATUS and PLAY_STATUS, are visible only
	 * inside com.dorvivel.utils.
	 */
	enum CAMERA_SET_RESULT {
		SET_OK,
		SET_VERIFY_FAIL,
		SET_NO_PERMISSION,
		SET_PARAM_ERROR,
		SET_NO_RESPONE,
		SET_NET_ERROR,
		
	}
	
	enum ALARM_STATUS {
		NONE,
		MOTION_DETECTING,
		TRIGGER_DETECTING,
		SOUND_DETECTING,
	}
	
	public enum CAMERA_STATUS {
		DISCONNECTED,
		CONNECTING,
		VERIFYING,
		CONNECTED,
	}
	
	enum PLAY_STATUS {
		STOPPED,
		REQUESTING,
		PLAYING,
	}
	
	public enum CAMERA_MODEL {
		RC9264,	RC2409M,RC2409H,
	}
	
	public enum VIDEO_CODEC {
		MJPG,	MP4S,H264
	}
	
	/**
	 * Constants follow the order of the first 12 entries of RESOLUTION_TABLE and
	 * width_heigth_talble, so ordinal() indexes both: QVGA has ordinal 4, giving "320*240" and
	 * {320, 240}.
	 */
	public enum RESOLUTION {
		SQCIF,	QQVGA_H112,QQVGA,
		QCIF,	QVGA,	CIF,
		VGA,	D1_W704,D1,
		SVGA,	XGA,	H720P
	}

	/**
	 * 19 display strings; entries 12 to 18 have no RESOLUTION constant. Some contain spaces ("
	 * 384*216", "512* 288 "), so parsed text needs trimming; width_heigth_talble holds the same
	 * sizes as numbers at the same index.
	 */
	public static String[] RESOLUTION_TABLE = {
		"128*96",	"160*112",	"160*120",		"176 * 114",	 	"320*240",
		"352*288",	"640*480",	"704*576",		"720*576",	"800*600",
		"1024*768",	"1280*720",	"256*144",		" 384*216",	 	"512* 288 ",
		"640*360",	"768*432",	"896* 504",		"1024*576 "
	};
	
	/**
	 * Matches VIDEO_CODEC order: MJPG, MP4S and H264 have ordinals 0, 1 and 2 and map to "MJPEG",
	 * "MPEG" and "H264".
	 */
	public static String[] VIDEO_CODE_TABLE = {
		"MJPEG",	"MPEG", "H264",
	};
	
	public static int[][] width_heigth_talble = {
		
		{128,	96},		{160,	112},		{160,	120},		{176,	114},		{320,	240},
		{352,	288},		{640,	480},		{704,	576},		{720,	576},		{800,	600},
		{1024,	768},		{1280,	720},		{256,	144},		{384,	216},		{512,	288},
		{640,	360},		{768,	432},		{896,	504},		{1024,	576},
	};
	
	public static final int DIALOG_RESET_GO_ID		= 0x00;
	public static final int DIALOG_RESET_SET_ID		= 0x01;
	
	/**
	 * Ordinals follow declaration order: the 21 movement, patrol, zoom and IO commands take 0 to
	 * 20, then presets alternate set and go, so preset n is set by ordinal 19 + 2n and recalled by
	 * 20 + 2n (preset 3: 25 and 26); inserting a constant shifts every later ordinal.
	 */
	public enum PTZ_COMMAND {
		T_UP,
		T_DOWN,
		P_LEFT,
		P_RIGHT,
		PT_LEFT_UP,
		PT_RIGHT_UP,
		PT_LEFT_DOWN,
		PT_RIGHT_DOWN,
		PT_CENTER,
		PT_UP_STOP,
		PT_DOWN_STOP,
		PT_LEFT_STOP,
		PT_RIGHT_STOP,
		P_PATROL,
		P_PATROL_STOP,
		T_PATROL,
		T_PATROL_STOP,
		ZOOM_WIDE,
		ZOOM_TELE,
		IO_ON,
		IO_OFF,
		PT_SET_RESET1, PT_GO_RESET1,
		PT_SET_RESET2, PT_GO_RESET2,
		PT_SET_RESET3, PT_GO_RESET3,
		PT_SET_RESET4, PT_GO_RESET4,
		PT_SET_RESET5, PT_GO_RESET5,
		PT_SET_RESET6, PT_GO_RESET6,
		PT_SET_RESET7, PT_GO_RESET7,
		PT_SET_RESET8, PT_GO_RESET8,
		PT_SET_RESET9, PT_GO_RESET9,
		PT_SET_RESET10, PT_GO_RESET10,
		PT_SET_RESET11, PT_GO_RESET11,
		PT_SET_RESET12, PT_GO_RESET12,
		PT_SET_RESET13, PT_GO_RESET13,
		PT_SET_RESET14, PT_GO_RESET14,
		PT_SET_RESET15, PT_GO_RESET15,
		PT_SET_RESET16, PT_GO_RESET16,
	}
	
	public static final int OP_CMD_RESOLUTION	= 0x00;
	public static final int OP_CMD_FLIP			= 0x05;
	
	/**
	 * The only instance field: each ConstantValue object starts at "1" and keeps its own changes.
	 */
	public String selectedReset = "1";
	
	public final static String STR_VERSION	= "version";
	
	public  static int[] index_adjust =  {-1, -1, -1, -1, 2, 4, 6, 8};

	/**
	 * 89 ascending values, indexed 0 to 88, from 7 up to 32767, the largest 16-bit signed value;
	 * an index outside 0..88 throws ArrayIndexOutOfBoundsException. index_adjust above holds eight
	 * offsets: -1 for positions 0 to 3, then 2, 4, 6, 8.
	 */
	public 	static  int[] step_table = 
	{
		7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
		19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
		50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
		130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
		337, 371, 408, 449, 494, 544, 598, 658, 724, 796,
		876, 963, 1060, 1166, 
		1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
		3327, 3660, 4026, 
		4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 
		11487, 12635, 13899, 
		15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
	};
}
