/*
 * Checks Helper's regex parsers against lines of the form `var name=value;` for full matches,
 * misses and captures that do not parse.
 */
package com.fenroro.myivsion;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HelperTest {
    static final String VARS = "var id='ABCDEF123456';\nvar temp=23.5;\nvar motion=1;\nvar input=2;\nvar name='x';\n";

    // rule: the parsers match the whole input (across lines), give ""/0/false with no match and 0 when unparsable
    @Test
    public void parsersMatchWholeInput() {
        assertEquals("ABCDEF123456", Helper.parseString(VARS, ".*var id='([^']*)';.*"));
        // Without a leading and trailing .*, the pattern does not span the whole input, so the
        // result is "".
        assertEquals("", Helper.parseString(VARS, "var id='([^']*)';"));
        assertEquals("a\nb", Helper.parseString("a\nb", "(.*)"));
        assertEquals(2, Helper.parseInt(VARS, ".*var input=(\\d+);.*"));
        assertEquals(0, Helper.parseInt(VARS, ".*var missing=(\\d+);.*"));
        // The captured text 'x' is not a number, so the result is 0.
        assertEquals(0, Helper.parseInt(VARS, ".*var name='(.*?)';.*"));
        assertEquals(23.5f, Helper.parseFloat(VARS, ".*var temp=([^;]*);.*"), 0f);
        assertEquals(0f, Helper.parseFloat(VARS, ".*var missing=([^;]*);.*"), 0f);
        assertEquals(0f, Helper.parseFloat(VARS, ".*var name='(.*?)';.*"), 0f);
        assertTrue(Helper.parseBoolean(VARS, ".*var motion=(\\d+);.*"));
        // A captured 2, like the literal word "true" below, gives false, while the 1 for motion
        // gives true.
        assertFalse(Helper.parseBoolean(VARS, ".*var input=(\\d+);.*"));
        assertFalse(Helper.parseBoolean("on=true", "on=(.*)"));
        assertFalse(Helper.parseBoolean(VARS, ".*var missing=(\\d+);.*"));
    }
}
