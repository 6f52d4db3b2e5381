/*
 * Wraps one camera-library Ipcamera object and adds connection control, video start and stop, and
 * HTTP CGI requests that read and write the camera's settings. The library reports connection and
 * video events through cameraMsg, which moves each event onto the main activity's UI thread. When
 * the selected camera connects, video restarts and refreshDataFromCamera starts a polling loop.
 * Each poll requests status and settings, and the replies come back through the
 * UrlRetrieveTaskInterface callbacks, matched by an id string, parsed with regular expressions
 * into fields and passed on to listeners. Every write sets cameraUpdateBusy and pauses polling
 * until its reply arrives or a 5 s timer runs out, so an older reply cannot overwrite the value
 * just set. The listener list is static, so all Camera instances share it.
 */
package com.fenroro.myivsion;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorvivel.camlib.CamMsgListener;
import com.dorvivel.camlib.CamSearchedInfo;
import com.dorvivel.camlib.Ipcamera;
import com.dorvivel.utils.CamUtils;
import com.dorvivel.view.MySurfaceView3;
import com.fenroro.myivsion.setupwizard.CameraViewDelegate;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import junit.framework.Assert;

// * Encapsulates various facets of a camera that require similar handling
// * in different areas of the app.
public class Camera implements CamMsgListener, UrlRetrieveTaskInterface
{
    /**
     * Timeout in milliseconds that open_control_url passes as a string to UrlRetrieveTask.execute
     * for every CGI request built through getBaseUrl.
     */
    private static final int URL_RETRIEVE_TIMEOUT               = 10000;
    /**
     * Reconnect interval handed to start_connect by both connectLocally and connectViaCloud.
     */
    public static final int RECONNECT_INTERVAL                  = 5000;
    /**
     * Delay in ms after moveStop before moveTimedOut sends the stop command again, unless a new
     * move cancels the timer first.
     */
    private static final int MOVE_TIMEOUT                       = 200;
    /**
     * Used both as the poll delay and as the amount retrieveData adds to cumulativeRetrievalTime
     * on each poll.
     */
    private static final int RETRIEVE_STATUS_INTERVAL           = 3000;
    /**
     * Equal to RETRIEVE_STATUS_INTERVAL, so on every poll the sum reaches the threshold (0 + 3000
     * >= 3000) and the three slower requests are sent every time. Raising this to 9000 would send
     * them on every third poll.
     */
    private static final int RETRIEVE_OTHER_DATA_INTERVAL       = 3000;
    /**
     * If no get_params reply arrives within this many ms after refreshDataFromCamera,
     * adminAccountDetectionTimeout clears adminAccountDetected.
     */
    private static final int RESET_ADMIN_ACCOUNT_DELAY          = 3000;
  
    /**
     * The PTZ and PAN/TILT codes are sent as the command value of decoder_control.cgi.
     * decoder_control builds the reply id "camera_control.cgi:" plus the code, and
     * urlRetrievedSuccessfully matches those ids.
     */
    private static final int CALROMEX_PTZ_RIGHT_UP                = 90;
    private static final int CALROMEX_PTZ_RIGHT_DOWN              = 92;
    private static final int CALROMEX_PTZ_LEFT_UP                 = 91;
    private static final int CALROMEX_PTZ_LEFT_DOWN               = 93;
    private static final int CALROMEX_PAN_RIGHT                   = 4;
    private static final int CALROMEX_PAN_LEFT                    = 6;
    private static final int CALROMEX_TILT_UP                     = 0;
    private static final int CALROMEX_TILT_DOWN                   = 2;
    private static final int CALROMEX_PTZ_STOP                    = 1;
    /**
     * The CMD_SET_* values go out as the param of camera_control.cgi, which gives the reply id
     * "camera_control.cgi(param)". Only ids (1) and (2) are matched to end an update, so the end
     * of a resolution write (param 0) is reached only through the CAMERA_UPDATE_TIMEOUT timer.
     */
    private static final int CALROMEX_CMD_SET_RESOLUTION          = 0;
    private static final int CALROMEX_CMD_SET_BRIGHTNESS          = 1;
    private static final int CALROMEX_CMD_SET_CONTRAST            = 2;
    private static final int CALROMEX_CMD_SET_FLICKER             = 3;
    private static final int CALROMEX_CMD_SET_MIRROR              = 5;
    private static final int CALROMEX_CMD_ZOOM_NEAR_START         = 16;
    private static final int CALROMEX_CMD_ZOOM_NEAR_STOP          = 17;
    private static final int CALROMEX_CMD_ZOOM_FAR_START          = 18;
    private static final int CALROMEX_CMD_ZOOM_FAR_STOP           = 19;
    private static final int CALROMEX_CMD_VPATROL_START           = 26;
    private static final int CALROMEX_CMD_VPATROL_STOP            = 27;
    private static final int CALROMEX_CMD_HPATROL_START           = 28;
    private static final int CALROMEX_CMD_HPATROL_STOP            = 29;
    private static final int CALROMEX_CMD_IRLEDS_ON               = 95;
    private static final int CALROMEX_CMD_IRLEDS_OFF              = 94;
    private static final int CALROMEX_CMD_OUTPUT_LOW              = 95;
    private static final int CALROMEX_CMD_OUTPUT_HIGH             = 94;
    private static final int CALROMEX_CMD_HOME                    = 25;

    /**
     * Value sent and parsed for resolution. resolutionIsHigh matches only the 640x480 value, so 8,
     * 2 or any other parsed number counts as low.
     */
    private static final int CALROMEX_PARAM_RESOLUTION_640X480    = 32;
    private static final int CALROMEX_PARAM_RESOLUTION_320X240    = 8;
    private static final int CALROMEX_PARAM_RESOLUTION_160X120    = 2;
  
    /**
     * The wrapped library object, shared with the library, which also writes its status fields.
     * The constructor rejects null.
     */
    private Ipcamera ipcamera;
    private static final String TAG = "Camera";
    
    public Camera(Ipcamera ipcam)
    {
        // Assert throws an AssertionFailedError on null, so a Camera can never wrap a missing
        // Ipcamera.
        Assert.assertNotNull(ipcam);
        ipcamera = ipcam;
    }
    
    public Ipcamera getIpcamera()
    {
        return ipcamera;
    }
    
    public String getCameraName()
    {
        Assert.assertNotNull(ipcamera);
        return ipcamera.alias;
    }
    
    public String getMacAddress()
    {
        Assert.assertNotNull(ipcamera);
        // The camera's id field serves as its MAC address. The connect methods require it to be
        // non-empty, and updateWithCameraSearchInfo uses it to match search results.
        return ipcamera.id;
    }
    
    public String getHostName()
    {
        Assert.assertNotNull(ipcamera);
        return ipcamera.host;
    }
    
    public int getPortNumber()
    {
        Assert.assertNotNull(ipcamera);
        return ipcamera.port;
    }
    
    public String getUserName()
    {
        Assert.assertNotNull(ipcamera);
        return ipcamera.user;
    }
    
    public String getPassword()
    {
        Assert.assertNotNull(ipcamera);
        return ipcamera.pwd;
    }
    
    public String getCloudId()
    {
        Assert.assertNotNull(ipcamera);
        // The p2p id must be non-empty before either connect method does anything.
        return ipcamera.p2pId;
    }
    
