/*
 * StandInCamera: a plain stand-in for the IP camera device, which can't be had here. The app's
 * runs and tests use it in place of real cameras; it is not a product and not part of the app.
 *
 * One process plays one or more cameras, each with its own state (alias, alarm, image and Wi-Fi
 * settings, temperature, alarm status, last PTZ command, talk bytes) and its own TCP port, and
 * answers the app from that state, laid out as the app's code writes and reads it:
 *  - LAN search (CameraSearchTask): UDP on 127.0.0.1:10000, a "MO_I" request gets one reply per
 *    camera;
 *  - HTTP on the camera's port (Camera, CgiNetUtils): the .cgi calls, user and pwd checked (401);
 *  - the camera link on the same port (DorvivelLib): "MO_O" op packets, and a second "MO_V"
 *    connection carrying JPEG frames and IMA ADPCM audio to the app and talk audio from it.
 * Lines typed on standard input set what a camera senses (motion, input alarm, temperature).
 *
 * Run: java stubs/StandInCamera.java --camera id=ABCDEF123456,name=Cam1,port=8081,user=admin,pwd=admin123,p2p=PPCN-000001-ABCDE
 * In-process: StandInCamera.start(args), command(line), camera(id), stop().
 * Only the JDK is used, so the file also compiles as part of the test sources.
 */
package stubs;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;

public class StandInCamera {

    static final String OPTIONS = String.join("\n",
            "usage: java stubs/StandInCamera.java --camera id=ID,name=NAME,port=PORT,user=USER,pwd=PWD,p2p=P2PID [--camera ...] [--search-port N]",
            "  --camera       one camera (repeatable): id exactly 12 letters/digits, port (0 = any free one);",
            "                 name (default the id), user (default admin), pwd (default empty), p2p (default none)",
            "  --search-port  UDP port of the LAN search on 127.0.0.1 (default 10000, 0 = any free one)",
            "");
    static final String COMMANDS = String.join("\n",
            "standard input:",
            "  motion ID on|off   the camera's motion sensor (an alarm while motion detection is armed)",
            "  input ID on|off    the camera's alarm input (an alarm while the input alarm is armed)",
            "  temp ID 24.5       the camera's temperature in degrees C",
            "  status [ID]        print a camera's state",
            "  help               this text",
            "  quit               stop (main only)");
    static final String USAGE = OPTIONS + COMMANDS;

    // Header of every camera packet: magic 4 bytes, command short LE at 4, content length int LE at 15.
    static final int HDR = 23, MAX_CONTENT = 1 << 20;
    static final byte[] MO_I = ascii("MO_I"), MO_O = ascii("MO_O"), MO_V = ascii("MO_V");
    static final int OP_LOGIN_REQ = 0, OP_LOGIN_RESP = 1, OP_VERIFY_REQ = 2, OP_VERIFY_RESP = 3,
            OP_VIDEO_START_REQ = 4, OP_VIDEO_START_RESP = 5, OP_VIDEO_END = 6,
            OP_AUDIO_START_REQ = 8, OP_AUDIO_START_RESP = 9, OP_AUDIO_END = 10,
            OP_TALK_START_REQ = 11, OP_TALK_START_RESP = 12, OP_TALK_END = 13, OP_DECODER_CONTROL_REQ = 14,
            OP_PARAMS_FETCH_REQ = 16, OP_PARAMS_FETCH_RESP = 17, OP_PARAMS_CHANGED_NOTIFY = 18,
            OP_PARAMS_SET_REQ = 19, OP_ALARM_NOTIFY = 25, OP_KEEP_ALIVE = 0xff;
    static final int AV_LOGIN_REQ = 0, AV_VIDEO_DATA = 1, AV_AUDIO_DATA = 2, AV_TALK_DATA = 3;
    // Audio: 8 kHz mono; 160 ADPCM bytes = 320 samples = 40 ms per packet. Video: 5 frames a second.
    static final int SAMPLE_RATE = 8000, AUDIO_BYTES = 160, TICK_MS = 40, VIDEO_EVERY = 5, TONE_HZ = 440;
    static final int OP_IDLE_MS = 200_000; // the app writes at least every ~60 s (keep-alive)
    static final byte[] FIRMWARE = {1, 0, 0, 1}, WEB_VERSION = {1, 0, 0, 1};
    static final String[] DAYS = {"sun", "mon", "tue", "wed", "thu", "fri", "sat"};
    static final int[] STEP = {7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 337,
            371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878,
            2066, 2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630,
            9493, 10442, 11487, 12635, 13899, 15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};
    static final int[] INDEX_ADJUST = {-1, -1, -1, -1, 2, 4, 6, 8};

    /** One camera's identity and state. Fields are public for tests to read. */
    public static class Cam {
        public final String id, user, pwd, p2pId;
        public volatile int port;
        public volatile String alias;
        // image settings (camera_control / op params set): resolution 2, 8 or 32; brightness 0-255; contrast 0-6
        public volatile int resolution = 8, brightness = 128, contrast = 3, mode = 0, flip = 0;
        // alarm settings (set_alarm.cgi)
        public volatile boolean motionArmed, inputArmed, motionCompensation, mail, http, iolinkage, scheduleEnable;
        public volatile int motionSensitivity = 5, uploadInterval, preset, ioinLevel, iooutLevel,
                sounddetectArmed, sounddetectSensitivity;
        public volatile String httpUrl = "";
        public final int[] schedule = new int[21];
        // mail settings (reported by get_params.cgi; the app sets none of them)
        public volatile String mailServer = "", mailUser = "", mailPwd = "", mailSender = "";
        public final String[] mailReceivers = {"", "", "", ""};
        public volatile int mailPort = 25, mailTls, mailInetIp, ftpUploadInterval;
        // what the device senses, and what follows from it
        public volatile double temperature = 23.5;
        public volatile boolean motionSensed, inputSensed;
        public volatile int alarmStatus;          // 0 none, 1 motion, 2 input
        public volatile int lastPtz = -1;         // last decoder_control command, -1 none yet
        public volatile long talkBytes;           // ADPCM bytes of talk audio received
        // Wi-Fi settings (set_params.cgi) and reboots
        public volatile boolean wifiEnabled;
        public volatile String wifiSsid = "", wifiKey = "";
        public volatile int wifiType, wifiAuth, wifiEncrypt, wifiKeyType;
        public volatile boolean rebooted;
        public volatile int reboots;

        final List<Link> links = new CopyOnWriteArrayList<>();
        ServerSocket server;

        Cam(String id, String alias, int port, String user, String pwd, String p2pId) {
            this.id = id; this.alias = alias; this.port = port; this.user = user; this.pwd = pwd; this.p2pId = p2pId;
        }

