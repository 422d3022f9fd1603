package org.jallavex.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.HashSet;
import java.util.Set;

import org.jallavex.progress.IProgressTask;

/**
 * Makes a destination tree mirror a source tree, deleting extra entries first and copying only
 * files that are missing or differ in length.
 */
public class DirectorySync {

    /**
     * Synchronizes the destination directory to match the source directory.
     * <p>
     * - Copies new or changed files to minimize disk writes.
     * - Deletes files and directories in the destination that are not in the source.
     * - Does not delete anything in the source directory.
     *
     * @param srcDir The source directory.
     *               It must exist and be a directory.
     * @param dstDir The destination directory.
     *               It will be created if it doesn't exist.
     * @throws IOException If an I/O error occurs.
     */
    public static void syncDirectories(File srcDir, File dstDir) throws IOException {
        syncDirectories(srcDir, dstDir, null);
    }

    public static void syncDirectories(File srcDir, File dstDir, IProgressTask task) throws IOException {
        if (!srcDir.exists() || !srcDir.isDirectory()) {
            throw new IllegalArgumentException("Source directory does not exist or is not a directory: " + srcDir);
        }
        // mkdirs failure is not checked here; the isDirectory test below catches it, and also
        // catches an existing plain file at this path.
        if (!dstDir.exists()) {
            dstDir.mkdirs();
        }
        if (!dstDir.isDirectory()) {
            throw new IllegalArgumentException("Destination is not a directory: " + dstDir);
        }

        File[] srcFiles = srcDir.listFiles();
        File[] dstFiles = dstDir.listFiles();

        // listFiles returns null on an I/O error, so either side is then treated as empty rather
        // than failing.
        if (srcFiles == null) {
            srcFiles = new File[0];
        }
        if (dstFiles == null) {
            dstFiles = new File[0];
        }

        // Step 1: Delete files in destination that don't exist in source
        // Group by name for faster lookup
        Set<String> srcNames = new HashSet<>();
        for (File f : srcFiles) {
            srcNames.add(f.getName());
        }

        // Deletion runs before copying, so an entry whose name is no longer in the source, or
        // whose file/directory kind differs from the source, is removed even if it is a directory.
        for (File dstFile : dstFiles) {
            if (!srcNames.contains(dstFile.getName())
                    || new File(srcDir, dstFile.getName()).isDirectory() != dstFile.isDirectory()) {
                if (task != null) {
                    task.setSubTask("Delete " + dstFile.getName());
                }
                deleteRecursively(dstFile);
            }
        }

        // Step 2: Sync source files
        for (File srcFile : srcFiles) {
            File dstFile = new File(dstDir, srcFile.getName());

            if (srcFile.isDirectory()) {
                // A source directory recurses with the same task; a same-named plain file at the
                // destination was already removed in step 1.
                syncDirectories(srcFile, dstFile, task);
            } else {
                boolean copy = false;
                if (!dstFile.exists()) {
                    copy = true;
                } else if (!filesMatch(srcFile, dstFile)) {
                    copy = true;
                }

                if (copy) {
                    if (task != null) {
                        task.setSubTask(dstFile.getName());
                    }
                    Files.copy(srcFile.toPath(), dstFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /**
     * Matches on existence and byte length only; contents and timestamps are not compared.
     */
    private static boolean filesMatch(File f1, File f2) {

        return f1.exists() &&
                f2.exists() &&
                f1.length() == f2.length();

    }

    /**
     * Children are deleted before their parent, since File.delete fails on a non-empty directory;
     * the first failure throws and leaves the rest in place.
     */
    private static void deleteRecursively(File file) throws IOException {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        if (!file.delete()) {
            throw new IOException("Failed to delete: " + file);
        }
    }
}
