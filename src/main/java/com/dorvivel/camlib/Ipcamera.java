/*
 * Wraps one network camera: it keeps the camera's address, credentials and picture settings,
 * mirrors setter changes into the lib object, and runs a connection state machine over either a
 * LAN link or a P2P tunnel. start_connect opens the link and starts a one-second timer task, which
 * finishes P2P setup from values stored by the static P2P callback and retries after disconnects
 * when reconnectable is 1. The library reports back through the *Callback methods. These update
 * status fields, decode frames onto an attached surface, feed PCM audio to a playback thread, and
 * forward events to the listener as Message objects. Static methods run a camera search and route
 * its results to the shared delegate.
 */
package com.dorvivel.camlib;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Message;
import android.util.Log;

import com.dorvivel.log.MyLog;
import com.dorvivel.utils.CamUtils;
import com.dorvivel.utils.ConstantValue;
import com.dorvivel.view.MySurfaceView3;
import com.calromex.camlib.DorvivelLib;
import com.rendalor.CalromexDelegate;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import junit.framework.Assert;

@SuppressLint({ "InlinedApi", "NewApi" })
public class Ipcamera {
	private static final String TAG = "Ipcamera";

	public int model;
	public int mode;
	public int ssl = 0;
	public String ddns_host = "";
	public int ddns_port;
	public int uid;
	public int group;
	public int lan_status;
	public int internet_mode;
	public int video_speed = 15;
	public CamParaments params;
	public CamProperties props;
	public CamSearchedInfo wifi_info;
	public int wifi_signal_level;
	public int record_status;
	public int alarm_status;
	public int disk_status;

	public static final int DISK_NORMAL = 0;
	public static final int DISK_ERROR = -1;

	public static final int ALARM_NONE = 0;
	public static final int ALARM_DETECT = 0x1;
	public static final int ALARM_TRIGGER = 0x2;
	public static final int ALARM_SOUND = 0x3;

	public static final int CAM_PPCN_DISABLE = 0;
	public static final int CAM_PPCN_ENABLE = 1;
	public static final int NET_NONE = 0;
	public static final int NET_LAN = 1; // lan connect
	public static final int NET_P2P = 2;
	public static final int NET_DDNS = 3;

	// Several states share a value: STOP and DISCONNECTED are 0, REQUESTING and CONNECTING are 1,
	// VERIFYING and PLAYING are 2. A comparison against one name therefore also matches the other.
	public static final int STOP = 0;
	public static final int DISCONNECTED = 0;
	public static final int REQUESTING = 1;
	public static final int CONNECTING = 1;
	public static final int VERIFYING = 2;
	public static final int PLAYING = 2;
	public static final int CONNECTED = 3;
	public static final int P2P_CONNECTING = 4;
	public static final int P2P_CONFAIL = 5;
	public static final int CONFAIL = 6;
	public static final int IDLE = 7;
	public static final int DNSRESOLVING = 8;
	public static final int P2P_OK = 9;

	// msgSend puts these codes in Message.what. CAMERA_STATUS_CHANGED is 0, the same value as
	// STOP. The permission values 1, 16 and 32 are distinct bits.
	public static final int VIDEO_STATUS_CHANGED = 0x1;
	public static final int AUDIO_STATUS_CHANGED = 0x2;
	public static final int SPEAK_STATUS_CHANGED = 0x3;
	public static final int VIDEO_DATA = 0x4;
	public static final int AUDIO_DATA = 0x5;
	public static final int CLIENT_VIDEO_STATISTIC = 0x6;
	public static final int RECORD_STATUS_CHANGE = 0x7;
	public static final int P2P_CONNECT_STATUS_CHANGED = 0x8;
	public static final int AUDIO_PERMISSION = 0x8;
	public static final int CAMERA_STATUS_CHANGED = 0;
	public static final int VIDEO_PERMISSION = 1;
	public static final int SPEAK_PERMISSION = 16;
	public static final int CONTROL_PERMISSION = 32;
	public static final int CAMERA_PARAMS_CHANGE_NOTIFY = 8;

	public static final int MONITORED_STATUS_CHANGED = 100;
	public static final int CAMERA_STATISTIC = 101;
	public static final int SET_PARAMETERS_RESULT = 102;
	public static final int GET_PARAMETERS_RESULT = 103;
	public static final int GET_PROPERTISE_RESULT = 104;
	public static final int MONITORED_STATUS_RESULT = 105;
	public static final int PTZ_CONTROL_RESULT = 106;

	public static final int CAMERAS_SEARCH = 200;
	public static final int SET_CAMERA_NET = 201;
	public static final String SEARCHING_ENVENT = "searched event";
	public static final int DISK_SPACE_WARNING = 202;
	public static final int RECORD_COMPLETED = 203;

	// Every error code is zero or negative. cameraStatusChangedCallback relies on this by keeping
	// only errors <= 0.
	public static final int ERROR_OK = 0;
	public static final int ERROR_UNKNOWN = -1;

	public static final int ERROR_NO_IMPLEMENT = -2;
	public static final int ERROR_INTERNAL = -3;
	public static final int ERROR_BLOCKED = -4;
	public static final int ERROR_OUT_OF_RANGE = -5;

	public static final int ERROR_BAD_PARAM = -6;
	public static final int ERROR_BAD_STATUS = -7;

	public static final int ERROR_BAD_ID = -8;
	public static final int ERROR_BAD_PACKET = -9;
	public static final int ERROR_CONN_ABORTED = -10;
	public static final int ERROR_CONN_CLOSED = -11;
	public static final int ERROR_CONN_FAILED = -12;
	public static final int ERROR_CONN_TIMEOUT = -13;

