package install4j;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import static org.junit.jupiter.api.Assertions.*;

/** The updater launchers start the installer runtime, whose conditions decide whether UpgradeAction runs the installer file. */
class LaunchersTest {
    @TempDir
    Path dir;

    private Path installer() throws Exception {
        Path sh = dir.resolve("installer.sh");
        Files.writeString(sh, "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/ran.txt\"\n");
        assertTrue(sh.toFile().setExecutable(true));
        return sh;
    }

    private void withInput(String input, Runnable r) {
        InputStream in = System.in;
        System.setIn(new ByteArrayInputStream(input.getBytes()));
        try {
            r.run();
        } finally {
            System.setIn(in);
        }
    }

    @Test
    void updaterRunsInstallerWithItsArgumentsWhenConfirmed() throws Exception {
        Path sh = installer();
        withInput("o\n", () -> App4106463492Id506.main(new String[]{sh.toString(), "-q", "--dir", "x"}));
        assertEquals("--dir x", Files.readString(dir.resolve("ran.txt")).trim());
        assertEquals("506", System.getProperty("install4j.launcherId"));
    }

    @Test
    void installerWithMuchOutputOnBothStreamsRunsToItsEnd() throws Exception {
        Path sh = dir.resolve("chatty.sh");
        Files.writeString(sh, "#!/bin/sh\nhead -c 300000 /dev/zero\nhead -c 300000 /dev/zero >&2\necho \"$@\" > \"$(dirname \"$0\")/ran.txt\"\n");
        assertTrue(sh.toFile().setExecutable(true));
        assertTimeoutPreemptively(Duration.ofSeconds(30), () -> withInput("o\n", () -> App4106463492Id506.main(new String[]{sh.toString(), "-q", "x"})));
        assertEquals("x", Files.readString(dir.resolve("ran.txt")).trim());
    }

    @Test
    void cancelledOrResponseFileRunsNothing() throws Exception {
        Path sh = installer();
        withInput("c\n", () -> assertThrows(IllegalStateException.class, () -> App4106463492Id559.main(new String[]{sh.toString()})));
        assertThrows(IllegalStateException.class,
                () -> App4106463492Id506.main(new String[]{"-q", "-Vsys.responseFile=r.varfile", sh.toString()}));
        assertFalse(Files.exists(dir.resolve("ran.txt")));
    }

    @Test
    void installerThatFailsIsNotReportedAsInstalled() throws Exception {
        Path sh = dir.resolve("failing.sh");
        Files.writeString(sh, "#!/bin/sh\nexit 3\n");
        assertTrue(sh.toFile().setExecutable(true));
        assertThrows(IllegalStateException.class, () -> App4106463492Id506.main(new String[]{"-q", sh.toString()}));
    }

    @Test
    void installerFileMustBeAShellScriptOrExe() {
        assertThrows(IllegalStateException.class,
                () -> App4106463492Id559.main(new String[]{"-q", dir.resolve("installer.bin").toString()}));
    }
}
