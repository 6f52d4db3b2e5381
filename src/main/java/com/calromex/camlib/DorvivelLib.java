package com.calromex.camlib;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.dorvivel.camlib.AVIGenerator;
import com.dorvivel.camlib.Ipcamera;
import com.dorvivel.internet.CgiNetUtils;
import com.misc.LibcMisc;
import com.misc.NetMisc;
import com.misc.RefInteger;
import com.misc.objc.CFReadStream;
import com.misc.objc.CFRunLoop;
import com.misc.objc.CFRunLoopTimer;
import com.misc.objc.CFStream;
import com.misc.objc.CFStreamClientCallBack;
import com.misc.objc.CFWriteStream;
import com.misc.objc.NSData;
import com.misc.objc.NSDictionary;
import com.misc.objc.NSMutableArray;
import com.misc.objc.NSMutableData;
import com.misc.objc.NSNotificationCenter;
import com.misc.objc.NSRange;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

public class DorvivelLib implements CFStreamClientCallBack, Serializable {
    /**
     * Set by search() to refuse a second search while it stays true; search() itself only flips
     * this flag and returns a status.
     */
    public static boolean searching_flag = false;

    /**
     * Cleared to 0 by handle_search_ended; volatile so a write from the search thread is visible
     * to other threads.
     */
    static volatile int g_searching = 0;
    private static final long serialVersionUID = 1693364472586999561L;
    private static final String TAG = "IpCamera";

    public static final String IPCamera_Image_Notification = "IPCamera_Image_Notification";
    public static final String IPCamera_Audio_Notification = "IPCamera_Audio_Notification";

    public static final String IPCamera_AudioStatusChanged_Notification = "IPCamera_AudioStatusChanged_Notification";
    public static final String IPCamera_VideoStatusChanged_Notification = "IPCamera_VideoStatusChanged_Notification";
    public static final String IPCamera_TalkStatusChanged_Notification = "IPCamera_TalkStatusChanged_Notification";
    public static final String IPCamera_CameraStatusChanged_Notification = "IPCamera_CameraStatusChanged_Notification";
    public static final String IPCamera_CameraParamChanged_Notification = "IPCamera_CameraParamChanged_Notification";
    public static final String IPCamera_AlarmStatusChanged_Notification = "IPCamera_AlarmStatusChanged_Notification";

    public static final String IPCamera_Search_Ended_Notification = "IPCamera_Search_Ended_Notification";

    /**
     * Session states in the order handle_timer and the response parsers walk them. Handler
     * callbacks collapse them to 0 for DISCONNECTED, 1 for DNSRESOLVING and CONNECTING, 2 for
     * LOGINING and VERIFYING, and 3 for CONNECTED.
     */
    public enum CAMERA_STATUS {
        DISCONNECTED, DNSRESOLVING, CONNECTING, LOGINING, VERIFYING, CONNECTED
    }

    public static final String ACTION_CAMERA_EOS = "camera.endofsearch";

    public static final String ACTION_CAMERA_FOUND = "camera.found";

    public static final String EXTRA_CAMERA_ID = "dev_id";
    public static final String EXTRA_CAMERA_IP = "dev_ip";
    public static final String EXTRA_CAMERA_PORT = "dev_port";
    public static final String EXTRA_CAMERA_NUMS = "camera_num";
    /**
     * Not final: SearchThread overwrites it at the end of each search with the number of cameras
     * found, as a string.
     */
    public static String EXTRA_CAMERA_NUMS_745 = "camera_num_745";

    public enum ALARM_STATUS {
        NONE, MOTION_DETECTING, TRIGGER_DETECTING, SOUND_DETECTING, UNKNOWN_ALARM
    }

    public enum CAMERA_ERROR {
        OK, BAD_PARAMS, BAD_STATUS, INTERNAL_ERROR, SOCKET_ERROR, CANT_CONNECT, PEER_CLOSED, UNKNOWN_ERROR, BAD_ID, MAX_SESSION, BAD_AUTH, TIMEOUT, FORBIDDEN, UNSUPPORT
    }

    /**
     * The video, audio and speak callbacks receive the ordinal of the new state: 0 stopped, 1
     * requesting, 2 playing.
     */
    public enum PLAYING_STATUS {
        STOPPED, REQUESTING, PLAYING
    }

    /**
     * ptz_control takes an int that indexes a 53-entry byte table listed in the same order, so a
     * constant's ordinal selects its wire byte.
     */
    public enum PTZ_COMMAND {
        T_UP, T_DOWN, P_LEFT, P_RIGHT, PT_LEFT_UP, PT_RIGHT_UP, PT_LEFT_DOWN, PT_RIGHT_DOWN, PT_CENTER, PT_UP_STOP,
        PT_DOWN_STOP, PT_LEFT_STOP, PT_RIGHT_STOP, P_PATROL, P_PATROL_STOP, T_PATROL, T_PATROL_STOP, ZOOM_WIDE,
        ZOOM_TELE, IO_ON, IO_OFF, PT_SET_RESET1, PT_GO_RESET1, PT_SET_RESET2, PT_GO_RESET2, PT_SET_RESET3,
        PT_GO_RESET3, PT_SET_RESET4, PT_GO_RESET4, PT_SET_RESET5, PT_GO_RESET5, PT_SET_RESET6, PT_GO_RESET6,
        PT_SET_RESET7, PT_GO_RESET7, PT_SET_RESET8, PT_GO_RESET8, PT_SET_RESET9, PT_GO_RESET9, PT_SET_RESET10,
        PT_GO_RESET10, PT_SET_RESET11, PT_GO_RESET11, PT_SET_RESET12, PT_GO_RESET12, PT_SET_RESET13, PT_GO_RESET13,
        PT_SET_RESET14, PT_GO_RESET14, PT_SET_RESET15, PT_GO_RESET15, PT_SET_RESET16, PT_GO_RESET16
    }

    /**
     * Last alarm code from parse_op_alarm_notify: 0 to 3, with any other received code stored as
     * 0.
     */
    int camera_alarm_status;
    public CAMERA_ERROR error;
    /**
     * Integer twin of error that is passed to handler callbacks: -1 unknown, -8 bad id, -10 socket
     * error, -11 peer closed, -12 cannot connect, -13 timeout, -14 bad auth, -15 max session, -18
     * forbidden, -19 unsupported, 0 ok.
     */
    private int _error = 0;
    public CAMERA_STATUS camera_status;
    public PLAYING_STATUS audio_status;
    public PLAYING_STATUS video_status;
    public PLAYING_STATUS talk_status;
    public ALARM_STATUS alarm_status;

    /**
     * True between a successful start() and stop(); it is set before the connection is actually
     * made.
     */
    public boolean started;

    /**
     * Run-loop timer whose callback runs handle_timer; stop() removes it and clears this field.
     */
    CFRunLoopTimer timer;
    /**
     * Resolved camera address, written by DnsResolveThread and polled by handle_timer; it stays
     * null until resolution succeeds.
     */
    InetSocketAddress endpoint = null;
    String identity;
    public String port;
    String host;
    String user;
    String pwd;
    /**
     * Milliseconds kept as a decimal string and parsed with Integer.parseInt wherever it is used;
     * start() rejects values outside 1..65535.
     */
    String audio_buffer_time;
    /**
     * Chooses how DdnsHandler turns host and port into temp_ip and temp_port: 2 reads a location
     * redirect, 1 queries a lookup page, anything else uses them unchanged.
     */
    int host_type;

    /**
     * Address and port produced by DdnsHandler; DnsResolveThread turns them into endpoint.
     */
    String temp_ip;
    String temp_port;

    /**
     * Command channel streams; init_op_stream opens both together and disconnect_op_stream tears
     * both down together.
     */
    CFReadStream op_r_stream;
    CFWriteStream op_w_stream;
    /**
     * Media channel streams, opened by init_av_stream only when a start response carries a link
     * id.
     */
    CFReadStream av_r_stream;
    CFWriteStream av_w_stream;

    /**
     * op_r_data accumulates raw command bytes until parse_op_packet finds a whole packet;
     * op_w_data holds bytes the write stream has not yet accepted.
     */
    NSMutableData op_r_data, op_w_data;
    /**
     * av_w_data queues media output the same way; av_r_data is read only by the parse methods that
     * take a content length.
     */
    NSMutableData av_r_data, av_w_data;

    String name;

    /**
     * ADPCM predictor state carried from block to block. The decode pair is seeded from audio
     * trailers or zeroed by an audio start response; the encode pair is zeroed by a talk start
     * response.
     */
    RefInteger adpcm_decode_sample = new RefInteger(0);
    RefInteger adpcm_decode_index = new RefInteger(0);
    RefInteger adpcm_encode_sample = new RefInteger(0);
    RefInteger adpcm_encode_index = new RefInteger(0);

    float volume;

    int resolution;
    int brightness;
    int contrast;
    /**
     * talk_seq counts outgoing talk packets from 0 after each successful talk start; talk_tick
     * holds the millisecond clock truncated to int.
     */
    int talk_seq;
    int talk_tick;
    int mode;
    int flip;

    private NSMutableArray audio_queue, video_queue;
    /**
     * camera_start_tick and local_start_tick pair one camera tick with one local times() value, so
     * later camera ticks can be shifted onto the local clock; a local_start_tick of 0 means no
     * anchor is set yet.
     */
    private long camera_start_tick;
    private long local_start_tick;

    private Ipcamera handler;
    /**
     * Non-null only while recording; every media path checks it before writing.
     */
    AVIGenerator mAVIRecorder = null;

    /**
     * The microphone thread loops while iscapturing is true; stopCapturing clears the flag and
     * lets that loop end by itself.
     */
    private Thread arthread = null;
    private boolean iscapturing = false;
    
    /**
     * Runs init() first so every status field has its idle value, then overwrites the connection
     * fields; audio_buffer_time is stored as text because start() and the parsers parse it again.
     */
    public DorvivelLib(Ipcamera handler, String id, String name, String host, String port, String user, String pass,
                    int audio_buffer_time) {
        init();
        this.identity = id;
        this.host = host;
        this.port = port;
        this.name = name;
        this.user = user;
        this.pwd = pass;
        this.endpoint = null;
        this.audio_buffer_time = String.valueOf(audio_buffer_time);
        this.handler = handler;
    }

    /**
     * Leaves all connection fields null, so start() returns BAD_PARAMS until the setters fill
     * them.
     */
    public DorvivelLib() {
        init();
    }

    public String getIdentity() {
        return identity;
    }

