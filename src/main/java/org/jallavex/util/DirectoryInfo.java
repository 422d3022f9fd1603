/*
 * Collects the files under a root directory, recursively, together with their parent folders and
 * total byte size. Paths are related to the root by plain string prefix against its absolute path.
 * deleteAll removes the collected files and their folders.
 */
package org.jallavex.util;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;

public class DirectoryInfo {
    public DirectoryInfo(File dir) {
        parent = dir.getAbsolutePath();
        this.dir = dir;
    }

    public final String parent;
    public final File dir;

    public String relativePath(File f) throws Exception {
        String path = f.getAbsolutePath();
        // For root /a/b and file /a/b/c.txt, the result is "/c.txt", with a leading separator;
        // toFile resolves it back.
        if (!path.startsWith(parent)) {
            throw new Exception("Expected path to start with: " + parent);
        }
        return path.substring(parent.length());
    }

    public HashSet<File> dirs = new HashSet<>();
    public HashSet<File> files = new HashSet<>();
    public long totalBytes = 0;

    public int size() {
        return files.size();
    }

    public File toFile(String rpath) {
        return new File(parent, rpath);
    }


    public boolean contains(File f) {
        return files.contains(f);
    }

    /**
     * Recurses into directories and records only files. A folder lands in dirs only as the parent
     * of a file, so empty subfolders are missing. totalBytes grows on every call, even when the
     * file is already in the set.
     */
    public void add(File fileOrDir) {
        if (fileOrDir.isDirectory()) {
            File[] list = fileOrDir.listFiles();
            if (list != null) {
                for (File f : list)
                    add(f);
            }
        } else {
            dirs.add(fileOrDir.getParentFile());
            files.add(fileOrDir);
            totalBytes += fileOrDir.length();
        }
    }

    @Override
    public String toString() {
        String out = parent;
        if (!dir.isDirectory())
            out += " (missing)";
        out += " files:" + files.size() + " dirs:" + dirs.size() + " size: " + Util.instance.byteCountToString(totalBytes);
        return out;
    }

    public String byteString() {
        return Util.instance.byteCountToString(totalBytes);
    }

    /**
     * Deletes the files first, then each recorded folder with everything still inside it,
     * including files that were never added.
     */
    public void deleteAll() throws IOException {
        for (File f : files)
            f.delete();
        for (File f : dirs)
            FileUtils.deleteDirectory(f);
    }

    /**
     * True when no regular file exists anywhere below; an unreadable folder counts as empty.
     */
    private boolean isEmpty(File dir) {
        File[] files = dir.listFiles();
        if (files == null)
            return true;
        for (File f : files) {
            if (f.isFile())
                return false;
            if (f.isDirectory() && !isEmpty((f)))
                return false;
        }
        return true;
    }

    /**
     * Checks the collected set first, then walks the directory on disk.
     */
    public boolean isEmpty() {
        if (!files.isEmpty())
            return false;

        return isEmpty(dir);
    }


}
