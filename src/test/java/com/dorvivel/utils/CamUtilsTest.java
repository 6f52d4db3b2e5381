/*
 * Exercises the static CamUtils helpers, one group per test, plus WifiSignalStrengthCmp. The
 * groups are the hex text encryption, the NUL-separated name=value byte lists, naming alarm bits,
 * saving and counting pictures under a fixed storage path, the version name and toasts, and the
 * Wi-Fi ordering. The picture test creates real directories and files and removes them in its
 * finally block.
 */
package com.dorvivel.utils;

import static org.junit.Assert.*;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.Toast;
import com.dorvivel.jsonbean.CamSearchedWifiInfo;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CamUtilsTest {

    // Encrypt gives hex that decrypt turns back; empty, null and bad hex give ""
    @Test
    public void encryptDecrypt() {
        // Two inputs of different lengths, one of them with spaces and a comma, must each survive
        // the round trip.
        for (String s : new String[] {"admin123", "a much longer text than the seed, with spaces"}) {
            String e = CamUtils.encrypt(s);
            // The encrypted text is the failure message; it must be lowercase hex and must differ
            // from the input.
            assertTrue(e, e.matches("[0-9a-f]+") && !e.equals(s));
            assertEquals(s, CamUtils.decrypt(e));
        }
        assertEquals("", CamUtils.encrypt(""));
        assertEquals("", CamUtils.encrypt(null));
        assertEquals("", CamUtils.decrypt(""));
        assertEquals("", CamUtils.decrypt(null));
        // Text that is not hex also gives the empty string rather than an exception.
        assertEquals("", CamUtils.decrypt("xyz!"));
    }

    // A composed name=value list parses back from an offset; with no values the names are joined
    @Test
    public void nameValueLists() {
        byte[] body = CamUtils.compose_name_value_list(Arrays.asList("user", "pwd", "empty"), Arrays.asList("admin", "admin123", ""));
        // Each pair becomes name=value followed by one NUL byte, and an empty value still keeps
        // its equals sign.
        assertEquals("user=admin\0pwd=admin123\0empty=\0", new String(body));
        // The body is copied to offset 3 of a buffer 5 bytes longer, with padding before and
        // after, so get_name_value_list must honour both the offset and the length.
        byte[] buf = new byte[body.length + 5];
        System.arraycopy(body, 0, buf, 3, body.length);
        // The result is a map that holds two parallel lists under the keys name_list and
        // value_list.
        Map<String, List<String>> m = CamUtils.get_name_value_list(buf, 3, body.length);
        assertEquals(Arrays.asList("user", "pwd", "empty"), m.get("name_list"));
        assertEquals(Arrays.asList("admin", "admin123", ""), m.get("value_list"));
        // With a null value list only the names are written, each ending in NUL; an empty name
        // list gives zero bytes.
        assertEquals("a\0b\0", new String(CamUtils.compose_name_value_list(Arrays.asList("a", "b"), null)));
        assertEquals(0, CamUtils.compose_name_value_list(new ArrayList<String>(), null).length);
    }

    // alarmType names each set bit, in bit order, joined by " & "
    @Test
    public void alarmTypeNamesBits() {
        String[] names = {"motion", "input", "sound"};
        // 5 is binary 101, which sets bits 0 and 2 and gives motion and sound; the result is
        // trimmed, so spaces at its ends are not checked, but 0 must give exactly "".
        assertEquals("motion & sound", CamUtils.alarmType(5, names).trim());
        assertEquals("input", CamUtils.alarmType(2, names).trim());
        assertEquals("", CamUtils.alarmType(0, names));
    }

    // Icon and pictures saved under /mnt/sdcard/DCIM/UCCAM, read back and counted with and without a suffix
    @Test
    public void picturesAndFileCounts() throws Exception {
        File uccam = new File("/mnt/sdcard/DCIM/UCCAM");
        List<File> made = new ArrayList<>();
        // Walks up from UCCAM and records every directory that does not exist yet, nearest first,
        // so the finally block deletes only those it created, deepest first.
        for (File f = uccam; !f.exists(); f = f.getParentFile()) made.add(f);
        // A random name keeps this run's files apart from anything already in the directory.
        String uuid = "t" + UUID.randomUUID();
        // These are the picture directory and icon file for the name, which the finally block
        // removes.
        File dir = new File(uccam, uuid), icon = new File(uccam, uuid + ".jpg");
        try {
            assertTrue(uccam.mkdirs() || uccam.isDirectory());
            Bitmap bm = Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888);
            assertTrue(CamUtils.saveiconPicture(bm, uuid));
            Bitmap back = CamUtils.geticonPicture(uuid);
            assertEquals(16, back.getWidth());
            assertEquals(12, back.getHeight());
            // An unknown name gives null rather than an exception.
            assertNull(CamUtils.geticonPicture(uuid + "x"));
            assertTrue(CamUtils.savePicture(bm, uuid, "/a.jpg"));
            assertTrue(CamUtils.savePicture(bm, uuid, "/B.JPG"));
            assertTrue(new File(dir, "c.avi").createNewFile());
            // Two pictures plus the .avi give 3 with no suffix; the .jpg count is 2 even though
            // one file is named B.JPG, so the suffix match ignores case.
            assertEquals(3, CamUtils.getFileTotalNum(uuid, null));
            assertEquals(2, CamUtils.getFileTotalNum(uuid, ".jpg"));
            assertEquals(1, CamUtils.getFileTotalNum(uuid, ".avi"));
            // A directory that does not exist and a null name both count 0.
            assertEquals(0, CamUtils.getFileTotalNum(uuid + "x", null));
            assertEquals(0, CamUtils.getFileTotalNum(null, null));
        } finally {
            File[] files = dir.listFiles();
            // listFiles returns null if dir was never made, so the cleanup still runs after an
            // early failure.
            for (File f : files == null ? new File[0] : files) f.delete();
            dir.delete();
            icon.delete();
            for (File f : made) f.delete();
        }
    }

    // The version name comes from the manifest; the toasts show the text for their duration
    @Test
    public void versionNameAndToasts() {
        Context ctx = RuntimeEnvironment.getApplication();
        assertEquals("1.0", CamUtils.getApkVersionName(ctx));
        CamUtils.showShortToast(ctx, "short one");
        assertEquals("short one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_SHORT, ShadowToast.getLatestToast().getDuration());
        CamUtils.showLongToast(ctx, "long one");
        assertEquals("long one", ShadowToast.getTextOfLatestToast());
        assertEquals(Toast.LENGTH_LONG, ShadowToast.getLatestToast().getDuration());
    }

    // WifiSignalStrengthCmp puts the strongest signal first, equal gives 0, extremes do not overflow
    @Test
    public void wifiStrongestFirst() {
        List<CamSearchedWifiInfo> aps = new ArrayList<>();
        // Integer.MIN_VALUE and MAX_VALUE are included because comparing by subtracting rssi
        // values would overflow on them and put them in the wrong order.
        for (int rssi : new int[] {-61, -42, -83, Integer.MIN_VALUE, Integer.MAX_VALUE}) {
            CamSearchedWifiInfo w = new CamSearchedWifiInfo();
            w.rssi = rssi;
            aps.add(w);
        }
        WifiSignalStrengthCmp cmp = new WifiSignalStrengthCmp();
        assertEquals(0, cmp.compare(aps.get(0), aps.get(0)));
        Collections.sort(aps, cmp);
        int[] order = new int[aps.size()];
        for (int i = 0; i < order.length; i++) order[i] = aps.get(i).rssi;
        // Descending rssi: MAX_VALUE first, MIN_VALUE last.
        assertArrayEquals(new int[] {Integer.MAX_VALUE, -42, -61, -83, Integer.MIN_VALUE}, order);
    }
}