    public void setIdentity(String identity) {
        this.identity = identity;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public String getPort() {
        return port;
    }

    public void setPort(String port) {
        this.port = port;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public String getAudio_buffer_time() {
        return audio_buffer_time;
    }

    public void setAudio_buffer_time(String audio_buffer_time) {
        this.audio_buffer_time = audio_buffer_time;
    }

    /**
     * Encodes len bytes of 16-bit PCM into 4-bit codes written from encoded_offset, two per output
     * byte with the earlier sample in the high nibble. Each code holds a sign bit (8) and a
     * magnitude 4*delta/step capped at 7; the predictor is then rebuilt from the code exactly as
     * adpcm_decode rebuilds it, so both sides stay in step. Example with sample 0, index 0 and
     * input 20: step 7, code 80/7=11 capped to 7, delta 12, new sample 12, index 8, high nibble 7.
     * refsample and refindex carry the state into the next call.
     */
    protected void adpcm_encode(byte raw[], int len, byte encoded[], int encoded_offset, RefInteger refsample,
                                RefInteger refindex) {
        short pcm[] = LibcMisc.get_short_array(raw, 0);

        int pre_sample = 0, step;
        int delta, code;
        int index = 0;
        // Converts the byte count to a sample count: 640 bytes become 320 samples, which fill 160
        // output bytes.
        len = len >> 1;
        pre_sample = refsample.getValue();
        index = refindex.getValue();

        for (int k = 0; k < len; k++) {
            int cur_sample = pcm[k];

            step = step_table[index];

            int sb = 0;
            delta = cur_sample - pre_sample;
            if (delta < 0) {
                sb = 0x8;
                delta = -delta;
            }
            // Integer division truncates, so a difference smaller than a quarter step encodes as
            // code 0.
            code = 4 * delta / step;
            if (code > 7) {
                code = 7;
            }

            // Rebuilds the difference from the chosen code instead of keeping the true delta, the
            // same arithmetic adpcm_decode uses, so encoder and decoder predictors agree.
            delta = (step * code) / 4 + step / 8;
            if (sb > 0) {
                delta = -delta;
            }
            pre_sample = pre_sample + delta;
            // Clamps to the signed 16-bit range so the predictor stays within what a short can
            // hold.
            if (pre_sample > 32767) {
                pre_sample = 32767;
            } else if (pre_sample < -32768) {
                pre_sample = -32768;
            }

            // Small codes move the index down by one and large ones up by 2 to 8; the clamp keeps
            // it within the 89 entries of step_table.
            index += index_adjust[code];
            if (index < 0) {
                index = 0;
            } else if (index > 88) {
                index = 88;
            }

            // Odd samples OR into the low nibble of the byte their even neighbour started; the
            // even branch assigns, which wipes whatever that byte held before.
            if ((k & 0x1) == 0x1) {
                encoded[encoded_offset + (k >> 1)] |= ((code | sb));
            } else {
                encoded[encoded_offset + (k >> 1)] = (byte) ((code | sb) << 4);
            }
        }
        refsample.setValue(pre_sample);
        refindex.setValue(index);
    }

    /**
     * Expands len ADPCM bytes starting at rawpos into 4*len bytes of little-endian 16-bit PCM,
     * high nibble first, updating the shared predictor the same way adpcm_encode does. For
     * example, 160 input bytes give 320 samples and 640 output bytes, which is why callers size
     * the output at four times the input.
     */
    protected static void adpcm_decode(byte raw[], int rawpos, int len, byte decoded[], RefInteger refsample,
                                       RefInteger refindex) {

        int delta;
        int index = 0;
        len = len << 1;
        int pre_sample = refsample.getValue();
        index = refindex.getValue();

        for (int k = 0; k < len; k++) {
            int code = 0;
            if (1 == (k & 1)) {
                code = raw[rawpos + (k >> 1)] & 0xf;
            } else {
                // The right shift sign-extends bytes at or above 0x80, but only the low four bits
                // are used below, so 0xF3 still yields nibble 0xF.
                code = raw[rawpos + (k >> 1)] >> 4;
            }

            // Bit 8 is the sign; the low three bits are the magnitude that also indexes
            // index_adjust.
            int sb = (code & 8) != 0 ? 1 : 0;
            code = code & 7;

            delta = (step_table[index] * code) / 4 + step_table[index] / 8;
            if (sb > 0) {
                delta = -delta;
            }
            pre_sample += delta;

            if (pre_sample > 32767) {
                pre_sample = 32767;
            } else if (pre_sample < -32768) {
                pre_sample = -32768;
            }

            // The low byte is written first, then the high byte.
            short temp = Integer.valueOf(pre_sample).shortValue();

            decoded[k << 1] = (byte) (temp & 0x00ff);
            decoded[(k << 1) + 1] = (byte) ((temp & 0xff00) >> 8);

            index += index_adjust[code];
            if (index < 0) {
                index = 0;
            }
            if (index > 88) {
                index = 88;
            }
        }
        refsample.setValue(pre_sample);
        refindex.setValue(index);
    }

    /**
     * Validates the timeout and claims searching_flag: BAD_PARAMS below 500, BAD_STATUS when the
     * flag is already set, otherwise OK.
     */
    public static CAMERA_ERROR search(int timeout) {

        CAMERA_ERROR error;

        if (timeout < 500) {
            error = CAMERA_ERROR.BAD_PARAMS;
        } else {
            if (searching_flag) {
                error = CAMERA_ERROR.BAD_STATUS;
            } else {
                searching_flag = true;
                error = CAMERA_ERROR.OK;
            }
        }

        return error;
    }

    /**
     * Posts ACTION_CAMERA_FOUND with the id, address and port keyed by the EXTRA_ constants;
     * SearchThread calls it once per valid reply.
     */
    public static void handle_camera_searched(String dev_id, String dev_ip, String dev_port) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

        Map<String, String> userinfo = new HashMap<String, String>();
        userinfo.put(EXTRA_CAMERA_ID, dev_id);
        userinfo.put(EXTRA_CAMERA_IP, dev_ip);
        userinfo.put(EXTRA_CAMERA_PORT, dev_port);

        nc.postNotification(ACTION_CAMERA_FOUND, null, userinfo);
    }

    /**
     * Posts ACTION_CAMERA_EOS with the count and the error, then clears g_searching.
     */
    public static void handle_search_ended(int cameras_found, CAMERA_ERROR error) {
        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

        Map<String, Object> userinfo = new HashMap<String, Object>();

        userinfo.put(EXTRA_CAMERA_NUMS, cameras_found);
        userinfo.put("error", error);
        nc.postNotification(ACTION_CAMERA_EOS, null, userinfo);
        g_searching = 0;
    }

    /**
     * Nulls the identity fields and puts every status at its idle value; volume starts at 1.0.
     */
    protected void init() {
        identity = null;
        name = null;
        host = null;
        port = null;
        user = null;
        pwd = null;
        audio_buffer_time = null;
        host_type = 0;
        camera_status = CAMERA_STATUS.DISCONNECTED;
        video_status = audio_status = talk_status = PLAYING_STATUS.STOPPED;

        alarm_status = ALARM_STATUS.NONE;

        error = CAMERA_ERROR.OK;

        started = false;
        timer = null;

        volume = 1.0f;

    }

    /**
     * Fails with BAD_PARAMS on any null field, an empty host or user, or a port or buffer time
     * outside 1..65535; a non-numeric port or buffer time makes Integer.parseInt throw instead. It
     * then tears down any earlier session, schedules the timer that drives handle_timer, stamps
     * op_t as the start of the DNS timeout and posts the launch of DnsResolveThread. OK only means
     * the attempt began; progress arrives through status notifications.
     */
    public CAMERA_ERROR start() {
        if (identity == null || name == null || host == null || port == null || user == null || pwd == null
            || audio_buffer_time == null) {
            return CAMERA_ERROR.BAD_PARAMS;
        }

        if (host.equals("") || user.equals("") || Integer.parseInt(port) <= 0 || Integer.parseInt(port) > 65535
            || Integer.parseInt(audio_buffer_time) <= 0 || Integer.parseInt(audio_buffer_time) > 65535) {
            return CAMERA_ERROR.BAD_PARAMS;
        }

        // Clears the old timer and posts a disconnect, so a repeated start does not leave an
        // earlier session's timer running alongside the new one.
        stop();

        timer = CFRunLoopTimer.CFRunLoopTimerCreate(0, 1000, 0, new CFRunLoopTimer.CFRunLoopTimerCallBack() {

            public void timeout(CFRunLoopTimer timer, Object info) {
                DorvivelLib.this.handle_timer();
            }
        }, this);
        // Scheduled on the calling thread's run loop, the same loop the posted tasks below run on.
        CFRunLoopTimer.CFRunLoopAddTimer(CFRunLoop.CFRunLoopGetCurrent(), timer, null);


        this.endpoint = null;

        // handle_timer measures the DNS timeout from this stamp, in seconds.
        op_t = time(null);

        // The resolver runs on its own thread so name lookups and HTTP queries do not block the
        // run loop; handle_timer picks up the resulting endpoint later.
        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                (new DnsResolveThread(DorvivelLib.this)).start();
            }
        });

        started = true;

        return CAMERA_ERROR.OK;

    }
/**
 * Performs the same validation and startup sequence as start().
 */