        @Override
        public String toString() {
            return String.format(Locale.ROOT, "camera %s '%s' port %d user %s, P2P id '%s'%n"
                    + "  image: resolution %d brightness %d contrast %d mode %d flip %d%n"
                    + "  alarm: motion armed %b (sensitivity %d), input armed %b, mail %b, sensed motion %b input %b -> alarm status %d%n"
                    + "  temperature %.1f, last PTZ %d, talk bytes %d, links %d%n"
                    + "  wifi: enabled %b ssid '%s' auth %d, rebooted %b (%d)",
                    id, alias, port, user, p2pId, resolution, brightness, contrast, mode, flip,
                    motionArmed, motionSensitivity, inputArmed, mail, motionSensed, inputSensed, alarmStatus,
                    temperature, lastPtz, talkBytes, links.size(), wifiEnabled, wifiSsid, wifiAuth, rebooted, reboots);
        }
    }

    /** One camera link ("MO_O" connection) and the AV connection that logged in with its link id. */
    final class Link {
        final Cam cam;
        final Socket sock;
        final byte[] linkId = new byte[4];
        volatile boolean loggedIn, verified, video, audio, talk, closed, audioReset;
        volatile Socket av;
        final AtomicLong talkSession = new AtomicLong();
        // used by the streaming thread only
        int frames, audioFrames, encSample, encIndex;
        double phase;

        Link(Cam cam, Socket sock) {
            this.cam = cam;
            this.sock = sock;
            synchronized (random) {
                do random.nextBytes(linkId); while (le32(linkId, 0) == 0 || findLink(cam, linkId) != null);
            }
        }

        synchronized void send(int cmd, byte[] content) throws IOException {
            OutputStream o = sock.getOutputStream();
            o.write(packet(MO_O, cmd, content));
            o.flush();
        }

        boolean sendQuiet(int cmd, byte[] content) {
            try {
                send(cmd, content);
                return true;
            } catch (IOException e) {
                close();
                return false;
            }
        }

        void close() {
            closed = true;
            closeQuietly(sock);
            closeQuietly(av);
        }

        String idHex() {
            return String.format("%08x", le32(linkId, 0));
        }
    }

    record Reply(int code, String body, boolean json) {}

    final Map<String, Cam> cams = new LinkedHashMap<>();
    final Set<Closeable> open = ConcurrentHashMap.newKeySet();
    final List<Thread> listeners = new CopyOnWriteArrayList<>();
    final Random random = new Random();
    final long startNanos = System.nanoTime();
    DatagramSocket udp;
    volatile boolean stopped;

    private StandInCamera() {
    }

    // ---------------------------------------------------------------- public API

    public static void main(String[] args) throws Exception {
        StandInCamera sc;
        try {
            sc = start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            System.exit(2);
            return;
        } catch (IOException e) {
            System.err.println("cannot start: " + e);
            System.exit(1);
            return;
        }
        System.out.println("Type 'help' for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            String t = line.trim();
            if (t.equals("quit") || t.equals("exit")) {
                sc.stop();
                return;
            }
            String out = sc.command(t);
            if (!out.isEmpty()) System.out.println(out);
        }
        Thread.currentThread().join(); // standard input closed (e.g. started in the background): keep serving
    }

    /** Parses the options as main does, binds every socket and starts daemon threads; returns when ready. */
    public static StandInCamera start(String... args) throws IOException {
        StandInCamera sc = new StandInCamera();
        int searchPort = 10000;
        for (int i = 0; i < args.length; i++) {
            String a = args[i], v;
            int eq = a.indexOf('=');
            if (a.startsWith("--") && eq > 0) { v = a.substring(eq + 1); a = a.substring(0, eq); }
            else if (a.equals("--camera") || a.equals("--search-port")) {
                if (++i == args.length) throw new IllegalArgumentException(a + " needs a value");
                v = args[i];
            } else throw new IllegalArgumentException("unknown option: " + a);
            if (a.equals("--camera")) sc.addCamera(v);
            else if (a.equals("--search-port")) searchPort = parseInt(v, 0, 65535, "--search-port");
            else throw new IllegalArgumentException("unknown option: " + a);
        }
        if (sc.cams.isEmpty()) throw new IllegalArgumentException("no --camera given");
        if (System.getProperty("java.awt.headless") == null) System.setProperty("java.awt.headless", "true");
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        try {
            for (Cam c : sc.cams.values()) {
                ServerSocket ss = new ServerSocket();
                ss.setReuseAddress(true);
                ss.bind(new InetSocketAddress(lo, c.port));
                c.server = ss;
                c.port = ss.getLocalPort();
                sc.open.add(ss);
            }
            sc.udp = new DatagramSocket(new InetSocketAddress(lo, searchPort));
            sc.open.add(sc.udp);
        } catch (IOException e) {
            sc.stop();
            throw e;
        }
        for (Cam c : sc.cams.values()) {
            sc.listeners.add(daemon("camera " + c.id, () -> sc.accept(c)));
            System.out.println(String.format("camera %s '%s' on 127.0.0.1:%d (HTTP and camera link), user %s, P2P id '%s'",
                    c.id, c.alias, c.port, c.user, c.p2pId));
        }
        sc.listeners.add(daemon("LAN search", sc::searchLoop));
        System.out.println("LAN search on 127.0.0.1:" + sc.udp.getLocalPort() + " (UDP)");
        return sc;
    }

