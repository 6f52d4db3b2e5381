/*
 * Builds a camera list XML in which every attribute value is passed through CamUtils.encrypt, then
 * parses it with a SAX parser that uses CamConfigFile as its handler. The test then checks the
 * Ipcamera objects the handler collects. The two helpers build one self-closing camera element per
 * call. The assertions cover decoded fields, numeric fields, and fields for which no attribute of
 * that name is written.
 */
package com.dorvivel.utils;

import static org.junit.Assert.assertEquals;

import com.dorvivel.camlib.Ipcamera;
import java.io.StringReader;
import java.util.List;
import javax.xml.parsers.SAXParserFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

@RunWith(RobolectricTestRunner.class)
public class CamConfigFileTest {

    /**
     * Arguments alternate name, value, so kv needs an even length; each value is encrypted before
     * it is quoted, which is the form the handler must decode.
     */
    static String attrs(String... kv) {
        StringBuilder b = new StringBuilder("<camera");
        for (int i = 0; i < kv.length; i += 2) b.append(' ').append(kv[i]).append("=\"").append(CamUtils.encrypt(kv[i + 1])).append('"');
        return b.append("/>").toString();
    }

    /**
     * Fixes every attribute except the ones in which the two cameras differ; the password is built
     * from the id, so the first camera gets "pw ABCDEF123456".
     */
    static String camera(String id, String alias, String p2p, String ppcn, String stream, String internetMode) {
        return attrs("id", id, "alias", alias, "user", "admin", "pwd", "pw " + id, "p2p_id", p2p, "ppcn_enabled", ppcn,
                "model", "3", "mode", "4", "ssl", "0", "ddns_host", "h", "ddns_port", "80", "buffer_time", "250",
                "video_speed_quality", "15", "stream", stream, "internet_mode", internetMode);
    }

    // The encoded camera XML gives one Ipcamera per camera element, attributes decoded and mapped
    @Test
    public void readsEncodedCameraList() throws Exception {
        String xml = "<?xml version=\"1.0\"?><cameras>" + camera("ABCDEF123456", "Porch", "PPCN-000001-TESTA", "1", "1", "2")
                + camera("BCDEF1234567", "Garage", "", "0", "2", "1") + "</cameras>";
        SAXParserFactory f = SAXParserFactory.newInstance();
        f.setNamespaceAware(true);
        CamConfigFile handler = new CamConfigFile();
        f.newSAXParser().parse(new InputSource(new StringReader(xml)), handler);
        List<Ipcamera> list = handler.getCamList();
        assertEquals(2, list.size());
        Ipcamera a = list.get(0), b = list.get(1);
        assertEquals("ABCDEF123456", a.id);
        assertEquals("Porch", a.alias);
        assertEquals("admin", a.user);
        assertEquals("pw ABCDEF123456", a.pwd);
        assertEquals("PPCN-000001-TESTA", a.p2pId);
        // ppcn_enabled is read through intValue, so the handler stores it as a boxed Integer.
        assertEquals(1, a.ppcn_enabled.intValue());
        assertEquals(3, a.model);
        assertEquals(4, a.mode);
        assertEquals(250, a.buffer_time);
        assertEquals(1, a.stream);
        assertEquals(2, a.internet_mode);
        // No attribute named host or port is written (only ddns_host and ddns_port), so these are
        // the values the handler leaves: an empty host and port -1.
        assertEquals("", a.host);
        assertEquals(-1, a.port);
        assertEquals("Garage", b.alias);
        assertEquals("", b.p2pId);
        assertEquals(0, b.ppcn_enabled.intValue());
        assertEquals(2, b.stream);
        assertEquals(1, b.internet_mode);
    }
}
