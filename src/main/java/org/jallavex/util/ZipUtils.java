package org.jallavex.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks zip archives.
 */
public class ZipUtils {

    /**
     * Extracts every entry of the archive into destDir (created if missing), keeping the folder
     * structure. The stream is closed afterwards. An entry whose path would land outside destDir
     * (such as "../x") throws an IOException.
     */
    public static void unzip(FileInputStream in, File destDir) throws IOException {
        String root = destDir.getCanonicalPath() + File.separator;
        try (ZipInputStream zis = new ZipInputStream(in)) {
            if (!destDir.isDirectory() && !destDir.mkdirs())
                throw new IOException("Unable to create " + destDir.getAbsolutePath());
            byte[] buf = new byte[64 * 1024];
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null) {
                File out = new File(destDir, e.getName());
                if (!(out.getCanonicalPath() + (e.isDirectory() ? File.separator : "")).startsWith(root))
                    throw new IOException("Zip entry outside the destination: " + e.getName());
                if (e.isDirectory()) {
                    if (!out.isDirectory() && !out.mkdirs()) throw new IOException("Unable to create " + out.getAbsolutePath());
                    continue;
                }
                File parent = out.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Unable to create " + parent.getAbsolutePath());
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zis.read(buf)) != -1) os.write(buf, 0, n);
                }
            }
        }
    }
}
