/*
 * A File subclass that is one node in a tree of scanned files: it holds its parent, a Kind and
 * FileType fixed when made and, for directories, a sorted child list and a changeable
 * DirectoryType. Paths are stored in NFC form when the platform folds name forms, and equals
 * compares that path with the normalized path of any File. The entry with no parent is the root
 * and is expected to be a FileRoot; getRoot, depth and the relative-path methods climb the parent
 * chain.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.util.Platform;

public class FileEntry extends File {
	private static final Log log = LogFactory.getLog(FileEntry.class);

	final FileEntry parent;
	private final SortedFileEntryList children;
	private DirectoryType directoryType = null;

	final Kind kind;
	final FileType typ;

	public boolean isDebug() {
		return false;
	}

	/**
	 * Converts only when the path isn't already NFC and Directories.foldsNameForms() is true; "e"
	 * followed by a combining acute accent then becomes the single character é.
	 */
	public static String normalizePath(String path) {
		if (!Normalizer.isNormalized(path, Normalizer.Form.NFC) && Directories.foldsNameForms()) {
			return Normalizer.normalize(path, Normalizer.Form.NFC);
		}
		return path;
	}

	/**
	 * Whether an entry is a directory comes from k, not the disk. A directory gets a child list
	 * and a default type, podcast below a PODCASTS root, else subdirectory; isRoot is tested
	 * first, so the root never looks up its own root kind. validate runs last, once every field is
	 * set.
	 */
	public FileEntry(File file, FileEntry parent, Kind k, FileType typ) {
		super(normalizePath(file.getAbsolutePath()));

		this.parent = parent;
		this.kind = k;
		this.typ = typ;

		this.children = isDir() ? new SortedFileEntryList() : null;

		if (isDir()) {
			if (Version.isDev) if (!(this instanceof DirectoryEntry)) log.warn("Create using new DirectoryEntry?");

			if (!isRoot() && this.getFileRootKind() == FileRootKind.PODCASTS) {
				setDirectoryType(DirectoryType.podcast);
			} else {
				setDirectoryType(DirectoryType.subdirectory);
			}
			assert (children != null);
		}

		validate(false);
	}

	public FileEntry(File file, FileEntry parent) {
		// parent must be non-null, since its root supplies the FileType; the Kind comes from the
		// disk and the name.
		this(file, parent, ExtensionMap.instance.determineKind(file), FileTypeUtils.getFileType(parent.getRoot(), file));
		if (file.equals(parent)) {
			log.error("Illegal parent:");
			log.error(parent.getAbsolutePath() + " and " + file.getAbsolutePath());
		}
		assert (!file.equals(parent));
	}


	/**
	 * Counts parent links: the root is 0, a file directly under it 1.
	 */
	public int depth() {
		int d = 0;
		FileEntry f = this;
		while (f.parent != null) {
			d++;
			f = f.parent;
		}

		assert (d == this.getParents().size());

		return d;
	}

	/**
	 * Nearest parent first, root last.
	 */
	public List<FileEntry> getParents() {
		ArrayList<FileEntry> list = new ArrayList<>();
		FileEntry f = this;
		while (f.parent != null) {
			list.add(f.parent);
			f = f.parent;
		}
		return list;
	}

	public boolean isDir() {
		return kind == Kind.dir;
	}

	@Override
	public String toString() {
		String out = this.getAbsolutePath();
		if (directoryType != null) {
			String dt = isRoot() ? "root" : directoryType.displayName();
			out = out + " (" + dt + " w/ " + children.size() + " files)";
		}
		if (this.getFileType() != null) out = out + " " + this.getFileType();
		return out;
	}

	public boolean isAudio() {
		return kind == Kind.audio;
	}

	public boolean isOther() {
		return kind == Kind.other;
	}

	public boolean isImage() {
		return kind == Kind.image;
	}

	/**
	 * Climbs to the topmost entry; if that isn't a FileRoot, the error is logged and the nearest
	 * FileRoot ancestor is returned, and with none the final cast throws ClassCastException.
	 */
	public FileRoot getRoot() {
		FileEntry f = this;
		while (f.parent != null) {
			f = f.parent;
		}

		if (!(f instanceof FileRoot)) {
			FileEntry p = f.getParentEntry();
			Class<?> pc = p != null ? p.getClass() : null;
			log.error("file root not correct! " + inspect() + " pe=" + (p != null ? p.inspect() : null) + " pc=" + pc);
			f = this;
			while (f.parent != null) {
				f = f.parent;
				if (f instanceof FileRoot fr)
					return fr;
			}
		}
		return (FileRoot) f;
	}

	static public String relativePath(File root, File child) {
		String p = normalizePath(root.getAbsolutePath());
		String f = normalizePath(child.getAbsolutePath());

		// Requires a separator right after the root's path, so root "/books" rejects "/books2/a"
		// and gives null.
		if (!f.startsWith(p) || (f.length() > p.length() && f.charAt(p.length()) != File.separatorChar)) {
			log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
			return null;
		}

		if (f.equals(p)) return "";

		// Skips the root and its separator: root "/books" and child "/books/A/x.mp3" give
		// "A/x.mp3".
		String s = f.substring(p.length() + 1);
		assert (s.startsWith("/") == false);
		if (Platform.isWindows()) s = s.replace('\\', '/'); // always use / when not local.
		return s;
	}

	static public String relativeURI(File root, File child) {
		// File.toURI ends an existing directory's URI with a slash, so root "/books" and child
		// "/books/A/x.mp3" give "A/x.mp3", percent-encoded where needed.
		String p = root.toURI().toString();
		String f = child.toURI().toString();

		if (!f.startsWith(p)) {
			log.warn("FileEntry.relativePath: parent not a prefix of file: " + p + " " + f);
			return null;
		}

		String s = f.substring(p.length());
		assert (s.startsWith("/") == false);
		return s;
	}

	public String relativePath() {
		return relativePath(getRoot(), this);
	}

	public File getFile() {
		return this;
	}

	public FileEntry getParentEntry() {
		return parent;
	}

	public SortedFileEntryList getChildren() {
		assert (children != null || !this.isDir());
		return children;
	}

	public DirectoryType getDirectoryType() {
		return directoryType;
	}


	public Kind getKind() {
		return kind;
	}

	public FileType getFileType() {
		return typ;
	}

	public boolean isRoot() {
		return parent == null;
	}

	/**
	 * On a non-directory the error is logged but the type is still stored.
	 */
	public void setDirectoryType(DirectoryType dt) {
		if (!this.isDir()) {
			log.error("Expected directory for " + this + " setting dt to " + dt);
		}

		this.directoryType = dt;
	}

	public void addChild(FileEntry e) {
		assert (isDir());
		assert (e != null);
		assert (e.getParentEntry().equals(this));
		children.add(e);
	}

	/**
	 * Returns an empty string outside dev builds. In dev builds it checks for a leading dot, that
	 * a parentless entry is exactly a FileRoot, that the path lies directly inside the parent's,
	 * and that a directory has children and no FileType; full adds a comparison with the disk
	 * listing.
	 */
	public String validate(boolean full) {  // This should be invisible unless there is a problem.
		String err = "";

		if (Version.isDev) {
			if (this.getName().startsWith(".")) {
				log.error("bad file name: " + getAbsolutePath());
				err = err + "name starts with . ";
			}

			// Reads the cache flag behind null checks, so validate still runs before the
			// application instance or its book files exist.
			boolean needUpdate = Audible.instance != null && Audible.instance.bookFiles != null && Audible.instance.bookFiles.needFileCacheUpdate();

			if (parent == null) {
				if (!this.getClass().equals(FileRoot.class)) {
					log.error("Not file root class:" + this.getAbsolutePath(), new Exception("stacktrace"));
					err = err + " Not file root class and parent null. ";
					assert (false);
				}
			} else {
				boolean ok = this.getAbsolutePath().startsWith(parent.getAbsolutePath());
				if (!ok) {
					log.warn("Expected file " + this.getAbsolutePath() + " to start with " + parent.getAbsolutePath());
					err = err + " Expected file to start with parent ";
				}

				String p1 = parent.getAbsolutePath();
				String p2 = this.getParentFile().getAbsolutePath();
				if (!p1.equals(p2)) {
					err = err + " parent mismatch: " + p1 + " != " + p2;
				}
			}

			if (isDir()) {
				FileType ft = FileTypeUtils.getFileType(this);
				if (isDir() && ft != null) {
					log.error("Expected directory for " + this + " but it is a " + ft);
					err = err + " Expected directory for " + this + " but it is a " + ft + " ";
					assert (false);
				}

				if (children == null) {
					err = err + " children null for dir ";
				}
			}

			// Compare with the disk contents only while the file cache is up to date.
			if (full && !needUpdate && isDir() && err.length() < 1024) {
				if (children == null) {
					err = err + " children is null";
				}
				File[] files = this.listFiles();

				if (files != null && children != null) {
					// On a count mismatch each side is searched for paths missing from the other,
					// one nested loop per direction.
					if (files.length != children.size()) {
						err = err + " files.length " + files.length + " not equal to children.size() " + children.size();
						// list unique files that are in files but not in children
						for (File f : files) {
							boolean found = false;
							for (FileEntry c : children) {
								if (c.getAbsolutePath().equals(f.getAbsolutePath())) {
									found = true;
									break;
								}
							}
							if (!found) {
								err = err + " file not found in children: " + f.getAbsolutePath();
							}
						}

						// list unique children that are in children but not in files
						for (FileEntry c : children) {
							boolean found = false;
							for (File f : files) {
								if (c.getAbsolutePath().equals(f.getAbsolutePath())) {
									found = true;
									break;
								}
							}
							if (!found) {
								err = err + " child not found in files: " + c.getAbsolutePath();
							}
						}
					}
					if (parent != null && parent.children != null && !parent.children.contains(this)) {
						err = err + " parent.children does not contain us.";
					}
				} else {
					err = err + " files is null";
				}
			}
		}

		if (!err.isEmpty()) {
			log.warn("FileEntry validate error for " + this + ":" + err);
		}

		return err;
	}


	public String inspect() {
		String out = getAbsolutePath() + " kind=" + kind + " typ=" + typ + " exists=" + this.exists() + " isDir=" + this.isDir();
		if (directoryType != null) {
			out = out + " (" + directoryType.displayName() + " w/ " + children.size() + " files)";
		}

		return out;
	}

	public boolean isConverted() {
		return FileTypeUtils.isOutputFormat(typ);
	}

	/**
	 * Keeps the name's case and gives an empty string with no dot, so "A.MP3" gives ".MP3".
	 */
	public String getExtensionWithDot() {
		int i = this.getName().lastIndexOf('.');
		if (i < 0) return "";
		return this.getName().substring(i);
	}

	public FileRootKind getFileRootKind() {
		return getRoot().getFileRootKind();
	}

	/**
	 * The stored path is already normalized, so only the other file's path is normalized before
	 * comparing; objects that aren't Files fall back to File.equals.
	 */
	@Override
	public boolean equals(Object o) {
		if (o == null) return false;
		if (o == this) return true;

		if (o instanceof File f) {
			return getAbsolutePath().equals(normalizePath(f.getAbsolutePath()));
		}
		return super.equals(o);
	}


	public boolean isAAX() {
		return getFileType() == FileType.AAX;
	}
}