	public static final int ERROR_DEVICE_BAD_AUTH = -14;
	public static final int ERROR_DEVICE_TOO_MANY_SESSIONS = -15;
	public static final int ERROR_DEVICE_INTERNAL = -16;
	public static final int ERROR_DEVICE_BAD_PARAM = -17;
	public static final int ERROR_DEVICE_FORBIDDEN = -18;
	public static final int ERROR_DEVICE_OPERATION_FAIL = -19;
	public static final int ERROR_DEVICE_BAD_STATUS = -20;

	public static final int ERROR_DEVICE_UNKNOWN = -21;
	public static final int ERROR_REQ_TIMEOUT = -22;
	public static final int ERROR_DOUBLE_REQUEST = -23;

	public static final int ERROR_P2P_CONNECT_FAIL = -24;
	public static final int ERROR_CONNECT_DISCONNECT = -25;
	public static final int ERROR_P2P_CLOSE = -26;
	public static final int ERROR_MADE_DISCONNECT = -27;

	public static final int ERROR_NO_CONNECT_WAY = -100;

	// Static, so one search state is shared by every camera instance.
	private static boolean isSearching = false;
	private static CameraSearchTask searchTask;
	private static Timer searchTimer;

	public String id;
	public String alias;
	public String host;
	public int port;
	public String user;
	public String pwd;
	public String key;
	// 1 makes a STOP from the library schedule a retry. start_connect sets it from its boolean
	// argument.
	public byte reconnectable;
	// Delay added to CamUtils.timeInMillis() to compute reconnect_tick.
	public int recon_interval;
	public MySurfaceView3 surface;
	// Connection state driven here: IDLE when nothing is running, REQUESTING while a start is
	// under way, CONNECTED, and STOP while a retry is waiting on reconnect_tick.
	public int status;
	private Object synLock = new Object();
	// Guards p2p_ret and wait_p2p_ret, which the static P2P callback writes and the monitor timer
	// thread reads.
	private Object p2pStatusSynLock = new Object();
	private TimerTask statusMonitorTask;
	private Timer statusMonitorTimer;
	// Result from the P2P layer: a positive value is the tunnel port, a negative value is a
	// failure, and -1 means none yet.
	private int p2p_ret = -1;
	// P2P_OK while a new result waits for the monitor. The monitor resets it to IDLE once it has
	// handled the result.
	private int wait_p2p_ret = IDLE;
	private DorvivelLib lib;
	// Set by snapshot and consumed by videoDataCallback on the next decoded frame.
	private boolean isSnapshoting = false;

	// Used by the static P2P callback to find its instance. delegate must be set before any
	// callback arrives.
	private static Ipcamera getIpCameraByUid(String uid) {
		Assert.assertNotNull(delegate);
		return delegate.getIpCameraByUid(uid);
	}

	// Last values reported by the library callbacks. Recording and snapshots check video_status
	// before they start.
	public int video_status;
	public int audio_status;
	public int speak_status;
	public int camera_status;

	// Error sent with the most recent CAMERA_STATUS_CHANGED message. Positive library errors are
	// stored as ERROR_OK.
	public int m_error;
	// ERROR_MADE_DISCONNECT marks that the next STOP callback was caused by this object, so that
	// callback is swallowed and the mark is cleared.
	private int made_error = 0;

	public static CalromexDelegate delegate;

	private int videoFrames;

	public String p2pId;
	// Unboxed with intValue in start_connect and in the monitor, so it must be non-null before
	// connecting.
	public Integer ppcn_enabled;
	public int stream;
	public int buffer_time;
	public CamMsgListener listener;
	public int brightness;
	public int contrast;
	public int flip;
	// Clock time at which the monitor may retry. 0 means no retry is scheduled.
	private long reconnect_tick;

	// This constructor creates no lib, so the setters below only update fields and the
	// null-guarded library calls do nothing.
	public Ipcamera() {
		stream = 2;
		buffer_time = 100;
		brightness = 0;
		contrast = 0;
		user = "";
		pwd = "";
		key = null;
		status = IDLE;
		videoFrames = 0;
		reconnect_tick = 0;
		p2pId = "";
		ppcn_enabled = 0;
		id = "";
		alias = "";
		host = "";
		port = -1;
	}

	// Passes this object and the current settings to a new lib, with buffer_time already set to
	// 100. lan_status stays NET_NONE, so start_connect returns ERROR_NO_CONNECT_WAY until
	// set_camera_local_ip or the caller sets lan_status.
	public Ipcamera(String id, String alias, String host, int port, String user, String pwd, String p2pId,
			int ppcn_enabled) {
		this.id = id;
		this.alias = alias;
		this.host = host;
		this.port = port;
		this.user = user;
		this.pwd = pwd;
		this.p2pId = p2pId;
		this.ppcn_enabled = ppcn_enabled;
		stream = 2;
		buffer_time = 100;
		brightness = 0;
		contrast = 0;
		key = null;
		status = IDLE;
		videoFrames = 0;
		reconnect_tick = 0;
		lib = new DorvivelLib(this, id, "", host, String.valueOf(port), user, pwd, buffer_time);
		init_connect_status();
	}

	// Updates only the local field. set_brightness also pushes the value to lib.
	public void brightness_params(int brightess) {
		this.brightness = brightess;
		return;
	}

	public int getBrightness() {
		return brightness;
	}

