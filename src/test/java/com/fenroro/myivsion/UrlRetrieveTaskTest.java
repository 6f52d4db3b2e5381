/*
 * Runs UrlRetrieveTask against a local HTTP server whose request path sets the reply status, and
 * the test object itself is the task's callback interface. Each callback is recorded as one line
 * in calls. fetch starts a task, idles the Robolectric main looper until the task finishes, and
 * returns a copy of what was recorded. tearDown stops the server and clears the CameraManager and
 * Helper singletons between tests.
 */
package com.fenroro.myivsion;

import static org.junit.Assert.*;

import android.os.AsyncTask;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class UrlRetrieveTaskTest implements UrlRetrieveTaskInterface {
    /**
     * One line per callback, such as "b failed 404", so each test can assert both the kind of
     * report and how many arrived.
     */
    final List<String> calls = new ArrayList<>();
    HttpServer server;

    public void urlRetrievedSuccessfully(String id, String url, String contents) {
        calls.add(id + " ok " + contents);
    }

    public void urlRetrievalFailedWithStatusCode(String id, int statusCode) {
        calls.add(id + " failed " + statusCode);
    }

    public void urlRetrievalNoContents(String id, String url) {
        calls.add(id + " none");
    }

    @After
    public void tearDown() {
        if (server != null) server.stop(0);
        CameraManager.sharedInstance().uninitP2pSdK();
        CameraManager.deleteInstance();
        Helper.deleteInstance();
    }

    List<String> fetch(String id, String url) throws Exception {
        calls.clear();
        UrlRetrieveTask task = new UrlRetrieveTask(this, id);
        task.execute(url, "3000");
        // Idles the main looper every 20 ms for up to 10 s, which is where the task's results are
        // delivered.
        for (long end = System.currentTimeMillis() + 10000; task.getStatus() != AsyncTask.Status.FINISHED
                && System.currentTimeMillis() < end; Thread.sleep(20)) ShadowLooper.idleMainLooper();
        // A last idle runs anything still posted after the status became FINISHED.
        ShadowLooper.idleMainLooper();
        // A copy, because the next fetch clears calls.
        return new ArrayList<>(calls);
    }

    // rule: each task reports once: 200 the body, 4xx/5xx the status, 3xx no contents, a refused connection -1
    @Test
    public void statusHandling() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            // The path is the status code, so "/404" answers 404 with the body "body 404".
            int code = Integer.parseInt(ex.getRequestURI().getPath().substring(1));
            byte[] b = ("body " + code).getBytes(StandardCharsets.UTF_8);
            // For HttpServer, a length of -1 means no body, so 304 writes none.
            ex.sendResponseHeaders(code, code == 304 ? -1 : b.length);
            if (code != 304) ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        assertEquals(Arrays.asList("a ok body 200"), fetch("a", base + 200));
        for (int code : new int[] {401, 404, 500})
            assertEquals(Arrays.asList("b failed " + code), fetch("b", base + code));
        assertEquals(Arrays.asList("c none"), fetch("c", base + 304));
        int closed;
        // A port that was free a moment ago and is now closed, so connecting to it is refused.
        try (ServerSocket s = new ServerSocket(0)) {
            closed = s.getLocalPort();
        }
        assertEquals(Arrays.asList("d failed -1"), fetch("d", "http://127.0.0.1:" + closed + "/x"));
    }
}
