package org.jallavex.bookfiles;

import java.io.File;

/**
 * A FileEntry for a directory: its kind is always Kind.dir and it has no FileType, so it always
 * holds a child list. FileRoot extends it for the top of each tree.
 */
public class DirectoryEntry extends FileEntry {

	/**
	 * The directory type is the default one FileEntry picks (podcast under the podcasts root,
	 * otherwise subdirectory). A null parent makes a root, as FileRoot does.
	 */
	public DirectoryEntry(File dir, FileEntry parent) {
		super(dir, parent, Kind.dir, null);
	}

	public DirectoryEntry(File dir, DirectoryEntry parent, DirectoryType dt) {
		this(dir, parent);
		setDirectoryType(dt);
	}

}
