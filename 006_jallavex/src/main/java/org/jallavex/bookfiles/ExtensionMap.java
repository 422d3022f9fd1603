/*
 * Maps the lowercased extension of a file name, dot included, to a Kind and, separately, to a
 * FileType, using two static tables filled once when the enum loads. The tables overlap only in
 * part: ".png", ".gif" and ".jpeg" have a Kind but no FileType, ".pdf" has a FileType but no Kind
 * entry, and ".aaxc" and ".aa" map only to audio.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.FileRoot;

// determines kind and file type (mp3, pdf, jpg) from an extension (.mp3)
public enum ExtensionMap {
    instance; // singleton only load mapping once.

    private static final Log log = LogFactory.getLog(ExtensionMap.class);

    static final HashMap<String, Kind> extensionKindMap = new HashMap<>();
    static final HashMap<String, FileType> extensionMediaTypeMap = new HashMap<>();

    static {
        extensionKindMap.put(".m4a", Kind.audio);
        extensionKindMap.put(".m4b", Kind.audio);
        extensionKindMap.put(".mp3", Kind.audio);
        extensionKindMap.put(".aax", Kind.audio);
        extensionKindMap.put(".aaxc", Kind.audio);
        extensionKindMap.put(".aa", Kind.audio);

        extensionKindMap.put(".png", Kind.image);
        extensionKindMap.put(".jpg", Kind.image);
        extensionKindMap.put(".jpeg", Kind.image);
        extensionKindMap.put(".gif", Kind.image);

        extensionKindMap.put(".json", Kind.json);

        extensionKindMap.put(".txt", Kind.txt);
        extensionKindMap.put(".info", Kind.txt);

        extensionMediaTypeMap.put(".m4a", FileType.M4A);
        extensionMediaTypeMap.put(".m4b", FileType.M4B);
        extensionMediaTypeMap.put(".aax", FileType.AAX);
        extensionMediaTypeMap.put(".mp3", FileType.MP3);

        extensionMediaTypeMap.put(".jpg", FileType.ART); // assume art... consider size or checking thumb.

        extensionMediaTypeMap.put(".pdf", FileType.PDF);
    }

    /**
     * The extension runs from the last dot, so "a.part1.MP3" gives ".mp3" and Kind.audio.
     * "notes.docx" is not in the table and gives Kind.other, while "README" has no dot and gives
     * Kind.dir. The result is never null.
     */
    public Kind determineKind(boolean dir, String name) {
        Kind kind;

        if (dir) {
            kind = Kind.dir;
        } else {
            int ch = name.lastIndexOf('.');
            if (ch != -1) {
                String ext = name.substring(ch).toLowerCase();
                kind = extensionKindMap.get(ext);
            } else {
                kind = Kind.dir; // don't know, older style subdirectory
                if (Version.isDev) {
                    log.info("Missing directory or extension " + name);
                }
            }
            if (kind == null)
                kind = Kind.other;
        }

        return kind;
    }

    public Kind determineKind(File f) {
        return determineKind(f.isDirectory(), f.getName());
    }


    /**
     * Returns null when there is no dot or the extension is not mapped. For example, "x.M4B" gives
     * M4B, but "x.aaxc" gives null.
     */
    FileType determineFileType(String name) {
        FileType kind = null;

        int ch = name.lastIndexOf('.');
        if (ch != -1) {
            String ext = name.substring(ch).toLowerCase();
            kind = extensionMediaTypeMap.get(ext);
        }

        return kind;
    }


    @Deprecated
    public FileType xxxdetermineFileType(FileRoot root, File f) {
        // Update file types based on file roots.
        // .jpg files in Art/ and Thumb/ may otherwise seem to be book art.
        if (root != null) {
            // Under an ART or THUMB root, every entry, directories included, gets that type before
            // the extension is consulted; other root kinds fall through.
            switch (root.getFileRootKind()) {
                case ART:
                    return FileType.ART;
                case THUMB:
                    return FileType.THUMB;
            }
        }

        FileType kind = null;
        // Asks the filesystem, so a path that does not exist is treated as a file.
        if (f.isDirectory()) {
            // directories have no file type
        } else {
            String name = f.getName();

            int ch = name.lastIndexOf('.');
            if (ch != -1) {
                String ext = name.substring(ch).toLowerCase();
                kind = extensionMediaTypeMap.get(ext);
            }
        }
        return kind;
    }


}
