/*
 * StandInCloud: a plain stand-in for the maker's cloud account server (a sign-in service, which
 * can't be had here). Callers of the SDK use it in place of that server; it is not a product and
 * not part of the app or the SDK.
 *
 * It answers the requests that CgiNetUtils sends to CGI_HEAD (act=login, getobjs, getalarm,
 * getalarm_file, getalarms) and to CGI_VERSION_UPDATE_HEAD (the newest app version), as JSON laid
 * out the way CgiNetUtils and the com.dorvivel.jsonbean / com.dorvivel.camera beans read it, from
 * its own state: the accounts and cameras given on the command line, the session ids it hands out
 * at a good login, the alarm logs added by lines typed on standard input, and the newest version.
 * "error" in a reply: 0 done, 1 wrong username or password (or, for the version, none newer),
 * 2 unknown sid, 3 no such camera or log in this account. It asks for no verify code, so a login's
 * code and sid are not checked. Reading a log's detail marks the log read.
 *
 * Run: java stubs/StandInCloud.java --port 18090 --account user=me@example.com,pwd=secret
 *          --camera id=7,name=Porch,uid=PPCN-000001-TESTA,account=me@example.com --version 1.1
 * A caller points CgiNetUtils at it (main prints both):
 *   CGI_HEAD = "http://127.0.0.1:18090/webapp/api/client.php?"
 *   CGI_VERSION_UPDATE_HEAD = "http://127.0.0.1:18090/upbin/api.php?type=8&version="
 * In-process: StandInCloud.start(args), command(line), head(), versionHead(), stop().
 * Only the JDK is used, so the file also compiles as part of the test sources.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

public class StandInCloud {

    static final String USAGE = String.join("\n",
            "usage: java stubs/StandInCloud.java [--port N] --account user=NAME,pwd=PWD [--account ...]",
            "           [--camera id=N,name=NAME,uid=P2PID,account=NAME[,state=N] ...] [--version X.Y]",
            "  --port     TCP port on 127.0.0.1 (default 18090, 0 = any free one)",
            "  --account  one account (repeatable)",
            "  --camera   one camera object of an account (repeatable); state 1 online (default), 0 offline",
            "  --version  the newest app version (default 1.0)");
    static final String COMMANDS = String.join("\n",
            "standard input:",
            "  alarm ID TYPE [FILE ...]  camera ID logs an alarm now (TYPE: 1 motion, 2 input, 3 both)",
            "                            with these picture files",
            "  status                    print accounts, sessions, cameras and logs",
            "  help                      this text",
            "  quit                      stop (main only)");

    static final class Account {
        String user, pwd, pushId;
    }

    static final class Cam {
        int id, state = 1;
        String name, uid, account;
        final List<Log> logs = new ArrayList<>();
    }

    static final class Log {
        int aid, type;
        boolean read;
        String dateline;
        final List<String[]> files = new ArrayList<>(); // authcode, filesize, filename
    }

    final Map<String, Account> accounts = new LinkedHashMap<>();
    final Map<Integer, Cam> cams = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>(); // sid -> user
    final SecureRandom random = new SecureRandom();
    String newest = "1.0";
    int nextAid = 1;
    HttpServer server;

    public static void main(String[] args) throws Exception {
        StandInCloud cloud;
        try {
            cloud = start(args);
        } catch (IllegalArgumentException e) {
            System.err.println(e.getMessage() + "\n" + USAGE);
            System.exit(2);
            return;
        }
        System.out.println("Type 'help' for the commands.");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            if (line.trim().equals("quit")) {
                cloud.stop();
                return;
            }
            String out = cloud.command(line);
            if (!out.isEmpty()) System.out.println(out);
        }
        Thread.currentThread().join(); // standard input closed (started in the background): keep serving
    }

    /** Parses the options as main does and starts serving; returns when ready. */
    public static StandInCloud start(String... args) throws IOException {
        StandInCloud cloud = new StandInCloud();
        int port = 18090;
        for (int i = 0; i < args.length; i += 2) {
            if (i + 1 == args.length) throw new IllegalArgumentException(args[i] + " needs a value");
            String v = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(v); break;
                case "--version": cloud.newest = v; break;
                case "--account": {
                    Map<String, String> kv = pairs(v, "user", "pwd");
                    Account a = new Account();
                    a.user = kv.get("user");
                    a.pwd = kv.get("pwd");
                    a.pushId = cloud.token(8);
                    cloud.accounts.put(a.user, a);
                    break;
                }
                case "--camera": {
                    Map<String, String> kv = pairs(v, "id", "name", "uid", "account");
                    Cam c = new Cam();
                    c.id = Integer.parseInt(kv.get("id"));
                    c.name = kv.get("name");
                    c.uid = kv.get("uid");
                    c.account = kv.get("account");
                    c.state = Integer.parseInt(kv.getOrDefault("state", "1"));
                    cloud.cams.put(c.id, c);
                    break;
                }
                default: throw new IllegalArgumentException("unknown option: " + args[i]);
            }
        }
        if (cloud.accounts.isEmpty()) throw new IllegalArgumentException("no --account given");
        for (Cam c : cloud.cams.values())
            if (!cloud.accounts.containsKey(c.account)) throw new IllegalArgumentException("camera " + c.id + ": no account " + c.account);
        cloud.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        cloud.server.createContext("/webapp/api/client.php", ex -> cloud.reply(ex, cloud::client));
        cloud.server.createContext("/upbin/api.php", ex -> cloud.reply(ex, cloud::version));
        cloud.server.start();
        System.out.println("cloud account server on 127.0.0.1:" + cloud.server.getAddress().getPort() + ", "
                + cloud.accounts.size() + " account(s), " + cloud.cams.size() + " camera(s), newest version " + cloud.newest);
        System.out.println("  CgiNetUtils.CGI_HEAD = \"" + cloud.head() + "\"");
        System.out.println("  CgiNetUtils.CGI_VERSION_UPDATE_HEAD = \"" + cloud.versionHead() + "\"");
        return cloud;
    }

    public String head() {
        return base() + "/webapp/api/client.php?";
    }

    public String versionHead() {
        return base() + "/upbin/api.php?type=8&version=";
    }

    String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Does what one line typed on standard input does, and returns what it prints. */
    public synchronized String command(String line) {
        String[] w = line.trim().split("\\s+");
        switch (w[0]) {
            case "": return "";
            case "help": return COMMANDS;
            case "alarm": {
                Cam c = w.length >= 3 ? cams.get(number(w[1])) : null;
                if (c == null) return "alarm: no such camera\n" + COMMANDS;
                Log log = new Log();
                log.aid = nextAid++;
                log.type = number(w[2]);
                log.dateline = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                for (int i = 3; i < w.length; i++) {
                    File f = new File(w[i]);
                    if (!f.isFile()) return "alarm: no file " + w[i];
                    log.files.add(new String[] {token(8), String.valueOf(f.length()), f.getName()});
                }
                c.logs.add(0, log);
                return "camera " + c.id + ": alarm log " + log.aid + " type " + log.type + " at " + log.dateline + ", " + log.files.size() + " file(s)";
            }
            case "status": {
                StringBuilder b = new StringBuilder();
                for (Account a : accounts.values())
                    b.append("account ").append(a.user).append(", ").append(sessions.values().stream().filter(a.user::equals).count()).append(" session(s)\n");
                for (Cam c : cams.values()) {
                    b.append("camera ").append(c.id).append(" '").append(c.name).append("' ").append(c.uid).append(" of ").append(c.account).append('\n');
                    for (Log l : c.logs)
                        b.append("  log ").append(l.aid).append(" type ").append(l.type).append(" at ").append(l.dateline).append(l.read ? " read" : " unread").append(", ").append(l.files.size()).append(" file(s)\n");
                }
                return b.append("newest version ").append(newest).toString();
            }
            default: return "unknown command: " + line.trim() + "\n" + COMMANDS;
        }
    }

    interface Handler {
        String answer(Map<String, String> q);
    }

    void reply(HttpExchange ex, Handler h) throws IOException {
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
        }
        String body;
        synchronized (this) {
            body = h.answer(q);
        }
        System.out.println(ex.getRequestURI().getPath() + " " + (q.containsKey("act") ? q.get("act") : "version " + q.get("version")) + " -> " + body);
        byte[] b = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    String client(Map<String, String> q) {
        String act = String.valueOf(q.get("act"));
        if (act.equals("login")) {
            Account a = accounts.get(q.get("username"));
            if (a == null || !a.pwd.equals(q.get("password"))) return "{\"error\":1,\"result\":\"wrong username or password\"}";
            String sid = token(16);
            sessions.put(sid, a.user);
            return "{\"error\":0,\"result\":\"ok\",\"push_id\":" + str(a.pushId) + ",\"sid\":" + str(sid) + "}";
        }
        String user = sessions.get(q.get("sid"));
        if (user == null) return "{\"error\":2,\"result\":\"unknown sid\"}";
        StringJoiner data = new StringJoiner(",", "[", "]");
        switch (act) {
            case "getobjs":
                for (Cam c : cams.values())
                    if (c.account.equals(user)) data.add("{\"obj_id\":" + c.id + ",\"obj_name\":" + str(c.name) + ",\"obj_allid\":" + str(c.uid)
                            + ",\"obj_state\":" + c.state + ",\"alarms\":" + c.logs.size() + ",\"unread\":" + unread(c)
                            + (c.logs.isEmpty() ? "" : ",\"obj_time\":" + str(c.logs.get(0).dateline)) + "}");
                break;
            case "getalarm": {
                Cam c = cams.get(number(q.get("obj_id")));
                if (c == null || !c.account.equals(user)) return "{\"error\":3,\"result\":\"no such camera\"}";
                for (Log l : c.logs)
                    data.add("{\"obj_id\":" + c.id + ",\"aid\":" + l.aid + ",\"obj_name\":" + str(c.name) + ",\"type\":" + l.type
                            + ",\"read\":" + (l.read ? 1 : 0) + ",\"dateline\":" + str(l.dateline) + "}");
                break;
            }
            case "getalarm_file": {
                Log log = null;
                for (Cam c : cams.values())
                    for (Log l : c.logs)
                        if (c.account.equals(user) && l.aid == number(q.get("aid"))) log = l;
                if (log == null) return "{\"error\":3,\"result\":\"no such log\"}";
                log.read = true;
                for (String[] f : log.files)
                    data.add("{\"authcode\":" + str(f[0]) + ",\"dateline\":" + str(log.dateline) + ",\"filesize\":" + str(f[1]) + ",\"filename\":" + str(f[2]) + "}");
                break;
            }
            case "getalarms":
                for (Cam c : cams.values())
                    if (c.account.equals(user)) data.add("{\"obj_id\":" + c.id + ",\"alarms\":" + c.logs.size() + ",\"unread\":" + unread(c) + "}");
                return "{\"error\":0,\"result\":0,\"data\":" + data + "}";
            default:
                return "{\"error\":-1,\"result\":\"unknown act\"}";
        }
        return "{\"error\":0,\"data\":" + data + "}";
    }

    String version(Map<String, String> q) {
        if (compare(newest, String.valueOf(q.get("version"))) <= 0) return "{\"error\":1}";
        String apk = base() + "/upbin/app-" + newest;
        return "{\"error\":0,\"data\":{\"version\":" + str(newest) + ",\"bin\":" + str(apk + ".apk") + ",\"html\":" + str(apk + ".html") + "}}";
    }

    static long unread(Cam c) {
        return c.logs.stream().filter(l -> !l.read).count();
    }

    /** Compares dotted versions part by part as numbers; a part that is not a number counts as 0. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? number(x[i]) : 0, i < y.length ? number(y[i]) : 0);
            if (d != 0) return d;
        }
        return 0;
    }

    static int number(String s) {
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    static Map<String, String> pairs(String v, String... required) {
        Map<String, String> kv = new HashMap<>();
        for (String p : v.split(",")) {
            String[] e = p.split("=", 2);
            kv.put(e[0], e.length > 1 ? e[1] : "");
        }
        for (String r : required) if (!kv.containsKey(r)) throw new IllegalArgumentException(v + ": no " + r + "=");
        return kv;
    }

    String token(int bytes) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < bytes; i++) b.append(String.format("%02x", random.nextInt(256)));
        return b.toString();
    }

    static String str(String s) {
        StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
