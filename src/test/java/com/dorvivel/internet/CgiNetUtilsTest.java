/*
 * Checks CgiNetUtils in two setups. The camera's web calls go to StandInCamera with one camera on
 * port 18081, whose fields then show their effect. The cloud account calls go to a JDK HttpServer
 * that answers from a table of canned JSON, keyed by path plus sorted, decoded query, so a reply
 * matches only when the expected parameters are sent, in any order. CGI_HEAD and
 * CGI_VERSION_UPDATE_HEAD are static, so serve() redirects them and tearDown restores the values
 * captured when the test instance was made. hits counts every request, letting a test prove that a
 * call never reached the server.
 */
package com.dorvivel.internet;

import static org.junit.Assert.*;

import com.dorvivel.camera.CameraBean;
import com.dorvivel.camlib.CamParaments;
import com.dorvivel.camlib.CamProperties;
import com.dorvivel.jsonbean.CamSearchedWifiInfo;
import com.dorvivel.jsonbean.GetApkNewVersionResult;
import com.dorvivel.jsonbean.GetCamSearchedWifi;
import com.dorvivel.jsonbean.LoginResult;
import com.dorvivel.jsonbean.ServerAlarmStateInfo;
import com.dorvivel.jsonbean.ServerLogsDetail;
import com.dorvivel.jsonbean.ServerLogsInfo;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class CgiNetUtilsTest {
    static final String ID = "ABCDEF123456", HOST = "127.0.0.1";
    /**
     * Captured at construction, before any serve() call changes them, so tearDown can put the
     * original heads back.
     */
    final String head = CgiNetUtils.CGI_HEAD, versionHead = CgiNetUtils.CGI_VERSION_UPDATE_HEAD;
    /**
     * Canned bodies keyed by path followed by the TreeMap's text form, for example
     * "/api/client.php{act=getobjs, sid=S1}".
     */
    final Map<String, String> replies = new HashMap<>();
    final AtomicInteger hits = new AtomicInteger();
    StandInCamera cam;
    HttpServer server;

    @After
    public void tearDown() {
        if (cam != null) cam.stop();
        if (server != null) server.stop(0);
        CgiNetUtils.CGI_HEAD = head;
        CgiNetUtils.CGI_VERSION_UPDATE_HEAD = versionHead;
    }

    StandInCamera.Cam startCamera() throws Exception {
        cam = StandInCamera.start("--camera", "id=" + ID + ",name=Cam1,port=18081,user=admin,pwd=admin123,p2p=PPCN-000001-TESTA");
        return cam.camera(ID);
    }

    void serve() throws Exception {
        // Port 0 lets the system pick a free port; the real port is read back to build the URL
        // heads.
        server = HttpServer.create(new InetSocketAddress(HOST, 0), 0);
        server.createContext("/", ex -> {
            hits.incrementAndGet();
            Map<String, String> q = new TreeMap<>();
            // Each pair splits on its first '=' only. Values are URL-decoded but names are not,
            // and a name without '=' maps to an empty value. A request with no query becomes the
            // key {null=}.
            for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&")) {
                String[] p = kv.split("=", 2);
                q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
            }
            // TreeMap sorts the names, so this key equals reply()'s whatever order CgiNetUtils
            // puts the parameters in.
            String body = replies.get(ex.getRequestURI().getPath() + q);
            byte[] b = (body == null ? "unexpected" : body).getBytes(StandardCharsets.UTF_8);
            // An unregistered request gets 404 with the body "unexpected"; cloudNullSidAndFailures
            // uses this to produce failed calls.
            ex.sendResponseHeaders(body == null ? 404 : 200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String base = "http://" + HOST + ":" + server.getAddress().getPort();
        CgiNetUtils.CGI_HEAD = base + "/api/client.php?";
        CgiNetUtils.CGI_VERSION_UPDATE_HEAD = base + "/upbin/api.php?type=8&version=";
    }

    /**
     * Registers a body under the same key serve() builds. Values are given decoded, so "p w&d"
     * matches however the client encoded the space and the ampersand.
     */
    void reply(String path, String json, String... kv) {
        Map<String, String> q = new TreeMap<>();
        for (int i = 0; i < kv.length; i += 2) q.put(kv[i], kv[i + 1]);
        replies.put(path + q, json);
    }

    // Properties, params, check user and reboot against the stand-in camera
    @Test
    public void cameraWebCalls() throws Exception {
        StandInCamera.Cam c = startCamera();
        CamProperties props = CgiNetUtils.getCamProperties(HOST, 18081, "admin", "admin123");
        assertEquals(255, props.brightness_max);
        assertEquals(6, props.contrast_max);
        assertEquals(3, props.flip_max);
        assertEquals(1, props.ptz);
        // Changing the camera's field between the two calls shows that getCamParaments returns the
        // current value.
        c.brightness = 77;
        CamParaments params = CgiNetUtils.getCamParaments(HOST, 18081, "admin", "admin123");
        assertEquals(77, params.brightness);
        assertEquals(c.contrast, params.contrast);
        assertEquals(c.resolution, params.stream1_resolution);
        assertTrue(CgiNetUtils.checkUser(HOST, 18081, "admin", "admin123"));
        assertFalse(CgiNetUtils.checkUser(HOST, 18081, "admin", "wrong"));
        // A wrong password gives null and leaves the reboot count at 0; the right one gives a
        // non-null result and one reboot.
        assertNull(CgiNetUtils.rebootCam(HOST, 18081, "admin", "wrong"));
        assertEquals(0, c.reboots);
        assertNotNull(CgiNetUtils.rebootCam(HOST, 18081, "admin", "admin123"));
        assertEquals(1, c.reboots);
    }

    // Wi-Fi scan, then set a scanned WPA and a WEP network: the camera stores it and reboots
    @Test
    public void wifiScanAndSet() throws Exception {
        StandInCamera.Cam c = startCamera();
        GetCamSearchedWifi scan = CgiNetUtils.getcamSearchedWifi(HOST, 18081, "admin", "admin123");
        assertEquals(4, scan.ap.size());
        CamSearchedWifiInfo office = scan.ap.get(1), old = scan.ap.get(2);
        assertEquals("StandIn-Office", office.ssid);
        assertEquals(-61, office.rssi);
        // The key contains a space and an ampersand, and the assertions show it reaches the camera
        // intact.
        CgiNetUtils.setCamWifi(HOST, 18081, "admin", "admin123", office, "s3cret &x", 0);
        assertTrue(c.wifiEnabled);
        assertEquals("StandIn-Office", c.wifiSsid);
        assertEquals("s3cret &x", c.wifiKey);
        assertEquals(3, c.wifiAuth);
        assertEquals(3, c.wifiEncrypt);
        assertEquals(1, c.reboots);
        assertEquals(2, old.auth);
        // The last argument, 1 here and 0 above, reaches the camera as wifiKeyType; each set
        // reboots the camera, bringing the count to 2.
        CgiNetUtils.setCamWifi(HOST, 18081, "admin", "admin123", old, "wepkey", 1);
        assertEquals("StandIn-Old", c.wifiSsid);
        assertEquals("wepkey", c.wifiKey);
        assertEquals(1, c.wifiKeyType);
        assertEquals(2, c.reboots);
    }

    // Login, camera list, alarm logs, log detail, alarm states and newest version
    @Test
    public void cloudAccountCalls() throws Exception {
        serve();
        String api = "/api/client.php";
        // The two logins differ only by the extra code and sid parameters, so each has its own
        // reply: S1 without them, S2 with them.
        reply(api, "{\"error\":0,\"result\":\"ok\",\"push_id\":\"P9\",\"sid\":\"S1\"}", "act", "login", "username", "me@x.com", "password", "p w&d");
        reply(api, "{\"error\":0,\"sid\":\"S2\"}", "act", "login", "username", "me@x.com", "password", "p w&d", "code", "12 3", "sid", "V1");
        reply(api, "{\"error\":0,\"data\":[{\"obj_id\":7,\"obj_name\":\"Porch\",\"obj_allid\":\"PPCN-000001-TESTA\",\"obj_state\":1}]}", "act", "getobjs", "sid", "S1");
        reply(api, "{\"error\":0,\"data\":[{\"obj_id\":7,\"aid\":42,\"obj_name\":\"Porch\",\"type\":1,\"read\":0,\"dateline\":\"2024-05-06 07:08:09\"}]}", "act", "getalarm", "obj_id", "7", "sid", "S1");
        reply(api, "{\"error\":0,\"data\":[{\"authcode\":\"A1\",\"dateline\":\"d\",\"filesize\":\"1234\",\"filename\":\"a.jpg\"}]}", "act", "getalarm_file", "aid", "42", "sid", "S1");
        reply(api, "{\"error\":0,\"result\":0,\"data\":[{\"obj_id\":7,\"alarms\":3,\"unread\":1}]}", "act", "getalarms", "sid", "S1");
        // The version head carries a fixed type=8, which joins the version value in the query key.
        reply("/upbin/api.php", "{\"error\":0,\"data\":{\"version\":\"1.1\",\"bin\":\"http://h/a.apk\",\"html\":\"notes\"}}", "type", "8", "version", "1.0");
        Gson gson = new Gson();
        // login returns the raw JSON text, which Gson parses here into LoginResult.
        LoginResult login = gson.fromJson(CgiNetUtils.login("me@x.com", "p w&d", null, null), LoginResult.class);
        assertEquals("S1", login.sid);
        assertEquals("P9", login.push_id);
        assertEquals("S2", gson.fromJson(CgiNetUtils.login("me@x.com", "p w&d", "12 3", "V1"), LoginResult.class).sid);
        List<CameraBean> cams = CgiNetUtils.getCamList("S1");
        assertEquals(1, cams.size());
        assertEquals(7, cams.get(0).obj_id);
        assertEquals("PPCN-000001-TESTA", cams.get(0).obj_allid);
        List<ServerLogsInfo> logs = CgiNetUtils.getAlarmLogs(7, "S1");
        assertEquals(42, logs.get(0).aid);
        assertEquals("2024-05-06 07:08:09", logs.get(0).dateline);
        List<ServerLogsDetail> detail = CgiNetUtils.getLogsDetail(42, "S1");
        assertEquals("a.jpg", detail.get(0).filename);
        assertEquals("A1", detail.get(0).authcode);
        ServerAlarmStateInfo state = CgiNetUtils.refreshAlarmsState("S1").get(0);
        assertEquals(3, state.alarms);
        assertEquals(1, state.unread);
        GetApkNewVersionResult version = CgiNetUtils.getNewVersion("1.0");
        assertEquals("1.1", version.data.version);
        assertEquals("http://h/a.apk", version.data.bin);
    }

    // A null sid gives an empty list without calling the server; a failed call gives null or empty
    @Test
    public void cloudNullSidAndFailures() throws Exception {
        serve();
        // With a null sid every list call returns an empty list, and hits staying at 0 shows that
        // none reached the server.
        assertTrue(CgiNetUtils.getCamList(null).isEmpty());
        assertTrue(CgiNetUtils.getAlarmLogs(7, null).isEmpty());
        assertTrue(CgiNetUtils.getLogsDetail(42, null).isEmpty());
        assertTrue(CgiNetUtils.refreshAlarmsState(null).isEmpty());
        assertEquals(0, hits.get());
        // Four calls follow with no reply registered, so each gets a 404: login and getNewVersion
        // give null, the two list calls give empty lists, and hits rises to exactly 4.
        assertNull(CgiNetUtils.login("me@x.com", "bad", null, null));
        assertTrue(CgiNetUtils.getCamList("S1").isEmpty());
        assertTrue(CgiNetUtils.refreshAlarmsState("S1").isEmpty());
        assertNull(CgiNetUtils.getNewVersion("1.0"));
        assertEquals(4, hits.get());
    }
}