    public void setCameraName(String cameraName)
    {
        Assert.assertNotNull(ipcamera);
        // The alias is written directly to the field, while user and password go through the
        // library's setters.
        ipcamera.alias = cameraName;
    }
    
    public void setUserName(String userName)
    {
        Assert.assertNotNull(ipcamera);
        ipcamera.setUser(userName);
    }
    
    public void setPassword(String password)
    {
        Assert.assertNotNull(ipcamera);
        ipcamera.setPwd(password);
    }

    // Listeners
    
    private static List<CameraControlPageDelegate> cameraListeners
        = Collections.synchronizedList(new ArrayList<CameraControlPageDelegate>());
    
    /**
     * Checks identity (==) rather than equals, so the same listener object is added only once.
     * Because the list is static, a listener added through any Camera is notified about every
     * Camera.
     */
    public void addListener(CameraControlPageDelegate listener)
    {
		boolean alreadyExists = false;
		
		// Each get is synchronized on its own, but the whole scan-then-add sequence runs without
		// one lock around it.
		for (int i=0; i<cameraListeners.size(); i++)
		{
			CameraControlPageDelegate curListener = cameraListeners.get(i);
			if (curListener == listener)
			{
				alreadyExists = true;
				break;
			}
		}
		
        if ( alreadyExists == false )
        {
            cameraListeners.add(listener);
        }
    }
    
    public void removeListener(CameraControlPageDelegate listener)
    {
        // List.remove(Object) removes the first entry that is equal to the listener, and does
        // nothing if it is absent.
        cameraListeners.remove(listener);
    }
    
    public void removeAllListeners()
    {
        // Clears the shared static list, so listeners registered through every Camera instance are
        // dropped.
        cameraListeners.clear();
    }
    
    // Notify listeners that the parameters that affect the image
    // have changed.
    
    public void notifyImageParametersChanged()
    {
        // Iterates by index and skips null entries. Each listener receives this Camera as the
        // argument, so it can tell which camera changed.
        for (int i=0; i<cameraListeners.size(); i++)
        {
	        CameraControlPageDelegate cameraControlPageDelegate = cameraListeners.get(i);
	        if (cameraControlPageDelegate != null)
	        {
	            cameraControlPageDelegate.imageParametersChanged(this);
	        }
        }
    }
    
    // Notify listeners that one or more of the camera parameters have
    // changed.
    
    public void notifyCameraParametersChanged()
    {
        for (int i=0; i<cameraListeners.size(); i++)
        {
	        CameraControlPageDelegate cameraControlPageDelegate = cameraListeners.get(i);
	        if (cameraControlPageDelegate != null)
	        {
	            cameraControlPageDelegate.cameraParametersChanged(this);
	        }
        }
    }

    /**
     * Called at the start of both connect methods, before the id check, so listeners hear
     * "connecting" even when the check fails and no connection is attempted.
     */
    public void notifyConnecting()
    {
        for (int i=0; i<cameraListeners.size(); i++)
        {
            CameraControlPageDelegate cameraControlPageDelegate = cameraListeners.get(i);
            if (cameraControlPageDelegate != null)
            {
                cameraControlPageDelegate.cameraConnecting(this);
            }
        }
    }
    
    // Notify the camera view delegate that temperature has changed.
    
    public void notifyTemperature()
    {
        // Goes to the single cameraViewDelegate field, not to the listener list. If no delegate is
        // set, the call does nothing.
        if (cameraViewDelegate != null)
        {
            cameraViewDelegate.temperatureChanged(temperature, this);
        }
    }
    
    // Notify the camera view delegate that a motion or an alarm 
    // has been detected.
    
    public void notifyAlarmDetected()
    {
        if (cameraViewDelegate != null)
        {
            // Passes both the armed flags and the detected flags read by the most recent
            // get_params and get_status replies.
            cameraViewDelegate.alarmDetected(motionArmed,
                    motionDetected,
                    inputArmed,
                    inputAlarmDetected,
                    this);
        }
    }
        
    // Notify interested parties that data retrieval is in progress.
    
    public void notifyRetrievalInProgress()
    {
        // Called by retrieveData at the start of every poll.
        if (cameraViewDelegate != null)
        {
            cameraViewDelegate.retrievalInProgress(this);
        }
    }
  
    // Connects camera but does not start video or audio.
  
    public void connectLocally()
    {
        Log.i(TAG, "connectLocally()");
        
        // Notify others
        notifyConnecting();
        
        // Both the p2p id and the MAC id must be present. Otherwise the method only logs and the
        // camera stays as it was.
        if (ipcamera.p2pId != null && ipcamera.p2pId.length() > 0 && ipcamera.id != null && ipcamera.id.length() > 0)
        {
            // First stop the camera just in case it has been trying to connect before
            ipcamera.stop_connect();

            //注册Listener
            ipcamera.attachListener(this);
            
            // First try local
            ipcamera.lan_status = Ipcamera.NET_LAN;
            // lan_status must be set before start_connect, because that assignment is the only
            // difference between this method and connectViaCloud.
            ipcamera.start_connect(true, RECONNECT_INTERVAL);
        }
        else
        {
            Log.i(TAG, "*** WARNING: Camera " + ipcamera.id +  " has no id or p2p id (1)");
        }
    }
    
    public void connectViaCloud()
    {
        Log.i(TAG, "connectViaCloud()");
        
        // Notify others
        notifyConnecting();
        
        if (ipcamera.p2pId != null && ipcamera.p2pId.length() > 0 && ipcamera.id != null && ipcamera.id.length() > 0)
        {
            // First stop the camera just in case it has been trying to connect before
            ipcamera.stop_connect();
            
            //注册Listener
            ipcamera.attachListener(this);
            
            // Try cloud
            ipcamera.lan_status = Ipcamera.NET_P2P;
            // Same sequence as connectLocally, but the library is told to use P2P mode.
            ipcamera.start_connect(true, RECONNECT_INTERVAL);
        }
        else
        {
            Log.i(TAG, "*** WARNING: Camera " + ipcamera.id +  " has no id or p2p id (2)");
        }
    }
    
    /**
     * Cancels the move and poll timers first, so no stop command or status request fires after the
     * connection is stopped.
     */
    public void disconnect()
    {
        Log.i(TAG, "disconnect()");
        
        cancelMoveTimer();
        cancelRetrieveDataTimer();
        ipcamera.stop_connect();
        
        // When a listener is attached, a DISCONNECTED status message is built and delivered by
        // hand. If that listener is this Camera, cameraMsg then runs stopVideo on the UI thread.
        if (ipcamera.listener != null)
        {
            Message msg = new Message();
            msg.what = Ipcamera.CAMERA_STATUS_CHANGED;
            msg.arg1 = Ipcamera.DISCONNECTED;
            
            //设置当前摄像机状态
            ipcamera.camera_status = Ipcamera.DISCONNECTED;
            // Delivered before detachListener, so the listener still receives the final status.
            ipcamera.listener.cameraMsg(msg);
            ipcamera.detachListener();            
        }
    }
    
    /**
     * Remembered so that cameraMsg can restart video on the same surface when the connection comes
     * back.
     */
    private MySurfaceView3 videoSurface;
    
