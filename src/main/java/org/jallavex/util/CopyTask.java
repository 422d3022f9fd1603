/*
 * Holds one copy job: its source and destination files, an optional file type, and exception and
 * success fields for recording how the copy turned out.
 */
package org.jallavex.util;

import java.io.File;

import org.jallavex.bookfiles.FileType;

public class CopyTask {
    public final File src;
    public final File dst;
    public FileType d;
    public Exception exception = null;
    public boolean success = false;

    public CopyTask(File src, File dst, FileType kind) {
        this.src = src;
        this.dst = dst;
        this.d = kind;
    }

    public CopyTask(File src, File dst) {
        this.src = src;
        this.dst = dst;
        this.d = null;
    }
}
