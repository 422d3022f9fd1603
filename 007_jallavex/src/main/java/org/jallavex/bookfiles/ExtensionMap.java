/*
 * Maps a file's lowercase extension, including the dot, to a Kind and to a FileType using two
 * static tables filled once when the class loads. The single instance constant is the entry point
 * for both lookups. The tables differ, so a file can have a Kind but no FileType, or the reverse.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.HashMap;

public enum ExtensionMap {
    instance;
    final static HashMap<String, Kind> extensionKindMap = new HashMap<>();
    final static HashMap<String, FileType> extensionMediaTypeMap = new HashMap<>();

    static {
        extensionKindMap.put(".m4a", Kind.audio);
        extensionKindMap.put(".m4b", Kind.audio); // merged audiobook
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
        extensionMediaTypeMap.put(".jpg", FileType.ART);
        extensionMediaTypeMap.put(".pdf", FileType.PDF);

    }

    /**
     * Directories are dir. Otherwise the text from the last dot of the lowercased name is looked
     * up, and unmapped extensions become other. For example, "Cover.JPG" gives ".jpg", which is
     * image, while "book.pdf" is other because ".pdf" has no Kind.
     */
    public Kind determineKind(File f) {
        Kind kind;
        if (f.isDirectory()) {
            {
                kind = Kind.dir;
            }
        } else {
            String ext = f.getName().toLowerCase();
            int dotIndex = ext.lastIndexOf('.');
            if (dotIndex != -1) {
                ext = ext.substring(dotIndex);
            } else if (!f.exists()) {
                Kind dirKind = Kind.dir;
                return dirKind;
            }
            kind = extensionKindMap.get(ext);

            if (kind == null) {
                kind = Kind.other;
            }
        }
        return kind;
    }

    /**
     * Returns null for directories and for extensions missing from the table. For example, ".jpg"
     * gives ART, but ".png" and ".aaxc" give null.
     */
    FileType determineFileType(File f) {
        FileType kind = null;
        if (f.isDirectory()) {
            {
                // directories have no file type
            }
        } else {
            String ext = f.getName().toLowerCase();
            int dotIndex = ext.lastIndexOf('.');
            if (dotIndex != -1) {
                ext = ext.substring(dotIndex);
            }

            kind = extensionMediaTypeMap.get(ext);

        }
        return kind;
    }
}