    /**
     * If video is already showing, this only refreshes data. isShowing does not become true here
     * but later, when the library reports PLAYING through cameraMsg.
     */
    public void startVideo(MySurfaceView3 surface)
    {
      Log.i(TAG, "startVideo()");
      if( !isShowing )
      {    
          videoSurface = surface;
          
          // Bit 0 of group decides whether video may start: group 5 gives 5 & 1 = 1 and playback
          // starts, while group 4 gives 0 and the method only logs. The surface is remembered in
          // either case.
          if( (ipcamera.group & 1) == 0 )
          {
            Log.i(TAG, "Could not start video for camera " + getMacAddress());
          }
          else
          {
              if (ipcamera != null)
              {
                  ipcamera.attachSurfaceView(surface);
                  ipcamera.start_play_video();
              }
          }
      }
      else
      {
          refreshDataFromCamera();
      }
    }
    
    boolean isListening = false;
    boolean isSpeaking = false;
    /**
     * Set true only by the VIDEO_STATUS_CHANGED handler in cameraMsg, and cleared by stopVideo.
     */
    boolean isShowing = false;
    boolean isRecording = false;
    
    /**
     * Detaches the surface first, then stops only the streams whose flags are set. isShowing is
     * cleared even when ipcamera is null.
     */
    public void stopVideo()
    {
        Log.i(TAG, "stopVideo()");
        
        if (ipcamera != null)
        {
            ipcamera.detachSurfaceView();

            if (isRecording)
            {
            }
            
            if (isShowing)
            {
                ipcamera.stop_play_video();
            }
            
            if (isListening)
            {
                ipcamera.stop_play_audio();
            }
        }
        
        isShowing = false;
    }
    
    /**
     * The library may call this from its own thread. Running the body through runOnUiThread keeps
     * field updates, Handler use and delegate calls on the main thread, which the Handler fields
     * expect if the Camera was built there.
     */
    @Override
    public void cameraMsg(final Message msg)
    {
        Helper.sharedInstance().getMainActivity().runOnUiThread(new Runnable()
        {
            public void run()
            {
                switch (msg.what)
                {
                case Ipcamera.CAMERA_STATUS_CHANGED: // Connection status
                
                    // Only the camera that CameraManager reports as selected restarts video and
                    // polling on connect. Other cameras stay connected without polling.
                    if (msg.arg1 == Ipcamera.CONNECTED)
                    {
                        if ((ipcamera.id==CameraManager.sharedInstance().selectedCamera().getMacAddress()))
                        {
                            if (videoSurface != null)
                            {
                                startVideo(videoSurface);
                            }
                            
                            // Reset brightness and contrast and retrieve the values
                            // the camera has in order to keep our state in sync.
                            
                            brightness = 0;
                            // Zeroing these makes increase/decrease start from 0 until the next
                            // get_camera_params reply replaces them with the camera's real values.
                            contrast = 0;
                            // Starts the poll loop, which then reschedules itself every
                            // RETRIEVE_STATUS_INTERVAL ms.
                            refreshDataFromCamera();
                        }
                    }
                    else if (msg.arg1 == Ipcamera.P2P_CONFAIL || msg.arg1 == Ipcamera.CONFAIL || msg.arg1 == Ipcamera.DISCONNECTED)
                    {
                      Log.i(TAG, "Could not connect to camera or camera got disconnected" + getMacAddress());//不能连接或已断开
                      // Connection failure, P2P failure and disconnection are all handled alike,
                      // by stopping video.
                      stopVideo();
                    }
                    break;
                    
                case Ipcamera.VIDEO_STATUS_CHANGED:
                    
                    if (ipcamera.video_status == Ipcamera.PLAYING)
                    {
                      // Besides setting isShowing, a second refresh is posted 2000 ms later with a
                      // new Handler on the UI thread. It restarts the poll loop and resets the
                      // values used to detect changes.
                      isShowing = true;
                      // Refresh the camera data two seconds after the video started
                      final Handler refreshHandler = new Handler();
                      final Runnable refreshRunnable = new Runnable()
                        {
                            public void run()
                            {
                                refreshDataFromCamera();
                            }
                        };
                        refreshHandler.postDelayed(refreshRunnable, 2000);
                    }
                    break;
                    
                case Ipcamera.CAMERA_PARAMS_CHANGE_NOTIFY:
                    if (msg != null)
                    {
                        // Passes arg1 as the parameter type and arg2 as its value.
                        // handleCameraParamsChange currently returns without acting for every
                        // type.
                        handleCameraParamsChange(msg.arg1, msg.arg2);
                    }
                    break;
                
                case Ipcamera.MONITORED_STATUS_CHANGED:
                    {
                        String name = ipcamera.host;
                    }
                    break;
                }
            }
        });
    }
    
    // When searching for cameras (either via discovery or via wifi) some new data is contained
    // within the camera search info.
    
    public void updateWithCameraSearchInfo(CamSearchedInfo camSearchedInfo)
    {
        Log.i(TAG, "updateWithCameraSearchInfo()");
        
        // Check that the mac address is valid (sanity check)
        if (camSearchedInfo.id.equals(ipcamera.id))
        {
            ipcamera.setHost(camSearchedInfo.currect_ip);
            ipcamera.setPort(camSearchedInfo.port);
            ipcamera.mode = camSearchedInfo.id_type;
            ipcamera.ssl = camSearchedInfo.https_flag;
            ipcamera.wifi_info = camSearchedInfo;
            ipcamera.lan_status = Ipcamera.NET_LAN;
        }
        else
        {
            Log.i(TAG, "WARNING: Camera not updated with search info");
        }
    }
    
    /**
     * MAC read from get_status replies, kept apart from macAddress, which comes from get_params.
     */
    private String macAddressFromCamera;

    // Last LAN address the search reported; CameraManager compares it with the next one.
    public String previousIp = "";
    
    /**
     * Must be set before startValidateCamera, because every validation callback asserts it is
     * non-null.
     */
    public CameraValidationInterface cameraValidationDelegate;
    public CameraViewDelegate cameraViewDelegate;

