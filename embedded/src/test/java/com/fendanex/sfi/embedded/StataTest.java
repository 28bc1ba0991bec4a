/*
 * Checks the embedded host's lifecycle and its capped output buffer: starting and shutting down,
 * running commands with and without echo, keeping only the newest bytes, consuming a pending
 * break, and running queued commands in order. The host's state lasts across tests, so tests that
 * read the buffer first clear it or cap its size.
 */
package com.fendanex.sfi.embedded;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fendanex.sfi.SFIToolkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class StataTest {

    @BeforeAll
    static void loadHost() {
        // Echo to standard output is turned off so that the assertions can read results from the
        // output buffer alone.
        System.loadLibrary("sfihost");
        Stata.echoStdout(false);
    }

    @Test
    void startsOnceUntilShutdown() {
        // Shutting down first gives a stopped host whatever ran before: main answers true when it
        // starts the host, false while the host is already running, and true again after a
        // shutdown.
        Stata.shutdown();
        assertTrue(Stata.main(new String[0]));
        assertFalse(Stata.main(new String[0]));
        Stata.shutdown();
        assertTrue(Stata.main(new String[0]));
    }

    @Test
    void executeShowsTheCommandAndItsOutput() {
        Stata.clearOutputBuffer();
        // With echo on, the buffer holds ". " plus the command and then its output. An unknown
        // command returns 199, and with echo off it writes only "r(199);".
        assertEquals(0, Stata.execute("display \"hello\"", true));
        assertEquals(". display \"hello\"\nhello\n", Stata.getOutputBuffer());
        Stata.clearOutputBuffer();
        assertEquals(199, Stata.execute("nosuch", false));
        assertEquals("r(199);\n", Stata.getOutputBuffer());
    }

    @Test
    void bufferKeepsTheNewestBytes() {
        // A 4-byte cap keeps the tail of "abcdef\n" (7 bytes), leaving "def\n". With a 1 KiB cap,
        // 1100 x's plus a newline overflow, so exactly 1024 bytes remain.
        Stata.setOutputBufferSz(4);
        Stata.execute("display abcdef", false);
        assertEquals("def\n", Stata.getOutputBuffer());
        Stata.setOutputBufferSzK(1);
        Stata.execute("display " + "x".repeat(1100), false);
        assertEquals(1024, Stata.getOutputBuffer().length());
        Stata.setOutputBufferSzM(1);
        Stata.clearOutputBuffer();
        assertEquals("", Stata.getOutputBuffer());
    }

    @Test
    void breakInterruptsTheNextCommandAndReachesPlugins() {
        // A pending break makes the next execute return RC_BREAK and is then used up, so the
        // command after it returns 0. A plug-in's pollnow sees the break once in the same way.
        Stata.setBreak();
        assertEquals(SFIToolkit.RC_BREAK, Stata.execute("display a", false));
        assertEquals(0, Stata.execute("display a", false));
        Stata.setBreak();
        assertEquals(SFIToolkit.RC_BREAK, SFIToolkit.pollnow());
        assertEquals(0, SFIToolkit.pollnow());
    }

    @Test
    void queuedCommandsRunInOrder() {
        Stata.clearOutputBuffer();
        // Queued commands wait until runInteractiveLoop runs them. The echo flag is kept for each
        // command, so only "display one" appears with its ". " prefix.
        Stata.queueInteractiveCommand("display one", true);
        Stata.queueInteractiveCommand("display two", false);
        Stata.runInteractiveLoop();
        assertEquals(". display one\none\ntwo\n", Stata.getOutputBuffer());
    }
}