public CAMERA_ERROR start_sanmao() {
        
        if(identity == null || name == null || host == null || port == null || user == null || pwd == null ||
                               audio_buffer_time == null) {
            return CAMERA_ERROR.BAD_PARAMS;
        }
        
        if(host.equals("") || user.equals("") || Integer.parseInt(port) <= 0 || Integer.parseInt(port) > 65535 || Integer.parseInt(audio_buffer_time) <= 0 || Integer.parseInt(audio_buffer_time) > 65535) {
            return CAMERA_ERROR.BAD_PARAMS;
        }
        
        this.stop();
        
        timer = CFRunLoopTimer.CFRunLoopTimerCreate(0, 1000, 0, new CFRunLoopTimer.CFRunLoopTimerCallBack() {

            @Override
            public void timeout(CFRunLoopTimer timer, Object info) {
                DorvivelLib.this.handle_timer();
            }
        }, this);
        
        CFRunLoopTimer.CFRunLoopAddTimer(CFRunLoop.CFRunLoopGetCurrent(), timer, null);
        
        this.endpoint = null;
        
        this.op_t = time(null);
        
        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            @Override
            public void run() {
                (new DnsResolveThread(DorvivelLib.this)).start();
            }
        });
        
        this.started = true;
        
        return CAMERA_ERROR.OK;
        
    }

    /**
     * Removes the timer at once but posts the disconnect, so the streams close later on the run
     * loop. error and _error are cleared first, so the DISCONNECTED callback reports 0 rather than
     * a stale error.
     */
    public void stop() {
        if (timer != null) {
            CFRunLoopTimer.CFRunLoopRemoveTimer(CFRunLoop.CFRunLoopGetCurrent(), timer, null);
            timer = null;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {

                error = CAMERA_ERROR.OK;
                _error = 0;
                on_op_stream_disconnected();
            }
        });

        started = false;
    }

    /**
     * Returns BAD_STATUS unless CONNECTED, and OK at once if video is already playing; otherwise
     * posts a start request and reports REQUESTING. PLAYING is set only when
     * parse_op_video_start_resp accepts the camera's reply.
     */
    public CAMERA_ERROR play_video() {
        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return CAMERA_ERROR.BAD_STATUS;
        }

        if (video_status == PLAYING_STATUS.PLAYING) {
            return CAMERA_ERROR.OK;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                // Tested again because the state can change between posting this task and running
                // it.
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }

                if (video_status == PLAYING_STATUS.PLAYING) {
                    return;
                }

                add_op_video_start_req();
                video_status = PLAYING_STATUS.REQUESTING;

                NSDictionary params = new NSDictionary();
                params.put("status", video_status);
                NSNotificationCenter.defaultCenter().postNotification(IPCamera_VideoStatusChanged_Notification,
                    DorvivelLib.this, params);

                if (DorvivelLib.this.handler != null)
                    handler.videoStatusChangedCallback(1, 0);
            }
        });

        return CAMERA_ERROR.OK;
    }

    /**
     * Sends the end request and marks video stopped without waiting for a reply; when audio and
     * talk are also stopped, the media pair is closed.
     */
    public void stop_video() {
        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return;
        }

        if (video_status == PLAYING_STATUS.STOPPED) {
            return;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }

                if (video_status == PLAYING_STATUS.STOPPED) {
                    return;
                }

                add_op_video_end();

                error = CAMERA_ERROR.OK;
                _error = 0;

                video_status = PLAYING_STATUS.STOPPED;

                NSDictionary params = new NSDictionary();
                params.put("status", video_status);
                NSNotificationCenter.defaultCenter().postNotification(IPCamera_VideoStatusChanged_Notification,
                    DorvivelLib.this, params);

                if (DorvivelLib.this.handler != null)
                    handler.videoStatusChangedCallback(0, 0);

                // The media pair is shared by video, audio and talk, so it is closed only when
                // none of them is active.
                if (video_status == PLAYING_STATUS.STOPPED && audio_status == PLAYING_STATUS.STOPPED
                    && talk_status == PLAYING_STATUS.STOPPED) {
                    on_av_stream_disconnected();
                }
            }
        });

    }

    /**
     * Same request pattern as play_video; parse_op_audio_start_resp zeroes the decoder state and
     * sets PLAYING.
     */
    public CAMERA_ERROR play_audio() {
        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return CAMERA_ERROR.BAD_STATUS;
        }

        if (audio_status == PLAYING_STATUS.PLAYING) {
            return CAMERA_ERROR.OK;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }

                if (audio_status == PLAYING_STATUS.PLAYING) {
                    return;
                }

                add_op_audio_start_req();
                audio_status = PLAYING_STATUS.REQUESTING;

                NSDictionary params = new NSDictionary();
                params.put("status", audio_status);
                NSNotificationCenter.defaultCenter().postNotification(IPCamera_AudioStatusChanged_Notification,
                    DorvivelLib.this, params);
                if (DorvivelLib.this.handler != null)
                    handler.audioStatusChangedCallback(1, 0);
            }
        });

        return CAMERA_ERROR.OK;
    }

    /**
     * Besides sending the end request, also clears local_start_tick through stop_audio_play so the
     * next audio start sets a fresh playback anchor.
     */
    public void stop_audio() {
        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return;
        }

        if (audio_status == PLAYING_STATUS.STOPPED) {
            return;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }

                if (audio_status == PLAYING_STATUS.STOPPED) {
                    return;
                }

                add_op_audio_end();

                error = CAMERA_ERROR.OK;
                _error = 0;

                audio_status = PLAYING_STATUS.STOPPED;

                stop_audio_play();

                NSDictionary params = new NSDictionary();
                params.put("status", audio_status);
                NSNotificationCenter.defaultCenter().postNotification(IPCamera_AudioStatusChanged_Notification,
                    DorvivelLib.this, params);

                if (DorvivelLib.this.handler != null)
                    handler.audioStatusChangedCallback(0, 0);

                if (video_status == PLAYING_STATUS.STOPPED && audio_status == PLAYING_STATUS.STOPPED
                    && talk_status == PLAYING_STATUS.STOPPED) {
                    on_av_stream_disconnected();
                }
            }
        });
    }

    /**
     * Returns -7 when not connected, else 0 before the recorder exists. The posted task adds a
     * video, audio or talk track only for streams that are not STOPPED at that moment, so a stream
     * started afterwards gets no track. If startAVI throws, mAVIRecorder goes back to null and the
     * media paths skip recording.
     */
    public int start_record(String filename, int w, int h) {
        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return -7;
        }
        final File file = new File(filename);
        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }
                mAVIRecorder = new AVIGenerator(file);
                if (video_status != PLAYING_STATUS.STOPPED) {
                    mAVIRecorder.addVideoStream(w, h);
                }
                if (audio_status != PLAYING_STATUS.STOPPED) {
                    mAVIRecorder.addAudioStream();
                }
                if (talk_status != PLAYING_STATUS.STOPPED) {
                    mAVIRecorder.addTalkStream();
                }
                try {
                    mAVIRecorder.startAVI();
                } catch (Exception e) {
                    e.printStackTrace();
                    mAVIRecorder = null;
                }
            }
        });
        return 0;
    }

    /**
     * Finishes the file on the run loop and drops the recorder even when finishAVI throws.
     */
    public void stop_record() {
        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (mAVIRecorder != null) {
                    try {
                        mAVIRecorder.finishAVI();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                mAVIRecorder = null;
            }
        });
    }

    /**
     * Follows play_video's pattern; the handler gets status 1, which neither starts nor stops the
     * microphone, because capture begins only when the talk start response arrives.
     */
    public CAMERA_ERROR start_talk() {
        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return CAMERA_ERROR.BAD_STATUS;
        }

        if (talk_status == PLAYING_STATUS.PLAYING) {
            return CAMERA_ERROR.OK;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }

                if (talk_status == PLAYING_STATUS.PLAYING) {
                    return;
                }

                add_op_talk_start_req();
                talk_status = PLAYING_STATUS.REQUESTING;

                NSDictionary params = new NSDictionary();
                params.put("status", talk_status);
                NSNotificationCenter.defaultCenter().postNotification(IPCamera_TalkStatusChanged_Notification,
                    DorvivelLib.this, params);
                handlerTalkStatusChanged(1, 0);
            }
        });

        return CAMERA_ERROR.OK;
    }

    /**
     * Posts a parameter fetch with an empty body and no status check; the reply is handled by
     * parse_op_params_fetch_resp.
     */
    public void caemra_params_fetch_req() {
        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                add_op_packet(OP_PARAMS_FETCH_REQ, null, 0);
            }
        });
    }

    /**
     * Forwards the talk status to the handler and drives the microphone: 2 starts capture, 0 stops
     * it, 1 changes nothing.
     */
    private void handlerTalkStatusChanged(int talk_status, int error) {
        if (handler != null) {
            handler.speakStatusChangedCallback(talk_status, error);
        }
        if (talk_status == 2) {
            beginCapture();
        } else if (talk_status == 0) {
            stopCapturing();
        }
    }

    /**
     * Starts one capture thread; iscapturing blocks a second one while the first is marked
     * running. The thread records 8000 Hz mono 16-bit audio into an AudioRecord buffer twice the
     * platform minimum and reads it in blocks of AUDIO_BUFFER_SIZE bytes, 320 samples or 40 ms
     * each, handing every block to talk(). The finally clause releases the AudioRecord on every
     * exit, including a failure to open the microphone.
     */
    private void beginCapture() {
        if (!iscapturing) {
            iscapturing = true;
            arthread = new Thread() {
                @Override
                public void run() {
                    int frequency = 8000;
                    int channelConfiguration = AudioFormat.CHANNEL_CONFIGURATION_MONO;
                    AudioRecord audioRecord = null;
                    try {
                        int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;
                        int blockSize = AUDIO_BUFFER_SIZE;
                        int bufferSize = AudioRecord.getMinBufferSize(frequency, channelConfiguration, audioEncoding) * 2;
                        audioRecord =
                            new AudioRecord(MediaRecorder.AudioSource.MIC,
                                frequency,
                                channelConfiguration,
                                audioEncoding,
                                bufferSize);
                        byte[] block = new byte[blockSize];
                        audioRecord.startRecording();
                        Log.e("AudioTrack", "Begin Recording");

                        // Tested once per block, so capture ends within one read after
                        // stopCapturing.
                        while (iscapturing) {
                            int bufferReadResult = audioRecord.read(block, 0, blockSize);
                            talk(block, bufferReadResult);
                        }
                        audioRecord.stop();
                        Log.e("AudioTrack", "Stop Recording");
                    } catch (Throwable t) {
                        Log.e("AudioRecord", "Recording Failed");
                    } finally {
                        if (audioRecord != null)
                            audioRecord.release();
                    }
                }
            };
            arthread.start();
        }
    }

    /**
     * Only signals the thread and does not wait for it, so the AudioRecord may still be stopping
     * after this returns.
     */
    protected void stopCapturing() {
        iscapturing = false;
        arthread = null;
    }

    /**
     * Sends the end request, stops the microphone through handlerTalkStatusChanged and, when video
     * and audio are stopped too, closes the media pair.
     */
    public void stop_talk() {
        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return;
        }

        if (talk_status == PLAYING_STATUS.STOPPED) {
            return;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }

                if (talk_status == PLAYING_STATUS.STOPPED) {
                    return;
                }

                add_op_talk_end();

                error = CAMERA_ERROR.OK;
                _error = 0;

                talk_status = PLAYING_STATUS.STOPPED;

                NSDictionary params = new NSDictionary();
                params.put("status", talk_status);
                NSNotificationCenter.defaultCenter().postNotification(IPCamera_TalkStatusChanged_Notification,
                    DorvivelLib.this, params);

                handlerTalkStatusChanged(0, 0);

                if (video_status == PLAYING_STATUS.STOPPED && audio_status == PLAYING_STATUS.STOPPED
                    && talk_status == PLAYING_STATUS.STOPPED) {
                    on_av_stream_disconnected();
                }
            }
        });
    }

    /**
     * Encodes one PCM block and sends it as an AV_TALK_DATA packet of 177 bytes: a 17-byte prefix
     * and then 160 ADPCM bytes. The prefix holds the millisecond tick first, the sequence number
     * at 4, the seconds clock at 8, a zero at 12 and the payload size 160 at 13. Encoding runs on
     * the calling thread; only the send and the recording are posted to the run loop.
     */
    public void talk(byte data[], final int datalen) {

        byte chunk[] = new byte[AUDIO_PACKET_PAYLOAD_SIZE + 17];

        if (talk_status != PLAYING_STATUS.PLAYING) {
            return;
        }

        // A block of another length is only logged; adpcm_encode still encodes what it is given.
        if (datalen != AUDIO_BUFFER_SIZE)
            Log.e("talk", "error length");

        talk_tick = (int) System.currentTimeMillis();
        int t = time(null);

        LibcMisc.memcpy(chunk, talk_tick, 4);

        LibcMisc.memcpy(chunk, 4, talk_seq, 4);

        talk_seq++;

        LibcMisc.memcpy(chunk, 8, t, 4);

        chunk[12] = 0;
        LibcMisc.memcpy(chunk, 13, AUDIO_PACKET_PAYLOAD_SIZE, 4);

        // Captures the encoder state from before this block; a decoder starting at this block
        // needs exactly these values, and the recorder receives them below.
        final int sample = adpcm_encode_sample.getValue();
        final int index = adpcm_encode_index.getValue();

        adpcm_encode(data, datalen, chunk, 17, adpcm_encode_sample, adpcm_encode_index);

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (talk_status != PLAYING_STATUS.PLAYING) {
                    return;
                }

                // The packet goes out with the payload size in bytes 13 to 16; the recording
                // branch then puts the block's starting sample and index in those bytes, the same
                // four-byte prefix parse_av_audio_data gives addAudio.
                add_av_packet(AV_TALK_DATA, chunk, AUDIO_PACKET_PAYLOAD_SIZE + 13 + 4);

                if (mAVIRecorder != null) {
                    try {
                        chunk[13] = (byte) (sample & 0xff);
                        chunk[14] = (byte) ((sample & 0xff00) >> 8);
                        chunk[15] = (byte) (index & 0xff);
                        chunk[16] = 0;
                        mAVIRecorder.addTalk(chunk, 13, AUDIO_PACKET_PAYLOAD_SIZE + 4);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * Maps the command index through ptz_command and sends that one byte as a decoder control
     * request; returns -7 when not connected, otherwise 0 before anything is sent.
     */
    public int ptz_control(final int command) {
        final byte ptz_command[] =
            { 0, 2, 4, 6, 0x5A, 0x5B, 0x5C, 0x5D, 0x19, 1, 3, 5, 7, 0x1C, 0x1D, 0x1A, 0x1B, 0x10, 0x12, 0x5E,
                    0x5F, 0x1e, 0x1f, 0x20, 0x21, 0x22, 0x23, 0x24, 0x25, 0x26, 0x27, 0x28, 0x29, 0x2a, 0x2b, 0x2c, 0x2d,
                    0x2e, 0x2f, 0x30, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36, 0x37, 0x38, 0x39, 0x3a, 0x3b, 0x3c, 0x3d };

        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return -7;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }

                // An index outside the 53 entries throws here and is only printed, so no packet is
                // sent.
                try {
                    add_op_decoder_control_req(new byte[] { ptz_command[command] });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return 0;
    }

    /**
     * Sends a two-byte parameter set request. The command selects the parameter as
     * parse_op_params_changed_notify numbers them (0 resolution, 1 brightness, 2 contrast, 3 mode,
     * 5 flip), and the value is narrowed to a byte, so 300 travels as 44.
     */
    public CAMERA_ERROR set_vedio_params(final int command, final int resolution_value) {

        if (camera_status != CAMERA_STATUS.CONNECTED) {
            return CAMERA_ERROR.BAD_STATUS;
        }

        CFRunLoop.CFRunLoopGetCurrent().post(new Runnable() {

            public void run() {
                if (camera_status != CAMERA_STATUS.CONNECTED) {
                    return;
                }
                add_op_params_set_req(command, (byte) resolution_value);
            }
        });

        return CAMERA_ERROR.OK;
    }

    public int get_resolution() {
        return resolution;
    }

    /**
     * The setters store the new value locally before the camera confirms it and return OK whatever
     * set_vedio_params reports; a later change notification from the camera overwrites the local
     * value.
     */
    public CAMERA_ERROR set_resolution(int resolution_value) {
        resolution = resolution_value;
        set_vedio_params(0, resolution_value);
        Log.i(TAG, "deep set_vedio_params set_resolution ");
        return CAMERA_ERROR.OK;
    }

    public int get_brightness() {
        return brightness;
    }

    public CAMERA_ERROR set_brightness(int brightness_value) {
        brightness = brightness_value;
        Log.i(TAG, "deep set_vedio_params set_brightness ");

        set_vedio_params(1, brightness_value);

        return CAMERA_ERROR.OK;
    }

    public int get_contrast() {
        return contrast;
    }

    public CAMERA_ERROR set_contrast(int contrast_value) {
        contrast = contrast_value;
        set_vedio_params(2, contrast_value);
        Log.i(TAG, "deep set_vedio_params set_contrast ");

        return CAMERA_ERROR.OK;
    }

    public int get_mode() {
        return mode;
    }

    /**
     * Does not store mode locally; mode changes only when the camera reports it.
     */
    public CAMERA_ERROR set_mode(int mode_value) {
        set_vedio_params(3, mode_value);
        Log.i(TAG, "deep set_vedio_params set_mode");
        return CAMERA_ERROR.OK;
    }

    public int get_flip() {
        return flip;
    }

    public CAMERA_ERROR set_flip(int flip_value) {
        flip = flip_value;
        set_vedio_params(5, flip_value);
        Log.i(TAG, "deep set_vedio_params set_flip");
        return CAMERA_ERROR.OK;
    }

    public float get_volume() {
        return volume;
    }

    /**
     * Only stores the value that get_volume returns.
     */
    public void set_volume(float value) {
        this.volume = value;

        if (audio_status == PLAYING_STATUS.PLAYING) {
        }

        if (talk_status == PLAYING_STATUS.PLAYING) {
        }

    }

    // Stream events: 1 open completed, 2 bytes available, 4 can accept bytes, 8 error, 16 end encountered
    protected void op_stream_callback(int type) {

        // Events arriving after disconnection are ignored, since the streams and buffers they
        // would touch have been released.
        if (camera_status == CAMERA_STATUS.DISCONNECTED) {
            return;
        }

        // At most 1024 bytes are read per event; parse_op_packet copes with packets split across
        // several events.
        byte buffer[] = new byte[1024];
        int ret;
        switch (type) {
            case 1:
                // Both the read and the write stream report open completion, and the status test
                // makes the login go out only once. op_t restarts so the LOGINING timeout counts
                // from here.
                if (camera_status != CAMERA_STATUS.LOGINING) {
                    camera_status = CAMERA_STATUS.LOGINING;

                    NSDictionary params = new NSDictionary("status", camera_status);
                    NSNotificationCenter.defaultCenter()
                        .postNotification(IPCamera_CameraStatusChanged_Notification, DorvivelLib.this, params);

                    if (DorvivelLib.this.handler != null)
                        handler.cameraStatusChangedCallback(2, _error);

                    op_t = time(null);
                    add_op_login_req();
                }
                break;
            case 2:
                ret = CFStream.CFReadStreamRead(op_r_stream, buffer, 1024);
                // A read of zero or fewer bytes is treated as the peer closing the connection.
                if (ret > 0) {
                    op_r_data.appendBytes(buffer, ret);
                    parse_op_packet();
                } else {
                    error = CAMERA_ERROR.PEER_CLOSED;
                    _error = -11;

                    on_op_stream_disconnected();
                }
                break;
            case 4:
                // Flushes what add_op_packet could not write earlier and removes the accepted
                // prefix; a short write leaves the rest for the next event, and each success
                // postpones the keep-alive.
                if (op_w_data.length() > 0) {
                    ret = CFStream.CFWriteStreamWrite(op_w_stream, op_w_data.mutableBytes(), op_w_data.length());
                    if (ret > 0) {
                        op_w_t = time(null);
                        op_w_data.replaceBytesInRange(NSRange.MakeNsRange(0, ret), null, 0);
                    } else if (ret < 0) {
                        error = CAMERA_ERROR.PEER_CLOSED;
                        _error = -11;
                        on_op_stream_disconnected();
                    }
                }
                break;
            case 8:
                // An error while still CONNECTING means the connection never opened, so it is
                // reported as CANT_CONNECT rather than SOCKET_ERROR.
                if (camera_status == CAMERA_STATUS.CONNECTING) {
                    error = CAMERA_ERROR.CANT_CONNECT;
                    _error = -12;
                } else {
                    error = CAMERA_ERROR.SOCKET_ERROR;
                    _error = -10;
                }
                on_op_stream_disconnected();
                break;
            case 16:
                error = CAMERA_ERROR.PEER_CLOSED;
                _error = -11;

                on_op_stream_disconnected();
                break;
        }
    }

    /**
     * Ignores media events unless at least one of video, audio or talk is PLAYING, which also
     * covers events arriving after disconnect_av_stream has stopped them all.
     */
    protected void av_stream_callback(int type) {
        if (video_status != PLAYING_STATUS.PLAYING && audio_status != PLAYING_STATUS.PLAYING
            && talk_status != PLAYING_STATUS.PLAYING) {
            return;
        }
        new ByteArrayInputStream(linkid);
        int ret;
        switch (type) {
            case 1:
                // Open completion reported by either media stream queues a login carrying the
                // four-byte link id from the start response.
                try {
                    add_av_packet(AV_LOGIN_REQ, linkid, 4);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            case 2:
                // Reads straight into the current AvDataBuffer and asks only for the bytes still
                // missing, so one read cannot run from a header into a body. Example: with a
                // 23-byte header buffer and a 10-byte read, the next read starts at offset 10 and
                // asks for 13.
                ret = CFStream.CFReadStreamRead(av_r_stream, av_buffer.getData(), av_buffer.getWriteOffset(),
                    av_buffer.getWriteLength());
                if (ret > 0) {
                    av_buffer.refreshWritenLength(ret);

                    if (av_buffer.getWriteLength() == 0) {
                        parse_av_packet();
                    }
                } else {
                    error = CAMERA_ERROR.PEER_CLOSED;
                    _error = -11;
                    on_av_stream_disconnected();
                }
                break;
            case 4:
                // Unlike the command channel, a failed write here neither disconnects nor updates
                // a timestamp.
                if (av_w_data.length() > 0) {
                    ret = CFStream.CFWriteStreamWrite(av_w_stream, av_w_data.mutableBytes(), av_w_data.length());
                    if (ret > 0) {
                        av_w_data.replaceBytesInRange(NSRange.MakeNsRange(0, ret), null, 0);
                    }
                }
                break;
            case 8:
                error = CAMERA_ERROR.SOCKET_ERROR;
                _error = -10;
                on_av_stream_disconnected();
                break;
            case 16:
                error = CAMERA_ERROR.PEER_CLOSED;
                _error = -11;
                on_av_stream_disconnected();
                break;
        }
    }

    /**
     * Whole seconds since the epoch; the argument is ignored. Callers use only differences between
     * two readings.
     */
    public static int time(Object o) {
        return (int) (System.currentTimeMillis() / 1000);
    }

    /**
     * Hundredths of a second since the epoch cast to int; the value is larger than an int can
     * hold, so the cast keeps the low 32 bits and only differences between nearby calls are
     * meaningful.
     */
    public static int times(Object o) {
        return (int) (System.currentTimeMillis() / 10);
    }

    /**
     * op_t marks the start of the current connection phase, op_r_t the last complete command
     * packet received, op_w_t the last successful command write; all are seconds from time().
     */
    private long op_t;
    private long op_r_t;
    private long op_w_t;

    /**
     * Runs on each timer tick and advances or fails the session from elapsed seconds. In
     * DNSRESOLVING it opens the command streams once a resolved endpoint exists, or drops to
     * DISCONNECTED after 20 s. CONNECTING allows 10 s and LOGINING and VERIFYING 20 s from op_t; a
     * LOGINING stamp of 100 times out at 121, since 21 > 20. When CONNECTED, 120 s without a
     * complete packet disconnects, and 60 s without a write sends a keep-alive.
     */
    protected void handle_timer() {

        final int T_LOGIN = 20;
        final int T_VERIFY = 20;
        final int T_DNS = 20;
        final int T_CONNECT = 10;
        final int T_KEEP_ALIVE = 60;
        final int T_TIMEOUT = 120;

        long t = time(null);

        if (camera_status == CAMERA_STATUS.DISCONNECTED) {
            if (t - op_t > 10) {

            }
        } else if (CAMERA_STATUS.DNSRESOLVING == camera_status) {
            // endpoint is written by the resolver thread; an address whose lookup failed stays
            // unresolved and is handled like a missing one.
            if (this.endpoint == null || this.endpoint.isUnresolved()) {
                if (t - op_t > T_DNS) {
                    camera_status = CAMERA_STATUS.DISCONNECTED;
                }
            } else {
                // The streams are created here on the run-loop thread, not in the resolver thread.
                init_op_stream();
                camera_status = CAMERA_STATUS.CONNECTING;
                op_t = t;

                NSDictionary params = new NSDictionary("status", camera_status);
                NSNotificationCenter.defaultCenter()
                    .postNotification(IPCamera_CameraStatusChanged_Notification, DorvivelLib.this, params);

                if (DorvivelLib.this.handler != null)
                    handler.cameraStatusChangedCallback(1, _error);
            }
        } else if (camera_status == CAMERA_STATUS.CONNECTING || camera_status == CAMERA_STATUS.LOGINING || camera_status == CAMERA_STATUS.VERIFYING) {
            int TIMEOUT = T_CONNECT;
            if (camera_status == CAMERA_STATUS.LOGINING) {
                TIMEOUT = T_LOGIN;
            } else if (camera_status == CAMERA_STATUS.VERIFYING) {
                TIMEOUT = T_VERIFY;
            }

            if (t - op_t > TIMEOUT) {
                error = CAMERA_ERROR.TIMEOUT;
                _error = -13;

                on_op_stream_disconnected();
            }
        } else if (camera_status == CAMERA_STATUS.CONNECTED) {
            // The read check comes first, so a silent peer is disconnected rather than pinged.
            if (t - op_r_t > T_TIMEOUT) {
                error = CAMERA_ERROR.TIMEOUT;
                _error = -13;

                on_op_stream_disconnected();
            } else if (t - op_w_t > T_KEEP_ALIVE) {
                add_op_keep_alive();
            }
        }
    }
    /**
     * Creates the command stream pair to endpoint, registers this object for their events and
     * schedules both on the current run loop before opening them; events arrive through excute.
     * Fresh buffers replace those released at the last disconnect.
     */
    protected void init_op_stream() {
        op_r_stream = new CFReadStream();
        op_w_stream = new CFWriteStream();
        CFStream.CFStreamCreatePairWithSocketToHost(null, endpoint, op_r_stream, op_w_stream);

        // open completed | bytes available | error | end encountered
        CFStream.CFReadStreamSetClient(op_r_stream, 27, this, null);
        CFStream.CFReadStreamScheduleWithRunLoop(op_r_stream, CFRunLoop.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

        // open completed | can accept bytes | error | end encountered
        CFStream.CFWriteStreamSetClient(op_w_stream, 29, this, null);
        CFStream.CFWriteStreamScheduleWithRunLoop(op_w_stream, CFRunLoop.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

        CFStream.CFReadStreamOpen(op_r_stream);
        CFStream.CFWriteStreamOpen(op_w_stream);

        op_r_data = new NSMutableData();
        op_w_data = new NSMutableData();
    }

    /**
     * Also resets reception to expect a 23-byte header, so a new media connection always starts at
     * a packet boundary.
     */
    protected void init_av_stream() {
        // a new start opens a new pair; the old one is closed
        if (av_r_stream != null)
            CFStream.CFRelease(av_r_stream);
        if (av_w_stream != null)
            CFStream.CFRelease(av_w_stream);
        av_buffer = new AvDataBuffer(HEADER_LENGTH);
        av_state = AvRcvState.AV_RCVSTATE_HDR;
        av_r_stream = new CFReadStream();
        av_w_stream = new CFWriteStream();
        CFStream.CFStreamCreatePairWithSocketToHost(null, endpoint, av_r_stream, av_w_stream);

        // open completed | bytes available | error | end encountered
        CFStream.CFReadStreamSetClient(av_r_stream, 27, this, null);
        CFStream.CFReadStreamScheduleWithRunLoop(av_r_stream, CFRunLoop.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

        // open completed | can accept bytes | error | end encountered
        CFStream.CFWriteStreamSetClient(av_w_stream, 29, this, null);
        CFStream.CFWriteStreamScheduleWithRunLoop(av_w_stream, CFRunLoop.CFRunLoopGetCurrent(), CFRunLoop.kCFRunLoopDefaultMode);

        CFStream.CFReadStreamOpen(av_r_stream);
        CFStream.CFWriteStreamOpen(av_w_stream);

        av_r_data = new NSMutableData();
        av_w_data = new NSMutableData();
    }

    /**
     * Closes the media pair first, so its stream status notifications precede the camera's
     * DISCONNECTED notification.
     */
    protected void on_op_stream_disconnected() {
        disconnect_av_stream();
        disconnect_op_stream();
    }

    /**
     * Each step is guarded, so a repeated call changes nothing once the streams are null, the
     * alarm is NONE and the status is DISCONNECTED.
     */
    protected void disconnect_op_stream() {
        if (op_r_stream != null) {
            CFStream.CFReadStreamClose(op_r_stream);
            CFStream.CFRelease(op_r_stream);
            op_r_stream = null;

            // The buffer is released together with its stream; this is why parse_op_packet stops
            // as soon as a handler has left the status at DISCONNECTED.
            op_r_data.release();
        }

        if (op_w_stream != null) {
            CFStream.CFWriteStreamClose(op_w_stream);
            CFStream.CFRelease(op_w_stream);
            op_w_stream = null;

            op_w_data.release();
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();
        // A pending alarm is cleared and reported to the handler as 0.
        if (alarm_status != ALARM_STATUS.NONE) {
            alarm_status = ALARM_STATUS.NONE;
            NSDictionary params = new NSDictionary("value", alarm_status.toString());

            nc.postNotification(IPCamera_AlarmStatusChanged_Notification, this, params);
            if (DorvivelLib.this.handler != null)
                handler.monitorStatusResultCallback(0);
        }
        if (camera_status != CAMERA_STATUS.DISCONNECTED) {

            // op_t restarts here as the time of disconnection.
            op_t = time(null);
            camera_status = CAMERA_STATUS.DISCONNECTED;

            NSDictionary params = new NSDictionary("status", camera_status);

            nc.postNotification(IPCamera_CameraStatusChanged_Notification, this, params);
            if (DorvivelLib.this.handler != null)
                handler.cameraStatusChangedCallback(0, _error);
        }
    }

    protected void on_av_stream_disconnected() {
        disconnect_av_stream();
    }

    /**
     * Stops every media status that is not STOPPED and reports each one; stopping audio also
     * clears the playback anchor, and stopping talk ends microphone capture.
     */
    protected void disconnect_av_stream() {
        if (av_r_stream != null) {
            CFStream.CFReadStreamClose(av_r_stream);
            CFStream.CFRelease(av_r_stream);
            av_r_stream = null;

            av_r_data.release();
        }

        if (av_w_stream != null) {
            CFStream.CFWriteStreamClose(av_w_stream);
            CFStream.CFRelease(av_w_stream);
            av_w_stream = null;

            av_w_data.release();
        }

        NSNotificationCenter nc = NSNotificationCenter.defaultCenter();

        if (video_status != PLAYING_STATUS.STOPPED) {
            video_status = PLAYING_STATUS.STOPPED;
            NSDictionary params = new NSDictionary();
            params.put("status", video_status);

            nc.postNotification(IPCamera_VideoStatusChanged_Notification, this, params);
            if (DorvivelLib.this.handler != null)
                handler.videoStatusChangedCallback(0, 0);
        }

        if (audio_status != PLAYING_STATUS.STOPPED) {
            audio_status = PLAYING_STATUS.STOPPED;
            stop_audio_play();
            NSDictionary params = new NSDictionary();
            params.put("status", audio_status);

            nc.postNotification(IPCamera_AudioStatusChanged_Notification, this, params);
            if (DorvivelLib.this.handler != null)
                handler.audioStatusChangedCallback(0, 0);
        }

        if (talk_status != PLAYING_STATUS.STOPPED) {
            talk_status = PLAYING_STATUS.STOPPED;
            NSDictionary params = new NSDictionary();
            params.put("status", talk_status);

            nc.postNotification(IPCamera_TalkStatusChanged_Notification, this, params);
            handlerTalkStatusChanged(0, 0);
        }
    }

    /**
     * 640 bytes: 320 16-bit samples, 40 ms at the 8000 Hz capture rate.
     */
    public static final int AUDIO_BUFFER_SIZE = 160 * 4;
    /**
     * Headers on both channels are 23 bytes: four magic bytes, a two-byte type at 4, a four-byte
     * content length at 15, and zeros elsewhere.
     */
    static final int HEADER_LENGTH = 23;
    /**
     * 160 bytes, because four-bit ADPCM makes 640 PCM bytes four times smaller.
     */
    static final int AUDIO_PACKET_PAYLOAD_SIZE = AUDIO_BUFFER_SIZE / 4;

    /**
     * Magic prefixes: MO_I for the search probe, MO_O for command packets, MO_V for media packets.
     */
    static final byte[] MO_I =
        { 'M', 'O', '_', 'I' };
    static final byte[] MO_O =
        { 'M', 'O', '_', 'O' };
    static final byte[] MO_V =
        { 'M', 'O', '_', 'V' };

    /**
     * Index change per code magnitude: 0 to 3 move down one step, 4 to 7 move up by 2, 4, 6 or 8.
     */
    static int[] index_adjust =
        { -1, -1, -1, -1, 2, 4, 6, 8 };

    /**
     * 89 step sizes, matching the 0..88 clamp in both codec loops.
     */
    static int[] step_table =
        { 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 50, 55, 60, 66, 73, 80, 88,
                97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337, 371, 408, 449, 494, 544, 598,
                658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 2272, 2499, 2749, 3024,
                3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
                15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767 };

    /**
     * Command codes written at header offset 4; each request has a response code dispatched by
     * parse_op_packet.
     */
    static final short OP_KEEP_ALIVE = (short) 0xff;

    static final short OP_LOGIN_REQ = 0;
    static final short OP_LOGIN_RESP = 1;
    static final short OP_VERIFY_REQ = 2;
    static final short OP_VERIFY_RESP = 3;

    static final short OP_VIDEO_START_REQ = 4;
    static final short OP_VIDEO_START_RESP = 5;
    static final short OP_VIDEO_END = 6;

    static final short OP_AUDIO_START_REQ = 8;
    static final short OP_AUDIO_START_RESP = 9;
    static final short OP_AUDIO_END = 10;

    static final short OP_TALK_START_REQ = 11;
    static final short OP_TALK_START_RESP = 12;
    static final short OP_TALK_END = 13;

    static final short OP_DECODER_CONTROL_REQ = 14;

    static final short OP_PARAMS_FETCH_REQ = 16;
    static final short OP_PARAMS_FETCH_RESP = 17;
    static final short OP_PARAMS_CHANGED_NOTIFY = 18;
    static final short OP_PARAMS_SET_REQ = 19;

    static final short OP_ALARM_NOTIOFY = 25;

    /**
     * Media packet types at header offset 4; parse_av_packet acts on video and audio bodies.
     */
    static final short AV_LOGIN_REQ = 0;

    static final short AV_VIDEO_DATA = 1;

    static final short AV_AUDIO_DATA = 2;

    static final short AV_TALK_DATA = 3;

    /**
     * Media reception alternates between a fixed-size header and a body whose kind that header
     * chose.
     */
    enum AvRcvState {
        AV_RCVSTATE_HDR, AV_RCVSTATE_AUDIO, AV_RCVSTATE_VIDEO
    };

    /**
     * Fixed-size target for one header or body, filled over several reads: the write offset is the
     * total minus what is still missing, and the buffer is complete when getWriteLength reaches 0.
     */
    class AvDataBuffer {
        int nTotalWant2RcvLen = 0;
        int nRemainingLen = 0;
        byte[] buffer = null;

        public AvDataBuffer(int nTotalWant2RcvLen) {
            this.nTotalWant2RcvLen = nTotalWant2RcvLen;
            nRemainingLen = nTotalWant2RcvLen;

            buffer = new byte[nTotalWant2RcvLen];
        }

        public byte[] getData() {
            return buffer;
        }

        public int getWriteOffset() {
            return nTotalWant2RcvLen - nRemainingLen;
        }

        public int getWriteLength() {
            return nRemainingLen;
        }

        public void refreshWritenLength(int len) {
            nRemainingLen -= len;
        }
    }

    AvDataBuffer av_buffer;

    AvRcvState av_state;

    /**
     * Four-byte id copied from the latest start response that carried one; it is the body of the
     * media login.
     */
    byte[] linkid = null;

    /**
     * Routes stream events by which stream raised them, so command and media events share one
     * callback. Exceptions from either path are printed and go no further.
     */
    @Override
    public void excute(CFStream stream, int eventtype, Object obj) {
        try {
            if (stream.equals(op_r_stream) || stream.equals(op_w_stream)) {
                op_stream_callback(eventtype);
            } else if (stream.equals(av_r_stream) || stream.equals(av_w_stream)) {
                av_stream_callback(eventtype);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts one 27-byte MO_I probe to UDP port 10000 and collects replies until a 1-second
     * receive timeout, posting each camera found and finally the count. The labeled if runs the
     * probe once, and break search jumps to the cleanup that closes the socket and posts the end
     * of the search.
     */
    static class SearchThread extends Thread {
        @Override
        public void run() {
            CAMERA_ERROR error = CAMERA_ERROR.OK;
            int cameras_found = 0;

            byte[] buffer = new byte[128];
            DatagramSocket s = null;
            int search_times = 2;

            search:
            if (search_times > 0) {
                try {
                    // Port 0 lets the system pick a free local port; the timeout ends the search
                    // after one quiet second.
                    s = new DatagramSocket(0);
                    s.setBroadcast(true);
                    s.setSoTimeout(1000);
                } catch (SocketException e2) {
                    e2.printStackTrace();
                    error = CAMERA_ERROR.SOCKET_ERROR;
                    break search;
                }

                // The probe is a 23-byte header plus a 4-byte body: type 0, byte 15 at the start
                // of the length field set to 4, and byte 26 as the last body byte.
                LibcMisc.memset(buffer, 0, 27);

                System.arraycopy(MO_I, 0, buffer, 0, MO_I.length);

                buffer[4] = 0;


                buffer[15] = 4;
                buffer[26] = 1;

                InetAddress addr;
                try {
                    addr = InetAddress.getByName("255.255.255.255");
                } catch (UnknownHostException e1) {
                    e1.printStackTrace();
                    break search;
                }

                DatagramPacket pkt = new DatagramPacket(buffer, 0, 27, addr, 10000);
                try {
                    s.send(pkt);
                } catch (IOException e) {
                    e.printStackTrace();
                    error = CAMERA_ERROR.SOCKET_ERROR;
                    break search;
                }

                // Every reply overwrites the same 128-byte buffer, so all fields are read before
                // the next receive.
                for (;;) {
                    pkt = new DatagramPacket(buffer, buffer.length);
                    int ret;
                    try {
                        // SocketTimeoutException is an IOException, so a search normally ends here
                        // when a receive times out, and it ends with OK.
                        s.receive(pkt);
                    } catch (IOException e) {
                        e.printStackTrace();
                        error = CAMERA_ERROR.OK;
                        break;
                    }

                    ret = pkt.getLength();
                    if (ret == 0) {
                        break;
                    }

                    // 87 is the 23-byte header plus the 64-byte minimum body checked below, which
                    // also covers the port read from bytes 85 and 86.
                    if (ret < 87) {
                        continue;
                    }

                    int content_length = 0;
                    short command = 0;

                    if (new String(buffer, 0, 4).equals("MO_I")) {
                        command = LibcMisc.get_short(buffer, 4);
                        content_length = LibcMisc.get_int(buffer, 15);
                        if (command == 0x01 && content_length >= 0x40) {


                            String dev_id = null;
                            try {
                                // The id is read as up to 35 ASCII bytes from the start of the
                                // body and cut at the first NUL.
                                dev_id = new String(buffer, 23, 35, "ASCII");
                                if (dev_id.indexOf(0) != -1) {
                                    dev_id = dev_id.substring(0, dev_id.indexOf(0));
                                }
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                                Log.e("Searching Camera......", e.getMessage());
                            }

                            byte[] ip_bytes = new byte[4];
                            // The four bytes at 57 form the IPv4 address.
                            System.arraycopy(buffer, 57, ip_bytes, 0, 4);
                            String dev_ip = null;
                            try {
                                dev_ip = InetAddress.getByAddress(ip_bytes).getHostAddress();

                            } catch (UnknownHostException e) {
                                e.printStackTrace();
                                Log.e("Searching Camera......", e.getMessage());
                                continue;
                            }

                            // The two port bytes pass through ntohs and are masked so ports above
                            // 32767 stay positive.
                            String dev_port = String.valueOf(NetMisc.ntohs(LibcMisc.get_short(buffer, 85)) & 0xffff);


                            DorvivelLib.handle_camera_searched(dev_id, dev_ip, dev_port);
                            cameras_found++;
                        }
                    }

                }
            }

            // The count is stored in this static field as well as posted with the end
            // notification.
            EXTRA_CAMERA_NUMS_745 = String.valueOf(cameras_found);
            if (s != null) {
                s.close();
            }
            DorvivelLib.handle_search_ended(cameras_found, error);
        }

    }

    /**
     * Turns host and port into endpoint away from the run loop: it sets DNSRESOLVING and notifies
     * from its own thread, then builds an InetSocketAddress, which attempts the name lookup, and
     * handle_timer opens streams if the address resolved. If DdnsHandler fails, or temp_port is
     * not a number and parseInt throws, endpoint stays null and handle_timer's 20-second DNS limit
     * ends the attempt.
     */
    class DnsResolveThread extends Thread {
        /**
         * start() and start_sanmao() pass the enclosing instance, so camera's fields and the
         * unqualified fields here are the same ones.
         */
        DorvivelLib camera;

        public DnsResolveThread(DorvivelLib camera) {
            this.camera = camera;
        }

        @Override
        public void run() {

            camera.camera_status = CAMERA_STATUS.DNSRESOLVING;

            NSDictionary params = new NSDictionary("status", camera_status);
            NSNotificationCenter.defaultCenter()
                .postNotification(IPCamera_CameraStatusChanged_Notification, DorvivelLib.this, params);

            if (DorvivelLib.this.handler != null)
                handler.cameraStatusChangedCallback(1, _error);

            // The address built here becomes visible to handle_timer on its next tick.
            if (this.DdnsHandler()) {
                camera.endpoint = new InetSocketAddress(camera.temp_ip, Integer.parseInt(camera.temp_port));
                endpoint = camera.endpoint;
            }

        }

        private boolean DdnsHandler() {
            Log.e("DdnsHandler port.getText().toString()", port);
            if (2 == camera.host_type) {
                Log.e("9299 port.getText().toString()", port);
                String url = null;
                String location = null;
                if (!host.contains("http://")) {
                    url = ("http://" + host);
                } else {
                    url = host;
                }

                url = url + ":" + port;

                try {
                    Log.e("9299 hv1", url);

                    location = CgiNetUtils.getHtml(url).split("location=\\'")[1];
                    location = location.split("\\'")[0];
                    location = location.substring(7);

                    String[] fields = location.split("\\:");
                    camera.temp_ip = fields[0];
                    camera.temp_port = fields[1];

                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            } else if (1 == camera.host_type) {
                String domain = null;

                String e_user = null;
                String e_host = null;

                // Type 1 splits the host name at dots: the first label becomes the id in the query
                // and the second selects the lookup service; only two values of that label build a
                // URL.
                domain = host.replace("http://", "");
                e_user = domain.split("\\.")[0];
                e_host = domain.split("\\.")[1];

                String url = null;
                if (e_host.equals("ipcam")) {
                    url = "http://user." + e_host + ".hk" + ":" + port + "/api/getdevinfo.asp?id=" + e_user;
                } else if (e_host.equals("easyn")) {
                    url = "http://user." + e_host + ".hk" + ":" + port + "/api/getdevinfo.asp?id=" + e_user;
                }

                StringBuffer host_e = new StringBuffer();
                StringBuffer port_e = new StringBuffer();
                Boolean host_flag = false;
                Boolean port_flag = false;
                int j = 0;

                try {
                    char[] c = CgiNetUtils.getHtml(url).toCharArray();

                    // Host follows the third 0x05 separator, port the fifth
                    for (int i = 0; i < c.length; i++) {
                        // Worked case: for a reply A\5B\5C\5H\5D\5P\5, j reaches 3 just before H,
                        // so H is collected until the next 0x05, and j reaches 5 just before P.
                        // Characters are appended while looking one position ahead, so a separator
                        // itself is never copied.
                        if (c[i] == 5) {
                            j++;
                            if (j == 3) {
                                host_flag = true;
                            }
                            if (j == 5) {
                                port_flag = true;
                            }
                        }

                        if ((i + 1) < c.length) {
                            if ((c[i + 1] == 5) && host_flag) {
                                host_flag = false;
                            }
                            if (host_flag) {
                                host_e.append(c[i + 1]);
                            }

                            if ((c[i + 1] == 5) && port_flag) {
                                port_flag = false;
                            }
                            if (port_flag) {
                                port_e.append(c[i + 1]);
                            }
                        }


                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                    return false;
                }

                camera.temp_ip = host_e.toString();
                camera.temp_port = port_e.toString();

            } else {
                // Any other host_type, including the 0 set by init, uses host and port directly.
                camera.temp_ip = host;
                camera.temp_port = port;
            }
            Log.e("camera.host", camera.host);
            Log.e("camera.port", camera.port);
            Log.e("camera.temp_ip", camera.temp_ip);
            Log.e("camera.temp_port", camera.temp_port);
            return true;


        }
    }

    /**
     * Called when the current AvDataBuffer is full. For a header it reads the type and content
     * length and allocates a body buffer of that size; for a body it hands the bytes to the audio
     * or video parser and goes back to waiting for a 23-byte header. A negative length, or a
     * length too large to allocate, closes the media pair.
     */
    protected void parse_av_packet() {
        switch (av_state) {
            case AV_RCVSTATE_HDR:
                if (LibcMisc.memcmp(av_buffer.getData(), 0, MO_V, 0, 4) == 0) {

                }

                // Type and length sit where add_av_packet puts them: type at 4, length at 15.
                short type = LibcMisc.get_short(av_buffer.getData(), 4);
                int content_length = LibcMisc.get_int(av_buffer.getData(), HEADER_LENGTH - 8);
                if (content_length < 0) {
                    error = CAMERA_ERROR.UNKNOWN_ERROR;
                    _error = -1;
                    on_av_stream_disconnected();
                    return;
                }
                if (type == AV_VIDEO_DATA) {
                    av_state = AvRcvState.AV_RCVSTATE_VIDEO;
                } else if (type == AV_AUDIO_DATA) {
                    av_state = AvRcvState.AV_RCVSTATE_AUDIO;
                }

                try {
                    // OutOfMemoryError is caught so an oversized length from the camera only
                    // closes the media pair.
                    av_buffer = new AvDataBuffer(content_length);
                } catch (OutOfMemoryError e) {
                    error = CAMERA_ERROR.UNKNOWN_ERROR;
                    _error = -1;
                    on_av_stream_disconnected();
                    return;
                }

                break;
            case AV_RCVSTATE_AUDIO:
                parse_av_audio_data();

                av_buffer = new AvDataBuffer(HEADER_LENGTH);
                av_state = AvRcvState.AV_RCVSTATE_HDR;

                break;
            case AV_RCVSTATE_VIDEO:
                parse_av_video_data();

                av_buffer = new AvDataBuffer(HEADER_LENGTH);
                av_state = AvRcvState.AV_RCVSTATE_HDR;
                break;
        }
    }

    /**
     * Reads a video body that follows the header in av_r_data: tick at 0, frame count at 4, length
     * at 9 and frame bytes at 13, all counted from the end of the header. The body must be exactly
     * 13 plus the frame length.
     */
    protected void parse_av_video_data(int content_length) {

        if (video_status == PLAYING_STATUS.PLAYING) {
            if (content_length < 9 + 4) {
                return;
            }

            long tick = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH);
            long n_frames = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 4);
            long len = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 9);

            if (content_length != 13 + len) {
                return;
            }

            Integer t = (int) n_frames;
            NSData h264_data = NSData.dataWithBytes(av_r_data.mutableBytes(), HEADER_LENGTH + 13, (int) len);

            if (mAVIRecorder != null) {
                try {
                    mAVIRecorder.addImage(h264_data.bytes());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            if (audio_status != PLAYING_STATUS.PLAYING && local_start_tick == 0) {
                local_start_tick = times(null) + Integer.parseInt(audio_buffer_time) / 10;
                camera_start_tick = tick;
            }

            if (local_start_tick != 0 && DorvivelLib.this.handler != null) {
                handler.videoDataCallback(h264_data.bytes());
            }
        }
    }

    /**
     * Same layout as the variant above, read from the complete body in av_buffer: tick at 0, frame
     * count at 4, byte 8 unread, frame length at 9, frame at 13. Bodies whose size is not exactly
     * 13 plus the frame length are dropped.
     */
    protected void parse_av_video_data() {

        if (video_status != PLAYING_STATUS.PLAYING) {
            return;
        }

        byte[] buffer = av_buffer.getData();
        if (buffer.length < 13) {
            return;
        }
        long tick = LibcMisc.get_int(buffer, 0);
        long n_frames = LibcMisc.get_int(buffer, 4);
        long len = LibcMisc.get_int(buffer, 9);

        if (buffer.length != 13 + len) {
            return;
        }

        Integer t = (int) n_frames;
        NSData h264_data = NSData.dataWithBytes(buffer, 13, (int) len);

        if (mAVIRecorder != null) {
            try {
                mAVIRecorder.addImage(h264_data.bytes());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With audio off, the first video frame anchors the clock: local_start_tick becomes now
        // plus audio_buffer_time in hundredths, so 500 ms adds 50. With audio on, video waits
        // until an audio packet sets the anchor.
        if (audio_status != PLAYING_STATUS.PLAYING && local_start_tick == 0) {
            local_start_tick = times(null) + Integer.parseInt(audio_buffer_time) / 10;
            camera_start_tick = tick;
        }

        if (local_start_tick != 0) {
            // Shifts the camera tick onto the local clock: with camera_start_tick 1000,
            // local_start_tick 5050 and tick 1040, the frame is stamped 5090.
            Integer chunk_tick = Integer.valueOf((int) (tick + local_start_tick - camera_start_tick));

            NSDictionary params = new NSDictionary();
            params.put("t", t);
            params.put("tick", chunk_tick);
            params.put("data", h264_data);
            NSNotificationCenter.defaultCenter().postNotification(IPCamera_Image_Notification, this, params);

            if (DorvivelLib.this.handler != null) {
                handler.videoDataCallback(h264_data.bytes());
            }
        }
    }

    /**
     * Body layout: tick at 0, frame count at 8, ADPCM byte count at 13, data at 17, optionally
     * followed by a 2-byte sample and a 1-byte index that reseed the decoder. With 160 data bytes,
     * a 180-byte body carries the reseed, a 177-byte body continues from the previous block's
     * state, and any other size is dropped. Decoding then yields 640 PCM bytes.
     */
    protected void parse_av_audio_data() {

        if (audio_status != PLAYING_STATUS.PLAYING) {
            return;
        }

        byte[] buffer = av_buffer.getData();
        if (buffer.length < 17) {
            return;
        }
        long tick = LibcMisc.get_int(buffer, 0);
        long n_frames = LibcMisc.get_int(buffer, 8);
        long accumulated_data_len = LibcMisc.get_int(buffer, 13);

        if (buffer.length == 17 + accumulated_data_len + 3) {
            short sample_temp = LibcMisc.get_short(buffer, (int) (17 + accumulated_data_len));
            byte index_temp = (buffer[(int) (17 + accumulated_data_len + 2)]);
            adpcm_decode_sample.setValue(sample_temp);
            adpcm_decode_index.setValue(index_temp);
        } else if (buffer.length == 17 + accumulated_data_len) {

        } else {
            return;
        }

        byte[] temp_audio_data = new byte[(int) (accumulated_data_len * 4)];
        // The recorder receives the decoder state from before decoding, written over bytes 13 to
        // 16, followed by the raw ADPCM block.
        if (mAVIRecorder != null) {
            try {
                buffer[13] = (byte) (adpcm_decode_sample.getValue() & 0xff);
                buffer[14] = (byte) ((adpcm_decode_sample.getValue() & 0xff00) >> 8);
                buffer[15] = (byte) (adpcm_decode_index.getValue() & 0xff);
                buffer[16] = 0;

                mAVIRecorder.addAudio(buffer, 13, (int) accumulated_data_len + 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        adpcm_decode(buffer, 17, (int) (accumulated_data_len), temp_audio_data, adpcm_decode_sample, adpcm_decode_index);

        Integer t = (int) n_frames;

        int now_time = times(null);

        // The first audio packet after a start or stop anchors the clock, since start_audio_play
        // and stop_audio_play set local_start_tick to 0.
        if (local_start_tick == 0) {
            local_start_tick = now_time + Integer.parseInt(audio_buffer_time) / 10;
            camera_start_tick = tick;
        }

        int chunk_tick = (int) (tick + local_start_tick - camera_start_tick);

        if (chunk_tick - now_time < 0) {
        }


        NSData chunk_data = NSData.dataWithBytes(temp_audio_data, 0, (int) (accumulated_data_len * 4));

        NSDictionary params = new NSDictionary();
        // Audio notifications carry the local time in t, where video notifications carry the frame
        // count.
        params.put("t", now_time);
        params.put("tick", chunk_tick);
        params.put("data", chunk_data);

        NSNotificationCenter.defaultCenter().postNotification(IPCamera_Audio_Notification, this, params);
        if (DorvivelLib.this.handler != null) {
            handler.audioDataCallback(chunk_data.bytes(), chunk_data.length());
        }
    }

    /**
     * Same as the variant above but reading from av_r_data past the header; a body with the reseed
     * trailer is 20 bytes longer than its data.
     */
    protected void parse_av_audio_data(int content_length) {

        if (audio_status != PLAYING_STATUS.PLAYING) {
            return;
        }


        if (content_length < 4 + 9)
        {
            return;
        }

        long tick = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH);
        long n_frames = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 8);
        long accumulated_data_len = LibcMisc.get_int(av_r_data.mutableBytes(), HEADER_LENGTH + 13);

        if (content_length == 20 + accumulated_data_len) {
            short sample_temp = LibcMisc.get_short(av_r_data.mutableBytes(), (int) (HEADER_LENGTH + 17 + accumulated_data_len));

            byte index_temp = (av_r_data.mutableBytes()[(int) (HEADER_LENGTH + 17 + accumulated_data_len + 2)]);

            adpcm_decode_sample.setValue(sample_temp);
            adpcm_decode_index.setValue(index_temp);
        } else if (content_length == 17 + accumulated_data_len) {
        } else {
            return;
        }

        byte[] temp_audio_data = new byte[(int) (accumulated_data_len * 4)];
        if (mAVIRecorder != null) {
            try {
                byte[] buffer = av_r_data.mutableBytes();
                buffer[HEADER_LENGTH + 13] = (byte) (adpcm_decode_sample.getValue() & 0xff);
                buffer[HEADER_LENGTH + 14] = (byte) ((adpcm_decode_sample.getValue() & 0xff00) >> 8);
                buffer[HEADER_LENGTH + 15] = (byte) (adpcm_decode_index.getValue() & 0xff);
                buffer[HEADER_LENGTH + 16] = 0;
                mAVIRecorder.addAudio(buffer, HEADER_LENGTH + 13, (int) accumulated_data_len + 4);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        adpcm_decode(av_r_data.mutableBytes(), HEADER_LENGTH + 17, (int) (accumulated_data_len), temp_audio_data,
            adpcm_decode_sample, adpcm_decode_index);
        Integer t = (int) n_frames;



        int now_time = times(null);



        if (local_start_tick == 0) {
            local_start_tick = now_time + Integer.parseInt(audio_buffer_time) / 10;
            camera_start_tick = tick;
        }

        int chunk_tick = (int) (tick + local_start_tick - camera_start_tick);

        if (chunk_tick - now_time < 0) {
        }


        NSData chunk_data = NSData.dataWithBytes(temp_audio_data, 0, (int) (accumulated_data_len * 4));

        NSDictionary params = new NSDictionary();
        params.put("t", now_time);
        params.put("tick", chunk_tick);
        params.put("data", chunk_data);


        NSNotificationCenter.defaultCenter().postNotification(IPCamera_Audio_Notification, this, params);
        if (DorvivelLib.this.handler != null) {
            handler.audioDataCallback(chunk_data.bytes(), chunk_data.length());
        }
    }

    /**
     * Frames content with a 23-byte MO_V header, appends it to av_w_data and writes as much as the
     * stream accepts right away; the rest waits for the next can-accept event in
     * av_stream_callback. Bytes leave in the order they were queued.
     */
    protected void add_av_packet(short type, byte[] content, int content_length) {
        byte[] header = new byte[HEADER_LENGTH];
        LibcMisc.memset(header, 0, HEADER_LENGTH);

        LibcMisc.memcpy(header, 0, MO_V, 0, 4);

        LibcMisc.memcpy(header, 4, type, 2);

        LibcMisc.memcpy(header, HEADER_LENGTH - 8, content_length, 4);

        av_w_data.appendBytes(header, HEADER_LENGTH);

        if (content_length > 0)
            av_w_data.appendBytes(content, content_length);

        if (CFStream.CFWriteStreamCanAcceptBytes(av_w_stream)) {
            int ret = CFStream.CFWriteStreamWrite(av_w_stream, av_w_data.mutableBytes(), av_w_data.length());
            if (ret > 0) {
                av_w_data.replaceBytesInRange(NSRange.MakeNsRange(0, ret), null, 0);
            }
        }
    }

    /**
     * Both start and stop clear the anchor, so the next audio or video packet sets a new one.
     */
    protected void start_audio_play() {
        local_start_tick = 0L;
    }

    protected void stop_audio_play() {
        local_start_tick = 0L;
    }


    /**
     * Extracts every complete command packet from op_r_data. Each pass drops bytes before the
     * first MO_O, waits for a full 23-byte header and then for the whole body, dispatches by
     * command and removes the packet. Handlers read their body at offset HEADER_LENGTH, which
     * holds because the packet has just been moved to the front.
     */
    protected void parse_op_packet(){

        while (op_r_data.length() != 0){

            int i = 0;
            // The scan stops three bytes short of the end, so with no magic present all but the
            // last three bytes are dropped: a 10-byte buffer keeps 3, which may be the start of an
            // MO_O split across reads.
            for (; i < op_r_data.length() - 3; i++)
            {
                if (LibcMisc.memcmp(op_r_data.mutableBytes(), i, MO_O, 0, 4) == 0)
                    break;
            }

            if (i > 0)
                op_r_data.replaceBytesInRange(NSRange.MakeNsRange(0, i), null, 0);

            if (op_r_data.length() < HEADER_LENGTH)
            {
                break;
            }

            short command = LibcMisc.get_short(op_r_data.mutableBytes(), 4);
            int content_length = LibcMisc.get_int(op_r_data.mutableBytes(), HEADER_LENGTH - 8);

            // The upper bound keeps content_length + HEADER_LENGTH from overflowing int in the
            // checks below.
            if (content_length < 0 || content_length > Integer.MAX_VALUE - HEADER_LENGTH)
            {
                error = CAMERA_ERROR.UNKNOWN_ERROR;
                _error = -1;
                on_op_stream_disconnected();
                break;
            }

            if (op_r_data.length() < content_length + HEADER_LENGTH)
            {
                break;
            }

            // Any complete packet, keep-alives included, counts as activity for the 120-second
            // read timeout.
            op_r_t = time(null);

            switch (command)
            {
                case OP_KEEP_ALIVE:
                    break;

                case OP_LOGIN_RESP:
                    parse_op_login_resp(content_length);
                    break;

                case OP_VERIFY_RESP:
                    parse_op_verify_resp(content_length);
                    break;

                case OP_VIDEO_START_RESP:
                    parse_op_video_start_resp(content_length);
                    break;

                case OP_AUDIO_START_RESP:
                    parse_op_audio_start_resp(content_length);
                    break;

                case OP_TALK_START_RESP:
                    parse_op_talk_start_resp(content_length);
                    break;

                case OP_ALARM_NOTIOFY:
                    parse_op_alarm_notify(content_length);
                    break;

                case OP_PARAMS_FETCH_RESP:
                    parse_op_params_fetch_resp(content_length);
                    break;

                case OP_PARAMS_CHANGED_NOTIFY:
                    parse_op_params_changed_notify(content_length);
                    break;

                default:
                    break;
            }

            // A handler that disconnected has released op_r_data, so the loop stops before
            // touching it again.
            if (camera_status == CAMERA_STATUS.DISCONNECTED)
            {
                break;
            }

            op_r_data.replaceBytesInRange(NSRange.MakeNsRange(0, content_length + HEADER_LENGTH), null, 0);
        }

    }

    /**
     * Expects a 27-byte body: a 2-byte status and the camera id. Status 0 checks the id and moves
     * to VERIFYING by sending credentials; status 2 means MAX_SESSION; anything else is an unknown
     * error. Every failure disconnects.
     */
    protected void parse_op_login_resp(int content_length)
    {
        if (content_length != 27)
        {

            error = CAMERA_ERROR.UNKNOWN_ERROR;
            _error = -1;
            on_op_stream_disconnected();

            return;
        }

        short status = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);
        if (status == 0)
        {
            // The id runs to the end of the buffered data and is then cut at the first NUL.
            String id = new String(op_r_data.mutableBytes(), HEADER_LENGTH + 2, op_r_data.length() - (HEADER_LENGTH + 2));

            if (id.indexOf(0) != -1)
                id = id.substring(0, id.indexOf(0));

            // An empty identity adopts whatever id the camera reports; a non-empty one must match
            // it exactly.
            if (identity.equals(""))
            {
                identity = id;
            }
            else if (!identity.equals(id))
            {
                error = CAMERA_ERROR.BAD_ID;
                _error = -8;
                on_op_stream_disconnected();

                return;
            }

            // op_t is not reset here, so the VERIFYING timeout keeps counting from the LOGINING
            // stamp.
            camera_status = CAMERA_STATUS.VERIFYING;

            add_op_verify_req();

            NSDictionary params = new NSDictionary("status", camera_status);
            NSNotificationCenter.defaultCenter()
                .postNotification(IPCamera_CameraStatusChanged_Notification, DorvivelLib.this, params);

            if (DorvivelLib.this.handler != null)
            {
                _error = 0;
                handler.cameraStatusChangedCallback(2, _error);
            }
        }
        else if (status == 2)
        {
            error = CAMERA_ERROR.MAX_SESSION;
            _error = -15;

            on_op_stream_disconnected();
        }
        else
        {

            error = CAMERA_ERROR.UNKNOWN_ERROR;
            _error = -1;

            on_op_stream_disconnected();
        }
    }

    /**
     * Status 0 makes the session CONNECTED and immediately asks for the camera parameters; any
     * other status is BAD_AUTH and disconnects.
     */
    protected void parse_op_verify_resp(int content_length)
    {
        if (content_length < 2)
        {

            error = CAMERA_ERROR.UNKNOWN_ERROR;
            _error = -1;

            on_op_stream_disconnected();
            return;
        }

        short status = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);

        if (status == 0)
        {
            camera_status = CAMERA_STATUS.CONNECTED;

            add_op_params_fetch_req();

            NSDictionary params = new NSDictionary("status", camera_status);
            NSNotificationCenter.defaultCenter()
                .postNotification(IPCamera_CameraStatusChanged_Notification, DorvivelLib.this, params);

            if (DorvivelLib.this.handler != null)
            {
                _error = 0;
                handler.cameraStatusChangedCallback(3, _error);
            }
        }
        else
        {

            error = CAMERA_ERROR.BAD_AUTH;
            _error = -14;

            on_op_stream_disconnected();
        }
    }

    /**
     * Expects a 9-byte body whose first byte is the alarm code; other lengths are ignored without
     * changing state.
     */
    protected void parse_op_alarm_notify(int content_length)
    {
        if (content_length != 9)
        {
            return;
        }

        byte code = op_r_data.mutableBytes()[HEADER_LENGTH];

        if (code == 0) {
            camera_alarm_status = 0;
        }

        else if (code == 1)
        {
            camera_alarm_status = 1;
        }

        else if (code == 2)
        {
            camera_alarm_status = 2;
        }

        else if (code == 3)
        {
            camera_alarm_status = 3;
        }
        else
            camera_alarm_status = 0;

        if (DorvivelLib.this.handler != null)
            handler.monitorStatusResultCallback(camera_alarm_status);
    }

    /**
     * Acts only while a request is pending. Status 0 with a 2-byte body starts video on the
     * existing media connection; with 6 bytes it also stores the link id and opens a new media
     * pair. Every other outcome records an error, sets STOPPED and reports the error code to the
     * handler.
     */
    protected void parse_op_video_start_resp(int content_length)
    {
        if (video_status != PLAYING_STATUS.REQUESTING)
        {
            return;
        }

        if (content_length < 2)
        {

            error = CAMERA_ERROR.UNKNOWN_ERROR;
            _error = -1;
        }
        else
        {
            short status = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);
            if (status == 0)
            {
                if (content_length == 2)
                {

                    video_status = PLAYING_STATUS.PLAYING;

                    NSDictionary params = new NSDictionary();
                    params.put("status", video_status);
                    NSNotificationCenter.defaultCenter()
                        .postNotification(IPCamera_VideoStatusChanged_Notification, DorvivelLib.this, params);

                    if (DorvivelLib.this.handler != null)
                    {
                        _error = 0;
                        handler.videoStatusChangedCallback(2, _error);

                    }

                    return;
                }
                else if (content_length == 2 + 4)
                {
                    // Body bytes 2 to 5 are the link id sent in the media login.
                    linkid = new NSData(op_r_data.mutableBytes(), HEADER_LENGTH + 2, 4).bytes();

                    init_av_stream();

                    video_status = PLAYING_STATUS.PLAYING;

                    NSDictionary params = new NSDictionary();
                    params.put("status", video_status);
                    NSNotificationCenter.defaultCenter()
                        .postNotification(IPCamera_VideoStatusChanged_Notification, DorvivelLib.this, params);

                    if (DorvivelLib.this.handler != null)
                    {
                        _error = 0;
                        handler.videoStatusChangedCallback(2, _error);
                    }

                    return;
                }

                error = CAMERA_ERROR.UNKNOWN_ERROR;
                _error = -1;
            }
            else if (status == 2)
            {
                error = CAMERA_ERROR.MAX_SESSION;
                _error = -15;
            }
            else if (status == 8)
            {
                error = CAMERA_ERROR.FORBIDDEN;
                _error = -18;
            }
            else
            {
                error = CAMERA_ERROR.UNKNOWN_ERROR;
                _error = -1;
            }
        }

        video_status = PLAYING_STATUS.STOPPED;


        NSDictionary params = new NSDictionary();
        params.put("status", video_status);
        NSNotificationCenter.defaultCenter()
            .postNotification(IPCamera_VideoStatusChanged_Notification, DorvivelLib.this, params);

        if (DorvivelLib.this.handler != null)
            handler.videoStatusChangedCallback(0, _error);
    }

    /**
     * Same outcomes as the video response plus status 7 as UNSUPPORT; a successful start zeroes
     * the decoder state and clears the playback anchor.
     */
    protected void parse_op_audio_start_resp(int content_length)
    {
        if (audio_status != PLAYING_STATUS.REQUESTING)
        {
            return;
        }

        if (content_length < 2)
        {

            error = CAMERA_ERROR.UNKNOWN_ERROR;
            _error = -1;
        }
        else
        {
            short status = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);

            if (status == 0)
            {
                adpcm_decode_sample.setValue(0);
                adpcm_decode_index.setValue(0);

                if (content_length == 2)
                {

                    audio_status = PLAYING_STATUS.PLAYING;
                    start_audio_play();

                    NSDictionary params = new NSDictionary();
                    params.put("status", audio_status);

                    NSNotificationCenter.defaultCenter()
                        .postNotification(IPCamera_AudioStatusChanged_Notification, DorvivelLib.this, params);
                    if (DorvivelLib.this.handler != null)
                    {
                        _error = 0;
                        handler.audioStatusChangedCallback(2, _error);
                    }

                    return;
                }
                else if (content_length == 2 + 4)
                {
                    linkid = new NSData(op_r_data.mutableBytes(), HEADER_LENGTH + 2, 4).bytes();

                    init_av_stream();

                    audio_status = PLAYING_STATUS.PLAYING;


                    start_audio_play();

                    NSDictionary params = new NSDictionary();
                    params.put("status", audio_status);

                    NSNotificationCenter.defaultCenter()
                        .postNotification(IPCamera_AudioStatusChanged_Notification, DorvivelLib.this, params);

                    if (DorvivelLib.this.handler != null)
                    {
                        _error = 0;
                        handler.audioStatusChangedCallback(2, _error);
                    }

                    return;
                }

                error = CAMERA_ERROR.UNKNOWN_ERROR;
                _error = -1;
            }
            else if (status == 2)
            {
                error = CAMERA_ERROR.MAX_SESSION;
                _error = -15;
            }
            else if (status == 7)
            {
                error = CAMERA_ERROR.UNSUPPORT;
                _error = -19;
            }
            else if (status == 8)
            {
                error = CAMERA_ERROR.FORBIDDEN;
                _error = -18;
            }
            else
            {
                error = CAMERA_ERROR.UNKNOWN_ERROR;
                _error = -1;
            }
        }

        audio_status = PLAYING_STATUS.STOPPED;


        NSDictionary params = new NSDictionary();
        params.put("status", audio_status);
        NSNotificationCenter.defaultCenter()
            .postNotification(IPCamera_AudioStatusChanged_Notification, DorvivelLib.this, params);

        if (DorvivelLib.this.handler != null)
            handler.audioStatusChangedCallback(0, _error);
    }

    /**
     * Like the audio response; success also restarts the packet sequence, the tick and the encoder
     * state, and passing 2 to handlerTalkStatusChanged starts the microphone.
     */
    protected void parse_op_talk_start_resp(int content_length)
    {

        if (talk_status != PLAYING_STATUS.REQUESTING)
        {
            return;
        }

        if (content_length < 2)
        {

            error = CAMERA_ERROR.UNKNOWN_ERROR;
            _error = -1;
        }
        else
        {
            short status = LibcMisc.get_short(op_r_data.mutableBytes(), HEADER_LENGTH);
            if (status == 0)
            {
                talk_seq = 0;
                talk_tick = 0;
                adpcm_encode_sample.setValue(0);
                adpcm_encode_index.setValue(0);

                if (content_length == 2)
                {

                    talk_status = PLAYING_STATUS.PLAYING;

                    NSDictionary params = new NSDictionary();
                    params.put("status", talk_status);

                    NSNotificationCenter.defaultCenter()
                        .postNotification(IPCamera_TalkStatusChanged_Notification, DorvivelLib.this, params);

                    _error = 0;
                    handlerTalkStatusChanged(2, _error);

                    return;
                }
                else if (content_length == 2 + 4)
                {
                    linkid = new NSData(op_r_data.mutableBytes(), HEADER_LENGTH + 2, 4).bytes();

                    init_av_stream();

                    talk_status = PLAYING_STATUS.PLAYING;

                    NSDictionary params = new NSDictionary();
                    params.put("status", talk_status);

                    NSNotificationCenter.defaultCenter()
                        .postNotification(IPCamera_TalkStatusChanged_Notification, DorvivelLib.this, params);

                    _error = 0;
                    handlerTalkStatusChanged(2, _error);

                    return;
                }

                error = CAMERA_ERROR.UNKNOWN_ERROR;
                _error = -1;
            }
            else if (status == 2)
            {
                error = CAMERA_ERROR.MAX_SESSION;
                _error = -15;
            }
            else if (status == 7)
            {
                error = CAMERA_ERROR.UNSUPPORT;
                _error = -19;
            }
            else if (status == 8)
            {
                error = CAMERA_ERROR.FORBIDDEN;
                _error = -18;
            }
            else
            {
                error = CAMERA_ERROR.UNKNOWN_ERROR;
                _error = -1;
            }
        }

        talk_status = PLAYING_STATUS.STOPPED;


        NSDictionary params = new NSDictionary();
        params.put("status", talk_status);

        NSNotificationCenter.defaultCenter()
            .postNotification(IPCamera_TalkStatusChanged_Notification, DorvivelLib.this, params);

        handlerTalkStatusChanged(0, _error);
    }

    /**
     * Needs at least 6 bytes: resolution at 0, brightness at 1 read unsigned, contrast at 2, mode
     * at 3, flip at 5, with byte 4 skipped. Resolution, contrast, mode and flip keep the signed
     * byte value, so 0xC8 becomes -56 for them but 200 for brightness.
     */
    protected void parse_op_params_fetch_resp(int content_length)
    {
        if (content_length < 6)
        {
            return;
        }

        resolution = op_r_data.mutableBytes()[HEADER_LENGTH];
        if (DorvivelLib.this.handler != null)
            handler.resolution_params(resolution);

        brightness = op_r_data.mutableBytes()[HEADER_LENGTH + 1] & 0xff;

        if (DorvivelLib.this.handler != null)
            handler.brightness_params(brightness);

        contrast = op_r_data.mutableBytes()[HEADER_LENGTH + 2];

        if (DorvivelLib.this.handler != null)
            handler.contrast_params(contrast);

        mode = op_r_data.mutableBytes()[HEADER_LENGTH + 3];

        flip = op_r_data.mutableBytes()[HEADER_LENGTH + 5];
        if (DorvivelLib.this.handler != null)
            handler.flip_params(flip);

        NSNotificationCenter.defaultCenter().postNotification(IPCamera_CameraParamChanged_Notification, this);
    }

    /**
     * Expects exactly 2 bytes, a parameter code and an unsigned value; codes other than 0 to 3 and
     * 5 only reach cameraParamsChangedNotify.
     */
    protected void parse_op_params_changed_notify(int content_length)
    {

        if (content_length != 2)
        {
            return;
        }

        byte command = op_r_data.mutableBytes()[HEADER_LENGTH];

        int resultValue = op_r_data.mutableBytes()[HEADER_LENGTH + 1] & 0xff;
        switch (command)
        {
            case 0x00:
                resolution = resultValue;
                if (DorvivelLib.this.handler != null)
                    handler.resolution_params(resolution);
                break;
            case 0x01:

                brightness = resultValue;
                Log.e("req height", "debug me brightness == " + brightness);

                if (DorvivelLib.this.handler != null)
                    handler.brightness_params(brightness);
                break;

            case 0x02:

                contrast = resultValue;

                if (DorvivelLib.this.handler != null)
                    handler.contrast_params(contrast);
                break;

            case 0x03:

                mode = resultValue;
                break;

            case 0x05:

                flip = resultValue;
                if (DorvivelLib.this.handler != null) {
                    handler.flip_params(flip);
                }
                break;
        }

        if (DorvivelLib.this.handler != null) {
            handler.cameraParamsChangedNotify(command, resultValue);
        }
    }


    /**
     * Frames a body with a 23-byte MO_O header, appends it to op_w_data and writes at once if the
     * stream can take bytes; otherwise the can-accept event flushes it later. A successful write
     * stamps op_w_t, which postpones the keep-alive.
     */
    protected void add_op_packet(short command, byte[] buffer, int length)
    {
        byte[] header = new byte[HEADER_LENGTH]; 
        LibcMisc.memset(header, 0, HEADER_LENGTH);

        LibcMisc.memcpy(header, 0, MO_O, 0, 4);

        LibcMisc.memcpy(header, 4, command, 2);

        LibcMisc.memcpy(header, HEADER_LENGTH - 8, length, 4);

        op_w_data.appendBytes(header, HEADER_LENGTH);

        if (length > 0)
            op_w_data.appendBytes(buffer, length);

        if (CFStream.CFWriteStreamCanAcceptBytes(op_w_stream))
        {

            int ret = CFStream.CFWriteStreamWrite(op_w_stream, op_w_data.mutableBytes(), op_w_data.length());
            if (ret > 0)
            {
                op_w_t = time(null);
                op_w_data.replaceBytesInRange(NSRange.MakeNsRange(0, ret), null, 0);
            }
        }
    }

    protected void add_op_login_req()
    {
        add_op_packet(OP_LOGIN_REQ, null, 0);
    }

    /**
     * Builds a 26-byte credential body: user in bytes 0 to 11 and pwd in 13 to 24, each cut to 12
     * characters, with bytes 12 and 25 left zero. getBytes with ASCII replaces characters outside
     * ASCII with '?', so byte and character counts match.
     */
    protected void add_op_verify_req()
    {
        byte buffer[] = new byte[26];
        LibcMisc.memset(buffer, 0, 26);
        try
        {
            LibcMisc.memcpy(buffer, 0, user.getBytes("ASCII"), 0, user.length() > 12 ? 12 :user.length());
            LibcMisc.memcpy(buffer, 13, pwd.getBytes("ASCII"), 0, pwd.length() > 12 ? 12 : pwd.length());
           
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }

        add_op_packet(OP_VERIFY_REQ, buffer, 26);
    }

    /**
     * Empty packet with code 0xff; handle_timer sends it after 60 seconds without a successful
     * write.
     */
    protected void add_op_keep_alive()
    {
        add_op_packet(OP_KEEP_ALIVE, null, 0);
    }

    protected void add_op_video_start_req()
    {
        byte buffer[] = new byte[1];
        buffer[0] = 0x01;

        add_op_packet(OP_VIDEO_START_REQ, buffer, 1);
    }

    protected void add_op_video_end() {
        add_op_packet(OP_VIDEO_END, null, 0);
    }

    protected void add_op_audio_start_req()
    {
        byte[] buffer = new byte[1];
        buffer[0] = 0x02;

        add_op_packet(OP_AUDIO_START_REQ, buffer, 1);
    }

    protected void add_op_audio_end()
    {

        add_op_packet(OP_AUDIO_END, null, 0);
    }

    /**
     * The body is the buffer time in whole seconds, at least 1: 500 ms gives 0 and is raised to 1,
     * while 3000 ms gives 3.
     */
    protected void add_op_talk_start_req()
    {
        byte[] buffer = new byte[1];
        buffer[0] = (byte) (Integer.parseInt(audio_buffer_time) / 1000);

        if (buffer[0] == 0)
            buffer[0] = 0x01;
        add_op_packet(OP_TALK_START_REQ, buffer, 1);
    }

    protected void add_op_talk_end()
    {
        add_op_packet(OP_TALK_END, null, 0);
    }

    /**
     * Only the first byte of command is sent.
     */
    protected void add_op_decoder_control_req(byte [] command)
    {
        add_op_packet(OP_DECODER_CONTROL_REQ, command, 1);
    }
    protected void add_op_params_fetch_req()
    {
        add_op_packet(OP_PARAMS_FETCH_REQ, null, 0);
    }

    /**
     * The body is the parameter code followed by its value.
     */
    protected void add_op_params_set_req(int command, byte value)
    {
        byte buffer[] =
            { (byte) command, value };
        Log.e("req height", String.valueOf(value));
        add_op_packet(OP_PARAMS_SET_REQ, buffer, 2);
    }
}