    /**
     * Dispatches on the id given to UrlRetrieveTask. A colon in the id ("camera_control.cgi:N")
     * marks a decoder_control move, parentheses ("camera_control.cgi(N)") mark a camera_control
     * write, and a plain file name marks a read.
     */
    @Override
    public void urlRetrievedSuccessfully(String id, String url, String resultString)
    {
        // The url carries the password, so only the id is logged
        Log.i(TAG, "urlRetrievedSuccessfully(" + id + ")");
        
        if (id.equals("validateCamera"))
        {
            Assert.assertNotNull(cameraValidationDelegate);
            // The credentials count as valid when the reply contains "var id=", as
            // parseValidateCamera checks.
            if (parseValidateCamera(resultString))
            {
                cameraValidationDelegate.validateCameraSucceeded();
            }
            else
            {
                Log.i(TAG, "urlRetrievedSuccessfully(): Validation failed");
                cameraValidationDelegate.validateCameraFailed();
            }
        }
        else if (id.equals("setCameraName"))
        {
        }
        else if (id.equals("camera_control.cgi:1"))
        {
        }
        else if (id.equals("camera_control.cgi:6"))
        {
            // The camera acknowledged a pan or tilt move, so moveStop will send a stop. A move
            // acknowledged after moveStop sets the flag again, and the MOVE_TIMEOUT timer then
            // sends stop anyway.
            isMoving = true;
        }
        else if (id.equals("camera_control.cgi:4"))
        {
            isMoving = true;
        }
        else if (id.equals("camera_control.cgi:0"))
        {
            isMoving = true;
        }
        else if (id.equals("camera_control.cgi:2"))
        {
            isMoving = true;
        }
        else if (id.equals("get_camera_params.cgi"))
        {
            Log.i(TAG, "get_camera_params.cgi received");
            
            // Skipped while a write is in progress, so a reply fetched before the write cannot
            // overwrite the value just set locally.
            if (cameraUpdateBusy == false)
            {
                // The patterns limit each field: flip is one digit from 0 to 3 (bit 0 flipped, bit
                // 1 mirrored), contrast is one digit, and brightness is up to three digits.
                mirrorFlip = Helper.parseInt(resultString, ".*var flip=([0-3]{1});.*");
                resolution = Helper.parseInt(resultString, ".*var resolution=([0-9]{1,2});.*");
                brightness = Helper.parseInt(resultString, ".*var brightness=([0-9]{1,3});.*");
                contrast   = Helper.parseInt(resultString, ".*var contrast=([0-9]{1});.*");
                mode       = Helper.parseInt(resultString, ".*var mode=([0-2]{1});.*");
                
                notifyImageParametersChanged();
            }
        }
        else if (id.equals("get_params.cgi"))
        {
            // Any get_params reply, even one whose contents are ignored while busy, stops the
            // admin timer and sets the flag.
            cancelAdminAccountDetectionTimer();
            adminAccountDetected = true;
            
            // If we're busy updating the camera then we must not
            // parse the contents of this request.
            
            if (cameraUpdateBusy == false)
            {
                // Matches a quoted 12-character alphanumeric id. String patterns use a reluctant
                // group, so a value ends at the first "';".
                macAddress              = Helper.parseString(resultString, ".*var id=[']([0-9A-Za-z]{12})['];.*");
                motionArmed             = Helper.parseBoolean(resultString, ".*var alarm_motion_armed=([0-1]{1});.*");
                motionSensitivity       = Helper.parseInt(resultString, ".*var alarm_motion_sensitivity=([0-9]{1,2});.*");
                motionCompensationEnabled = Helper.parseBoolean(resultString, ".*var alarm_motion_compensation=([0-1]{1});.*");
                // The sound-detection field holds a time. soundDetectionArmed treats any value
                // above 0 as armed, and set_alarm sends the same number back.
                soundDetectTime         = Helper.parseInt(resultString, ".*var alarm_sounddetect_armed=([0-9]+);.*");
                soundDetectionSensitivity = Helper.parseInt(resultString, ".*var alarm_sounddetect_sensitivity=([0-9]{1,2});.*");
                httpNotificationEnabled = Helper.parseBoolean(resultString, ".*var alarm_http=([0-1]{1});.*");
                httpNotificationUrl     = Helper.parseString(resultString, ".*var alarm_http_url=['](.*?)['];.*");
                inputArmed              = Helper.parseBoolean(resultString, ".*var alarm_input_armed=([0-1]{1});.*");
                outputOnAlarm           = Helper.parseBoolean(resultString, ".*var alarm_iolinkage=([0-1]{1});.*");
                mailOnAlarm             = Helper.parseBoolean(resultString, ".*var alarm_mail=([0-1]{1});.*");
                ioInputLevel            = Helper.parseInt(resultString, ".*var alarm_ioin_level=([0-9]{1,2});.*");
                ioOutputLevel           = Helper.parseInt(resultString, ".*var alarm_ioout_level=([0-9]{1,2});.*");
                alarmUploadInterval     = Helper.parseInt(resultString, ".*var alarm_upload_interval=([0-9]+);.*");
                ftpUploadInterval       = Helper.parseInt(resultString, ".*var ftp_upload_interval=([0-9]+);.*");
                mailServerHostname      = Helper.parseString(resultString, ".*var mail_svr=['](.*?)['];.*");
                mailServerPort          = Helper.parseInt(resultString, ".*var mail_port=([0-9]+);.*");
                mailServerUsername      = Helper.parseString(resultString, ".*var mail_user=['](.*?)['];.*");
                mailServerPassword      = Helper.parseString(resultString, ".*var mail_pwd=['](.*?)['];.*");
                mailSender              = Helper.parseString(resultString, ".*var mail_sender=['](.*?)['];.*");
                mailReceiver1           = Helper.parseString(resultString, ".*var mail_receiver1=['](.*?)['];.*");
                mailReceiver2           = Helper.parseString(resultString, ".*var mail_receiver2=['](.*?)['];.*");
                mailReceiver3           = Helper.parseString(resultString, ".*var mail_receiver3=['](.*?)['];.*");
                mailReceiver4           = Helper.parseString(resultString, ".*var mail_receiver4=['](.*?)['];.*");
                useSchedule             = Helper.parseBoolean(resultString, ".*var alarm_schedule_enable=([0-1]{1});.*");
                mailIpAddress           = Helper.parseBoolean(resultString, ".*var mail_inet_ip=([0-1]{1});.*");
                mailTlsType             = Helper.parseInt   (resultString, ".*var mail_tls=([0-9]{1});.*");
                // 21 slots, 3 per day starting with Sunday, at index day * 3 + part. Wednesday
                // part 1 is 3 * 3 + 1 = 10, and set_alarm writes the slots back in the same order.
                alarmSchedule[0]        = parseAlarmSchedule(resultString, "sun", 0);
                alarmSchedule[1]        = parseAlarmSchedule(resultString, "sun", 1);
                alarmSchedule[2]        = parseAlarmSchedule(resultString, "sun", 2);
                alarmSchedule[3]        = parseAlarmSchedule(resultString, "mon", 0);
                alarmSchedule[4]        = parseAlarmSchedule(resultString, "mon", 1);
                alarmSchedule[5]        = parseAlarmSchedule(resultString, "mon", 2);
                alarmSchedule[6]        = parseAlarmSchedule(resultString, "tue", 0);
                alarmSchedule[7]        = parseAlarmSchedule(resultString, "tue", 1);
                alarmSchedule[8]        = parseAlarmSchedule(resultString, "tue", 2);
                alarmSchedule[9]        = parseAlarmSchedule(resultString, "wed", 0);
                alarmSchedule[10]       = parseAlarmSchedule(resultString, "wed", 1);
                alarmSchedule[11]       = parseAlarmSchedule(resultString, "wed", 2);
                alarmSchedule[12]       = parseAlarmSchedule(resultString, "thu", 0);
                alarmSchedule[13]       = parseAlarmSchedule(resultString, "thu", 1);
                alarmSchedule[14]       = parseAlarmSchedule(resultString, "thu", 2);
                alarmSchedule[15]       = parseAlarmSchedule(resultString, "fri", 0);
                alarmSchedule[16]       = parseAlarmSchedule(resultString, "fri", 1);
                alarmSchedule[17]       = parseAlarmSchedule(resultString, "fri", 2);
                alarmSchedule[18]       = parseAlarmSchedule(resultString, "sat", 0);
                alarmSchedule[19]       = parseAlarmSchedule(resultString, "sat", 1);
                alarmSchedule[20]       = parseAlarmSchedule(resultString, "sat", 2);

                // User slots 1 to 8 are stored under Integer keys in three tables that line up by
                // slot number.
                for (int i=1; i<=8; i++)
                {
                    usernames.put(new Integer(i), parseUsername(resultString, i));
                    passwords.put(new Integer(i), parsePassword(resultString, i));
                    privileges.put(new Integer(i), parsePrivileges(resultString, i));
                }
                
                notifyCameraParametersChanged();
            }
        }
        else if (id.equals("get_misc.cgi"))
        {
            // If we're busy updating the camera then we must not
            // parse the contents of this request.
            
            if (cameraUpdateBusy == false)
            {
            }
        }
        else if (id.equals("get_status.cgi"))
        {
            // If we're busy updating the camera then we must not
            // parse the contents of this request.
            
            if (cameraUpdateBusy == false)
            {
                // Status 1 means motion and 2 means input alarm. Status 0, 3 or a missing value
                // clears both flags.
                int alarmStatus = Helper.parseInt(resultString, ".*var alarm_status=([0-3]{1});.*");

                motionDetected = (alarmStatus == 1);
                inputAlarmDetected = (alarmStatus == 2);
                
                // A toast appears only when a flag goes from false to true, and motion takes
                // precedence if both rise together. The delegate, by contrast, is notified on
                // every poll.
                if ((motionDetected) && (previousMotionDetected != motionDetected))
                {
                    CamUtils.showShortToast(Helper.sharedInstance().getContext(), Helper.sharedInstance().getContext().getString(R.string.motion_detected));
                }
                else if ((inputAlarmDetected) && (previousInputAlarmDetected != inputAlarmDetected))
                {
                    CamUtils.showShortToast(Helper.sharedInstance().getContext(), Helper.sharedInstance().getContext().getString(R.string.input_alarm_detected));
                }
                
                notifyAlarmDetected();
                // The previous flags are updated after notifying, so the next poll compares
                // against this one. refreshDataFromCamera resets them to false.
                previousMotionDetected = motionDetected;
                previousInputAlarmDetected = inputAlarmDetected;
                
                // The pattern needs a decimal point, so "var temperature=25.5;" matches and "25"
                // alone does not. After subtracting 4.0, 25.5 is stored as 21.5.
                temperature = Helper.parseFloat(resultString, ".*var temperature=([-]{0,1}[0-9]{1,3}[.][0-9]+);.*");
                temperature -= 4.0f;
                // The delegate hears only changes. Because refreshDataFromCamera sets
                // previousTemperature to -42, the first poll after a refresh reports any other
                // value.
                if (temperature != previousTemperature)
                {
                    notifyTemperature();
                    previousTemperature = temperature;
                }
                
                macAddressFromCamera = Helper.parseString(resultString, ".*var id=[']([0-9A-Za-z]{12})['];.*");
            }
        }
        else if (id.equals("camera_control.cgi(1)"))
        {
            // The replies to brightness, contrast and set_alarm writes end the busy state and
            // resume polling.
            cameraUpdateEnded();
        }
        else if (id.equals("camera_control.cgi(2)"))
        {
            cameraUpdateEnded();
        }
        else if (id.equals("set_alarm.cgi"))
        {
            cameraUpdateEnded();
        }
        else
        {
            // Unmatched ids, such as the reply to a resolution write, are only logged.
            Log.i(TAG, "urlRetrievedSuccessfully(): WARNING: Unknown id '" + id + "'"); 
        }
    }
    