	// Local only. set_contrast also pushes the value to lib.
	public void contrast_params(int constrast) {
		this.contrast = constrast;
		return;
	}

	// Local only. set_filp also pushes the value to lib.
	public void flip_params(int flip) {
		this.flip = flip;
		return;
	}

	public int getContrast() {
		return contrast;
	}

	// Local only. set_stream also pushes the resolution to lib.
	public void resolution_params(int _resolution) {
		this.stream = _resolution;
		return;
	}

	// lib takes the buffer time as a string.
	public void setAudioBufferTime(int audioBufferTime) {
		this.buffer_time = audioBufferTime;

		if (lib != null)
			lib.setAudio_buffer_time(String.valueOf(audioBufferTime));
		return;
	}

	public String getHost() {
		return this.host;
	}

	// Each setter below stores the field, then forwards the value to lib when one exists. The port
	// is sent as a string.
	public void setHost(String _host) {
		this.host = _host;

		if (lib != null)
			lib.setHost(_host);
		return;
	}

	public void setPort(int _port) {
		this.port = _port;

		if (lib != null)
			lib.setPort(String.valueOf(_port));
		return;
	}

	public void setId(String _id) {
		this.id = _id;

		if (lib != null)
			lib.setIdentity(_id);
		return;
	}

	public void setUser(String _user) {
		this.user = _user;

		if (lib != null)
			lib.setUser(_user);
		return;
	}

	public void setPwd(String _pwd) {
		this.pwd = _pwd;

		if (lib != null)
			lib.setPwd(_pwd);
		return;
	}

	@Override
	public String toString() {
		return "Ipcamera [model=" + model + ", mode=" + mode + ", id=" + id + ", alias=" + alias + ", host=" + host
				+ ", port=" + port + ", ssl=" + ssl + ", user=" + user + ", pwd=" + pwd + ", key=" + key
				+ ", reconnectable=" + reconnectable + ", recon_interval=" + recon_interval + ", ddns_host=" + ddns_host
				+ ", ddns_port=" + ddns_port + ", uid=" + uid + ", group=" + group + ", lan_status=" + lan_status
				+ ", internet_mode=" + internet_mode + ", stream=" + stream + ", buffer_time=" + buffer_time
				+ ", video_speed=" + video_speed + ", params=" + params + ", props=" + props + ", wifi_info="
				+ wifi_info + ", camera_status=" + camera_status + ", video_status=" + video_status + ", audio_status="
				+ audio_status + ", speak_status=" + speak_status + ", record_status=" + record_status
				+ ", alarm_status=" + alarm_status + ", p2pId=" + p2pId + ", ppcn_enabled=" + ppcn_enabled + "]";
	}

	// Locks the previous listener object, not this instance, while swapping the field. msgSend
	// copies the field to a local so that it does not depend on this lock.
	public void attachListener(CamMsgListener msgListener) {

		if (listener != null) {
			synchronized (listener) {
				this.listener = msgListener;
			}
		} else {
			this.listener = msgListener;
		}
		return;
	}

	public void detachListener() {

		if (listener != null) {
			synchronized (listener) {
				this.listener = null;
			}
		}
		return;

	}

	// Same pattern as attachListener, applied to the surface.
	public void attachSurfaceView(MySurfaceView3 view) {

		if (surface != null) {
			synchronized (surface) {
				this.surface = view;
			}
		} else {
			this.surface = view;
		}
		return;
	}

	// Before dropping the surface, its current bitmap, if any, is saved as this camera's icon,
	// keyed by id.
	public void detachSurfaceView() {

		if (surface != null) {

			Bitmap b = surface.getBitmap();
			if (b != null) {
				CamUtils.saveiconPicture(b, id);
			}

			synchronized (surface) {
				this.surface = null;
			}
		}
		return;
	}

	// Refreshes stream from lib when one exists. Otherwise it returns the cached value.
	public int get_resolution() {
		if (lib != null)
			stream = lib.get_resolution();
		return stream;
	}

	// Returns NET_P2P for any camId.
	private int getLanStatus(String camId) {

		return Ipcamera.NET_P2P;

	}

	public void set_brightness(int brightness) {
		this.brightness = brightness;
		if (lib != null)
			lib.set_brightness(brightness);
	}

	public void set_contrast(int contrast) {
		this.contrast = contrast;
		if (lib != null)
			lib.set_contrast(contrast);
	}

	public void set_filp(int flip) {
		this.flip = flip;
		if (lib != null)
			lib.set_flip(flip);
	}

	public void camera_params_fetch_req() {
		if (lib != null)
			lib.caemra_params_fetch_req();
	}

	// CAMERA_STATUS_CHANGED is 0, so camera_status starts equal to STOP. Any pending P2P result is
	// cleared.
	private void init_connect_status() {
		this.camera_status = Ipcamera.CAMERA_STATUS_CHANGED;
		this.status = Ipcamera.IDLE;
		this.p2p_status = Ipcamera.STOP;
		this.wait_p2p_ret = IDLE;
		this.p2p_ret = -1;
	}

	// STOP, then CONNECTING after openP2P, then CONNECTED once the monitor has switched lib to the
	// loopback port. closeP2pConnect acts only when this is not STOP.
	private int p2p_status;

