/*
 * Renders FileEntry trees as indented text, one tab per level. It offers a console dump printed
 * only in dev builds, a recursive listing capped near MAX_LENGTH characters, a flat list indented
 * by each entry's own depth, and a short import summary that refuses directories without direct
 * audio files.
 */
package org.jallavex.bookfiles;

import java.util.Collection;

import org.jallavex.desktop.swt.manager.Version;

public class InspectEntries {
    static final int MAX_LENGTH = 8 * 1024;

    /**
     * Rejects levels above 100; level 0 gives an empty string.
     */
    static String indent(int level) { // each tab is a level.
        if (level > 100)
            throw new IllegalStateException("Invalid level: " + level);

        String o = "";
        for (int x = 0; x < level; x++)
            o += "\t";

        return o;
    }

    public static void inspect(FileEntry entry, boolean dirsOnly, int level) {
        if (Version.isDev) {
            assert (entry.depth() == level);
            System.out.println(indent(level) + entry);

            // Child directories recurse one level deeper, but plain files print at the parent's
            // indent level.
            for (FileEntry e : entry.getChildren()) {
                if (e.isDir())
                    inspect(e, dirsOnly, level + 1);
                else if (!dirsOnly)
                    System.out.println(indent(level) + e);
            }
        }
    }

    public static StringBuffer inspect(Collection<FileEntry> entries, boolean summary, int level, StringBuffer buffer) {

        for (FileEntry e : entries) {
            for (int x = 0; x < level; x++)
                buffer.append("\t");

            buffer.append(e.toString());
            if (!e.exists())
                buffer.append(" [not found]");

            buffer.append("\n");
            if (e.isDir())
                inspect(e.getChildren(), summary, level + 1, buffer);

            // Checked after each entry and its subtree. Once a nested call returns past the cap,
            // every enclosing loop also sees the length over 8192 and returns, and endsWith stops
            // a second "..." from being added.
            if (buffer.length() > MAX_LENGTH) {
                if (!buffer.toString().endsWith("...")) {
                    buffer.append("...");
                }
                return buffer;
            }
        }
        return buffer;
    }

    public static String inspect(Collection<FileEntry> entries, boolean summary) {
        return inspect(entries, summary, 0, new StringBuffer()).toString();
    }

    public static String inspect(Collection<FileEntry> entries) {
        return inspect(entries, false, 0, new StringBuffer()).toString();
    }


    public static String inspectDirs(Collection<FileEntry> entries) {
        String out = "";

        // Does not recurse; each entry is indented by its depth(), not its place in the
        // collection.
        for (FileEntry e : entries) {
            out += indent(e.depth());
            out += e.getAbsolutePath();
            out += "\n";
        }

        return out;
    }

    public static String summarizeForImport(FileEntry root) throws Exception {
        String out = "";
        out = root.toString();

        int subdirs = 0;
        int audiofiles = 0;
        int unknown = 0;
        for (FileEntry e : root.getChildren()) {
            if (e.isDir())
                subdirs++;

            if (e.isAudio()) {
                audiofiles++;
            }

            if (e.isOther()) {
                unknown++;
            }
        }

        // Only direct children are counted, so a root whose audio sits only in subdirectories
        // throws here before the type is checked.
        if (audiofiles == 0) {
            throw new Exception("No audio files found in " + root);
        }

        DirectoryType typ = root.getDirectoryType();
        switch (typ) {
            case podcast:
            case audiobook:
                // Example: 3 audio files and no subdirectories give the root's text followed by ".
                // A single audiobook containing:3 audio files."; podcasts get the same wording.
                if (subdirs == 0)
                    out += ". A single audiobook containing:" + audiofiles + " audio files.";
                else
                    out += ". An audiobook containing:" + audiofiles + " audio files in " + subdirs + " subdirectories.";

                if (unknown > 0)
                    out += "\nNote: Directory contains " + unknown + " files of unknown type.";

                break;
            case subdirectory:
                // Replaces the text built so far rather than appending to it.
                out = "Directory " + root + " contains:\n";
                out += inspect(root.getChildren(), true);
                break;
            default:
                //nothing for now.
                break;

        }

        return out;

    }
}
