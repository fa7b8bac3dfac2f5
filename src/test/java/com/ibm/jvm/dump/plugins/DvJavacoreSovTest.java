/*
 * Checks that the dump formatter's javacore sections print the expected tagged lines for a full
 * sample dump, and print fallback text when a dump lacks values. The javacore helper sends
 * System.out to a buffer, stores the loaded dump in the console's static field, then creates the
 * formatter and calls initStatics. Only after that does it run the given sections in order and
 * return what they printed as lines. The sections depend on that shared static setup, so they can
 * only run through the helper. assertPrinted checks each expected line on its own and does not
 * check order, so extra output does not fail a test.
 */
package com.ibm.jvm.dump.plugins;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ibm.jvm.dump.format.DvConsole;
import com.ibm.jvm.dump.format.DvDump;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.List;

import org.junit.jupiter.api.Test;

class DvJavacoreSovTest {

    /** Loads the dump as the dump viewer does, then runs the sections; returns the lines they print. */
    private static List<String> javacore(String dumpFile, Runnable... sections) throws Exception {
        // Keeps the real stream so the finally block can restore it even when loading the dump or
        // a section throws; without that, later tests would print into this buffer.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            // The sections read the dump through this static field, so it must be set before any
            // of them runs; it stays set after the helper returns.
            DvConsole.theDump = new DvDump(dumpFile);
            // The instance is created and initStatics is called on every call, after the dump is
            // in place and before the first section, matching the dump viewer's own order.
            new DvJavacoreSov();
            DvJavacoreSov.initStatics();
            for (Runnable section : sections) {
                section.run();
            }
        } finally {
            System.setOut(out);
        }
        // lines() splits on \n, \r and \r\n alike, so the expected strings carry no line
        // separators on any platform.
        return printed.toString().lines().toList();
    }

    /**
     * Each expected string must equal a whole printed line, so leading padding and column widths
     * count, but its position among the other lines does not.
     */
    private static void assertPrinted(List<String> lines, String... expected) {
        for (String line : expected) {
            // The failure message is built only when the assertion fails, and then lists
            // everything that was printed.
            assertTrue(lines.contains(line), () -> "missing: " + line + "\n" + String.join("\n", lines));
        }
    }

    @Test
    void sectionsPrintTheDumpsValuesUnderTheirTags() throws Exception {
        // Each section is a static method with no arguments, so a method reference serves as a
        // Runnable; the sections run in the order listed here.
        List<String> lines = javacore("samples/sample.sov", DvJavacoreSov::doTITLESection,
                DvJavacoreSov::doXHPISection, DvJavacoreSov::doCISection, DvJavacoreSov::doDCSection,
                DvJavacoreSov::doDGSection, DvJavacoreSov::doSTSection, DvJavacoreSov::doXESection,
                DvJavacoreSov::doLKSection, DvJavacoreSov::doXMSection, DvJavacoreSov::doCLSection,
                DvJavacoreSov::doENDSection);
        // The spacing after each tag is part of the expected text, so any change to a section's
        // column layout fails this test.
        assertPrinted(lines,
                "1TISIGINFO     signal 11 received",
                "1TIDATETIME    Date:                 2004/06/28 at 10:15:02",
                "3HXENVVAR      PATH=/usr/bin:/bin",
                "3XHLIBSIZE         filesize    : 1257472",
                "3XHNOLIBINFO       filesize    : unknown",
                "1CIJAVAVERSION J2RE 1.4.2 SOV sample build 20040628",
                "1CIRUNNINGAS   Running as a standalone JVM",
                "1CICMDLINE     java -cp /opt/app/app.jar Main",
                "1CIJAVAHOMEDIR Java Home Dir:   /opt/java/jre",
                "1DCHEADEREYE   Header eye catcher  DCHD",
                "1DCHEADERMOD   Header modification 4",
                "2DGTRCNEXTGEN    Next trace generation: 2",
                "2DGTRCPROPS      Property filename: /opt/app/trace.properties",
                "2DGTRCBUFALLOC   Buffers allocated: 2",
                "2DGTRCBUFUSED    Buffers in use:    1",
                "3DGTRCLISTENR      Listener: 0x401000",
                "2DGTRCLISTENR    Exit: 0x402000",
                "1STGCCTR       GC Counter: 7",
                "1STCONCTR      Concurrent Counter: 3",
                "1STTHBASE      Transient Heap Base: 12000000",
                "1XETHRESHOLD   MMI threshold for java methods is set to 2000",
                "1XETRCHIS      Trace history length is set to 4",
                "2LKREGMON          Heap lock (0x7000): owner thread 0x1a2b",
                "2XMFULLTHDDUMP Full thread dump Classic VM (J2RE 1.4.2 SOV sample build 20040628, native threads)",
                "3XMTHREADINFO      \"main\" (TID:0x5100, sys_thread_t:0x100c, state:<2>, native ID:0x1a2b) prio=5",
                "4XESTACKTRACE          at Main.work(Main.java:12)",
                "4HPTRACEBACK           at 4e001234 in sigwait",
                "2CLTEXTCLLOADER         -------- Loader *SYSTEM* (0x0), Shadow 0x00000000",
                "3CLNMBRLOADEDCL                 Number of loaded classes 2",
                "2CLTEXTCLLOAD          Loader sun/misc/Launcher$AppClassLoader(0x6000)",
                "3CLTEXTCLASS                   Main(0x5080)",
                "3CLTEXTCLASS                   java/lang/String(0x5040)",
                "2DGJDUMPUSED   Javadump buffer size (used)     : 512");
        // A null file name or a zero setting takes no line of its own.
        assertFalse(lines.stream().anyMatch(line -> line.startsWith("2DGTRCEXCEPTFN")
                || line.startsWith("2DGTRCSTATEMAX") || line.startsWith("1DGRASPLUGINACT")));
    }

    @Test
    void valuesTheDumpLacksTakeTheSectionsFallbacks() throws Exception {
        // Only the sections whose fallbacks are checked are run, against a dump that lacks the
        // values they would otherwise print.
        List<String> lines = javacore("src/test/resources/lacking.sov", DvJavacoreSov::doXHPISection,
                DvJavacoreSov::doCISection, DvJavacoreSov::doXMSection);
        // Each expected line holds the section's fallback wording in place of a value, so changing
        // that wording breaks these assertions.
        assertPrinted(lines,
                "3HXNOENVVARS   UNSUPPORTED: No environment variables in this dump",
                "2XHNOLIBS      No loaded information for process 99",
                "1CIJAVAVERSION <version not available>",
                "1CIRUNNINGAS   Running as a worker JVM",
                "1CICMDLINE     <not supported in dump>",
                "1CIJAVAHOMEDIR Java Home Dir:   <not present in dump>",
                "2XMFULLTHDDUMP Full thread dump Classic VM (<version not available>, native threads)",
                "3XMTHREADINFO      \"main\" (TID:0x5100, sys_thread_t:0x1008, state:<1>, native ID:0x10) prio=<unknown>",
                "4HPTRACEBACK           at 401234 in sigwait");
        // A thread that runs no Java shows its native stack only.
        assertFalse(lines.stream().anyMatch(line -> line.contains("\"Signal dispatcher\"")));
    }
}