	// Acts only when net_status is NET_LAN. It switches from P2P or no link to the LAN address, or
	// follows a LAN address change, and an unchanged LAN host does nothing. this.host must be
	// non-null for the comparison.
	public void set_camera_local_ip(int net_status, String host, int port) 
	{
		MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip");
		
		if (net_status == Ipcamera.NET_LAN) 
		{
			if (this.lan_status == Ipcamera.NET_P2P) 
			{
				MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip lan_status == NET_P2P");
				if (status != Ipcamera.IDLE) 
				{
					// The mark is set before stop_connect, so a STOP that the teardown produces is
					// not reported again. stop_connect also sets status to IDLE, which
					// start_connect needs; otherwise start_connect returns ERROR_BAD_STATUS.
					made_error = Ipcamera.ERROR_MADE_DISCONNECT;
					MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip disconnect p2p");
					stop_connect();
					camera_status = Ipcamera.STOP;
					m_error = Ipcamera.ERROR_CONNECT_DISCONNECT;
					msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
				}

				// The new address reaches lib before start_connect, which starts lib directly on
				// the LAN path.
				this.setHost(host);
				this.setPort(port);
				this.lan_status = net_status;
				// Reuses the reconnect settings from the previous start_connect.
				start_connect((this.reconnectable == 1) ? true : false, this.recon_interval);
			} 
			else if (this.lan_status == Ipcamera.NET_LAN) 
			{
				MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip lan_status == NET_LAN");
				MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip lan_status NET_LAN this.host == " + this.host);
				MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip lan_status NET_LAN host == " + host);
				// A LAN link reconnects only when the host string differs. A change of port alone
				// is ignored.
				if (!(this.host).equals(host)) 
				{
					if (status != Ipcamera.IDLE) 
					{
						made_error = Ipcamera.ERROR_MADE_DISCONNECT;
						MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip disconnect lan");
						stop_connect();
						camera_status = Ipcamera.STOP;
						m_error = Ipcamera.ERROR_CONNECT_DISCONNECT;
						msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
					}
					this.setHost(host);
					this.setPort(port);
					this.lan_status = net_status;
					start_connect((this.reconnectable == 1) ? true : false, this.recon_interval);
				}
			} else if (this.lan_status == Ipcamera.NET_NONE) 
			{
				MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip lan_status == NET_NONE");
				if (status != Ipcamera.IDLE) 
				{
					made_error = Ipcamera.ERROR_MADE_DISCONNECT;
					MyLog.i(TAG, "CONNECT DEBUG set_camera_local_ip disconnect lan");
					stop_connect();
					camera_status = Ipcamera.STOP;
					m_error = Ipcamera.ERROR_CONNECT_DISCONNECT;
					msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
				}
				this.setHost(host);
				this.setPort(port);
				this.lan_status = net_status;
				start_connect((this.reconnectable == 1) ? true : false, this.recon_interval);
			}
		}
		return;
	}

	// Records the state the library reports. CONNECTED resets group to 0xff and drops cached
	// params and props. CONFAIL clears alarm, disk and Wi-Fi fields without changing status. STOP
	// either schedules a retry or tears the link down to IDLE.
	public void cameraStatusChangedCallback(int status, int error) 
	{
		MyLog.i(TAG, "connect debug cameraStatusChangedCallback status="+status+"error="+error);
		
		// Example: error 5 is stored as ERROR_OK (0), while error -13 is stored as is.
		if (error <= 0) 
		{
			m_error = error;
		} 
		else 
		{
			m_error = Ipcamera.ERROR_OK;
		}
		camera_status = status;

		
		
		if (camera_status == Ipcamera.REQUESTING) 
		{
			this.status = Ipcamera.REQUESTING;
		} 
		else if (camera_status == Ipcamera.CONNECTED) 
		{
			this.status = Ipcamera.CONNECTED;
			group = 0xff;
			params = null;
			props = null;
		} 
		else if (camera_status == Ipcamera.CONFAIL) 
		{
			group = 0;
			alarm_status = Ipcamera.ALARM_NONE;
			disk_status = Ipcamera.DISK_NORMAL;
			wifi_signal_level = 0;
		} 
		else if (camera_status == Ipcamera.STOP) 
		{
			MyLog.e(TAG, "CONNECT DEBUG cameraStatusChangedCallback DISCONNECTED cause by:error="+m_error);
			
			// a disconnect requested by this object is not reported
			if (this.made_error == Ipcamera.ERROR_MADE_DISCONNECT) 
			{
				made_error = 0;
				MyLog.i(TAG, "CONNECT DEBUG cameraStatusChangedCallback return ERROR_MADE_DISCONNECT");
				return;
			}

			// A live tunnel is closed on any reported disconnect. It is reopened by the monitor
			// only if a retry follows.
			if (p2p_status == Ipcamera.CONNECTED) 
			{
				closeP2pConnect();
				p2p_status = Ipcamera.STOP;
			}

			// Bad credentials are never retried. Example: reconnectable 1 with
			// ERROR_DEVICE_BAD_AUTH (-14) takes the teardown branch and ends IDLE.
			if ((reconnectable == 1) && (error != Ipcamera.ERROR_DEVICE_BAD_AUTH) ) 
			{
				this.status = Ipcamera.STOP;
				// Example: recon_interval 5000 at clock T. The monitor, running once a second,
				// retries on its first run at or after T+5000.
				this.reconnect_tick = CamUtils.timeInMillis() + this.recon_interval;
			}
			else
			{
				 // The mark is set before stop_connect so that any STOP caused by this teardown is
				 // not reported a second time. camera_status is already STOP, so the teardown reports
				 // none and the mark is cleared, leaving the next disconnect to be reported.
				 made_error = Ipcamera.ERROR_MADE_DISCONNECT;
				 stop_connect();
				 made_error = 0;
				 this.status = Ipcamera.IDLE;
			}
		}
		// Sends the status parameter, which equals camera_status, and the normalized error. The
		// swallowed STOP case returns before this and sends nothing.
		msgSend(Ipcamera.CAMERA_STATUS_CHANGED, status, m_error);
	}

