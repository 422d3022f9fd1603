/*
 * A top-level library folder with no parent entry, tagged with the FileRootKind it holds. It also
 * carries an isLegacy flag set by its owner and the time of its last scan. Its directory type is
 * pinned to subdirectory in both the setter and the getter.
 */
package org.jallavex.library;

import java.io.File;

import org.jallavex.bookfiles.DirectoryType;
import org.jallavex.bookfiles.DirectoryEntry;

public class FileRoot extends DirectoryEntry {
    final FileRootKind _fileRootKind;
    public boolean isLegacy = false;

    public FileRoot(File root, FileRootKind fileRootKind) {
        super(root, null);
        _fileRootKind = fileRootKind;
        setDirectoryType(DirectoryType.subdirectory);
    }

    @Override
    public FileRootKind getFileRootKind() {
        return _fileRootKind;
    }

    /**
     * Zero until scanned is first called; after that it holds the epoch milliseconds of the latest
     * call.
     */
    private long lastScan = 0;

    public void scanned() {
        lastScan = System.currentTimeMillis();
    }

    public long getLastScan() {
        return lastScan;
    }

    // A root is always a plain subdirectory, whatever type is requested.
    @Override
    public void setDirectoryType(DirectoryType dt) {
        if (dt != DirectoryType.subdirectory)
            System.currentTimeMillis();

        super.setDirectoryType(DirectoryType.subdirectory);
    }

    /**
     * Reports subdirectory regardless of what the superclass stores.
     */
    @Override
    public DirectoryType getDirectoryType() {
        DirectoryType dt = super.getDirectoryType();
        if (dt != DirectoryType.subdirectory)
            System.currentTimeMillis();

        return DirectoryType.subdirectory;
    }

    public boolean isPodcast() {
        return (_fileRootKind == FileRootKind.PODCASTS);
    }

}
