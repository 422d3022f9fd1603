package org.jallavex.library;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.jallavex.Directories;

/** Points the program's folders at a test folder (they can be set up once per JVM) and writes test files. */
public class LibraryTestDirs {
    public static void useDirectories(File meta) throws Exception {
        meta.mkdirs();
        try {
            Directories.assertInitialized();
        } catch (IllegalStateException notYet) {
            Directories.init(meta, false);
            return;
        }
        Directories.setPath(Directories.META, meta.getAbsolutePath());
        Directories.reinit(meta);
    }

    public static File write(File dir, String rel) throws IOException {
        File f = new File(dir, rel);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), rel);
        return f;
    }
}