	// Called statically by the P2P layer with the camera's uid. The result is only recorded here,
	// under p2pStatusSynLock; the monitor timer acts on it on its next run. Writing port directly
	// bypasses setPort, so lib sees the new port only once the monitor calls setPort.
	public static void p2pStatusChangedCallback(String uid, int port) {
		Ipcamera cam = getIpCameraByUid(uid);
		if (cam != null) {
			synchronized (cam.p2pStatusSynLock) {
				MyLog.i(TAG, "connect debug p2pStatusChangedCallback uid == " + uid);
				MyLog.i(TAG, "connect debug p2pStatusChangedCallback port == " + port);
				// One value carries both outcome and port. The monitor treats a positive value as
				// the port and a negative value as a failure.
				cam.p2p_ret = port;
				cam.wait_p2p_ret = P2P_OK;
				cam.port = port;
			}
		}
		return;

	}

	// Milliseconds. Used both as the monitor's first delay and as its period.
	private static final long Delay = 1000;

	// Accepted only from IDLE, otherwise ERROR_BAD_STATUS. The P2P path opens the tunnel and
	// returns without waiting; the monitor completes it. The LAN path starts lib at once without
	// checking its result.
	public int start_connect(boolean reconnectable, int reconnectInterval) 
	{
		Log.i("start_connect", "function call");

		if (this.status != IDLE) 
		{
			return ERROR_BAD_STATUS;
		}

		// Status leaves IDLE before any work, so another call made after this point is rejected.
		this.status = REQUESTING;

		if (this.lan_status == NET_P2P) 
		{
			Log.i("start_connect", "status NETP2P");

			// With P2P disabled, a single STOP with ERROR_P2P_CLOSE is reported and no monitor
			// starts.
			if (ppcn_enabled.intValue() != CAM_PPCN_ENABLE) 
			{
				Log.i("start_connect", "status P2P error close");

				m_error = Ipcamera.ERROR_P2P_CLOSE;
				this.status = Ipcamera.IDLE;
				this.camera_status = Ipcamera.STOP;
				msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
				return Ipcamera.ERROR_P2P_CLOSE;
			}

			Log.i("start_connect", "status openP2P");
			P2PLibWrapper.sharedInstance().openP2P(this.p2pId);
			this.p2p_status = Ipcamera.CONNECTING;
		} 
		else if (this.lan_status == NET_LAN) 
		{
			Log.i("start_connect", "status NETLAN");

			if (lib != null) 
			{
				Log.i("start_connect", "status start");
				lib.start();
			}
		} 
		else 
		{
			this.status = IDLE;
			return ERROR_NO_CONNECT_WAY;
		}

		// Stored only after a link path is chosen, so the early returns keep the previous values.
		this.reconnectable = (byte) (reconnectable ? 1 : 0);
		this.recon_interval = reconnectInterval;
		this.camera_status = Ipcamera.CONNECTING;
		this.m_error = Ipcamera.ERROR_OK;
		msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);

