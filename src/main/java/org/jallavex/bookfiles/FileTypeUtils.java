/*
 * Classifies book files by extension into FileType values and maps types back to extensions.
 * Static initializers run in textual order. The first static block fills mediaFileTypes, and the
 * second reads it to build formatExtensionMap, so swapping them would leave that map holding only
 * ".jpg". getFileType looks up a lowercased extension, then turns JPG art into THUMB under a
 * thumbnail root or recognises transcripts. MP3, M4A and M4B drive allowedExtensions,
 * isAllowedFormatFilename and fromExtension.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jallavex.library.FileRootKind;
import org.jallavex.util.Util;

public class FileTypeUtils {
    public static final List<FileType> mediaFileTypes = new ArrayList<FileType>();



    /**
     * Null and every type other than MP3, M4A and M4B give false.
     */
    public static boolean isOutputFormat(FileType ft) {
        if (ft != null)
            switch (ft) {
                case MP3:
                case M4A:
                case M4B:
                    return true;
                default:
            }

        return false;
    }

    static {
        if (mediaFileTypes.isEmpty()) {
            mediaFileTypes.add(FileType.AAX);
            mediaFileTypes.add(FileType.MP3);
            mediaFileTypes.add(FileType.ART);
            mediaFileTypes.add(FileType.ZIP);
            mediaFileTypes.add(FileType.M4A);
            mediaFileTypes.add(FileType.M4B);
            mediaFileTypes.add(FileType.PDF);
        }
    }

    public static final FileType[] allowedFormats = new FileType[]{FileType.MP3, FileType.M4B, FileType.M4A};

    /**
     * Suffixes a transcript adds to its audio file's name, e.g. "Book.m4b" + ".srt". The first is
     * the TRANSCRIPT extension.
     */
    public static final List<String> transcriptExtensions = List.of(".srt", ".vtt", ".txt", ".json");

    /**
     * Lowercase dotted extensions of allowedFormats: ".mp3", ".m4b" and ".m4a".
     */
    public static final HashSet<String> allowedExtensions = new HashSet<String>();
    /**
     * Keys are each media type's lowercased name with a dot, such as ".aax" or ".pdf"; the extra
     * ".jpg" entry means both ".art" and ".jpg" map to ART.
     */
    public static final HashMap<String, FileType> formatExtensionMap = new HashMap<String, FileType>();

    static {
        HashSet<FileType> set = new HashSet<FileType>();
        for (FileType ft : allowedFormats) {
            set.add(ft);

            String extension = "." + ft.name().toLowerCase();
            allowedExtensions.add(extension);
        }
        for (FileType ft : FileType.values()) {

            if (mediaFileTypes.contains(ft))
                formatExtensionMap.put("." + ft.name().toLowerCase(), ft);

        }
        formatExtensionMap.put(".jpg", FileType.ART);
    }

    /**
     * Throws NullPointerException on null, as any switch on a null enum does. AAX keeps an
     * upper-case ".AAX", TRANSCRIPT takes the first transcript suffix, and other types use their
     * lowercased name, so M4B gives ".m4b".
     */
    public static String getExtensionWithDot(FileType fileType) {
        switch (fileType) {
            case THUMB:
            case ART:
                return ".jpg";
            case AAX:
                return ".AAX";
            case TRANSCRIPT:
                return transcriptExtensions.get(0);
        }

        return "." + fileType.name().toLowerCase();
    }

    /**
     * Case-insensitive: "Book.M4B" yields ".m4b", which is allowed.
     */
    public static boolean isAllowedFormatFilename(String filename) {
        String extension = Util.getExtensionWithDot(filename).toLowerCase();
        return allowedExtensions.contains(extension);
    }


    /**
     * With no parent there is no root kind, so a ".jpg" file is always ART, never THUMB.
     */
    public static FileType getFileType(File file) {
        return getFileType(null, file);
    }

    public static FileType getFileType(FileRootKind rootKind, String filename) {
        String extension = Util.getExtensionWithDot(filename).toLowerCase();

        FileType ft = formatExtensionMap.get(extension);
        // Only the root kind separates a thumbnail from cover art, since both use ".jpg".
        if (ft == FileType.ART)
            if (FileRootKind.THUMB == rootKind)
                return FileType.THUMB;
        // A transcript keeps its audio file's name, e.g. "Book.m4b.srt".
        if (ft == null && transcriptExtensions.contains(extension) && isAllowedFormatFilename(removeExtension(filename)))
            return FileType.TRANSCRIPT;


        // Null here means an unknown extension, including a transcript suffix whose remaining name
        // has no MP3, M4A or M4B extension.
        return ft;
    }

    public static FileType getFileType(FileEntry parent, File f) {

        FileType ft = getFileType((parent != null ? parent.getFileRootKind() : null), f.getName());

        return ft;
    }

    /**
     * Returns the shared list itself, not a copy, so a caller's changes are seen by all code
     * reading mediaFileTypes.
     */
    public static List<FileType> getMediaFileTypes() {
        return mediaFileTypes;
    }


    public static final FileType[] fileTypesInBooksDirectory = new FileType[]{FileType.M4B, FileType.M4A, FileType.MP3, FileType.PDF, FileType.ZIP};

    /**
     * Only the three allowed formats match, ignoring case: ".M4B" gives M4B, while ".pdf" or
     * ".aax" gives null.
     */
    public static FileType fromExtension(String ext) {
        assert ext.startsWith(".");

        for (FileType ft : allowedFormats) {
            if (ext.toLowerCase().equals("." + ft.name().toLowerCase())) {
                return ft;
            }
        }

        return null;
    }


    private static String removeExtension(File metaFile) {
        return removeExtension(metaFile.getName());
    }

    /**
     * Cuts at the last dot only, so "Book.m4b.srt" becomes "Book.m4b"; with assertions off a name
     * without a dot comes back unchanged.
     */
    public static String removeExtension(String name) {
        int i = name.lastIndexOf('.');
        if (i != -1) {
            name = name.substring(0, i);
        } else assert false;
        return name;
    }


    public static Kind getKind(File file) {

        org.jallavex.bookfiles.Kind kind = ExtensionMap.instance.determineKind(file);
        return kind;


    }
}
