/*
 * Exercises Ipcamera end to end against StandInCamera started with two cameras, one test per job:
 * listening, talking, AVI recording, snapshots, control commands and reports, login refusals, P2P
 * connecting and LAN search. Each test builds its cameras through camera(), which attaches a
 * listener that records every report as (what, arg1, arg2) in msgs and registers the camera for
 * tearDown. got() and awaitFor then poll msgs and camera fields, because connecting and reporting
 * finish after the calls return. The class is also the CalromexDelegate that the P2P and search
 * tests install in Ipcamera.delegate, collecting cameras that appear and are lost. tearDown undoes
 * the shared state: search, connections, delegate, audio shadows and new files under the SD card
 * folder.
 */
package com.dorvivel.camlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.graphics.BitmapFactory;
import com.dorvivel.view.MySurfaceView3;
import com.misc.objc.CFRunLoop;
import com.rendalor.CalromexDelegate;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import stubs.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class IpcameraTest implements CalromexDelegate {
    /**
     * ID and P2P match the first camera configured in setUp, which listens on port 18081.
     */
    static final String ID = "ABCDEF123456", P2P = "PPCN-000001-TESTA";
    /**
     * Root of the phone storage where snapshots land; the snapshot test records its contents so
     * tearDown can delete only what that test added.
     */
    static final Path SD = Path.of("/mnt/sdcard");
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    StandInCamera cam;
    CalromexDelegate oldDelegate;
    final List<Ipcamera> cams = new ArrayList<>();
    /**
     * Copy-on-write lists let got() and the stream in awaitFor iterate while listener and delegate
     * callbacks keep appending, without a ConcurrentModificationException.
     */
    final List<int[]> msgs = new CopyOnWriteArrayList<>();
    final List<CamSearchedInfo> appeared = new CopyOnWriteArrayList<>(), lost = new CopyOnWriteArrayList<>();
    final AtomicInteger pcmBytes = new AtomicInteger(), pcmPeak = new AtomicInteger();
    /**
     * Counts every PCM byte the AudioTrack shadow sees and keeps the loudest sample, reading each
     * byte pair as a little-endian signed 16-bit value: bytes 0x70, 0x17 give 0x1770 = 6000. An
     * odd trailing byte is skipped by the i + 1 bound.
     */
    final ShadowAudioTrack.OnAudioDataWrittenListener pcm = (t, b, f) -> {
        pcmBytes.addAndGet(b.length);
        for (int i = 0; i + 1 < b.length; i += 2) pcmPeak.accumulateAndGet(Math.abs((short) (b[i] & 0xff | b[i + 1] << 8)), Math::max);
    };
    /**
     * Set only by snapshotSavesNextFrame and null in every other test, so tearDown deletes nothing
     * there.
     */
    Set<Path> sdBefore;

    @Before
    public void setUp() throws Exception {
        // The delegate is static, so its value is saved here and restored in tearDown; otherwise
        // tests that assign this class would leak into later ones.
        oldDelegate = Ipcamera.delegate;
        // Two cameras on ports 18081 and 18082 with distinct ids and P2P ids; the search test
        // expects to find both.
        cam = StandInCamera.start("--camera", "id=ABCDEF123456,name=Cam1,port=18081,user=admin,pwd=admin123,p2p=PPCN-000001-TESTA",
                "--camera", "id=BCDEF1234567,name=Cam2,port=18082,user=admin,pwd=admin123,p2p=PPCN-000002-TESTB");
    }

    @After
    public void tearDown() throws Exception {
        // Search and connections stop first, and the run loop is drained before the server stops
        // and the static and shadow state is reset.
        Ipcamera.stopSearch();
        for (Ipcamera c : cams) c.stop_connect();
        drainLoop();
        cam.stop();
        Ipcamera.delegate = oldDelegate;
        ShadowAudioTrack.removeAudioDataListener(pcm);
        ShadowAudioRecord.clearSource();
        if (sdBefore != null && Files.exists(SD))
            try (Stream<Path> s = Files.walk(SD)) {
                // Reverse order puts files before their folders so each folder is empty when
                // deleted, and every path that existed before the test is skipped.
                s.sorted(Comparator.reverseOrder()).filter(p -> !sdBefore.contains(p)).forEach(p -> p.toFile().delete());
            }
    }

    @Override public void cameraAppeared(CamSearchedInfo i) { appeared.add(i); }
    @Override public void cameraDisappeared(CamSearchedInfo i) { lost.add(i); }
    @Override public void cameraModified(CamSearchedInfo i) { }
    /**
     * Lets the library map a P2P id to one of this test's cameras by a linear search over cams,
     * giving null when none matches.
     */
    @Override public Ipcamera getIpCameraByUid(String uid) {
        for (Ipcamera c : cams) if (c.p2pId.equals(uid)) return c;
        return null;
    }

    /**
     * The host and the last constructor argument are fixed; only the id, password, network path,
     * P2P id and port vary between tests.
     */
    Ipcamera camera(String id, String pwd, int lan, String p2p, int port) {
        Ipcamera c = new Ipcamera(id, "Cam1", "127.0.0.1", port, "admin", pwd, p2p, 1);
        c.attachListener(m -> msgs.add(new int[] {m.what, m.arg1, m.arg2}));
        c.lan_status = lan;
        cams.add(c);
        // ERROR_OK here only means the connect was accepted; connected() awaits CONNECTED
        // separately.
        assertEquals(Ipcamera.ERROR_OK, c.start_connect(true, 5000));
        return c;
    }

    Ipcamera connected() {
        Ipcamera c = camera(ID, "admin123", Ipcamera.NET_LAN, P2P, 18081);
        await("connected", () -> c.camera_status == Ipcamera.CONNECTED);
        return c;
    }

    /**
     * Matches a report on all three values; any earlier report still in msgs also counts, so a
     * test that needs only fresh reports clears msgs first.
     */
    boolean got(int what, int a1, int a2) {
        for (int[] m : msgs) if (m[0] == what && m[1] == a1 && m[2] == a2) return true;
        return false;
    }

    void await(String what, BooleanSupplier cond) {
        awaitFor(10_000, what, cond);
    }

    /**
     * Polls every 50 ms until cond holds. After ms it fails with every recorded report listed as
     * what/arg1/arg2, showing how far the camera got. An interrupt becomes an AssertionError.
     */
    void awaitFor(long ms, String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + ms;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail(what + "; messages " + msgs.stream().map(m -> m[0] + "/" + m[1] + "/" + m[2]).collect(Collectors.toList()));
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Posts a task to the current CFRunLoop and fails the test unless it runs within 10 s; tests
     * and tearDown call it before reading files the library writes or resetting state.
     */
    static void drainLoop() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        CFRunLoop.CFRunLoopGetCurrent().post(done::countDown);
        assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    // Listen: the camera's ADPCM audio is decoded and played through an AudioTrack.
    @Test
    public void listenPlaysCameraAudio() {
        ShadowAudioTrack.addAudioDataListener(pcm);
        Ipcamera c = connected();
        c.start_play_audio();
        await("audio playing", () -> got(Ipcamera.AUDIO_STATUS_CHANGED, Ipcamera.PLAYING, 0) && c.audio_status == Ipcamera.PLAYING);
        // 3200 bytes is 1600 16-bit samples. The peak bounds of 6000 to 10000 reject silence as
        // well as samples near full scale.
        await("PCM played", () -> pcmBytes.get() >= 3200);
        assertTrue("tone peak " + pcmPeak, pcmPeak.get() > 6000 && pcmPeak.get() < 10000);
    }

    // Talk: microphone audio is encoded and reaches the camera.
    @Test
    public void talkSendsMicrophoneAudio() {
        // Feeds a sine of amplitude 6000 stepping 0.3 radians per sample, written little-endian. n
        // keeps counting across reads, so the wave has no jump between buffers. Reads are paced at
        // len / 16 ms.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int n;

            @Override
            public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
                for (int i = 0; i + 1 < len; i += 2, n++) {
                    short s = (short) (6000 * Math.sin(n * 0.3));
                    b[off + i] = (byte) s;
                    b[off + i + 1] = (byte) (s >> 8);
                }
                try {
                    Thread.sleep(len / 16);
                } catch (InterruptedException e) {
                    return 0;
                }
                return len;
            }
        });
        Ipcamera c = connected();
        c.start_speak();
        await("speak playing", () -> got(Ipcamera.SPEAK_STATUS_CHANGED, Ipcamera.PLAYING, 0));
        // Waiting on the camera's own talkBytes count shows the audio crossed the connection, not
        // just that the speak status changed.
        await("talk bytes", () -> cam.camera(ID).talkBytes >= 800);
        assertEquals(Ipcamera.PLAYING, c.speak_status);
    }

    // Record: start_record / stop_record write a valid, closed Motion-JPEG AVI.
    @Test
    public void recordWritesClosedAvi() throws Exception {
        Ipcamera c = connected();
        c.start_play_video();
        // Audio is started too, so the file holds 01wb audio chunks beside the 00dc video chunks.
        c.start_play_audio();
        await("video and audio playing", () -> c.video_status == Ipcamera.PLAYING && c.audio_status == Ipcamera.PLAYING);
        File f = tmp.newFile("rec.avi");
        assertEquals(0, c.start_record(320, 240, f.getPath()));
        // About 1.5 s of recording, enough for the three or more frames asserted below.
        Thread.sleep(1500);
        assertEquals(Ipcamera.ERROR_OK, c.stop_record());
        // The loop is drained before the file is read and its header sizes are checked.
        drainLoop();
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fcc(b, 0));
        // The RIFF size field counts everything after its own 8-byte header, so it must equal the
        // file length minus 8.
        assertEquals(b.limit() - 8, b.getInt(4));
        int frames = 0, chunks = 0, index = -1;
        Set<Integer> blockHeaders = new HashSet<>();
        // Walks top-level chunks from offset 12, past "RIFF", its size and the form type. Each
        // step skips the 8-byte header plus the size rounded up to even, since + binds before &:
        // size 5 advances 14 bytes, and size 6 also advances 14.
        for (int p = 12; p + 8 <= b.limit(); p += 8 + (b.getInt(p + 4) + 1 & ~1)) {
            // Inside the movi list, sub-chunks start 12 bytes in and end at the list's declared
            // size, and every one is counted. A video chunk counts as a frame only if its data
            // starts with the JPEG start marker FF D8, read little-endian as 0xd8ff. Each audio
            // chunk adds its first four bytes to the set.
            if (fcc(b, p).equals("LIST") && fcc(b, p + 8).equals("movi"))
                for (int q = p + 12; q < p + 8 + b.getInt(p + 4); q += 8 + (b.getInt(q + 4) + 1 & ~1), chunks++)
                    if (fcc(b, q).equals("00dc") && b.getShort(q + 8) == (short) 0xd8ff) frames++;
                    else if (fcc(b, q).equals("01wb")) blockHeaders.add(b.getInt(q + 8));
            // idx1 holds one 16-byte entry per chunk, so its size divided by 16 is the entry
            // count; 640 bytes means 40 entries.
            if (fcc(b, p).equals("idx1")) index = b.getInt(p + 4) / 16;
        }
        assertTrue("frames " + frames, frames >= 3);
        // In the standard AVI layout, with the hdrl list and its avih header right after the RIFF
        // header, offset 48 is the total-frame field; it must match the frames counted.
        assertEquals(frames, b.getInt(48));
        // Each chunk in movi must have its own index entry.
        assertEquals(chunks, index);
        // each audio block starts with the coder state it was sent with (sample, index, 0)
        assertTrue("audio block headers " + blockHeaders, blockHeaders.size() > 1 && blockHeaders.stream().allMatch(h -> h >>> 24 == 0));
        // On Linux, /proc/self/fd lists this process's open descriptors as links to their files;
        // none may point at the recording once stop_record has returned and the loop is drained.
        try (Stream<Path> fds = Files.list(Path.of("/proc/self/fd"))) {
            assertTrue("still open", fds.map(IpcameraTest::readLink).noneMatch(f.getCanonicalPath()::equals));
        }
    }

    /**
     * A descriptor that vanishes between listing and reading, or is not a link, gives an empty
     * string, which never equals the canonical path.
     */
    static String readLink(Path p) {
        try {
            return Files.readSymbolicLink(p).toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Reads the four bytes at p as a chunk tag using absolute gets, so the buffer position never
     * moves.
     */
    static String fcc(ByteBuffer b, int p) {
        return new String(new byte[] {b.get(p), b.get(p + 1), b.get(p + 2), b.get(p + 3)});
    }

    // Snapshot: the next frame is saved as a JPEG under the phone's DCIM folder.
    @Test
    public void snapshotSavesNextFrame() throws Exception {
        // Records every path already under the SD folder so fresh() and tearDown can tell new
        // files from old; a missing folder yields an empty set.
        try (Stream<Path> s = Files.exists(SD) ? Files.walk(SD) : Stream.empty()) {
            sdBefore = s.collect(Collectors.toSet());
        }
        // Only DCIM is created here; the UCCAM/ID folder is not, and fresh() returns an empty list
        // while it is missing.
        Files.createDirectories(SD.resolve("DCIM"));
        Path dir = SD.resolve("DCIM/UCCAM/" + ID);
        Ipcamera c = connected();
        c.attachSurfaceView(new MySurfaceView3(RuntimeEnvironment.getApplication(), null));
        c.start_play_video();
        await("video playing", () -> c.video_status == Ipcamera.PLAYING);
        assertEquals(Ipcamera.ERROR_OK, c.snapshot());
        // Waits for exactly one new file, so the wait fails if none or more than one appear within
        // 10 s.
        await("picture saved", () -> fresh(dir).size() == 1);
        drainLoop();
        File jpg = fresh(dir).get(0).toFile();
        assertTrue(jpg.getName().endsWith(".jpg"));
        BitmapFactory.Options o = new BitmapFactory.Options();
        // inJustDecodeBounds makes BitmapFactory read only the header, filling outMimeType and
        // outWidth without decoding pixels.
        o.inJustDecodeBounds = true;
        byte[] data = Files.readAllBytes(jpg.toPath());
        BitmapFactory.decodeByteArray(data, 0, data.length, o);
        assertEquals("image/jpeg", o.outMimeType);
        assertEquals(320, o.outWidth);
    }

    /**
     * Lists the entries of dir added since sdBefore was taken; a missing folder or any listing
     * error gives an empty list.
     */
    List<Path> fresh(Path dir) {
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> !sdBefore.contains(p)).collect(Collectors.toList());
        } catch (Exception e) {
            return List.of();
        }
    }

    // Camera control: each command changes the camera, whose reports reach the listener.
    @Test
    public void controlCommandsChangeCamera() {
        Ipcamera c = connected();
        StandInCamera.Cam d = cam.camera(ID);
        // ptz_control(1) must return 0 and reach the camera as lastPtz 2.
        assertEquals(0, c.ptz_control(1));
        c.set_brightness(200);
        c.set_contrast(5);
        c.set_filp(3);
        c.set_stream(32);
        // Each expected report carries the value just set as its third field, paired with 1, 2, 5
        // and 0 as the second; the camera's fields are checked only after all four have arrived.
        await("camera reports", () -> got(8, 1, 200) && got(8, 2, 5) && got(8, 5, 3) && got(8, 0, 32));
        assertEquals(2, d.lastPtz);
        assertEquals(200, d.brightness);
        assertEquals(5, d.contrast);
        assertEquals(3, d.flip);
        assertEquals(32, d.resolution);
    }

    // Camera control: fetched params and the camera's reports update the Ipcamera, never the camera.
    @Test
    public void cameraReportsUpdateIpcamera() {
        Ipcamera c = connected();
        StandInCamera.Cam d = cam.camera(ID);
        // Waiting for 128 marks that the fetch made on connecting has landed, so the values
        // checked later must come from the next fetch.
        await("first fetch", () -> c.brightness == 128);
        // Changed on the camera side, bypassing Ipcamera, so only camera_params_fetch_req can
        // bring them over; resolution shows up in the stream field.
        d.brightness = 90;
        d.resolution = 2;
        c.camera_params_fetch_req();
        c.set_filp(3);
        await("params fetched", () -> c.brightness == 90 && c.stream == 2 && got(8, 5, 3));
        c.set_contrast(9);
        // The camera answers contrast 9 with a report of 3, and the Ipcamera adopts the reported
        // value rather than the one it sent.
        await("contrast restored", () -> got(8, 2, 3) && c.contrast == 3);
        assertEquals(3, d.flip);
        assertEquals(3, c.flip);
    }

    // Alarm: an armed camera's motion alarm reaches monitorStatusResultCallback and the listener.
    @Test
    public void motionAlarmReachesListener() {
        Ipcamera c = connected();
        // Motion is armed directly on the camera object and triggered with a command string,
        // instead of the HTTP arming used in SdkExample.
        cam.camera(ID).motionArmed = true;
        cam.command("motion " + ID + " on");
        await("alarm", () -> c.alarm_status == 1 && got(Ipcamera.MONITORED_STATUS_CHANGED, 1, 0));
    }

    // Rule: a wrong password is refused and not retried; a wrong camera id is refused as BAD_ID.
    @Test
    public void loginRefusals() {
        Ipcamera bad = camera(ID, "wrong", Ipcamera.NET_LAN, P2P, 18081);
        // The refused camera ends IDLE, unlike the P2P failure, which leaves STOP; the IDLE check
        // is repeated after the second refusal to show that the wait brought no retry.
        await("bad auth", () -> got(Ipcamera.CAMERA_STATUS_CHANGED, Ipcamera.STOP, Ipcamera.ERROR_DEVICE_BAD_AUTH));
        assertEquals(Ipcamera.IDLE, bad.status);
        Ipcamera other = camera("ZZZZZZ999999", "admin123", Ipcamera.NET_LAN, P2P, 18081);
        await("bad id", () -> got(Ipcamera.CAMERA_STATUS_CHANGED, Ipcamera.STOP, Ipcamera.ERROR_BAD_ID));
        assertEquals(Ipcamera.STOP, other.camera_status);
        assertEquals(Ipcamera.IDLE, bad.status);
        // once refused, the camera connects with the right password, and its next loss is reported
        bad.setPwd("admin123");
        assertEquals(Ipcamera.ERROR_OK, bad.start_connect(false, 5000));
        await("connected", () -> bad.camera_status == Ipcamera.CONNECTED);
        // msgs is cleared so the STOP looked for next can only come from the loss, not from the
        // earlier refusals.
        msgs.clear();
        cam.stop();
        await("loss reported", () -> msgs.stream().anyMatch(m -> m[0] == Ipcamera.CAMERA_STATUS_CHANGED && m[1] == Ipcamera.STOP) && bad.status == Ipcamera.IDLE);
    }

    // Rule: over P2P the tunnel's port is used to connect; an unknown P2P id fails and schedules a retry.
    @Test
    public void p2pTunnelConnectsOrFails() {
        // Installed before connecting, so getIpCameraByUid is available on the P2P path.
        Ipcamera.delegate = this;
        // Both cameras are created with port 1; the one that connects ends up with port 18081,
        // which only the tunnel could have supplied.
        Ipcamera c = camera(ID, "admin123", Ipcamera.NET_P2P, P2P, 1);
        Ipcamera unknown = camera(ID, "admin123", Ipcamera.NET_P2P, "PPCN-000009-NONE", 1);
        await("p2p connected", () -> c.camera_status == Ipcamera.CONNECTED);
        assertEquals(18081, c.port);
        await("p2p failed", () -> got(Ipcamera.CAMERA_STATUS_CHANGED, Ipcamera.STOP, Ipcamera.ERROR_P2P_CONNECT_FAIL));
        assertEquals(Ipcamera.STOP, unknown.status);
    }

    // Rule: the LAN search lists each camera from its reply and reports one silent for 20 s as lost.
    @Test
    public void searchFindsCamerasAndLosesSilentOnes() {
        Ipcamera.delegate = this;
        // appeared and lost are filled by delegate callbacks while the test thread polls their
        // sizes.
        assertEquals(Ipcamera.ERROR_OK, Ipcamera.startSearch(4000));
        await("both found", () -> appeared.size() >= 2);
        // Each row holds the id, name, port and P2P id configured in setUp, compared with the
        // matching appeared entry.
        String[][] want = {{ID, "Cam1", "18081", P2P}, {"BCDEF1234567", "Cam2", "18082", "PPCN-000002-TESTB"}};
        for (String[] w : want) {
            CamSearchedInfo i = appeared.stream().filter(a -> a.id.equals(w[0])).findFirst().orElseThrow();
            assertEquals("127.0.0.1", i.ip);
            assertEquals(w[1], i.name);
            assertEquals(Integer.parseInt(w[2]), i.port);
            assertEquals(w[3], i.p2pId);
        }
        cam.stop();
        // 35 s leaves room beyond the 20 s silence limit. Afterwards appeared must still hold just
        // two, so repeated replies did not report either camera twice.
        awaitFor(35_000, "both lost", () -> lost.size() == 2);
        assertEquals(2, appeared.size());
    }
}
