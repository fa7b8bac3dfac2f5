/*
 * Checks a trace helper that prints messages and byte dumps by category to System.out, and lets
 * categories be turned on and off in code. Most tests build it from an empty BitSet so that only
 * categories set in the test are on. The no-argument constructor is checked for its default
 * category. Output is captured through a stream put in place before each test and removed after
 * it. A traced line is a space, the thread name, a space and then the message, and the thread name
 * is dropped when the message already contains it.
 */
package com.ibm.security.jgss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class DebugTest {

    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;
    /**
     * This is the name of the thread that creates the test instance, and the expected output
     * assumes the test body prints from that same thread.
     */
    private final String thread = Thread.currentThread().getName();

    @BeforeEach
    void captureOut() {
        original = System.out;
        System.setOut(new PrintStream(captured, true));
    }

    @AfterEach
    void restoreOut() {
        System.setOut(original);
    }

    private String printed() {
        // Turns platform line separators into \n so the expected strings hold on any platform.
        return captured.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    void categorySetInCodeTracesWithThreadNameAndUnsetOnePrintsNothing() {
        Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_CAT_WRAP);
        debug.out(Debug.OPTS_CAT_MIC, "not traced");
        debug.out(Debug.OPTS_CAT_WRAP, "wrapped");
        // The MIC message printed nothing because that category was never set; only the WRAP line
        // appears.
        assertEquals(" " + thread + " wrapped\n", printed());
    }

    @Test
    void threadNameAlreadyInMessageIsNotRepeated() {
        Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_CAT_CONTEXT);
        debug.out(Debug.OPTS_CAT_CONTEXT, "in " + thread);
        // There are two leading spaces because the thread name is dropped but the space that
        // follows it remains.
        assertEquals("  in " + thread + "\n", printed());
    }

    @Test
    void allTurnsEveryCategoryOnAndItsUnsetOrOffTurnsAllOff() {
        Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_ALL);
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        // ALL turns every category on, yet a message traced under the ALL mask itself prints
        // nothing.
        debug.out(Debug.OPTS_ALL, "the ALL mask itself is no category");
        assertEquals("", printed());
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        // Unsetting OFF leaves MIC on, while setting OFF turns every category off.
        debug.unset(Debug.OPTS_OFF);
        assertTrue(debug.on(Debug.OPTS_CAT_MIC));
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    void withoutOptionsTheApplicationCategoryIsOn() {
        Debug debug = new Debug();
        assertTrue(debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(debug.on(Debug.OPTS_CAT_WRAP));
    }

    @Test
    void bytesAreTracedAsHexDump() {
        Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_CAT_MARSHAL);
        debug.out(Debug.OPTS_CAT_MARSHAL, new byte[] {0x01, (byte) 0xAB});
        String out = printed();
        assertTrue(out.startsWith(" " + thread + " "), out);
        assertTrue(out.contains("01 AB"), out);
        captured.reset();
        // A null array prints only a line terminator, with no prefix.
        debug.out(Debug.OPTS_CAT_MARSHAL, (byte[]) null);
        assertEquals("\n", printed());
    }
}