    /**
     * For day "mon" and part 2, the pattern is ".*var alarm_schedule_mon_2=([0-9]{1,2});.*", which
     * reads a one- or two-digit value.
     */
    public int parseAlarmSchedule(String resultString, String day, int part)
    {
        String pattern = ".*var alarm_schedule_" + day + "_" + part + "=([0-9]{1,2});.*";
        return Helper.parseInt (resultString, pattern);
    }
    
    /**
     * Number 3 looks for "var user3_name='...';" and captures the text between the quotes.
     */
    public String parseUsername(String resultString, int number)
    {
        String pattern = ".*var user" + number + "_name=['](.*?)['];.*";
        return Helper.parseString(resultString, pattern);
    }
    
    public String parsePassword(String resultString, int number)
    {
        String pattern = ".*var user" + number + "_pwd=['](.*?)['];.*";
        return Helper.parseString(resultString, pattern);
    }
    
    /**
     * Reads a single-digit privilege and boxes it so it fits the Number-valued table.
     */
    public Number parsePrivileges(String resultString, int number)
    {
        String pattern = ".*var user" + number + "_pri=([0-9]);.*";
        return new Integer(Helper.parseInt(resultString, pattern));
    }

    /**
     * Only a validation request reports this to its delegate. For a write, cameraUpdateBusy stays
     * true until the CAMERA_UPDATE_TIMEOUT timer ends the update.
     */
    @Override
    public void urlRetrievalNoContents(String id, String url)
    {
        // The url carries the password, so only the id is logged
        Log.i(TAG, "urlRetrievalNoContents(" + id + ")");

        if (id.equals("validateCamera"))
        {
            Assert.assertNotNull(cameraValidationDelegate);
            cameraValidationDelegate.validateCameraFailed();
        }
        else
        {
            Log.i(TAG, "urlRetrievalFailedWithStatusCode(): WARNING: setCameraName failed (1) for '" + id + "'");
        }
    }

    /**
     * Handled the same way as an empty reply: validation fails through the delegate, and any other
     * id is only logged.
     */
    @Override
    public void urlRetrievalFailedWithStatusCode(String id, int statusCode)
    {
        Log.i(TAG, "urlRetrievalFailedWithStatusCode(" + id + ", " + statusCode + ")");
        
        if (id.equals("validateCamera"))
        {
            Assert.assertNotNull(cameraValidationDelegate);
            cameraValidationDelegate.validateCameraFailed();
        }
        else
        {
            Log.i(TAG, "urlRetrievalFailedWithStatusCode(): WARNING: setCameraName failed (2) for '" + id + "'");
        }
    }
    
    /**
     * Uses the given host, port and credentials instead of ipcamera's fields, so values not yet
     * stored can be checked. The timeout is in ms, and the reply comes back with the id
     * "validateCamera".
     */
    public void startValidateCamera(String ip,
                                    int port,
                                    String user,
                                    String pwd,
                                    int timeout)
    {
        String url = "http://" + ip + ":" + port + "/get_params.cgi?user=" + encodeParam(user) + "&pwd=" + encodeParam(pwd);
        
        UrlRetrieveTask task = new UrlRetrieveTask(this, "validateCamera");
        task.execute(url, Integer.toString(timeout));
    }

    private boolean parseValidateCamera(String resultString)
    {
        // A null reply fails the assertion. Only the presence of "var id=" matters, not its value.
        Assert.assertNotNull(resultString);
        String expectedSubstring = "var id=";
        int index = resultString.indexOf(expectedSubstring);
        
        return (index >= 0);
    }
    
