/*
 * Pins down TryParse's lenient conversions. bool, integer and longvalue accept strings, boxed
 * values or null, and fall back to the given default, or to null, when the input cannot be read.
 * getBoolean has no default.
 */
package com.telnerex.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TryParseTest {

    @Test
    public void boolGivesDefaultForNullAndGarbage() {
        assertTrue(TryParse.bool(null, true));
        assertFalse(TryParse.bool("garbage", false));
        assertTrue(TryParse.bool(42, true));
    }

    @Test
    public void boolReadsBooleanInstancesAndStrings() {
        assertTrue(TryParse.bool(Boolean.TRUE, false));
        // Strings are trimmed and compared without regard to case, so " True " reads as true.
        assertTrue(TryParse.bool(" True ", false));
        assertFalse(TryParse.bool("false", true));
        assertNull(TryParse.getBoolean(null));
        // getBoolean gives null only for null input; text that is not true, such as "yes", gives
        // false.
        assertFalse(TryParse.getBoolean("yes"));
    }

    @Test
    public void numbersFallBackToDefault() {
        assertEquals(15, TryParse.integer("abc", 15));
        assertEquals(42, TryParse.integer(" 42 ", 0));
        // A Long within int range converts to the same int value.
        assertEquals(7, TryParse.integer(7L, 0));
        assertNull(TryParse.longvalue("x1"));
        assertEquals(Long.valueOf(-1L), TryParse.longvalue(null, -1L));
        assertEquals(Long.valueOf(12L), TryParse.longvalue("12", -1L));
    }
}
