package org.jallavex.bookfiles;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Keeps the same three formats as FileTypeUtils.allowedFormats. The list preserves the order MP3,
 * M4B, M4A, and the set gives fast lookup. Change both places together.
 */
public class OutputFormats {
    // the actual formats we support. Set version for looking up and list version for ordering.
    public final static Set<FileType> set = new HashSet<>(3);
    public final static List<FileType> list = new ArrayList<>();

    static {
        FileType[] allowedFormats = {FileType.MP3, FileType.M4B,FileType.M4A};


        for (FileType t : allowedFormats) {
            set.add(t);
            list.add(t);
        }

    }

}
