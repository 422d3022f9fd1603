/*
 * Removes every empty subdirectory below a directory, working bottom-up, and returns the
 * directories it removed; the starting directory itself is never deleted. The static entry point
 * creates a fresh instance for each call, so deletedFiles collects only that run's deletions.
 */
package org.jallavex.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DeleteEmptyDirectories {

    private static final Log log = LogFactory.getLog(DeleteEmptyDirectories.class);


    ArrayList<File> deletedFiles = new ArrayList<>();

    private DeleteEmptyDirectories() {

    }

    public void _deleteEmptyDirectories(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            assert false : "Invalid directory: " + dir;
            return;
        }

        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }

        for (File child : children) {
            if (child.isDirectory()) {
                // Recursing first lets a directory that held only empty directories become empty
                // itself: for a/b/c with c empty, c is deleted, then b is found empty and deleted
                // in the same pass.
                _deleteEmptyDirectories(child);

                if (isDirectoryEmpty(child)) {
                    log.info("deleting empty directory " + child.getAbsolutePath());
                    if (child.delete()) {
                        deletedFiles.add(child);
                    }
                }
            }
        }
    }

    public static List<File> deleteEmptyDirectories(File dir) {

        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            assert false : "Invalid directory: " + dir;
            return new ArrayList<>();
        }
        DeleteEmptyDirectories d = new DeleteEmptyDirectories();

        d._deleteEmptyDirectories(dir);
        return d.deletedFiles;
    }

    public static boolean isDirectoryEmpty(File dir) {
        if (dir == null || !dir.isDirectory()) {
            return false;
        }

        File[] files = dir.listFiles();

        // A null listing counts as not empty, so a directory that cannot be listed is kept.
        return files != null && files.length == 0;
    }
}
