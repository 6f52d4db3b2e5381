/*
 * Robolectric tests of DorvivelLib. One test plays a camera on a loopback socket and checks that
 * packets split across reads or joined in one read are both handled. The other checks that the IMA
 * ADPCM encoder and decoder stay in step over eight blocks.
 */
package com.calromex.camlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.misc.RefInteger;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DorvivelLibTest {

    /**
     * Builds a 23-byte header with the magic at 0, the command short at 4 and the content length
     * int at 15, all else zero, followed by the content. For example, two content bytes give a
     * 25-byte packet.
     */
    static byte[] packet(int cmd, byte... content) {
        ByteBuffer b = ByteBuffer.allocate(23 + content.length).order(ByteOrder.LITTLE_ENDIAN);
        b.put("MO_O".getBytes()).putShort(4, (short) cmd).putInt(15, content.length).position(23);
        return b.put(content).array();
    }

    /**
     * Reads one header, skips its content using the length at offset 15, and returns the command.
     */
    static int read(InputStream in) throws Exception {
        ByteBuffer h = ByteBuffer.wrap(in.readNBytes(23)).order(ByteOrder.LITTLE_ENDIAN);
        in.readNBytes(h.getInt(15));
        return h.getShort(4);
    }

    // Rule: a command packet split across two reads and two packets arriving in one read are both parsed.
    @Test
    public void splitAndJoinedPacketsParsed() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            DorvivelLib lib = new DorvivelLib(null, "ABCDEF123456", "", "127.0.0.1", "" + ss.getLocalPort(), "admin", "admin123", 100);
            assertEquals(DorvivelLib.CAMERA_ERROR.OK, lib.start());
            try (Socket s = ss.accept()) {
                s.setSoTimeout(10_000);
                InputStream in = s.getInputStream();
                OutputStream out = s.getOutputStream();
                assertEquals(DorvivelLib.OP_LOGIN_REQ, read(in));
                // The login response content is 27 bytes, with the same camera id copied in at
                // offset 2.
                byte[] login = new byte[27];
                System.arraycopy("ABCDEF123456".getBytes(), 0, login, 2, 12);
                login = packet(DorvivelLib.OP_LOGIN_RESP, login);
                // Only 10 bytes go first, and the pause lets the library see an incomplete header
                // before the rest arrives.
                out.write(login, 0, 10);
                out.flush();
                Thread.sleep(300);
                out.write(login, 10, login.length - 10);
                out.flush();
                assertEquals(DorvivelLib.OP_VERIFY_REQ, read(in));
                byte[] verify = packet(DorvivelLib.OP_VERIFY_RESP, (byte) 0, (byte) 0), notify = packet(DorvivelLib.OP_PARAMS_CHANGED_NOTIFY, (byte) 1, (byte) 77);
                // Both packets are written in one call so that they will most likely reach the
                // library in a single read.
                byte[] both = new byte[verify.length + notify.length];
                System.arraycopy(verify, 0, both, 0, verify.length);
                System.arraycopy(notify, 0, both, verify.length, notify.length);
                out.write(both);
                out.flush();
                // The library handles replies on its own thread, so the test polls for up to 10 s.
                long end = System.currentTimeMillis() + 10_000;
                while ((lib.camera_status != DorvivelLib.CAMERA_STATUS.CONNECTED || lib.get_brightness() != 77) && System.currentTimeMillis() < end)
                    Thread.sleep(20);
                assertEquals(DorvivelLib.CAMERA_STATUS.CONNECTED, lib.camera_status);
                assertEquals(77, lib.get_brightness());
            } finally {
                lib.stop();
            }
        }
    }

    // Rule: the IMA ADPCM coder round-trips a tone and carries its state from block to block.
    @Test
    public void adpcmRoundTripAcrossBlocks() {
        DorvivelLib lib = new DorvivelLib();
        // The encoder and decoder each keep their own sample and index state, reused from block to
        // block.
        RefInteger es = new RefInteger(0), ei = new RefInteger(0), ds = new RefInteger(0), di = new RefInteger(0);
        int n = 0, worst = 0;
        for (int block = 0; block < 8; block++) {
            short[] pcm = new short[320];
            ByteBuffer raw = ByteBuffer.allocate(640).order(ByteOrder.LITTLE_ENDIAN);
            // The counter n keeps running across blocks, so the 440 Hz tone at 8000 samples a
            // second has no break at block edges.
            for (int i = 0; i < 320; i++, n++) raw.putShort(pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * n / 8000)));
            byte[] enc = new byte[160], dec = new byte[640];
            // 640 bytes hold 320 samples, which become 160 bytes at 4 bits each.
            lib.adpcm_encode(raw.array(), 640, enc, 0, es, ei);
            DorvivelLib.adpcm_decode(enc, 0, 160, dec, ds, di);
            ByteBuffer out = ByteBuffer.wrap(dec).order(ByteOrder.LITTLE_ENDIAN);
            // The first 40 samples are skipped while the step size grows from index 0.
            for (int i = block == 0 ? 40 : 0; i < 320; i++) worst = Math.max(worst, Math.abs(out.getShort(2 * i) - pcm[i]));
        }
        assertTrue("worst error " + worst, worst < 1000);
        // Equal final states show that the decoder tracks the encoder exactly.
        assertEquals(es.getValue(), ds.getValue());
        assertEquals(ei.getValue(), di.getValue());
    }
}
