/*
 * Walks one Ipcamera through the SDK's main jobs in order and prints each result. It connects over
 * the LAN, plays the camera's audio, sends microphone audio, records and snapshots video, pans and
 * changes picture settings, and waits for a motion alarm before disconnecting. It then makes the
 * camera's web calls and the cloud account calls, and finally writes and reads back a camera list
 * file. The same Ipcamera object is used from connect to stop_connect, and this class is its
 * listener, so reports from every step print through cameraMsg as they arrive. Robolectric shadows
 * supply the audio devices and bitmaps.
 */
package com.dorvivel;

import android.os.Message;
import android.os.SystemClock;

import com.dorvivel.camlib.CamMsgListener;
import com.dorvivel.camlib.Ipcamera;
import com.dorvivel.camera.CameraBean;
import com.dorvivel.internet.CgiNetUtils;
import com.dorvivel.jsonbean.LoginResult;
import com.dorvivel.jsonbean.ServerLogsInfo;
import com.dorvivel.utils.CamConfigFile;
import com.dorvivel.utils.CamUtils;
import com.dorvivel.view.MySurfaceView3;
import com.fenroro.myivsion.AppShell;
import com.google.gson.Gson;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * An example for the SDK's callers: each job done with a call or two, printing what came back, against
 * the stand-in camera and the stand-in cloud server started by their README commands. Android's part
 * (speaker, microphone, images) is played by Robolectric, as in the app's start: run through main()
 * (see README); as a test class it does nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkExample implements CamMsgListener {

    /**
     * Name of the system property that run() checks with Boolean.getBoolean; main passes the same
     * name on to AppShell.start.
     */
    private static final String RUN = "sdkexample.run";
    /**
     * Connection settings shared by the Ipcamera connection and the HTTP calls built from HOST and
     * PORT later on.
     */
    static final String HOST = "127.0.0.1", ID = "ABCDEF123456", P2P = "PPCN-000001-TESTA", USER = "admin", PWD = "admin123";
    static final int PORT = 18081;
    /**
     * Base of the cloud server; run() later points both CgiNetUtils URL heads below it, and the
     * account pair is used for login.
     */
    static final String CLOUD = "http://127.0.0.1:18090", ACCOUNT = "me@example.com", ACCOUNT_PWD = "secret";
    /**
     * Relative folder for the AVI and the XML list; run() creates it before either is written.
     */
    static final File OUT = new File("target/sdk-example");
    /**
     * Labels for the report codes printed by cameraMsg; any code missing here prints as "what"
     * followed by its number.
     */
    static final Map<Integer, String> REPORTS = Map.of(Ipcamera.CAMERA_STATUS_CHANGED, "camera status",
            Ipcamera.VIDEO_STATUS_CHANGED, "video status", Ipcamera.AUDIO_STATUS_CHANGED, "audio status",
            Ipcamera.SPEAK_STATUS_CHANGED, "speak status", Ipcamera.RECORD_STATUS_CHANGE, "record status",
            Ipcamera.CAMERA_PARAMS_CHANGE_NOTIFY, "params changed (type, value)", Ipcamera.PTZ_CONTROL_RESULT, "ptz result",
            Ipcamera.SET_PARAMETERS_RESULT, "set params result", Ipcamera.MONITORED_STATUS_RESULT, "alarm result",
            Ipcamera.MONITORED_STATUS_CHANGED, "alarm status");

    public static void main(String[] args) {
        AppShell.start(SdkExample.class, RUN);
    }

    /** The camera's reports, as a listener gets them. */
    @Override
    public void cameraMsg(Message m) {
        // arg1 and arg2 are printed as they come for every kind of report, because what they hold
        // depends on the kind.
        System.out.println("  report: " + REPORTS.getOrDefault(m.what, "what " + m.what) + " " + m.arg1 + ", " + m.arg2);
    }

    @Test
    public void run() throws Exception {
        // Boolean.getBoolean is true only when the property named RUN holds "true", so under a
        // plain JUnit run the method returns at once.
        if (!Boolean.getBoolean(RUN)) {
            return;
        }
        OUT.mkdirs();
        SystemClock.setCurrentTimeMillis(Instant.now().toEpochMilli()); // the phone's clock; Robolectric's starts in 1970
        System.out.println("== connect an Ipcamera over the LAN");
        Ipcamera cam = new Ipcamera(ID, "Cam1", HOST, PORT, USER, PWD, P2P, Ipcamera.CAM_PPCN_ENABLE);
        cam.attachListener(this);
        // Selects the LAN path before connecting; over NET_P2P the port would come from the tunnel
        // instead, as IpcameraTest checks.
        cam.lan_status = Ipcamera.NET_LAN;
        // start_connect only starts the connection and returns a code; reaching CONNECTED happens
        // later, which await polls for.
        System.out.println("start_connect -> " + cam.start_connect(true, 5000));
        await("connected", () -> cam.camera_status == Ipcamera.CONNECTED, 10);

        System.out.println("== listen: the camera's audio plays on the phone's speaker");
        // A one-element array lets the listener lambda add to a count it could not reassign; each
        // AudioTrack write adds its PCM length.
        long[] played = {0};
        ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> played[0] += pcm.length);
        cam.start_play_audio();
        // The total is read after a fixed two seconds rather than awaited, so a slow start simply
        // prints a smaller count.
        Thread.sleep(2000);
        System.out.println("played " + played[0] + " bytes of PCM");

        System.out.println("== talk: two seconds of the phone's (quiet) microphone to the camera");
        // The source never fills the buffer and only paces reads: a 320-byte read sleeps 20 ms,
        // matching 16000 bytes a second, and an interrupt ends the read with 0 bytes.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                try {
                    Thread.sleep(len / 16); // 8000 samples of 2 bytes a second
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        cam.start_speak();
        Thread.sleep(2000);
        cam.stop_speak();
        System.out.println("the stand-in camera prints the talk bytes it received");

        System.out.println("== record three seconds to an AVI file, snapshot");
        // await only waits and never throws, so if PLAYING never comes the record and snapshot
        // steps still run and their printed codes show the outcome.
        cam.attachSurfaceView(new MySurfaceView3(RuntimeEnvironment.getApplication(), null));
        cam.start_play_video();
        await("video playing", () -> cam.video_status == Ipcamera.PLAYING, 10);
        File avi = new File(OUT, "record.avi");
        // 320 by 240 is the frame size handed to the recorder, and the file is placed inside OUT.
        System.out.println("start_record -> " + cam.start_record(320, 240, avi.getPath()));
        Thread.sleep(3000);
        System.out.println("stop_record -> " + cam.stop_record());
        System.out.println("snapshot -> " + cam.snapshot());
        // The picture is saved after snapshot() returns, so a second passes before the folder is
        // listed.
        Thread.sleep(1000);
        System.out.println("recorded " + avi.getPath() + ", " + avi.length() + " bytes");
        File newest = null;
        // listFiles gives null when the folder is missing; requireNonNullElse turns that into an
        // empty array, so newest stays null and prints as null. Otherwise the file with the latest
        // modification time wins.
        for (File f : Objects.requireNonNullElse(new File("/mnt/sdcard/DCIM/UCCAM/" + ID).listFiles(), new File[0])) {
            newest = newest == null || f.lastModified() > newest.lastModified() ? f : newest;
        }
        System.out.println("snapshot saved as " + newest);

        System.out.println("== pan, brightness, contrast, flip, resolution; the camera reports each");
        // Pan left, then stop after half a second; the printed values are the command results,
        // while the camera's answers arrive later as ptz result reports.
        System.out.println("ptz_control(3) pan left -> " + cam.ptz_control(3));
        Thread.sleep(500);
        System.out.println("ptz_control(12) stop -> " + cam.ptz_control(12));
        cam.set_brightness(200);
        cam.set_contrast(5);
        cam.set_filp(3);
        System.out.println("set_stream(32) -> " + cam.set_stream(32));
        // Asks for the current values again; the second's sleep gives the reply time to update the
        // getters and fields printed below.
        cam.camera_params_fetch_req();
        Thread.sleep(1000);
        System.out.println("brightness " + cam.getBrightness() + ", contrast " + cam.getContrast() + ", flip " + cam.flip
                + ", resolution " + cam.get_resolution());

        System.out.println("== alarm: motion detection armed through the camera's web call");
        // Arms motion detection through the camera's HTTP interface, separately from the open
        // Ipcamera connection.
        CgiNetUtils.getHtml(CgiNetUtils.HTTP_HEAD + HOST + ":" + PORT + "/set_alarm.cgi?motion_armed=1&user=" + USER + "&pwd=" + PWD);
        System.out.println("type 'motion " + ID + " on' into the stand-in camera (waiting up to 60 s)");
        // Waits up to 60 s for any status other than ALARM_NONE, printing "not yet" instead of
        // failing if nothing comes.
        await("alarm", () -> cam.alarm_status != Ipcamera.ALARM_NONE, 60);
        System.out.println("alarm status " + cam.alarm_status);
        // The remaining steps make HTTP calls through CgiNetUtils and need no Ipcamera.
        cam.stop_connect();

        System.out.println("== the camera's web calls");
        System.out.println(CgiNetUtils.getCamProperties(HOST, PORT, USER, PWD));
        System.out.println(CgiNetUtils.getCamParaments(HOST, PORT, USER, PWD));
        System.out.println(CgiNetUtils.getcamSearchedWifi(HOST, PORT, USER, PWD));
        System.out.println("checkUser -> " + CgiNetUtils.checkUser(HOST, PORT, USER, PWD));

        System.out.println("== the cloud account calls, against the stand-in cloud server");
        // Both URL heads are static, so from here on every account and version call in the process
        // goes to CLOUD.
        CgiNetUtils.CGI_HEAD = CLOUD + "/webapp/api/client.php?";
        CgiNetUtils.CGI_VERSION_UPDATE_HEAD = CLOUD + "/upbin/api.php?type=8&version=";
        String login = CgiNetUtils.login(ACCOUNT, ACCOUNT_PWD, null, null);
        System.out.println("login -> " + login);
        // The sid from the login reply authorizes every account call below.
        String sid = new Gson().fromJson(login, LoginResult.class).sid;
        for (CameraBean c : CgiNetUtils.getCamList(sid)) {
            System.out.println(c);
            // Each camera's alarm logs are fetched by its obj_id, and each log's detail by its
            // aid, all under the same sid.
            for (ServerLogsInfo log : CgiNetUtils.getAlarmLogs(c.obj_id, sid)) {
                System.out.println("  " + log + ": " + CamUtils.alarmType(log.type, new String[] {"motion", "input"}));
                System.out.println("  " + CgiNetUtils.getLogsDetail(log.aid, sid));
            }
        }
        System.out.println("alarm states " + CgiNetUtils.refreshAlarmsState(sid));
        System.out.println("newest version " + CgiNetUtils.getNewVersion("1.0"));

        System.out.println("== a camera list file, its attributes encoded with CamUtils.encrypt");
        // Attribute names sit at even indexes and their values at odd ones; every value, numbers
        // included, is written as text.
        String[] kv = {"id", ID, "alias", "Cam1", "user", USER, "pwd", PWD, "p2p_id", P2P, "ppcn_enabled", "1", "model", "0",
                "mode", "0", "ssl", "0", "ddns_host", "none", "ddns_port", "80", "buffer_time", "200",
                "video_speed_quality", "15", "stream", "8", "internet_mode", "1"};
        StringBuilder xml = new StringBuilder("<cameras><camera");
        // Steps two at a time so kv[i] is the attribute name and kv[i + 1] its value; only values
        // pass through CamUtils.encrypt, while names stay plain.
        for (int i = 0; i < kv.length; i += 2) {
            xml.append(' ').append(kv[i]).append("=\"").append(CamUtils.encrypt(kv[i + 1])).append('"');
        }
        File file = new File(OUT, "cameras.xml");
        // Closes the empty element and the root in the same call that writes the file; with one
        // attribute the result would be <cameras><camera id="..."/></cameras>.
        Files.writeString(file.toPath(), xml.append("/></cameras>"));
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        CamConfigFile list = new CamConfigFile();
        // CamConfigFile acts as the SAX handler, so once parse returns, getCamList holds what it
        // collected from the file.
        factory.newSAXParser().parse(file, list);
        System.out.println(file + " -> " + list.getCamList());
    }

    /**
     * Polls done every 50 ms up to seconds × 20 times, so 10 s gives 200 polls, and stops early
     * once done holds. It never throws on timeout; instead it checks done once more and prints the
     * label, adding ": not yet" if it still fails.
     */
    static void await(String what, BooleanSupplier done, int seconds) throws InterruptedException {
        for (int i = 0; i < seconds * 20 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        System.out.println(done.getAsBoolean() ? what : what + ": not yet");
    }
}