    /** Does what one line typed on standard input does, and returns what it prints. */
    public String command(String line) {
        String[] w = line.trim().split("\\s+");
        if (w[0].isEmpty()) return "";
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "help": return COMMANDS;
                case "status": {
                    if (w.length == 1) {
                        StringBuilder b = new StringBuilder();
                        for (Cam c : cams.values()) b.append(b.length() > 0 ? "\n" : "").append(c);
                        return b.toString();
                    }
                    return camArg(w[1]).toString();
                }
                case "motion":
                case "input": {
                    if (w.length != 3) break;
                    Cam c = camArg(w[1]);
                    boolean on = onOff(w[2]);
                    boolean motion = w[0].equalsIgnoreCase("motion");
                    String what = motion ? "motion" : "input alarm";
                    boolean armed;
                    synchronized (c) {
                        if (motion) c.motionSensed = on; else c.inputSensed = on;
                        armed = motion ? c.motionArmed : c.inputArmed;
                    }
                    return c.id + ": " + what + " sensed " + (on ? "on" : "off")
                            + (on && !armed ? " (" + what + " not armed)" : "") + "; " + updateAlarm(c);
                }
                case "temp":
                case "temperature": {
                    if (w.length != 3) break;
                    Cam c = camArg(w[1]);
                    double t;
                    try {
                        t = Double.parseDouble(w[2]);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("temperature: not a number: '" + w[2] + "'");
                    }
                    if (!(t > -999.95 && t < 999.95)) throw new IllegalArgumentException("temperature out of range: " + w[2]);
                    double old = c.temperature;
                    c.temperature = Math.round(t * 10) / 10.0;
                    return String.format(Locale.ROOT, "%s: temperature %.1f -> %.1f", c.id, old, c.temperature);
                }
                default:
            }
        } catch (IllegalArgumentException e) {
            return e.getMessage() + "\n" + COMMANDS;
        }
        return "unknown command: " + line.trim() + "\n" + COMMANDS;
    }

    /** The camera with this id (null if none). */
    public Cam camera(String id) {
        return cams.get(id);
    }

    /** The UDP port the LAN search listens on. */
    public int searchPort() {
        return udp.getLocalPort();
    }

    /** Closes every socket; the threads end with them. Returns once the ports are free again. */
    public void stop() {
        stopped = true;
        for (Cam c : cams.values()) for (Link l : c.links) l.close();
        for (Closeable c : open) closeQuietly(c);
        open.clear();
        try {
            // a socket closed while a thread waits in accept/receive is released only when that thread wakes
            for (Thread t : listeners) if (t != Thread.currentThread()) t.join(2000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---------------------------------------------------------------- options and stdin helpers

    void addCamera(String spec) {
        Map<String, String> kv = new LinkedHashMap<>();
        for (String part : spec.split(",")) {
            int eq = part.indexOf('=');
            if (eq <= 0) throw new IllegalArgumentException("--camera: expected key=value, got '" + part + "'");
            String k = part.substring(0, eq).trim();
            if (!List.of("id", "name", "port", "user", "pwd", "p2p").contains(k))
                throw new IllegalArgumentException("--camera: unknown key '" + k + "'");
            kv.put(k, part.substring(eq + 1));
        }
        String id = kv.get("id");
        if (id == null || !id.matches("[0-9A-Za-z]{12}"))
            throw new IllegalArgumentException("--camera: id must be exactly 12 letters or digits, got '" + id + "'");
        if (cams.containsKey(id)) throw new IllegalArgumentException("--camera: id " + id + " given twice");
        if (kv.get("port") == null) throw new IllegalArgumentException("--camera " + id + ": port missing");
        int port = parseInt(kv.get("port"), 0, 65535, "port");
        String user = kv.getOrDefault("user", "admin");
        if (user.isEmpty()) throw new IllegalArgumentException("--camera " + id + ": empty user");
        String p2p = kv.getOrDefault("p2p", "");
        if (utf8(p2p).length > 32) throw new IllegalArgumentException("--camera " + id + ": p2p id longer than 32 bytes");
        cams.put(id, new Cam(id, kv.getOrDefault("name", id), port, user, kv.getOrDefault("pwd", ""), p2p));
    }

    Cam camArg(String id) {
        for (Cam c : cams.values()) if (c.id.equalsIgnoreCase(id)) return c;
        throw new IllegalArgumentException("no camera " + id + " (cameras: " + String.join(", ", cams.keySet()) + ")");
    }

    static boolean onOff(String s) {
        if (s.equalsIgnoreCase("on") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("off") || s.equals("0")) return false;
        throw new IllegalArgumentException("expected on or off, got '" + s + "'");
    }

    static int parseInt(String s, int min, int max, String what) {
        int v;
        try {
            v = Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException(what + ": not a number: '" + s + "'");
        }
        if (v < min || v > max) throw new IllegalArgumentException(what + ": " + v + " not in " + min + ".." + max);
        return v;
    }

    // ---------------------------------------------------------------- shared state changes

    /** Recomputes a camera's alarm status from what it senses and what is armed; notifies its links on a change. */
    String updateAlarm(Cam c) {
        int old, now;
        synchronized (c) {
            old = c.alarmStatus;
            now = c.motionSensed && c.motionArmed ? 1 : c.inputSensed && c.inputArmed ? 2 : 0;
            c.alarmStatus = now;
        }
        if (now == old) return "alarm status stays " + now + " (" + alarmName(now) + ")";
        int n = broadcast(c, OP_ALARM_NOTIFY, alarmContent(now));
        return "alarm status " + old + " -> " + now + " (" + alarmName(now) + "), notified " + n + " camera link(s)";
    }

    static byte[] alarmContent(int status) {
        byte[] b = new byte[9];
        b[0] = (byte) status;
        le32(b, 1, (int) (System.currentTimeMillis() / 1000));
        return b;
    }

    static String alarmName(int s) {
        return s == 1 ? "motion" : s == 2 ? "input" : "none";
    }

    int broadcast(Cam c, int cmd, byte[] content) {
        int n = 0;
        for (Link l : c.links) if (l.verified && l.sendQuiet(cmd, content)) n++;
        return n;
    }

    static int imageParam(Cam c, int p) {
        switch (p) {
            case 0: return c.resolution;
            case 1: return c.brightness;
            case 2: return c.contrast;
            case 3: return c.mode;
            case 5: return c.flip;
            default: return -1;
        }
    }

    /** Applies an image setting: 1 applied (links notified), 0 bad value, -1 unknown param. */
    int setImageParam(Cam c, int p, int v, String via) {
        int old;
        synchronized (c) {
            old = imageParam(c, p);
            if (old < 0) return -1;
            boolean ok = p == 0 ? v == 2 || v == 8 || v == 32 : p == 1 ? v >= 0 && v <= 255
                    : p == 2 ? v >= 0 && v <= 6 : p == 3 ? v >= 0 && v <= 2 : v >= 0 && v <= 3;
            if (!ok) return 0;
            switch (p) {
                case 0: c.resolution = v; break;
                case 1: c.brightness = v; break;
                case 2: c.contrast = v; break;
                case 3: c.mode = v; break;
                default: c.flip = v;
            }
        }
        int n = broadcast(c, OP_PARAMS_CHANGED_NOTIFY, new byte[]{(byte) p, (byte) v});
        log(c, String.format("%s %d -> %d (%s), notified %d camera link(s)", PARAM_NAMES[p], old, v, via, n));
        return 1;
    }

    static final String[] PARAM_NAMES = {"resolution", "brightness", "contrast", "mode", "param 4", "flip"};

    static String ptzName(int cmd) {
        String[] names = {"up", "up stop", "down", "down stop", "right", "right stop", "left", "left stop"};
        return cmd >= 0 && cmd < names.length ? names[cmd] : cmd == 25 ? "center" : "command " + cmd;
    }

    // ---------------------------------------------------------------- LAN search

    void searchLoop() {
        byte[] buf = new byte[512];
        while (!stopped) {
            DatagramPacket p = new DatagramPacket(buf, buf.length);
            try {
                udp.receive(p);
            } catch (IOException e) {
                if (stopped) return;
                continue;
            }
            if (p.getLength() < HDR || !startsWith(buf, MO_I) || le16(buf, 4) != 0) {
                System.out.println("search: ignored " + p.getLength() + " bytes from " + p.getSocketAddress());
                continue;
            }
            System.out.println("search: request from " + p.getSocketAddress() + ", answering for " + cams.size() + " camera(s)");
            for (Cam c : cams.values()) {
                byte[] r = searchReply(c);
                try {
                    udp.send(new DatagramPacket(r, r.length, p.getSocketAddress()));
                } catch (IOException e) {
                    System.out.println("search: cannot answer " + p.getSocketAddress() + ": " + e);
                }
            }
        }
    }

    /** The reply as CameraSearchTask.makeCamSearchedInfo reads it: 23-byte header, 99 bytes of content. */
    static byte[] searchReply(Cam c) {
        byte[] r = new byte[HDR + 99];
        System.arraycopy(MO_I, 0, r, 0, 4);
        le16(r, 4, 1);
        le32(r, 15, r.length - HDR);
        int o = HDR;
        put(r, o, ascii(c.id), 12);                  // id, 13 bytes
        o += 13;
        put(r, o, utf8(fit(c.alias, 20)), 20);       // name, 21 bytes
        o += 21;
        put(r, o, new byte[]{127, 0, 0, 1}, 4);      // ip
        put(r, o + 4, new byte[]{(byte) 255, 0, 0, 0}, 4); // netmask
        put(r, o + 8, new byte[]{127, 0, 0, 1}, 4);  // gateway
        put(r, o + 12, new byte[]{127, 0, 0, 1}, 4); // dns1 (dns2 at o + 16 stays 0.0.0.0)
        o += 20;
        put(r, o, FIRMWARE, 4);
        put(r, o + 4, WEB_VERSION, 4);
        o += 8;
        r[o] = (byte) (c.port >> 8);                 // port in network byte order
        r[o + 1] = (byte) c.port;
        o += 3;                                      // and one byte the app skips
        r[o] = (byte) (c.p2pId.isEmpty() ? 0 : 1);   // P2P flag
        put(r, o + 1, utf8(c.p2pId), 32);            // P2P id, 33 bytes NUL-padded
        return r;
    }

    // ---------------------------------------------------------------- TCP: HTTP, camera link, AV

    void accept(Cam c) {
        while (!stopped) {
            Socket s;
            try {
                s = c.server.accept();
            } catch (IOException e) {
                if (stopped || c.server.isClosed()) return;
                continue;
            }
            open.add(s);
            daemon("connection " + c.id, () -> {
                try {
                    serve(c, s);
                } catch (IOException | RuntimeException e) {
                    // connection ended or broke; nothing to answer
                } finally {
                    closeQuietly(s);
                    open.remove(s);
                }
            });
        }
    }

    void serve(Cam c, Socket s) throws IOException {
        s.setTcpNoDelay(true);
        s.setSoTimeout(30_000);
        InputStream in = s.getInputStream();
        byte[] first = in.readNBytes(4);
        if (first.length < 4) return;
        if (Arrays.equals(first, MO_O)) {
            s.setSoTimeout(OP_IDLE_MS);
            opConnection(c, s, in, first);
        } else if (Arrays.equals(first, MO_V)) {
            avConnection(c, s, in, first);
        } else {
            http(c, s, in, first);
        }
    }

    /** Splits a byte stream into packets: resyncs on the magic, waits for split packets, handles several per read. */
    static final class Framer {
        final byte[] magic;
        byte[] buf = new byte[8192];
        int n;

        Framer(byte[] magic) {
            this.magic = magic;
        }

        void add(byte[] b, int len) {
            if (n + len > buf.length) buf = Arrays.copyOf(buf, Math.max(buf.length * 2, n + len));
            System.arraycopy(b, 0, buf, n, len);
            n += len;
        }

        /** The next whole packet as {command, content}, or null until more bytes arrive. */
        Object[] next() throws IOException {
            int i = 0;
            while (i + 4 <= n && !(buf[i] == magic[0] && buf[i + 1] == magic[1] && buf[i + 2] == magic[2] && buf[i + 3] == magic[3])) i++;
            drop(Math.min(i, Math.max(0, n - 3)));
            if (n < HDR || !startsWith(buf, magic)) return null;
            int len = le32(buf, 15);
            if (len < 0 || len > MAX_CONTENT) throw new IOException("bad content length " + len);
            if (n < HDR + len) return null;
            Object[] p = {le16(buf, 4), Arrays.copyOfRange(buf, HDR, HDR + len)};
            drop(HDR + len);
            return p;
        }

        void drop(int k) {
            System.arraycopy(buf, k, buf, 0, n - k);
            n -= k;
        }
    }

    interface PacketHandler {
        /** Returns false to close the connection. */
        boolean on(int cmd, byte[] content) throws IOException;
    }

    static void readPackets(InputStream in, byte[] first, byte[] magic, PacketHandler h) throws IOException {
        Framer f = new Framer(magic);
        f.add(first, first.length);
        byte[] chunk = new byte[8192];
        while (true) {
            for (Object[] p; (p = f.next()) != null; ) if (!h.on((Integer) p[0], (byte[]) p[1])) return;
            int r = in.read(chunk);
            if (r < 0) return;
            f.add(chunk, r);
        }
    }

    void opConnection(Cam c, Socket s, InputStream in, byte[] first) throws IOException {
        Link l = new Link(c, s);
        c.links.add(l);
        log(c, "camera link " + l.idHex() + " opened from " + s.getRemoteSocketAddress());
        try {
            readPackets(in, first, MO_O, (cmd, content) -> onOp(l, cmd, content));
        } finally {
            l.close();
            c.links.remove(l);
            log(c, "camera link " + l.idHex() + " closed");
        }
    }

    boolean onOp(Link l, int cmd, byte[] b) throws IOException {
        Cam c = l.cam;
        String tag = "op " + l.idHex() + ": ";
        switch (cmd) {
            case OP_KEEP_ALIVE:
                log(c, tag + "keep-alive");
                l.send(OP_KEEP_ALIVE, new byte[0]);
                return true;
            case OP_LOGIN_REQ: {
                byte[] r = new byte[27];                  // status 0, then the id NUL-terminated at 2
                put(r, 2, ascii(c.id), 12);
                l.loggedIn = true;
                log(c, tag + "login -> id " + c.id);
                l.send(OP_LOGIN_RESP, r);
                return true;
            }
            case OP_VERIFY_REQ: {
                String user = b.length >= 26 ? cstr(b, 0, 13) : "", pwd = b.length >= 26 ? cstr(b, 13, 13) : "";
                boolean ok = l.loggedIn && b.length >= 26 && user.equals(first12(c.user)) && pwd.equals(first12(c.pwd));
                log(c, tag + "verify user " + user + " pwd *** -> " + (ok ? "ok" : l.loggedIn ? "refused (wrong user or password)" : "refused (no login first)"));
                l.send(OP_VERIFY_RESP, new byte[]{(byte) (ok ? 0 : 1), 0});
                if (ok && !l.verified) {
                    l.verified = true;
                    daemon("stream " + l.idHex(), () -> stream(l));
                    if (c.alarmStatus != 0) l.send(OP_ALARM_NOTIFY, alarmContent(c.alarmStatus));
                }
                return true;
            }
            default:
        }
        if (!l.verified) {
            log(c, tag + "command " + cmd + " ignored: link not verified");
            return true;
        }
        switch (cmd) {
            case OP_VIDEO_START_REQ:
                l.video = true;
                log(c, tag + "video start -> ok, link id " + l.idHex());
                l.send(OP_VIDEO_START_RESP, startResp(l));
                break;
            case OP_VIDEO_END:
                l.video = false;
                log(c, tag + "video end");
                break;
            case OP_AUDIO_START_REQ:
                l.audioReset = true;
                l.audio = true;
                log(c, tag + "audio start -> ok, link id " + l.idHex());
                l.send(OP_AUDIO_START_RESP, startResp(l));
                break;
            case OP_AUDIO_END:
                l.audio = false;
                log(c, tag + "audio end");
                break;
            case OP_TALK_START_REQ:
                l.talkSession.set(0);
                l.talk = true;
                log(c, tag + "talk start (buffer " + (b.length > 0 ? b[0] & 0xff : 0) + " s) -> ok, link id " + l.idHex());
                l.send(OP_TALK_START_RESP, startResp(l));
                break;
            case OP_TALK_END:
                l.talk = false;
                log(c, tag + "talk end, " + l.talkSession + " talk bytes received (camera total " + c.talkBytes + ")");
                break;
            case OP_DECODER_CONTROL_REQ:
                if (b.length < 1) { log(c, tag + "decoder control without a command, ignored"); break; }
                c.lastPtz = b[0] & 0xff;
                log(c, tag + "decoder control " + c.lastPtz + " (" + ptzName(c.lastPtz) + ")");
                break;
            case OP_PARAMS_FETCH_REQ: {
                byte[] r;
                synchronized (c) {
                    r = new byte[]{(byte) c.resolution, (byte) c.brightness, (byte) c.contrast, (byte) c.mode, 0, (byte) c.flip};
                }
                log(c, tag + "params fetch");
                l.send(OP_PARAMS_FETCH_RESP, r);
                break;
            }
            case OP_PARAMS_SET_REQ: {
                if (b.length < 2) { log(c, tag + "params set with " + b.length + " bytes, ignored"); break; }
                int p = b[0] & 0xff, v = b[1] & 0xff;
                log(c, tag + "params set " + p + " = " + v);
                int r = setImageParam(c, p, v, "camera link");
                if (r == 0) {                           // bad value: tell the app what it still is
                    log(c, tag + "bad value " + v + " for " + PARAM_NAMES[p] + ", kept " + imageParam(c, p));
                    l.send(OP_PARAMS_CHANGED_NOTIFY, new byte[]{(byte) p, (byte) imageParam(c, p)});
                } else if (r < 0) log(c, tag + "unknown param " + p + ", ignored");
                break;
            }
            default:
                log(c, tag + "unknown command " + cmd + " (" + b.length + " bytes), ignored");
        }
        return true;
    }

    static byte[] startResp(Link l) {
        byte[] r = new byte[6];                          // status 0, then the 4-byte link id
        System.arraycopy(l.linkId, 0, r, 2, 4);
        return r;
    }

    static Link findLink(Cam c, byte[] id) {
        for (Link l : c.links) if (Arrays.equals(l.linkId, id)) return l;
        return null;
    }

    void avConnection(Cam c, Socket s, InputStream in, byte[] first) throws IOException {
        Link[] owner = {null};
        try {
            readPackets(in, first, MO_V, (cmd, b) -> {
                if (cmd == AV_LOGIN_REQ) {
                    Link l = b.length >= 4 ? findLink(c, Arrays.copyOf(b, 4)) : null;
                    if (l != null && l == owner[0]) return true;  // the app may send its login twice
                    if (l == null || !l.verified || owner[0] != null) {
                        log(c, "av: login with unknown link id " + (b.length >= 4 ? String.format("%08x", le32(b, 0)) : "(short)") + ", closing");
                        return false;
                    }
                    owner[0] = l;
                    Socket old = l.av;
                    l.av = s;
                    closeQuietly(old);                    // the app opens a new AV connection per start
                    s.setSoTimeout(0);                    // the app sends nothing more unless it talks
                    log(c, "av: login, link id " + l.idHex());
                    if (l.closed) return false;
                } else if (cmd == AV_TALK_DATA && owner[0] != null) {
                    Link l = owner[0];
                    int n = b.length >= 17 ? Math.max(0, Math.min(le32(b, 13), b.length - 17)) : 0;
                    if (!l.talk) return true;             // not talking: dropped
                    l.talkSession.addAndGet(n);
                    synchronized (c) { c.talkBytes += n; }
                } else {
                    log(c, "av: unexpected packet type " + cmd + " (" + b.length + " bytes), ignored");
                }
                return true;
            });
        } finally {
            Link l = owner[0];
            if (l != null && l.av == s) l.av = null;
        }
    }

    /** Per verified link: audio every 40 ms while audio is on, a JPEG frame every 200 ms while video is on. */
    void stream(Link l) {
        long next = System.nanoTime();
        for (int tick = 0; !l.closed && !stopped; tick++) {
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            }
            next += TICK_MS * 1_000_000L;
            if (System.nanoTime() - next > 1_000_000_000L) next = System.nanoTime(); // fell behind: don't burst
            Socket av = l.av;
            if (av == null) continue;
            try {
                OutputStream o = av.getOutputStream();
                if (l.audio) o.write(packet(MO_V, AV_AUDIO_DATA, audioContent(l)));
                if (l.video && tick % VIDEO_EVERY == 0) o.write(packet(MO_V, AV_VIDEO_DATA, videoContent(l)));
                o.flush();
            } catch (IOException e) {
                if (l.av == av) l.av = null;
                closeQuietly(av);
            }
        }
    }

    int tickMs() {
        return (int) ((System.nanoTime() - startNanos) / 1_000_000);
    }

    /** tick at 0, frame number at 4, a 0 byte at 8, JPEG length at 9, JPEG at 13. */
    byte[] videoContent(Link l) throws IOException {
        int res = l.cam.resolution;
        int w = res == 2 ? 160 : res == 32 ? 640 : 320, h = w * 3 / 4;
        int rgb = Color.HSBtoRGB((l.frames % 30) / 30f, 0.8f, 0.9f) & 0xffffff;
        byte[] jpeg = jpeg(w, h, rgb);
        byte[] b = new byte[13 + jpeg.length];
        le32(b, 0, tickMs());
        le32(b, 4, l.frames++);
        le32(b, 9, jpeg.length);
        System.arraycopy(jpeg, 0, b, 13, jpeg.length);
        return b;
    }

    static byte[] jpeg(int w, int h, int rgb) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (!ImageIO.write(img, "jpg", out)) throw new IOException("no JPEG writer");
        return out.toByteArray();
    }

    /**
     * tick at 0, seconds at 4, frame number at 8, a 0 byte at 12, data length at 13, ADPCM at 17,
     * then the coder state the block starts from (sample short, index byte), as the app decodes it.
     */
    byte[] audioContent(Link l) {
        if (l.audioReset) { l.audioReset = false; l.encSample = 0; l.encIndex = 0; }
        short[] pcm = new short[AUDIO_BYTES * 2];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(l.phase));
            l.phase = (l.phase + 2 * Math.PI * TONE_HZ / SAMPLE_RATE) % (2 * Math.PI);
        }
        byte[] b = new byte[17 + AUDIO_BYTES + 3];
        le32(b, 0, tickMs());
        le32(b, 4, (int) (System.currentTimeMillis() / 1000));
        le32(b, 8, l.audioFrames++);
        le32(b, 13, AUDIO_BYTES);
        le16(b, 17 + AUDIO_BYTES, l.encSample);
        b[17 + AUDIO_BYTES + 2] = (byte) l.encIndex;
        int[] state = {l.encSample, l.encIndex};
        adpcmEncode(pcm, b, 17, state);
        l.encSample = state[0];
        l.encIndex = state[1];
        return b;
    }

    /**
     * IMA ADPCM, two samples a byte, the first in the high nibble; the predictor follows the
     * app's decoder (delta = step * code / 4 + step / 8) so both stay in step.
     */
    static void adpcmEncode(short[] pcm, byte[] out, int off, int[] state) {
        int pred = state[0], index = state[1];
        for (int k = 0; k < pcm.length; k++) {
            int step = STEP[index], diff = pcm[k] - pred, sign = 0;
            if (diff < 0) { sign = 8; diff = -diff; }
            int code = Math.min(7, 4 * diff / step);
            int delta = step * code / 4 + step / 8;
            pred = Math.max(-32768, Math.min(32767, sign != 0 ? pred - delta : pred + delta));
            index = Math.max(0, Math.min(88, index + INDEX_ADJUST[code]));
            if ((k & 1) == 0) out[off + (k >> 1)] = (byte) ((code | sign) << 4);
            else out[off + (k >> 1)] |= (byte) (code | sign);
        }
        state[0] = pred;
        state[1] = index;
    }

    // ---------------------------------------------------------------- HTTP

    void http(Cam c, Socket s, InputStream in, byte[] first) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        head.write(first);
        while (head.size() < 16384) {
            byte[] h = head.toByteArray();
            int n = h.length;
            if (n >= 4 && h[n - 4] == '\r' && h[n - 3] == '\n' && h[n - 2] == '\r' && h[n - 1] == '\n') break;
            if (n >= 2 && h[n - 2] == '\n' && h[n - 1] == '\n') break;
            int r = in.read();
            if (r < 0) break;
            head.write(r);
        }
        String requestLine = head.toString(StandardCharsets.ISO_8859_1).split("\r?\n", 2)[0];
        String[] parts = requestLine.split(" ");
        Reply reply;
        boolean reboot = false;
        if (parts.length != 3 || !parts[2].startsWith("HTTP/1.")) {
            log(c, "HTTP bad request: " + printable(requestLine));
            reply = new Reply(400, "bad request\n", false);
        } else {
            String target = parts[1];
            int qm = target.indexOf('?');
            String path = (qm < 0 ? target : target.substring(0, qm)).replaceFirst("^/+", "");
            Map<String, String> q = new LinkedHashMap<>();
            try {
                if (qm >= 0) for (String kv : target.substring(qm + 1).split("&")) {
                    if (kv.isEmpty()) continue;
                    int eq = kv.indexOf('=');
                    q.put(URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), StandardCharsets.UTF_8),
                            eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
                }
                StringBuilder shown = new StringBuilder();
                for (Map.Entry<String, String> e : q.entrySet())
                    shown.append(' ').append(e.getKey()).append('=').append(secret(e.getKey()) ? "***" : e.getValue());
                log(c, "HTTP " + parts[0] + " " + path + shown);
                if (!parts[0].equals("GET")) reply = new Reply(405, "only GET\n", false);
                else if (!c.user.equals(q.get("user")) || !c.pwd.equals(q.getOrDefault("pwd", "")))
                    reply = new Reply(401, "401 Unauthorized\n", false);
                else {
                    reply = cgi(c, path, q);
                    reboot = reply.code == 200 && path.equals("set_params.cgi") && "1".equals(q.get("reboot"));
                }
            } catch (IllegalArgumentException e) {
                reply = new Reply(400, e.getMessage() + "\n", false);
            }
            log(c, "HTTP " + path + " -> " + reply.code);
        }
        byte[] body = utf8(reply.body);
        String status = switch (reply.code) {
            case 200 -> "OK"; case 400 -> "Bad Request"; case 401 -> "Unauthorized";
            case 404 -> "Not Found"; case 405 -> "Method Not Allowed"; default -> "Error";
        };
        OutputStream o = s.getOutputStream();
        o.write(ascii("HTTP/1.1 " + reply.code + " " + status + "\r\n"
                + "Content-Type: " + (reply.json ? "application/json" : "text/plain") + "; charset=utf-8\r\n"
                + "Content-Length: " + body.length + "\r\nCache-Control: no-cache\r\nConnection: close\r\n\r\n"));
        o.write(body);
        o.flush();
        if (reboot) {
            for (Link l : c.links) l.close();
            log(c, "rebooting: camera links closed");
        }
    }

    static boolean secret(String key) {
        return key.equals("pwd") || key.startsWith("wifi_key") || key.equals("wifi_wpapsk") || key.equals("mail_pwd");
    }

    Reply cgi(Cam c, String path, Map<String, String> q) {
        boolean json = "1".equals(q.get("json"));
        Vars v = new Vars(json);
        switch (path) {
            case "check_user.cgi":
                return v.str("user", c.user).num("pri", 2).reply();
            case "get_status.cgi":
                return v.str("id", c.id).str("alias", c.alias).str("sys_ver", dotted(FIRMWARE))
                        .num("now", System.currentTimeMillis() / 1000).num("alarm_status", c.alarmStatus)
                        .raw("temperature", String.format(Locale.ROOT, "%.1f", c.temperature)).reply();
            case "get_camera_params.cgi":
                synchronized (c) {
                    return v.num("resolution", c.resolution).num("brightness", c.brightness).num("contrast", c.contrast)
                            .num("mode", c.mode).num("flip", c.flip).reply();
                }
            case "get_misc.cgi":
                return v.num("ptz_last_command", c.lastPtz).num("alarm_status", c.alarmStatus).reply();
            case "get_properties.cgi":
                return v.num("model", 1).num("mic", 1).num("speaker", 1).num("ptz", 1).num("wireless", 1).num("sensor", 1)
                        .num("max_streams_number", 1).num("resolution_capability", 0)
                        .num("brightness_min", 0).num("brightness_max", 255).num("contrast_min", 0).num("contrast_max", 6)
                        .num("hue_min", 0).num("hue_max", 0).num("saturation_min", 0).num("saturation_max", 0)
                        .num("sharpness_min", 0).num("sharpness_max", 0).num("flip_min", 0).num("flip_max", 3)
                        .num("temperature", Math.round(c.temperature)).num("humidity", 0).reply();
            case "get_params.cgi":
                return json ? paramsJson(c) : paramsVars(c);
            case "set_alias.cgi": {
                String alias = q.get("alias");
                if (alias == null) throw new IllegalArgumentException("alias missing");
                String old = c.alias;
                c.alias = alias;
                log(c, "alias '" + old + "' -> '" + alias + "'");
                return ok(json);
            }
            case "camera_control.cgi": {
                if (q.get("param") == null || q.get("value") == null) throw new IllegalArgumentException("param and value needed");
                int p = parseInt(q.get("param"), 0, 255, "param"), val = parseInt(q.get("value"), 0, 255, "value");
                int r = setImageParam(c, p, val, "HTTP");
                if (r < 0) throw new IllegalArgumentException("unknown param " + p);
                if (r == 0) throw new IllegalArgumentException("bad value " + val + " for " + PARAM_NAMES[p]);
                return ok(json);
            }
            case "decoder_control.cgi": {
                if (q.get("command") == null) throw new IllegalArgumentException("command missing");
                c.lastPtz = parseInt(q.get("command"), 0, 255, "command");
                log(c, "decoder control " + c.lastPtz + " (" + ptzName(c.lastPtz) + ")");
                return ok(json);
            }
            case "set_alarm.cgi":
                setAlarm(c, q);
                return ok(json);
            case "wifi_scan.cgi":
                return wifiScan(json);
            case "set_params.cgi":
                setParams(c, q);
                return ok(json);
            default:
                return new Reply(404, "404 Not Found\n", false);
        }
    }

    static Reply ok(boolean json) {
        return json ? new Reply(200, "{\"error\":0,\"result\":0}", true) : new Reply(200, "ok.\n", false);
    }

    /** Builds `var name=value;` lines, or a flat JSON object with the same names. */
    static final class Vars {
        final boolean json;
        final StringBuilder b = new StringBuilder();

        Vars(boolean json) {
            this.json = json;
        }

        Vars raw(String name, String value) {
            if (json) b.append(b.length() == 0 ? "{" : ",").append('"').append(name).append("\":").append(value);
            else b.append("var ").append(name).append('=').append(value).append(";\n");
            return this;
        }

        Vars num(String name, long value) {
            return raw(name, Long.toString(value));
        }

        Vars str(String name, String value) {
            return raw(name, json ? jsonString(value) : "'" + value + "'");
        }

        Reply reply() {
            return new Reply(200, json ? (b.length() == 0 ? "{" : b) + "}" : b.toString(), json);
        }
    }

    static String jsonString(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char ch : s.toCharArray()) {
            if (ch == '"' || ch == '\\') b.append('\\').append(ch);
            else if (ch < 0x20) b.append(String.format("\\u%04x", (int) ch));
            else b.append(ch);
        }
        return b.append('"').toString();
    }

    Reply paramsJson(Cam c) {
        synchronized (c) {
            Vars v = new Vars(true).str("id", c.id).num("stream1_resolution", c.resolution).num("stream1_codec", 0);
            for (int i = 2; i <= 4; i++) v.num("stream" + i + "_resolution", 0).num("stream" + i + "_codec", 0);
            return v.num("brightness", c.brightness).num("contrast", c.contrast).num("hue", 0).num("saturation", 0)
                    .num("sharpness", 0).num("flip", c.flip).num("resolution", c.resolution).reply();
        }
    }

    Reply paramsVars(Cam c) {
        synchronized (c) {
            Vars v = new Vars(false).str("id", c.id).str("alias", c.alias).str("sys_ver", dotted(FIRMWARE));
            for (int i = 1; i <= 8; i++)
                v.str("user" + i + "_name", i == 1 ? c.user : "").str("user" + i + "_pwd", i == 1 ? c.pwd : "")
                        .num("user" + i + "_pri", i == 1 ? 2 : 0);
            v.num("alarm_motion_armed", c.motionArmed ? 1 : 0).num("alarm_motion_sensitivity", c.motionSensitivity)
                    .num("alarm_motion_compensation", c.motionCompensation ? 1 : 0)
                    .num("alarm_input_armed", c.inputArmed ? 1 : 0).num("alarm_ioin_level", c.ioinLevel)
                    .num("alarm_ioout_level", c.iooutLevel).num("alarm_iolinkage", c.iolinkage ? 1 : 0)
                    .num("alarm_preset", c.preset).num("alarm_mail", c.mail ? 1 : 0)
                    .num("alarm_upload_interval", c.uploadInterval).num("alarm_http", c.http ? 1 : 0)
                    .str("alarm_http_url", c.httpUrl).num("alarm_sounddetect_armed", c.sounddetectArmed)
                    .num("alarm_sounddetect_sensitivity", c.sounddetectSensitivity)
                    .num("alarm_schedule_enable", c.scheduleEnable ? 1 : 0);
            for (int d = 0; d < 7; d++)
                for (int part = 0; part < 3; part++) v.num("alarm_schedule_" + DAYS[d] + "_" + part, c.schedule[d * 3 + part]);
            v.str("mail_svr", c.mailServer).num("mail_port", c.mailPort).num("mail_tls", c.mailTls)
                    .str("mail_user", c.mailUser).str("mail_pwd", c.mailPwd).str("mail_sender", c.mailSender);
            for (int i = 0; i < 4; i++) v.str("mail_receiver" + (i + 1), c.mailReceivers[i]);
            v.num("mail_inet_ip", c.mailInetIp).num("ftp_upload_interval", c.ftpUploadInterval);
            v.num("wifi_enable", c.wifiEnabled ? 1 : 0).str("wifi_ssid", c.wifiSsid).num("wifi_auth", c.wifiAuth);
            return v.reply();
        }
    }

    static final List<String> FLAG_KEYS = List.of("motion_armed", "input_armed", "motion_compensation",
            "iolinkage", "mail", "http", "schedule_enable");
    static final List<String> INT_KEYS = List.of("motion_sensitivity", "upload_interval", "preset",
            "ioin_level", "ioout_level", "sounddetect_armed", "sounddetect_sensitivity");

    /** set_alarm.cgi: every given setting is checked first, then all are applied; then the alarm status follows. */
    void setAlarm(Cam c, Map<String, String> q) {
        Map<String, Integer> ints = new LinkedHashMap<>();
        List<String> ignored = new ArrayList<>();
        for (Map.Entry<String, String> e : q.entrySet()) {
            String k = e.getKey();
            if (FLAG_KEYS.contains(k)) ints.put(k, parseInt(e.getValue(), 0, 1, k));
            else if (INT_KEYS.contains(k)) ints.put(k, parseInt(e.getValue(), 0, Integer.MAX_VALUE, k));
            else if (k.matches("schedule_(sun|mon|tue|wed|thu|fri|sat)_[0-2]")) ints.put(k, parseInt(e.getValue(), Integer.MIN_VALUE, Integer.MAX_VALUE, k));
            else if (!k.equals("http_url") && !k.equals("user") && !k.equals("pwd") && !k.equals("json")) ignored.add(k);
        }
        synchronized (c) {
            for (Map.Entry<String, Integer> e : ints.entrySet()) {
                String k = e.getKey();
                int v = e.getValue();
                switch (k) {
                    case "motion_armed": c.motionArmed = v == 1; break;
                    case "input_armed": c.inputArmed = v == 1; break;
                    case "motion_compensation": c.motionCompensation = v == 1; break;
                    case "iolinkage": c.iolinkage = v == 1; break;
                    case "mail": c.mail = v == 1; break;
                    case "http": c.http = v == 1; break;
                    case "schedule_enable": c.scheduleEnable = v == 1; break;
                    case "motion_sensitivity": c.motionSensitivity = v; break;
                    case "upload_interval": c.uploadInterval = v; break;
                    case "preset": c.preset = v; break;
                    case "ioin_level": c.ioinLevel = v; break;
                    case "ioout_level": c.iooutLevel = v; break;
                    case "sounddetect_armed": c.sounddetectArmed = v; break;
                    case "sounddetect_sensitivity": c.sounddetectSensitivity = v; break;
                    default: c.schedule[Arrays.asList(DAYS).indexOf(k.substring(9, 12)) * 3 + (k.charAt(13) - '0')] = v;
                }
            }
            if (q.containsKey("http_url")) c.httpUrl = q.get("http_url");
        }
        log(c, "alarm settings: motion armed " + c.motionArmed + " (sensitivity " + c.motionSensitivity + "), input armed "
                + c.inputArmed + ", mail " + c.mail + (ignored.isEmpty() ? "" : ", ignored " + ignored) + "; " + updateAlarm(c));
    }

    /** set_params.cgi: the Wi-Fi settings are stored; reboot=1 marks a reboot (the caller then drops the links). */
    void setParams(Cam c, Map<String, String> q) {
        Map<String, Integer> ints = new LinkedHashMap<>();
        for (String k : List.of("wifi", "wifi_type", "wifi_auth", "wifi_encrypt", "wifi_keytype", "wifi_defkey", "reboot", "save"))
            if (q.containsKey(k)) ints.put(k, parseInt(q.get(k), 0, 255, k));
        List<String> changed = new ArrayList<>();
        synchronized (c) {
            if (ints.containsKey("wifi")) { c.wifiEnabled = ints.get("wifi") == 1; changed.add("wifi " + c.wifiEnabled); }
            if (q.containsKey("wifi_ssid")) { c.wifiSsid = q.get("wifi_ssid"); changed.add("ssid '" + c.wifiSsid + "'"); }
            if (ints.containsKey("wifi_type")) { c.wifiType = ints.get("wifi_type"); changed.add("type " + c.wifiType); }
            if (ints.containsKey("wifi_auth")) { c.wifiAuth = ints.get("wifi_auth"); changed.add("auth " + c.wifiAuth); }
            if (ints.containsKey("wifi_encrypt")) { c.wifiEncrypt = ints.get("wifi_encrypt"); changed.add("encrypt " + c.wifiEncrypt); }
            if (ints.containsKey("wifi_keytype")) { c.wifiKeyType = ints.get("wifi_keytype"); changed.add("key type " + c.wifiKeyType); }
            String key = q.containsKey("wifi_wpapsk") ? q.get("wifi_wpapsk") : q.get("wifi_key1");
            if (key != null) { c.wifiKey = key; changed.add("key ***"); }
            if (ints.getOrDefault("reboot", 0) == 1) { c.rebooted = true; c.reboots++; changed.add("reboot"); }
        }
        log(c, "set params: " + (changed.isEmpty() ? "nothing changed" : String.join(", ", changed)));
    }

    /** A small made-up list of networks around the camera. */
    static Reply wifiScan(boolean json) {
        Object[][] aps = {{"StandIn-Home", 0, 4, 1, -42}, {"StandIn-Office", 0, 3, 3, -61}, {"StandIn-Old", 0, 2, 1, -77}, {"StandIn-Guest", 0, 0, 0, -83}};
        StringBuilder b = new StringBuilder();
        if (json) {
            b.append("{\"error\":0,\"result\":0,\"ap\":[");
            for (int i = 0; i < aps.length; i++)
                b.append(i > 0 ? "," : "").append(String.format("{\"ssid\":%s,\"type\":%d,\"auth\":%d,\"encrypt\":%d,\"rssi\":%d}",
                        jsonString((String) aps[i][0]), aps[i][1], aps[i][2], aps[i][3], aps[i][4]));
            return new Reply(200, b.append("]}").toString(), true);
        }
        b.append("var ap_number=").append(aps.length).append(";\n");
        for (int i = 0; i < aps.length; i++)
            b.append(String.format("var ap_ssid[%d]='%s';\nvar ap_mode[%d]=%d;\nvar ap_security[%d]=%d;\nvar ap_encrypt[%d]=%d;\nvar ap_rssi[%d]=%d;\n",
                    i, aps[i][0], i, aps[i][1], i, aps[i][2], i, aps[i][3], i, aps[i][4]));
        return new Reply(200, b.toString(), false);
    }

    // ---------------------------------------------------------------- small helpers

    static void log(Cam c, String msg) {
        System.out.println("[" + c.id + "] " + msg);
    }

    static Thread daemon(String name, Runnable r) {
        Thread t = new Thread(r, "stand-in " + name);
        t.setDaemon(true);
        t.start();
        return t;
    }

    static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException ignored) {
            // already closed
        }
    }

    static byte[] packet(byte[] magic, int cmd, byte[] content) {
        byte[] p = new byte[HDR + content.length];
        System.arraycopy(magic, 0, p, 0, 4);
        le16(p, 4, cmd);
        le32(p, 15, content.length);
        System.arraycopy(content, 0, p, HDR, content.length);
        return p;
    }

    static int le16(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8;
    }

    static int le32(byte[] b, int o) {
        return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8 | (b[o + 2] & 0xff) << 16 | (b[o + 3] & 0xff) << 24;
    }

    static void le16(byte[] b, int o, int v) {
        b[o] = (byte) v;
        b[o + 1] = (byte) (v >> 8);
    }

    static void le32(byte[] b, int o, int v) {
        le16(b, o, v);
        le16(b, o + 2, v >> 16);
    }

    static boolean startsWith(byte[] b, byte[] magic) {
        return b[0] == magic[0] && b[1] == magic[1] && b[2] == magic[2] && b[3] == magic[3];
    }

    /** Copies at most max bytes of src to dst at off (the field's remaining bytes stay 0). */
    static void put(byte[] dst, int off, byte[] src, int max) {
        System.arraycopy(src, 0, dst, off, Math.min(max, src.length));
    }

    static String cstr(byte[] b, int off, int len) {
        int end = off;
        while (end < off + len && b[end] != 0) end++;
        return new String(b, off, end - off, StandardCharsets.ISO_8859_1);
    }

    /** s shortened to whole characters that fit in max UTF-8 bytes. */
    static String fit(String s, int max) {
        while (utf8(s).length > max) s = s.substring(0, s.offsetByCodePoints(s.length(), -1));
        return s;
    }

    static String first12(String s) {
        return s.length() > 12 ? s.substring(0, 12) : s;
    }

    static String dotted(byte[] v) {
        return (v[0] & 0xff) + "." + (v[1] & 0xff) + "." + (v[2] & 0xff) + "." + (v[3] & 0xff);
    }

    static String printable(String s) {
        return s.replaceAll("[^\\x20-\\x7e]", "?");
    }

    static byte[] ascii(String s) {
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