		// Each successful start creates a new Timer. stop_connect, or the task itself once status
		// is IDLE, cancels it.
		openMonitorTask();
		return ERROR_OK;
	}

	// Runs on the Timer thread every second. It first handles a pending P2P result under the lock,
	// then retries when status is STOP and the tick has passed, or cancels itself when status is
	// IDLE.
	private void openMonitorTask() 
	{
		statusMonitorTimer = new Timer();
		statusMonitorTask = new TimerTask() {
			@Override
			public void run() 
			{
				// One clock reading per run is used for every reconnect_tick set in this run.
				long currentTime = CamUtils.timeInMillis();
				synchronized (p2pStatusSynLock) 
				{
					// Each result is handled once, because the flag is reset before it is acted
					// on.
					if (wait_p2p_ret == P2P_OK) 
					{
						wait_p2p_ret = IDLE;
						// Example: a result of 73616 (0x11F90) gives port 8080 after the offset
						// below, and 8080 is used unchanged. A result of 0 matches neither branch
						// and is dropped.
						if (p2p_ret > 0) 
						{
							MyLog.i(TAG, "connect debug P2P connect OK");
							// After a P2P tunnel opens, the camera is reached over loopback on the
							// port the P2P layer reported, through the same lib path as a
							// LAN connection.
							setHost("127.0.0.1");
							// values above 0xffff carry an offset of 0x10000
							if (p2p_ret > 0xffff)
								setPort(p2p_ret - 0x10000);
							else
								setPort(p2p_ret);
							// Marked CONNECTED before lib.start, so the failure branch's
							// closeP2pConnect really closes the tunnel instead of skipping it.
							p2p_status = Ipcamera.CONNECTED;
							MyLog.i(TAG, "connect debug P2P connect OK than java connect");
							DorvivelLib.CAMERA_ERROR connRet = lib.start();
							// A failed start closes the tunnel, then either waits for a retry or
							// goes idle, and reports ERROR_BAD_PARAM.
							if (DorvivelLib.CAMERA_ERROR.OK != connRet) 
							{
								MyLog.e(TAG, "CONNECT DEBUG connect \"fail\" Caused by : BAD_PARAMS");
								closeP2pConnect();
								p2p_status = STOP;
								camera_status = Ipcamera.STOP;
								if (reconnectable == 1) 
								{
									status = Ipcamera.STOP;
									reconnect_tick = currentTime + recon_interval;
								} 
								else 
								{
									// With status IDLE, the IDLE branch further down cancels this
									// timer in the same run.
									status = IDLE;
								}
								m_error = ERROR_BAD_PARAM;
								msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
							}
						} else if (p2p_ret < 0) 
						{
							MyLog.i(TAG, "connect debug P2P connect FAIL");
							closeP2pConnect();
							p2p_status = STOP;
							camera_status = Ipcamera.STOP;
							if (reconnectable == 1) 
							{
								status = Ipcamera.STOP;
								reconnect_tick = currentTime + recon_interval;
							} 
							else 
							{
								status = IDLE;
							}
							m_error = Ipcamera.ERROR_P2P_CONNECT_FAIL;
							msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
						}
					}
				}
				if (status == Ipcamera.STOP) 
				{
					// A tick of 0 never retries. Example: tick T+5000 and a run at T+4500 returns,
					// while a run at T+5200 retries.
					if (reconnect_tick == 0 || currentTime < reconnect_tick)
						return;

					// Reopens the tunnel and waits for the next P2P callback. The CONNECTING state
					// is reported by the msgSend at the end of this block.
					if (lan_status == NET_P2P) 
					{
						if (ppcn_enabled.intValue() == CAM_PPCN_ENABLE) 
						{
							p2p_status = Ipcamera.CONNECTING;
							P2PLibWrapper.sharedInstance().openP2P(p2pId);
							camera_status = Ipcamera.CONNECTING;
							status = Ipcamera.REQUESTING;
							m_error = Ipcamera.ERROR_OK;
						} 
						else 
						{
							// P2P was disabled while waiting, so the monitor reports STOP and ends
							// itself.
							m_error = Ipcamera.ERROR_P2P_CLOSE;
							status = Ipcamera.IDLE;
							camera_status = Ipcamera.STOP;
							msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
							closeMonitorTask();
							return;
						}
					} 
					else if (lan_status == NET_LAN) 
					{
						// As over P2P, the retry is under way until the library reports back.
						status = Ipcamera.REQUESTING;
						DorvivelLib.CAMERA_ERROR connRet = lib.start();
						if (DorvivelLib.CAMERA_ERROR.OK != connRet) 
						{
							MyLog.e(TAG, "CONNECT DEBUG connect \"fail\" Caused by : BAD_PARAMS");
							closeP2pConnect();
							p2p_status = STOP;
							camera_status = Ipcamera.STOP;
							if (reconnectable == 1) 
							{
								status = Ipcamera.STOP;
								reconnect_tick = currentTime + recon_interval;
							} 
							else 
							{
								// Closed here, because the return skips the IDLE branch that would
								// otherwise cancel the timer.
								closeMonitorTask();
								status = IDLE;
							}
							m_error = ERROR_BAD_PARAM;
							msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
							return;
						}
					} 
					else 
					{
						// No link type is set. camera_status is left unchanged, and with
						// reconnectable 1 the tick is re-armed, so this repeats after each
						// interval.
						if (reconnectable == 1) 
						{
							status = Ipcamera.STOP;
							reconnect_tick = currentTime + recon_interval;
						} 
						else 
						{
							status = IDLE;
						}
						m_error = ERROR_NO_CONNECT_WAY;
					}
					// One report per retry attempt.
					msgSend(Ipcamera.CAMERA_STATUS_CHANGED, camera_status, m_error);
				} 
				else if (status == Ipcamera.IDLE) 
				{
					closeMonitorTask();
				}
			}
		};
		// java.util.Timer.schedule with a period is fixed-delay: each run starts 1000 ms after the
		// previous run was due to start, so late runs push later runs back.
		statusMonitorTimer.schedule(statusMonitorTask, Delay, Delay);
	}

	// No-op when already IDLE. Status becomes IDLE before teardown, then the timer, the lib link
	// and the tunnel are closed in that order. p2p_status is left as it is.
	public void stop_connect() {
		if (status == IDLE)
			return;
		status = IDLE;

		closeMonitorTask();
		close_camera_connect();
		closeP2pConnect();
	}

	private void close_camera_connect() {
		// Skipped when camera_status is already STOP, so after a reported disconnect lib is not
		// stopped again. Each stream is stopped before lib.stop.
		if (camera_status != STOP && lib != null) {
			lib.stop_video();
			lib.stop_audio();
			lib.stop_record();
			lib.stop_talk();
			lib.stop();
		}
	}

	// Also discards any P2P result the monitor has not yet handled. Callers set p2p_status
	// themselves.
	private void closeP2pConnect() {
		if (p2p_status != STOP) {
			P2PLibWrapper.sharedInstance().closeP2P(p2pId);
			wait_p2p_ret = IDLE;
			p2p_ret = -1;
		}
	}

	private void closeMonitorTask() {
		if (statusMonitorTask != null) {
			statusMonitorTask.cancel();
		}
		if (statusMonitorTimer != null) {
			statusMonitorTimer.cancel();
		}
	}

	public void start_play_video() {
		if (lib != null) {
			lib.play_video();
		}
	}

	public void stop_play_video() {
		if (lib != null) {
			lib.stop_video();
		}
	}

	// The playback thread is created only when audioStatusChangedCallback later reports PLAYING.
	public void start_play_audio() {
		if (lib != null) {
			lib.play_audio();
		}
	}

	private AudioThread audioThread = null;

	// Queues the whole array. A chunk is dropped when no thread exists or when the queue stays
	// full for 1 ms.
	public void audioDataCallback(byte[] data, int len) {
		if (audioThread != null) {
			try {
				audioThread.audioData.offer(data, 1, TimeUnit.MILLISECONDS);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	public void stop_play_audio() {
		if (lib != null) {
			lib.stop_audio();
		}
	}

	public void start_speak() {
		if (lib != null) {
			lib.start_talk();
		}
	}

	public void stop_speak() {
		if (lib != null) {
			lib.stop_talk();
		}
	}

	// Requires camera_status CONNECTED and a lib. Otherwise it returns ERROR_BAD_STATUS without
	// sending anything.
	public int ptz_control(int cmd) {

		if (camera_status != Ipcamera.CONNECTED || lib == null) {
			return Ipcamera.ERROR_BAD_STATUS;
		}

		return lib.ptz_control(cmd);
	}

	// Returns ERROR_OK whether or not lib exists.
	public int set_stream(int value) {
		stream = value;
		if (lib != null) {
			lib.set_resolution(value);
		}
		return ERROR_OK;
	}

	// Frames are decoded only while a surface is attached. Frames arriving without a surface are
	// dropped, and a pending snapshot keeps waiting. A null decode result is skipped.
	public void videoDataCallback(byte[] data) {
		if (surface != null) {
			videoFrames++;
			Bitmap b = BitmapFactory.decodeByteArray(data, 0, data.length);

			// surface is checked again because detachSurfaceView may clear it during decoding.
			if (b != null && surface != null) {
				surface.setBitmap(b);
			}

			// A pending snapshot is saved from the next frame that decodes. The flag is cleared
			// first, so exactly one file is written per request.
			if (isSnapshoting && b != null) {
				isSnapshoting = false;

				CamUtils.savePicture(b, id, CamUtils.curTimeToFileName(".jpg"));

			}
		}
	}

	// Type codes 1, 2 and 3 map to brightness, contrast and mode. Resolution and flip use
	// ConstantValue codes. Every type, even an unknown one, is forwarded to the listener.
	public void cameraParamsChangedNotify(int type, int value) {
		switch (type) {
		case ConstantValue.OP_CMD_RESOLUTION:
			this.stream = value;
			break;
		case 1:
			this.brightness = value;
			break;
		case 2:
			this.contrast = value;
			break;
		case 3:
			this.mode = value;
			break;
		case ConstantValue.OP_CMD_FLIP:
			this.flip = value;
			break;
		default:
			break;
		}
		msgSend(Ipcamera.CAMERA_PARAMS_CHANGE_NOTIFY, type, value);
	}

	// The listener is notified before speak_status changes, so reading the field from the listener
	// gives the previous value.
	public void speakStatusChangedCallback(int status, int error) {
		System.out.println("speakStatusChangedCallback is " + status + "error is " + error);
		msgSend(Ipcamera.SPEAK_STATUS_CHANGED, status, error);
		speak_status = status;

	}

	// Example: a result of 1 sets record_status to PLAYING, while 0 or -3 sets it to STOP. The raw
	// result is forwarded.
	public void recordResultCallback(int result) {
		System.out.println("recordResultCallback -> " + result);
		if (result > 0) {
			record_status = Ipcamera.PLAYING;
		} else {
			record_status = Ipcamera.STOP;
		}
		msgSend(Ipcamera.RECORD_STATUS_CHANGE, result);
	}

	public void setParamsResultCallback(int result) {
		System.out.println("setParamsResultCallback -> " + result);
		msgSend(Ipcamera.SET_PARAMETERS_RESULT, result);

	}

	public void ptzControlResultCallback(int result) {
		System.out.println("ptzControlResultCallback -> " + result);
		msgSend(Ipcamera.PTZ_CONTROL_RESULT, result);

	}

	// Requires video PLAYING and no recording. record_status is set before lib answers, and
	// recordResultCallback later sets it to the outcome.
	public int start_record(int srcWidth, int srcHeight, String filename) {

		if ((video_status != Ipcamera.PLAYING) || (record_status != Ipcamera.STOP)) {
			return Ipcamera.ERROR_BAD_STATUS;
		}

		record_status = Ipcamera.PLAYING;

		return lib.start_record(filename, srcWidth, srcHeight);

	}

	// Returns ERROR_BAD_STATUS when video is not playing or no recording is marked.
	public int stop_record() {
		if ((video_status != Ipcamera.PLAYING) || (record_status == Ipcamera.STOP)) {
			return Ipcamera.ERROR_BAD_STATUS;
		}
		record_status = Ipcamera.STOP;

		if (lib != null)
			lib.stop_record();

		return Ipcamera.ERROR_OK;

	}

	// Only sets the flag and returns ERROR_OK. The file is written later, from the next decoded
	// frame while a surface is attached.
	public int snapshot() {

		if ((camera_status != Ipcamera.CONNECTED) || (video_status != Ipcamera.PLAYING)) {
			return Ipcamera.ERROR_BAD_STATUS;
		}
		isSnapshoting = true;

		return Ipcamera.ERROR_OK;

	}

	// Class-level lock, so search result deliveries to the delegate run one at a time.
	public static synchronized void searchResultCallback(int cmd, CamSearchedInfo info) {
		searchedCamChange(cmd, info);
	}

	// Only one search may run at a time. The task first runs after 5 s and then every 5 s.
	// isSearching is cleared only by stopSearch, which a failed start also calls.
	public static int startSearch(int timeout) {

		int ret = 0;

		if (isSearching) {
			ret = ERROR_BAD_STATUS;
		} else {

			isSearching = true;

			searchTimer = new Timer();
			searchTask = new CameraSearchTask(timeout);
			// The task's init result decides whether the timer is scheduled. A failure goes
			// through stopSearch, which clears isSearching.
			ret = searchTask.init();
			if (ret == ERROR_OK) {
				searchTimer.schedule(searchTask, 5000, 5000);
				ret = ERROR_OK;
			} else {
				stopSearch();
			}

		}

		return ret;
	}

	// Works with no search running as well; it then only clears the flag.
	public static int stopSearch() {

		if (searchTask != null) {
			searchTask.cancel();
		}
		if (searchTimer != null) {
			searchTimer.cancel();
		}
		isSearching = false;

		return ERROR_OK;
	}

	// cmd 0 means appeared, 1 disappeared and 2 modified. Other values are ignored. delegate must
	// be set.
	public static void searchedCamChange(int cmd, CamSearchedInfo info) {
		switch (cmd) {
		case 0:
			delegate.cameraAppeared(info);
			break;
		case 1:
			delegate.cameraDisappeared(info);
			break;
		case 2:
			delegate.cameraModified(info);
			break;
		default:
			break;
		}

	}

	// As with speak status, the listener runs before video_status is updated.
	public void videoStatusChangedCallback(int status, int error) {
		System.out.println("videoStatusChangedCallback is " + status + "error is " + error);

		msgSend(Ipcamera.VIDEO_STATUS_CHANGED, status, error);
		video_status = status;

	}

	// audio_status is updated before the listener runs. STOP stops the playback thread and waits
	// for it to release the track. PLAYING starts a new playback thread, or leaves none if the
	// AudioTrack cannot be created.
	public void audioStatusChangedCallback(int status, int error) {
		System.out.println("audioStatusChangedCallback is " + status + "error is " + error);
		audio_status = status;

		msgSend(Ipcamera.AUDIO_STATUS_CHANGED, status, error);

		if (status == Ipcamera.STOP) {

			if (audioThread != null) {
				audioThread.deinit();

				try {
					// The join returns once run leaves its loop, which takes at most about one 20
					// ms poll plus any write in progress.
					audioThread.join();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				audioThread = null;
			}

		} else if (status == Ipcamera.PLAYING) {

			audioThread = new AudioThread();

			if (audioThread.init()) {
				audioThread.start();
			} else {
				audioThread = null;
			}
		}

	}

	// One result is stored as alarm_status and sent under two message codes: the result first,
	// then the change.
	public void monitorStatusResultCallback(int result) {
		this.alarm_status = result;

		msgSend(Ipcamera.MONITORED_STATUS_RESULT, result);
		msgSend(Ipcamera.MONITORED_STATUS_CHANGED, result);

		System.out.println("monitorStatusResultCallback -> " + result);

	}

	// The listener is called directly on the calling thread, not through a Handler. The result
	// goes in arg1.
	private void msgSend(int msg, int result) {
		// read once: detachListener may clear the field from another thread
		CamMsgListener l = listener;
		if (l != null) {
			Message m = new Message();
			m.what = msg;
			m.arg1 = result;
			l.cameraMsg(m);
		}

	}

	// Status goes in arg1 and the error in arg2.
	private void msgSend(int msg, int status, int error) {

		CamMsgListener l = listener;
		if (l != null) {
			Message m = new Message();
			m.what = msg;
			m.arg1 = status;
			m.arg2 = error;
			l.cameraMsg(m);
		}

	}

	// The length goes in arg1 and the buffer in obj.
	private void msgSend(int msg, int len, byte[] data) {

		CamMsgListener l = listener;
		if (l != null) {
			Message m = new Message();
			m.what = msg;
			m.arg1 = len;
			m.obj = data;
			l.cameraMsg(m);
		}

	}

	// Consumer half of audio playback: library callbacks offer chunks, and this thread polls them
	// and writes them to a streaming AudioTrack at 8000 Hz, mono, 16-bit PCM.
	class AudioThread extends Thread {

		/**
		 * Holds up to 20 chunks. The fairness flag makes waiting threads take turns in arrival
		 * order.
		 */
		ArrayBlockingQueue<byte[]> audioData = new ArrayBlockingQueue<byte[]>(20, true);
		private boolean isPlaying = false;
		/**
		 * Poll wait in milliseconds, so the loop checks isPlaying at least this often when no data
		 * arrives.
		 */
		private final int TIMEOUT = 20;
		private final int SAMPLERATE = 8000;
		private AudioTrack track;

		/**
		 * Must succeed before start. It uses the minimum buffer size and starts playback at once,
		 * so written data plays without delay. On an exception it returns false and the caller
		 * discards the thread.
		 */
		public boolean init() {
			try {

				int bufferSize = AudioTrack.getMinBufferSize(SAMPLERATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);

				track = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,
						AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize,
						AudioTrack.MODE_STREAM);

				track.play();

			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			isPlaying = true;

			return true;

		}

		/**
		 * Drops queued audio and ends the loop. The track is stopped and released by run itself.
		 */
		public void deinit() {
			audioData.clear();

			this.isPlaying = false;
		}

		@Override
		public void run() {
			while (this.isPlaying) {
				byte[] data = null;
				try {
					data = audioData.poll(TIMEOUT, TimeUnit.MILLISECONDS);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (data != null) {
					// In MODE_STREAM this write blocks until the track has accepted the data.
					track.write(data, 0, data.length);
				}

			}

			// Stop and release happen on this thread after the last write, once the loop has
			// ended.
			track.stop();
			track.release();
			track = null;

		}

	}
}