    /**
     * Does not call cameraUpdateStarted, so polling keeps running during the rename, and a
     * successful reply is ignored.
     */
    public void startSetCameraName(String name, int timeout)
    {
        try
        {
            // URLEncoder.encode throws UnsupportedEncodingException, a subclass of IOException. If
            // that happens, the raw name is used.
            name = URLEncoder.encode(name, "utf-8");
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        String url = "http://" + getHostName() + ":" + getPortNumber() + "/set_alias.cgi?user=" + encodeParam(getUserName()) + "&pwd=" + encodeParam(getPassword()) + "&alias=" + name;
        
        UrlRetrieveTask task = new UrlRetrieveTask(this, "setCameraName");
        task.execute(url, Integer.toString(timeout));
    }
    
    //
    // Misc
    //
    
    private static String encodeParam(String value)
    {
        if (value == null)
        {
            return null;
        }
        try
        {
            return URLEncoder.encode(value, "utf-8");
        } catch (IOException e)
        {
            e.printStackTrace();
            return value;
        }
    }
    

    String getBaseUrl(String fileName, String params)
    {
        String url = "";
        // When the host is empty, the password is left out and only "pwd=" is sent.
        if (getHostName().length() == 0)
        {
            url = "http://" + getHostName() + ":" + getPortNumber() + "/" + fileName + "?user=" + encodeParam(getUserName()) + "&pwd=";
        }
        else
        {
            url = "http://" + getHostName() + ":" + getPortNumber() + "/" + fileName + "?user=" + encodeParam(getUserName()) + "&pwd=" + encodeParam(getPassword());
        }
        
        if (params != null)
        {
            url += "&" + params;
        }
        
        return url;
    }
    

    // Internal method that opens a url.
    private void open_control_url(String url, String id)
    {
        // Each request gets a new task. Its result comes back to this Camera's callbacks under the
        // given id.
        UrlRetrieveTask task = new UrlRetrieveTask(this, id);
        task.execute(url, Integer.toString(URL_RETRIEVE_TIMEOUT));
    }
    
    private void decoder_control(int commandNumber)
    {
        // Command 4 produces "...decoder_control.cgi?user=U&pwd=P&command=4" with the reply id
        // "camera_control.cgi:4".
        String params = "command=" + commandNumber;
        String url = getBaseUrl("decoder_control.cgi", params);
        
        open_control_url(url, "camera_control.cgi:" + commandNumber);
    }
    
    private boolean soundDetectionArmed()
    {
        return (soundDetectTime > 0);
    }
    
    /**
     * These alarm and mail fields hold what the last get_params reply gave. set_alarm sends many
     * of them back, so a write resends the values last read from the camera.
     */
    private String macAddress = "";
    private boolean motionArmed = false;
    private boolean motionCompensationEnabled = false;
    private int motionSensitivity = 0;
    private int soundDetectTime = 0;
    private int soundDetectionSensitivity = 0;
    private int ioInputLevel = 0;
    private int ioOutputLevel = 0;
    private boolean inputArmed = false;
    private boolean motionDetected = false;
    private boolean previousMotionDetected = false;
    private boolean inputAlarmDetected = false;
    private boolean previousInputAlarmDetected = false;
    private boolean outputOnAlarm = false;
    private boolean mailOnAlarm = false;
    private boolean httpNotificationEnabled = false;
    private String httpNotificationUrl = "";
    private int alarmUploadInterval = 0;
    private int ftpUploadInterval = 0;
    private String mailServerHostname = "";
    private int mailServerPort = 0;
    private String mailServerUsername = "";
    private String mailServerPassword = "";
    private String mailSender = "";
    private String mailReceiver1 = "";
    private String mailReceiver2 = "";
    private String mailReceiver3 = "";
    private String mailReceiver4 = "";
    private boolean useSchedule = false;
    private boolean mailIpAddress = false;
    private int mailTlsType = 0;
    
    /**
     * Holds 7 days of 3 schedule values each, filled from get_params and written by set_alarm.
     */
    private int[] alarmSchedule = new int[21];
    
    /**
     * The previous value starts 1 lower than the current one so that the first parsed temperature
     * always counts as a change.
     */
    private float temperature = -42.0f;
    private float previousTemperature = temperature - 1.0f;
    
    
    /**
     * Sends the whole alarm configuration in one request, and its reply id "set_alarm.cgi" ends
     * the busy state. When nothing is armed, the optional settings are sent as zeros; otherwise
     * they are sent as last read.
     */
    private void set_alarm()
    {
        // With motion armed at sensitivity 4 and input off, this gives
        // "motion_armed=1&input_armed=0&motion_sensitivity=4". With motion off, sensitivity is
        // always sent as 5.
        String params = "motion_armed=" + (motionArmed ? 1 : 0) + "&input_armed=" + (inputArmed ? 1 : 0) + "&motion_sensitivity=" + (motionArmed ? motionSensitivity : 5);

        if (!motionArmed && !inputArmed && !soundDetectionArmed())
        {
            params += "&motion_compensation=0&iolinkage=0&mail=0&upload_interval=0&preset=0&http=0&http_url='";
        }
        else
        {
            params += "&motion_compensation=" + (motionCompensationEnabled ? 1 : 0) + "&http=" + (httpNotificationEnabled ? 1 : 0) + "&http_url=" + (httpNotificationEnabled ? encodeParam(httpNotificationUrl) : "");
            params += "&preset=0&iolinkage=0&mail=" + (mailOnAlarm ? 1 : 0) + "&upload_interval=" + alarmUploadInterval + "&ioin_level=" + ioInputLevel + "&ioout_level=" + ioOutputLevel + "&sounddetect_armed=" + soundDetectTime + "&sounddetect_sensitivity=" + soundDetectionSensitivity;
        }
        
        // The enable flag and all 21 schedule values are sent in every case.
        params += "&schedule_enable=" + (useSchedule ? 1 : 0);
        params += "&schedule_sun_0=" + alarmSchedule[0] + "&schedule_sun_1=" + alarmSchedule[1] + "&schedule_sun_2=" + alarmSchedule[2];
        params += "&schedule_mon_0=" + alarmSchedule[3] + "&schedule_mon_1=" + alarmSchedule[4] + "&schedule_mon_2=" + alarmSchedule[5];
        params += "&schedule_tue_0=" + alarmSchedule[6] + "&schedule_tue_1=" + alarmSchedule[7] + "&schedule_tue_2=" + alarmSchedule[8];
        params += "&schedule_wed_0=" + alarmSchedule[9] + "&schedule_wed_1=" + alarmSchedule[10] + "&schedule_wed_2=" + alarmSchedule[11];
        params += "&schedule_thu_0=" + alarmSchedule[12] + "&schedule_thu_1=" + alarmSchedule[13] + "&schedule_thu_2=" + alarmSchedule[14];
        params += "&schedule_fri_0=" + alarmSchedule[15] + "&schedule_fri_1=" + alarmSchedule[16] + "&schedule_fri_2=" + alarmSchedule[17];
        params += "&schedule_sat_0=" + alarmSchedule[18] + "&schedule_sat_1=" + alarmSchedule[19] + "&schedule_sat_2=" + alarmSchedule[20];
        
        String url = getBaseUrl("set_alarm.cgi", params);
        
        open_control_url(url, "set_alarm.cgi");
    }
    
    private void camera_control(int param, int value)
    {
        // Brightness 48 gives "param=1&value=48" with the reply id "camera_control.cgi(1)".
        String params = "param=" + param + "&value=" + value;
        String url = getBaseUrl("camera_control.cgi", params);
        
        open_control_url(url, "camera_control.cgi(" + param + ")");
    }
    
    private void get_params()
    {
        // The file name doubles as the reply id, which urlRetrievedSuccessfully matches exactly.
        String fileName = "get_params.cgi";
        String url = getBaseUrl(fileName, null);
        
        open_control_url(url, fileName);
    }
    
    private void get_camera_params()
    {
        // Its reply fills mirrorFlip, resolution, brightness, contrast and mode.
        String fileName = "get_camera_params.cgi";
        String url = getBaseUrl(fileName, null);
        
        open_control_url(url, fileName);
    }
    
    private void get_misc()
    {
        // A reply is accepted under this id, but it is not parsed.
        String fileName = "get_misc.cgi";
        String url = getBaseUrl(fileName, null);
        
        open_control_url(url, fileName);
    }
    
    private void get_status()
    {
        // Sent on every poll. Its reply updates the alarm flags and the temperature.
        String fileName = "get_status.cgi";
        String url = getBaseUrl(fileName, null);
        
        open_control_url(url, fileName);
    }
    
    private int brightness = 0;
    private int contrast = 0;
    private int mode = 0;
    
    /**
     * Upper limit for the brightness steps and the divisor for getBrightnessPercentage.
     */
    private final int maxBrightness = 255;
    
    /**
     * Bit 0 means flipped and bit 1 means mirrored, so 3 means both. Flipping swaps up and down,
     * and mirroring swaps left and right.
     */
    private int mirrorFlip = 0;
    
    private boolean isFlipped()
    {
        return (mirrorFlip == 1) || (mirrorFlip == 3);
    }
    
    private boolean isMirrored()
    {
        return (mirrorFlip == 2) || (mirrorFlip == 3);
    }
    
    // moveStop() starts a timer; if no new move cancels it within
    // MOVE_TIMEOUT ms, the stop command is sent again.
    
    private Handler moveStopHandler = new Handler();
    /**
     * Posted by moveStop and removed by every move method and by disconnect.
     */
    private Runnable moveStopRunnable = new Runnable()
    {
        public void run()
        {
            moveTimedOut();
        }
    };
    
    private void scheduleMoveTimer()
    {
        // Posts without removing first. moveStop always cancels before calling this, so only one
        // stop timer is pending.
        moveStopHandler.postDelayed(moveStopRunnable, MOVE_TIMEOUT);
    }
    
    private void cancelMoveTimer()
    {
        moveStopHandler.removeCallbacks(moveStopRunnable);
    }
    
    /**
     * Clears isMoving and sends the stop command twice, whether or not a move was acknowledged.
     */
    private void moveTimedOut()
    {
        isMoving = false;
        decoder_control(CALROMEX_PTZ_STOP);
        decoder_control(CALROMEX_PTZ_STOP);
    }
    
    /**
     * Set when the camera acknowledges a pan or tilt command, and cleared by moveStop or
     * moveTimedOut.
     */
    private boolean isMoving = false;
    /**
     * Milliseconds since the slower requests were last sent; reset to 0 each time they go out.
     */
    private int cumulativeRetrievalTime = 0;
    
    private Handler retrieveDataHandler = new Handler();
    private Runnable retrieveDataRunnable = new Runnable()
    {
        public void run()
        {
            retrieveData();
        }
    };
    
    private void scheduleRetrieveDataTimer()
    {
        // Removing first keeps at most one poll pending, even when several calls overlap.
        retrieveDataHandler.removeCallbacks(retrieveDataRunnable);
        retrieveDataHandler.postDelayed(retrieveDataRunnable, RETRIEVE_STATUS_INTERVAL);
    }
    
    private void cancelRetrieveDataTimer()
    {
        retrieveDataHandler.removeCallbacks(retrieveDataRunnable);
    }
    
    /**
     * Sends requests without waiting for earlier replies, then reschedules itself. The loop runs
     * until disconnect or cameraUpdateStarted cancels it.
     */
    private void retrieveData()
    {
        cancelRetrieveDataTimer();
        notifyRetrievalInProgress();
        
        get_status();
        
        Assert.assertTrue(true);
        
        cumulativeRetrievalTime += RETRIEVE_STATUS_INTERVAL;
        if (cumulativeRetrievalTime >= RETRIEVE_OTHER_DATA_INTERVAL)
        {
            get_params();
            get_camera_params();
            get_misc();
            cumulativeRetrievalTime = 0;
        }
        
        scheduleRetrieveDataTimer();
    }
    
    /**
     * True once a get_params reply has arrived since the last refresh. It is cleared when
     * RESET_ADMIN_ACCOUNT_DELAY passes without one.
     */
    private boolean adminAccountDetected = false;
    private Handler adminAccountHandler = new Handler();
    private Runnable adminAccountRunnable = new Runnable()
    {
        public void run()
        {
            adminAccountDetectionTimeout();
        }
    };
    
    private void refreshDataFromCamera()
    {
        // This will retrieve camera parameters such as temperature, brightness, etc.
        // The previous values are reset so that the next results get reported.
        cancelAdminAccountDetectionTimer();
        // The admin timer is armed before the first request goes out, so a quick reply still
        // cancels it.
        scheduleAdminAccountDetectionTimer();
        previousTemperature = -42.0f;
        // Resetting the previous alarm flags means an alarm that is already active shows its toast
        // again on the first poll.
        previousInputAlarmDetected = false;
        previousMotionDetected = false;
        // Polls right away instead of waiting one interval, and restarts the loop.
        retrieveData();
    }
    
    private void scheduleAdminAccountDetectionTimer()
    {
        // Removing first restarts the window, so repeated refreshes never leave two timeouts
        // pending.
        adminAccountHandler.removeCallbacks(adminAccountRunnable);
        adminAccountHandler.postDelayed(adminAccountRunnable, RESET_ADMIN_ACCOUNT_DELAY);
    }
    
    private void cancelAdminAccountDetectionTimer()
    {
        adminAccountHandler.removeCallbacks(adminAccountRunnable);
    }
    
    private void adminAccountDetectionTimeout()
    {
        adminAccountDetected = false;
    }
    
    public void ipAddressChanged()
    {
        // Restarts polling and change detection for this camera whether or not it is the selected
        // one.
        refreshDataFromCamera();
    }
    
    private Handler cameraUpdateHandler = new Handler();
    private Runnable cameraUpdateRunnable = new Runnable()
    {
        public void run()
        {
            cameraUpdateTimeout();
        }
    };
    
    /**
     * Longest time a write keeps polling paused and replies ignored when its reply never arrives.
     */
    private final int CAMERA_UPDATE_TIMEOUT = 5000;
    /**
     * True between cameraUpdateStarted and cameraUpdateEnded. While it is set, read replies are
     * dropped.
     */
    private boolean cameraUpdateBusy = false;
    
    private void scheduleCameraUpdateTimer()
    {
        cameraUpdateHandler.removeCallbacks(cameraUpdateRunnable);
        cameraUpdateHandler.postDelayed(cameraUpdateRunnable, CAMERA_UPDATE_TIMEOUT);
    }
    
    private void cancelCameraUpdateTimer()
    {
        cameraUpdateHandler.removeCallbacks(cameraUpdateRunnable);
    }
    
    /**
     * Every setter calls this before changing its field and sending, so no poll or stale read can
     * interfere.
     */
    private void cameraUpdateStarted()
    {
        cancelRetrieveDataTimer();
        scheduleCameraUpdateTimer();
        cameraUpdateBusy = true;
    }
    
    private void cameraUpdateEnded()
    {
        // Polling resumes after one RETRIEVE_STATUS_INTERVAL, not at once. The next poll then
        // reads back what the camera applied.
        scheduleRetrieveDataTimer();
        cancelCameraUpdateTimer();
        cameraUpdateBusy = false;
    }
    
    private void cameraUpdateTimeout()
    {
        cameraUpdateEnded();
    }

    //
    // Tilt control
    //
    
    public void moveUp()
    {
        // Cancels any pending timed stop, so it cannot interrupt the new move.
        cancelMoveTimer();
        // When the image is flipped, tilt directions are swapped so the picture moves the way the
        // user pressed.
        if (isFlipped())
        {
            decoder_control(CALROMEX_TILT_DOWN);
        }
        else
        {
            decoder_control(CALROMEX_TILT_UP);
        }
    }
    
    public void moveDown()
    {
        cancelMoveTimer();
        if (isFlipped())
        {
            decoder_control(CALROMEX_TILT_UP);
        }
        else
        {
            decoder_control(CALROMEX_TILT_DOWN);
        }
    }
    
    //
    // Pan control
    //
    
    public void moveLeft()
    {
        // When the image is mirrored, pan directions are swapped so the picture moves the way the
        // user pressed.
        cancelMoveTimer();
        if (isMirrored())
        {
            decoder_control(CALROMEX_PAN_RIGHT);
        }
        else
        {
            decoder_control(CALROMEX_PAN_LEFT);
        }
    }
    
    public void moveRight()
    {
        cancelMoveTimer();
        if (isMirrored())
        {
            decoder_control(CALROMEX_PAN_LEFT);
        }
        else
        {
            decoder_control(CALROMEX_PAN_RIGHT);
        }
    }
    
    public void moveStop()
    {
        cancelMoveTimer();
        // A stop goes out only once a move was acknowledged. The timer is armed in any case, so
        // moveTimedOut sends another stop 200 ms later unless a new move cancels it.
        if (isMoving)
        {
            isMoving = false;
            decoder_control(CALROMEX_PTZ_STOP);
        }
        scheduleMoveTimer();
    }
    
    //
    // Brightness
    //
    
    public void increaseBrightness()
    {
        // Brightness = 0-255
        cameraUpdateStarted();
        // Steps of 16, clamped at 255: 250 + 16 = 266 becomes 255, and a decrease then gives 239.
        // After a connect resets brightness to 0, the first increase sends 16.
        brightness += 16;
        if (brightness >= maxBrightness)
        {
            brightness = maxBrightness;
        }
        
        camera_control(CALROMEX_CMD_SET_BRIGHTNESS, brightness);
    }
    
    public void decreaseBrightness()
    {
        // Brightness = 0-255
        cameraUpdateStarted();
        // A decrease from 10 gives -6, which is clamped to 0 before sending.
        brightness -= 16;
        if (brightness <= 0)
        {
            brightness = 0;
        }
        
        camera_control(CALROMEX_CMD_SET_BRIGHTNESS, brightness);
    }
    
    //
    // Contrast
    //
    
    private final int maxContrast = 6;
    
    public void increaseContrast()
    {
        cameraUpdateStarted();
        // Steps of one within 0 to 6, so 6 stays 6 and 0 stays 0.
        contrast++;
        if (contrast >= maxContrast)
        {
            contrast = maxContrast;
        }
        
        camera_control(CALROMEX_CMD_SET_CONTRAST, contrast);
    }
    
    public void decreaseContrast()
    {
        cameraUpdateStarted();
        contrast--;
        if (contrast <= 0)
        {
            contrast = 0;
        }
        
        camera_control(CALROMEX_CMD_SET_CONTRAST, contrast);
    }
    
    //
    // Resolution
    //

    private int resolution = 0;
    
    //
    // User
    //
    
    private Hashtable<Number, String> usernames = new Hashtable<Number, String>();
    private Hashtable<Number, String> passwords = new Hashtable<Number, String>();
    private Hashtable<Number, Number> privileges = new Hashtable<Number, Number>();
    
    //
    // Alarms
    //

    public boolean getMotionDetectionEnabled()
    {
        return motionArmed;
    }
    
    public boolean getMailOnAlarmEnabled()
    {
        return mailOnAlarm;
    }
    
    public boolean getMotionDetected()
    {
        return motionDetected; 
    }
    
    public boolean getInputAlarmArmed()
    {
        return inputArmed;
    }
    
    public boolean getInputAlarmDetected()
    {
        return inputAlarmDetected;
    }
    
    //
    // Camera parameters
    //
    
    public void setMotionDetection(boolean enable)
    {
        // set_alarm sends every alarm field, so the other settings go back to the camera as last
        // read.
        cameraUpdateStarted();
        motionArmed = enable;
        set_alarm();
    }

    public float getTemperature()
    {
        return temperature;
    }

    public int getBrightnessPercentage()
    {
        // Uses integer division: brightness 128 gives 100 * 128 / 255 = 50, and 0 or any negative
        // value gives 0.
        int percentage = 0;
        if (brightness > 0)
        {
            percentage = 100 * brightness / maxBrightness;
        }
        return percentage;
    }
    
    public int getContrastPercentage()
    {
        int percentage = 0;
        if (contrast > 0)
        {
            // Contrast 3 gives 100 * 3 / 6 = 50.
            percentage = 100 * contrast / maxContrast;
        }
        return percentage;
    }
    
    public boolean motionSensitivityIsLow()
    {
        // Values above 6 count as low, below 3 as high, and 3 to 6 as medium. The setters use 9, 4
        // and 0, one in each band.
        return (motionSensitivity > 6);
    }
    
    public boolean motionSensitivityIsMedium()
    {
        return !motionSensitivityIsLow() && !motionSensitivityIsHigh();
    }
    
    public boolean motionSensitivityIsHigh()
    {
        return (motionSensitivity < 3);
    }
    
    public void setMotionSensitivityLow()
    {
        cameraUpdateStarted();
        motionSensitivity = 9;
        set_alarm();
    }
    
    public void setMotionSensitivityMedium()
    {
        cameraUpdateStarted();
        motionSensitivity = 4;
        set_alarm();
    }
    
    public void setMotionSensitivityHigh()
    {
        cameraUpdateStarted();
        motionSensitivity = 0;
        set_alarm();
    }
    
    public boolean resolutionIsHigh()
    {
        return (resolution == CALROMEX_PARAM_RESOLUTION_640X480);
    }
    
    public boolean resolutionIsLow()
    {
        return !resolutionIsHigh();
    }
    
    public void setResolutionLow()
    {
        // Writes go through camera_control with param 0, whose reply id is not matched, so the
        // busy state lasts until CAMERA_UPDATE_TIMEOUT.
        cameraUpdateStarted();
        resolution = CALROMEX_PARAM_RESOLUTION_320X240;
        camera_control(CALROMEX_CMD_SET_RESOLUTION, resolution);
    }
    
    public void setResolutionHigh()
    {
        cameraUpdateStarted();
        resolution = CALROMEX_PARAM_RESOLUTION_640X480;
        camera_control(CALROMEX_CMD_SET_RESOLUTION, resolution);
    }

    public void setMailOnAlarm(boolean enable)
    {
        // Like the other alarm setters, this pauses polling and resends the full alarm
        // configuration.
        cameraUpdateStarted();
        mailOnAlarm = enable;
        set_alarm();
    }
    
    private void handleCameraParamsChange(int paramType, int paramValue)
    {
        // Has only a default case, so every parameter type returns at once.
        switch (paramType)
        {
        default:
            return;
        }
    }
}
