/*
 * Static tables and helpers that map between FileType values and file-name extensions. The static
 * block fills the allowed-extension set and the extension lookup map from mediaFileTypes and
 * allowedFormats. Lookups lowercase the extension before matching, so case in file names does not
 * matter.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.jallavex.util.Util;

public class FileTypeUtils {

    /**
     * Public and mutable; getMediaFileTypes hands out this same list.
     */
    public static final List<FileType> mediaFileTypes = new ArrayList<>();
    public static final FileType[] allowedFormats = {FileType.MP3, FileType.M4B,FileType.M4A};
    public static final HashSet<String> allowedExtensions = new HashSet<String>();
    public static final HashMap<String, FileType> formatExtensionMap = new HashMap<String, FileType>();

    public static boolean isOutputFormat(FileType t) {
        if (t != null)
            switch (t) {
                case MP3:
                case M4A:
                case M4B:
                    return true;
                default: return false;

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

        // allowedExtensions ends up as ".mp3", ".m4b" and ".m4a".
        HashSet<FileType> set = new HashSet<FileType>();
        for (FileType d : allowedFormats) {
            set.add(d);
            String ext = "." + d.name().toLowerCase();

            allowedExtensions.add(ext);
        }

        // Only media types are mapped, under their lowercase names; THUMB and TRANSCRIPT get no
        // entry.
        for(FileType d : FileType.values()) {
            if ( mediaFileTypes.contains(d))
                formatExtensionMap.put("." + d.name().toLowerCase(), d);
        }

        // ".jpg" is added by hand because ART's own key is ".art".
        formatExtensionMap.put(".jpg", FileType.ART);
    }

    public static String getExtensionWithDot(FileType f) {
        switch (f) {
            case ART:
                return ".jpg";

            case AAX:
                return ".AAX";
        }

        return "." + f.name().toLowerCase();
    }

    public static boolean isAllowedFormatFilename(String n) {
        String ext = Util.getExtensionWithDot(n).toLowerCase();

        // is this format allowed?
        return allowedExtensions.contains(ext);
    }

    public static FileType getFileType(File f) {
        // "Book.AAX" becomes ".aax" and maps to AAX; an unmapped extension gives null.
        String ext = Util.getExtensionWithDot(f.getName()).toLowerCase();
        return formatExtensionMap.get(ext);
    }

    public static List<FileType> getMediaFileTypes() {
        return mediaFileTypes;
    }

    public final static FileType fileTypesInBooksDirectory[] = {FileType.M4B, FileType.M4A, FileType.MP3, FileType.PDF, FileType.ZIP};

    // return the filetype based on this extension. Includes preceding dot.
    public static FileType fromExtension(String ext) {
        assert (ext.startsWith("."));
        // Only MP3, M4B and M4A match, in any case; ".pdf" gives null.
        for (FileType d : allowedFormats) {
            if (ext.toLowerCase().equals("." + d.name().toLowerCase()))
                return d;

        }

        return null;
    }

    private static String removeExtension(File f) {
        return removeExtension(f.getName());
    }

    public static String removeExtension(String name) {
        // Only the last dot counts: "a.b.mp3" gives "a.b", and a name with no dot is returned
        // unchanged.
        int ch = name.lastIndexOf('.');
        // Remove extension from the name.
        if (ch != -1) {
            name = name.substring(0, ch);
        } else {
            assert (false);
        }
        return name;
    }
}
