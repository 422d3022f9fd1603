/*
 * Exercises SimpleProcess in three ways. argsToList splits a command string into arguments by
 * shell-like quoting, and run and command start a process and collect its exit code and output.
 * runWithProgress hands each output line to callbacks while polling a progress task for cancel.
 * The process tests call sh, printf, echo and sleep, so they are disabled on Windows.
 */
package org.jallavex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jallavex.progress.NullProgressTask;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;

class SimpleProcessTest {

    @Test
    void argsToListSplitsLikeAShell() {
        assertEquals(List.of("nemo", "/home/a b", "x"), SimpleProcess.argsToList("  nemo  '/home/a b'\tx "));
        // Inside double quotes a backslash escapes a quote or a backslash; the Java literal is the
        // text "say \"hi\"" "a\\b".
        assertEquals(List.of("say \"hi\"", "a\\b"), SimpleProcess.argsToList("\"say \\\"hi\\\"\" \"a\\\\b\""));
        // Outside quotes a backslash escapes a space, but before an ordinary letter it is kept, so
        // Windows paths pass through unchanged.
        assertEquals(List.of("my file", "C:\\models\\x.bin"), SimpleProcess.argsToList("my\\ file C:\\models\\x.bin"));
        // An empty quoted pair still yields an empty argument.
        assertEquals(List.of("-p", ""), SimpleProcess.argsToList("-p ''"));
        // An unclosed quote of either kind throws.
        assertThrows(IllegalArgumentException.class, () -> SimpleProcess.argsToList("a \"b"));
        assertThrows(IllegalArgumentException.class, () -> SimpleProcess.argsToList("a 'b"));
    }

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void resultsKeepExitCodeAndBothStreams() throws Exception {
        // The one string goes through the same splitting, so sh receives the single-quoted script
        // as one argument.
        SimpleProcess.Results r = SimpleProcess.run("sh -c 'echo out; echo err 1>&2; exit 3'");
        assertEquals(3, r.result);
        assertEquals("out\n", r.getOutputString());
        assertEquals("err\n", r.getErrorString());

        assertEquals("hello world", SimpleProcess.command("echo", "hello", "world").trim());
        // command throws on a non-zero exit, while run returned the code 3 above.
        assertThrows(Exception.class, () -> SimpleProcess.command("sh", "-c", "exit 1"));
    }

    @Test
    @DisabledOnOs(OS.WINDOWS)
    void runWithProgressStreamsLinesAndStopsOnCancel() throws Exception {
        List<String> out = new ArrayList<>();
        List<String> err = new ArrayList<>();
        // "\r" ends a line too, as in ffmpeg's progress output.
        int exit = new SimpleProcess("sh", "-c", "printf 'a\\nb\\n'; printf 'time=1\\rtime=2\\n' 1>&2").runWithProgress(new NullProgressTask(), out::add, err::add);
        assertEquals(0, exit);
        assertEquals(List.of("a", "b"), out);
        assertEquals(List.of("time=1", "time=2"), err);

        AtomicBoolean cancel = new AtomicBoolean(false);
        NullProgressTask task = new NullProgressTask() {
            @Override
            public boolean wasCanceled() {
                return cancel.get();
            }
        };
        // Cancel is set before the process starts, so runWithProgress must end the 30-second sleep
        // itself; the 10-second check shows it did not wait it out.
        cancel.set(true);
        long start = System.currentTimeMillis();
        exit = new SimpleProcess("sleep", "30").runWithProgress(task, null, null);
        assertTrue(exit != 0);
        assertTrue(System.currentTimeMillis() - start < 10_000);
    }
}
