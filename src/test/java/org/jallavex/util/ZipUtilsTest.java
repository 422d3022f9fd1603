/*
 * Checks ZipUtils.unzip on archives the test builds itself. One case is a round trip of nested
 * folders and a large binary entry. The other is an entry whose name climbs out of the
 * destination, which must throw before anything is written outside it.
 */
package org.jallavex.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ZipUtilsTest {

    /**
     * names and contents match by index; a null content writes an empty entry, as for the "Book/"
     * folder entry.
     */
    static File zip(File f, String[] names, byte[][] contents) throws IOException {
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(f))) {
            for (int i = 0; i < names.length; i++) {
                zos.putNextEntry(new ZipEntry(names[i]));
                if (contents[i] != null) zos.write(contents[i]);
                zos.closeEntry();
            }
        }
        return f;
    }

    @Test
    void unzipRestoresFilesAndFolders(@TempDir Path tmp) throws Exception {
        byte[] a = "first".getBytes(StandardCharsets.UTF_8);
        // A 200,000-byte entry whose bytes vary with their index, so a truncated or reordered copy
        // fails the comparison.
        byte[] b = new byte[200_000];
        for (int i = 0; i < b.length; i++) b[i] = (byte) (i * 31);
        File z = zip(tmp.resolve("books.zip").toFile(), new String[]{"Book/", "Book/a.txt", "Book/sub/b.bin"}, new byte[][]{null, a, b});

        File dest = tmp.resolve("out").toFile();
        // dest does not exist yet, and the reads below need unzip to have created it along with
        // Book and Book/sub.
        ZipUtils.unzip(new FileInputStream(z), dest);

        assertArrayEquals(a, Files.readAllBytes(new File(dest, "Book/a.txt").toPath()));
        assertArrayEquals(b, Files.readAllBytes(new File(dest, "Book/sub/b.bin").toPath()));
    }

    @Test
    void unzipRefusesEntriesOutsideTheDestination(@TempDir Path tmp) throws Exception {
        // "../escaped.txt" resolves to tmp itself, one level above out.
        File z = zip(tmp.resolve("evil.zip").toFile(), new String[]{"../escaped.txt"}, new byte[][]{"x".getBytes(StandardCharsets.UTF_8)});
        File dest = tmp.resolve("out").toFile();
        assertThrows(IOException.class, () -> ZipUtils.unzip(new FileInputStream(z), dest));
        // Beyond the exception, the file must not have been written.
        assertFalse(tmp.resolve("escaped.txt").toFile().exists());
    }
}
