/*
 * Checks a trace helper whose category flags are shared by all instances. An instance adds only an
 * identity, which is printed before the thread name. Before and after each test a throwaway
 * instance sets OFF, so no test depends on the flags another test left behind. System.out is
 * captured around each test. Loading the class is timed once, before all tests.
 */
package com.ibm.security.krb5;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.time.Duration;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The flags are static: each test starts and ends with every category off.
class Krb5DebugTest {

    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;
    private final String thread = Thread.currentThread().getName();

    @BeforeAll
    static void loadsWithoutHanging() {
        // Class.forName initialises the class, so a static initialiser that never finishes fails
        // here after 10 s; the preemptive form runs it on another thread so the run is not
        // blocked.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> Class.forName(Krb5Debug.class.getName()));
    }

    @BeforeEach
    void captureOut() {
        original = System.out;
        System.setOut(new PrintStream(captured, true));
        // Any instance can reset the shared flags, so a new one is enough here.
        new Krb5Debug().set(Krb5Debug.OFF);
    }

    @AfterEach
    void restoreOut() {
        new Krb5Debug().set(Krb5Debug.OFF);
        System.setOut(original);
    }

    private String printed() {
        return captured.toString().replace(System.lineSeparator(), "\n");
    }

    @Test
    void categorySetInCodeTracesWithIdentityAndThreadNameAndUnsetOnePrintsNothing() {
        Krb5Debug debug = new Krb5Debug("asreq");
        debug.set(Krb5Debug.AS);
        debug.out(Krb5Debug.KDC, "not traced");
        debug.out(Krb5Debug.AS, "sent");
        // The line is the identity, a space, the thread name, a space and then the message; the
        // KDC message is dropped because only AS is on.
        assertEquals("asreq " + thread + " sent\n", printed());
    }

    @Test
    void threadNameInIdentityIsNotRepeated() {
        Krb5Debug debug = new Krb5Debug("[" + thread + "]");
        debug.set(Krb5Debug.CCACHE);
        debug.out(Krb5Debug.CCACHE, "read");
        // The thread name is left out because the identity already holds it, leaving two spaces
        // before the message.
        assertEquals("[" + thread + "]  read\n", printed());
    }

    @Test
    void allTurnsEveryCategoryOnAndItsUnsetTurnsAllOff() {
        Krb5Debug debug = new Krb5Debug();
        // 99 is not a category, so setting it turns nothing on.
        debug.set(99);
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.ALL);
        assertTrue(Krb5Debug.on(Krb5Debug.UTIL));
        debug.out(Krb5Debug.ALL, "the ALL flag itself is no category");
        assertEquals("", printed());
        debug.unset(Krb5Debug.ALL);
        assertFalse(Krb5Debug.on());
        debug.set(Krb5Debug.KTAB);
        // Unsetting OFF leaves KTAB on; only unsetting KTAB itself turns it off again.
        debug.unset(Krb5Debug.OFF);
        assertTrue(Krb5Debug.on());
        debug.unset(Krb5Debug.KTAB);
        assertFalse(Krb5Debug.on());
    }

    @Test
    void exceptionsAreTracedEvenWhenTheirCategoryIsOff() {
        Krb5Debug debug = new Krb5Debug("x");
        // With every category off, an exception under CRYPTO prints nothing. Under EXCEPTION it
        // prints as its toString, with no identity or thread-name prefix.
        debug.out(Krb5Debug.CRYPTO, new IOException("hidden"));
        assertEquals("", printed());
        debug.out(Krb5Debug.EXCEPTION, new IOException("shown"));
        assertEquals("java.io.IOException: shown\n", printed());
    }

    @Test
    void bytesAreTracedAsHexDump() {
        Krb5Debug debug = new Krb5Debug("b");
        debug.set(Krb5Debug.CRYPTO);
        debug.out(Krb5Debug.CRYPTO, new byte[] {0x7F, 0x10});
        String out = printed();
        // A byte dump gets the same identity and thread-name prefix as a message.
        assertTrue(out.startsWith("b " + thread + " "), out);
        assertTrue(out.contains("7F 10"), out);
    }
}
