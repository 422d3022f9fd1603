/*
 * Keeps an in-memory snapshot of every file under the library's root folders and answers lookups
 * from it. A full rescan walks the roots given by the FileDestination, swaps in a new FileSetArray
 * through setCurrentState, then passes all entries to the book library for accounting. Incremental
 * calls (fileAdded, filesDeleted) take the current entry set, edit it under the object lock and
 * swap in a new FileSetArray built from it. Lookups read currentState without locking.
 * needFileCacheUpdate and deferFileCacheUpdates decide when a background rescan thread starts, and
 * updateFileCacheInProgress lets only one scan run its body at a time.
 */
package org.jallavex.bookfiles;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.audible.bookstatus.LibraryStatusManager;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.views.MainWindow;
import org.jallavex.filenaming.IFileNameStrategy;
import org.jallavex.library.BookLibrary;
import org.jallavex.library.FileDestination;
import org.jallavex.library.FileRoot;
import org.jallavex.library.FileRootKind;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.DeleteEmptyDirectories;
import org.jallavex.util.EventTimer;

public class BookFiles {
	private static final Log log = LogFactory.getLog(BookFiles.class);
	final BookLibrary bookLibrary;
	final String basePath;
	/**
	 * Source of the root folders for each scan and of destination paths for books;
	 * migrateCompleted replaces it.
	 */
	private volatile FileDestination fileDestination;
	protected volatile boolean closed = false;
	/**
	 * Nesting counter: while above zero, needFileCacheUpdate(String) only records its reason; the
	 * release that brings it back to zero repeats the request.
	 */
	AtomicInteger deferFileCacheUpdate = new AtomicInteger();
	/**
	 * Time the last scan finished, or zero when none has finished since the last request (and
	 * before the first scan). A request only starts a thread when this is non-zero, so at most one
	 * thread is started per finished scan.
	 */
	private volatile long needFileCacheUpdate = 0;
	/**
	 * First reason recorded since the last state swap; setCurrentState clears it.
	 */
	private volatile String why = "";
	/**
	 * Replaced by each scan and empty until the first one, so root lookups return null or false
	 * before then.
	 */
	Collection<FileRoot> rootDirectories = new ArrayList<>();
	private volatile FileSetArray currentState = new FileSetArray();
	private final AtomicBoolean updateFileCacheInProgress = new AtomicBoolean(false);
	/**
	 * Counts finished scans; used only in the scan log line.
	 */
	private int fileCacheUpdates = 0;

	public void clear() {
		setCurrentState(new FileSetArray());
	}

	public String getInfo() {
		String info = "";
		info += currentState.size() + " files";
		return info;
	}

	public BookFiles(BookLibrary l, File base) {
		bookLibrary = l;
		fileDestination = new FileDestination(base);
		basePath = base.getAbsolutePath();
	}

	/**
	 * Scans check this flag on entry and return at once after close; a second close fails the
	 * assertion.
	 */
	public void close() {
		assert (!closed);
		closed = true;
	}

	/**
	 * Strips basePath and one leading separator, e.g. base "/lib" and file "/lib/books/a.m4b" give
	 * "books/a.m4b". A path outside the base is logged and gives "".
	 */
	public String relativePath(File f) {
		assert (f != null);

		String path = f.getAbsolutePath();
		if (path.startsWith(basePath)) {
			path = path.substring(basePath.length());
			if (path.startsWith(File.separator)) {
				path = path.substring(1);
			}
			return path;
		}
		log.error("Expected path to start with " + basePath + " but got " + path);
		assert (false);
		return "";
	}

	/**
	 * Adds the entry, links it into its parent's children, then climbs to add missing ancestors
	 * and descends to add missing children. The contains checks stop the climb at the first
	 * ancestor already present and keep parent and child from recursing into each other forever.
	 */
	private void _fileAdded(Collection<FileEntry> all, FileEntry file) {
		// interface Collection; all.add(x) returns false if x is already in the set. 
		all.add(file);

		FileEntry pe = file.getParentEntry();
		if (pe != null) {
			if (!pe.getChildren().containsFile(file)) {
				pe.addChild(file);
			}

			if (!all.contains(pe)) {
				_fileAdded(all, pe);
			}
		}

		if (file.isDir()) {
			for (FileEntry c : file.getChildren()) {
				if (!all.contains(c)) {
					_fileAdded(all, c);
				}
			}
		}

		if (Version.isDev) {
			// these checks take awhile... slowing down the incremental update during dev
			String err = file.validate(true);
			if (!err.isEmpty()) {
				log.warn("_fileAdded " + file + " error=" + err);
			}
		}
	}

	/**
	 * Builds the entry outside the lock, since that may list the disk, then merges it and its
	 * relatives into the set and swaps the state under the lock. Throws for files outside every
	 * root.
	 */
	public FileEntry fileAdded(File f) {
		FileRoot root = findFileRoot(f);
		if (root == null) {
			throw new RuntimeException("Unexpected error fileAdded: not in any root:" + f.getAbsolutePath());
		}
		FileEntry e = _toFileEntry(f);
		synchronized (this) {
			Set<FileEntry> set = currentState.getAll();
			_fileAdded(set, e);
			setCurrentState(new FileSetArray(set));
		}

		// Read after the swap, so the log warns if the new entry did not make it into the new
		// state.
		if (!currentState._contains(f)) {
			log.warn("Expected currentState to have " + f.getAbsolutePath() + " exists=" + f.exists());
		}

		assert (e.getAbsolutePath().equals(FileEntry.normalizePath(f.getAbsolutePath())));

		return e;
	}

	/**
	 * After a migration moved the old folders' files into books/, the folder map is built again.
	 */
	public void migrateCompleted() {
		fileDestination = new FileDestination(new File(basePath));
	}

	/**
	 * Only the first reason since the last swap is kept. During a deferral nothing starts; the
	 * request is repeated when the deferral ends.
	 */
	public void needFileCacheUpdate(String why) {
		if (this.why.isEmpty()) {
			this.why = why;
		}
		if (deferFileCacheUpdate.get() > 0) {
			return;
		}

		// The test and reset run together under the lock, so two callers racing here start one
		// thread, not two.
		synchronized (this) {
			if (needFileCacheUpdate == 0) {
				return;
			}
			needFileCacheUpdate = 0;
		}
		// The thread runs the scan with no progress reporting, under the reason passed to this
		// call.
		new Thread("FileCacheUpdate:" + why) {
			@Override
			public void run() {
				updateFileCache(new NullProgressTask(), why);
			}
		}.start();
	}

	/**
	 * If another scan is running, waits in 500 ms steps until it ends, the task is cancelled or
	 * the object is closed. An interrupt returns without scanning; the other exits go on to
	 * _updateFileCache, which skips its work if a scan is still running.
	 */
	public void updateFileCache(IProgressTask task, String why) {
		if (closed) {
			return;
		}
		if (updateFileCacheInProgress.get()) {
			task.setSubTask("Waiting for file cache update");
			while (!task.wasCanceled() && updateFileCacheInProgress.get() && !closed) {
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
					return;
				}
			}
		}

		task.setTask("Accounting books...", "checking files");
		task.setSubTask("Updating file location cache");
		_updateFileCache(task, why);
	}

	public FileEntry findByFile(File f) {
		return currentState.findByFile(f);
	}

	/**
	 * Checks in order: root directories, then the cache, then whether a root holds the file.
	 * The last step calls toDirectoryEntry, which calls back here for the parent, so the walk
	 * climbs until it reaches a root or a cached directory.
	 */
	private DirectoryEntry findParent(File file) {
		// This method should only access the current fileCache to avoid expensive disk access or thread locking.
		String path = file.getAbsolutePath();

		File parentFile = file.getParentFile().getAbsoluteFile();

		for (FileRoot r : rootDirectories) {
			if (parentFile.equals(r)) {
				return r;
			}
		}

		FileEntry parent = currentState.findByFile(parentFile);
		if (parent != null) {
			if (parent instanceof DirectoryEntry) {
				DirectoryEntry de = (DirectoryEntry) parent;
				return de;
			}
			// the known parent is a plain FileEntry; wrap it as a DirectoryEntry.
			return new DirectoryEntry(parentFile, parent.getParentEntry());
		}

		// Fails fast for files outside every root, before building any directory entries from
		// disk.
		if (findFileRoot(file) == null) {
			throw new IllegalArgumentException("File not in any root: " + path);
		}

		return toDirectoryEntry(parentFile, DirectoryType.subdirectory);
	}

	/**
	 * Finds the parent in the cache, then among the roots, and otherwise builds a DirectoryEntry
	 * chain for it from disk. The root comes from the parent, or from findFileRoot when the parent
	 * had to be built.
	 */
	private FileEntry _toFileEntry(File f) {

		File parentFile = f.getParentFile().getAbsoluteFile();

		FileEntry parent = currentState.findByFile(parentFile);
		if (parent == null) {
			for (FileRoot r : getRootDirectories()) {
				if (r.equals(parentFile)) {
					parent = r;
					break;
				}
			}
		}
		FileRoot root = null;
		if (parent == null) {
			root = findFileRoot(f);
			if (root == null) {
				log.error("Unexpected file added called outside of all root directories: " + f.getAbsolutePath());
				assert (root != null);
				throw new RuntimeException();
			}
			parent = toDirectoryEntry(parentFile, DirectoryType.subdirectory);
		} else {
			if (parent instanceof FileRoot) {
				root = (FileRoot) parent;
			} else {
				root = parent.getRoot();
			}
		}
		Kind kind = ExtensionMap.instance.determineKind(f);
		FileType fileType = FileTypeUtils.getFileType(root, f);

		if (parent != null) {
			FileEntry e = new FileEntry(f, parent, kind, fileType);

			// A directory gets one level of children from disk, skipping names that begin with a
			// dot.
			if (e.isDir()) {
				// add children for directories.
				File[] files = e.listFiles();
				if (files != null) {
					for (File child : files) {
						// skip '.*'
						if (!child.getName().startsWith(".")) {

							FileEntry childEntry = new FileEntry(child, e);
							e.addChild(childEntry);
						}
					}
				}
			}

			return e;
		}
		log.error("TODO: Determine fileEntry from " + f, new Exception("err"));
		assert (false);
		return null;
	}

	/**
	 * Returns the argument if it already is an entry, then the cached entry, and only then builds
	 * one from disk. A built entry is not added to currentState here.
	 */
	public FileEntry toFileEntry(File f) {
		if (f instanceof FileEntry) {
			return (FileEntry) f;
		}
		FileEntry e = currentState.findByFile(f);
		if (e != null) {
			return e;
		}
		return _toFileEntry(f);
	}

	public Collection<FileRoot> getRootDirectories() {
		// In dev builds, checks through a HashSet that no root appears twice in the list.
		if (Version.isDev) {
			HashSet<FileRoot> roots = new HashSet<>();
			for (FileRoot f : rootDirectories) {
				roots.add(f);
			}
			assert (roots.size() == rootDirectories.size());
		}

		return rootDirectories;
	}

	/**
	 * Collects the entries of every root into a new set. It also replaces rootDirectories before
	 * the new state is swapped in, so root lookups can see the new roots while currentState still
	 * holds the old files.
	 */
	private FileSetArray _scanMediaFiles(IProgressTask task) {
		task.setTask("Scanning media files");

		ArrayList<FileRoot> roots = new ArrayList<>();

		Map<FileRoot, DirectoryEntries> dirs = DirectoryEntries.scanDirectories(fileDestination.getRoots());

		FileSetArray workingCopy = new FileSetArray();

		for (Map.Entry<FileRoot, DirectoryEntries> e : dirs.entrySet()) {
			DirectoryEntries de = e.getValue();
			roots.add(de.root);

			workingCopy.addAll(de.getAll());
		}

		rootDirectories = roots;

		return workingCopy;
	}

	private void _updateFileCache(IProgressTask task, String why) {
		if (closed) {
			return;
		}
		// A caller that loses this race returns at once without scanning, relying on the running
		// scan.
		boolean ok = updateFileCacheInProgress.compareAndSet(false, true);

		if (ok) {
			try {
				EventTimer evt = new EventTimer();
				FileSetArray newState = _scanMediaFiles(task);
				fileCacheUpdates++;
				// The state is swapped before accounting, so the library accounts against the
				// fresh scan.
				setCurrentState(newState);
				int totalFiles = currentState.size();

				// Re-arms needFileCacheUpdate(String) so the next request can start a thread.
				needFileCacheUpdate = System.currentTimeMillis();

				bookLibrary.account(currentState.getAll());

				LibraryStatusManager.instance.updateStats(true);

				// Logs only large or slow scans, e.g. 1200 files, or a duration above 1000.
				if (totalFiles > 1000 || evt.duration() > 1000) {
					log.info(evt.report(fileCacheUpdates + ". Refreshed file cache:" + totalFiles + " files. [" + why + "]"));
				}
			} finally {
				// Cleared in finally so a failed scan does not block every later scan.
				updateFileCacheInProgress.set(false);
			}

		}
	}

	boolean enableSubdirectories() {
		return bookLibrary.enableSubdirectories();
	}

	/**
	 * Returns "" when the entry can be added, otherwise the reason: no file type, subdirectories
	 * disabled for a directory, or an unknown directory type.
	 */
	@SuppressWarnings("unused")
	private String canAdd(FileEntry e) {
		FileType typ = e.typ;
		if (typ == null) {
			return "null type";
		}
		if (e.isDir()) {
			if (!enableSubdirectories()) {
				return "subdirs not enabled for " + e;
			}

			DirectoryType dt = e.getDirectoryType();
			if (dt == DirectoryType.unknown) {
				return "unknown dir type " + e;
			}

		}
		return "";
	}

	public boolean containsFile(File f) {
		return currentState._contains(f);
	}

	// audio, voiceover, images, pdf..
	public int getMediaFileCount(FileType dir) {
		return currentState.count(dir);
	}

	public boolean hasFile(FileType typ, Book b) {

		if (b == null) {
			return false;
		}

		// The answer comes from the library; the cache lookup of the book's expected path only
		// feeds the mismatch log outside production builds.
		boolean b1 = bookLibrary.hasFile(b, typ);

		File f = getMediaFile(typ, b, false);
		boolean b2 = containsFile(f);

		if (b1 != b2 && !Version.isProd) {
			log.error("hasFile mismatch for " + b + " " + typ + " hasFile= " + b1 + " containsFile=" + b2 + " f=" + f);

			f = getMediaFile(typ, b, false);
			b2 = containsFile(f);
		}

		return b1;
	}

	@SuppressWarnings("unused")
	private boolean appActivated() {
		assert (MainWindow.instance != null);
		return MainWindow.instance.activateWatcher.isActive();
	}

	/**
	 * True while the timestamp is zero, i.e. a scan was requested and has not finished, or none
	 * has finished yet.
	 */
	public boolean needFileCacheUpdate() {
		return (needFileCacheUpdate == 0);
	}

	/**
	 * Reports each root's name, direct child count and last scan time, leaving the time empty when
	 * it is zero.
	 */
	public JSONObject inspect() {
		JSONArray roots = new JSONArray();
		for (FileRoot d : rootDirectories) {
			InspectEntries.inspect(d, true, 0);
			JSONObject j = new JSONObject();
			j.put("fileEntry", d.toString());
			j.put("count", d.getChildren().size());
			String last = "";
			if (d.getLastScan() != 0) {
				last = new Date(d.getLastScan()).toString();
			}
			j.put("Last Scanned", last);

			roots.put(j);
		}
		JSONObject info = new JSONObject();
		info.put("file_roots", roots);

		return info;
	}

	/**
	 * Only resolves the path; folders are created only when mkdirs is true.
	 */
	public File getMediaFile(FileType mediaKind, Book b, boolean mkdirs) {
		return fileDestination.getFileDest(mediaKind, b, mkdirs);
	}

	private File getFileDest(FileType mediaKind, Book b) {
		return fileDestination.getFileDest(mediaKind, b, true);
	}

	public HashSet<FileEntry> getEntriesHashSet() {
		return currentState.getAll();
	}

	/**
	 * A null file gives false; any path beginning with a root's absolute path counts as inside.
	 */
	public boolean isFileWithinLibrary(File f) {

		if (f != null) {
			String path = f.getAbsolutePath();

			for (FileRoot r : rootDirectories) {
				if (path.startsWith(r.getAbsolutePath())) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Resolves the parent first, which may climb toward a root. The new entry holds one level of
	 * children from disk, directories as DirectoryEntry, files as FileEntry. A path that is not a
	 * directory is logged but still returned, with no children.
	 */
	public DirectoryEntry toDirectoryEntry(File dir, DirectoryType dt) {
		DirectoryEntry parentEntry = findParent(dir);

		if (parentEntry == null) {
			throw new IllegalArgumentException("No root for " + dir);
		}

		DirectoryEntry e = new DirectoryEntry(dir, parentEntry, dt);
		if (!e.isDir()) {
			log.error("Expected directory: " + dir.getAbsolutePath() + " exists " + dir.exists() + " and isDirectory " + dir.isDirectory());
		}
		File[] kids = dir.listFiles();
		if (kids != null && kids.length > 0) {
			for (File f : kids) {
				if (f.isDirectory()) {
					e.addChild(new DirectoryEntry(f, e));
				} else {
					e.addChild(new FileEntry(f, e));
				}
			}
		}
		return e;
	}

	public synchronized void fileDeleted(FileEntry deleted) {
		filesDeleted(Collections.singletonList(deleted));
	}

	/**
	 * Removes descendants depth-first before the given entries, using the children recorded in
	 * each entry.
	 */
	private synchronized void _deleteFiles(Set<FileEntry> set, Collection<FileEntry> toDelete) {

		for (FileEntry e : toDelete) {
			if (e.isDir()) {
				_deleteFiles(set, e.getChildren());
			}
		}

		set.removeAll(toDelete);
	}

	/**
	 * In dev builds logs the difference between the states (cut to 500 characters when they are
	 * equal) and warns when the root count changes, unless the old state was empty.
	 */
	private synchronized void setCurrentState(FileSetArray newState) {
		if (Version.isDev) {
			String difs = FileSetArray.compare(currentState, newState);

			if (newState.equals(currentState)) {
				if (difs.length() > 500) {
					difs = difs.substring(0, 500);
				}
				log.info("No changes in setCurrentState:" + why + " " + difs);
			} else {
				log.info(currentState + " -> " + newState + " " + difs);
			}
			// catch a drop in roots.
			int r1 = newState.rootCount();
			int r2 = currentState.rootCount();

			if (currentState.size() > 0) {
				if (difs.contains("root") || r1 != r2) {
					log.warn(currentState + " roots " + r2 + " -> " + r1 + " diff=" + difs);
				}
			}

		}

		why = "";
		currentState = newState;

	}

	/**
	 * Each File goes through toFileEntry, so a file missing from the cache is built from disk
	 * first. The entries and all their descendants are removed, then the new state is swapped in.
	 */
	public synchronized void filesDeleted(Collection<FileEntry> files) {
		assert (!files.isEmpty());

		HashSet<FileEntry> toDelete = new HashSet<FileEntry>();

		for (File f : files) {
			toDelete.add(toFileEntry(f));
		}

		if (toDelete.size() > 0) {
			Set<FileEntry> copy = currentState.getAll();
			_deleteFiles(copy, toDelete);
			setCurrentState(new FileSetArray(copy));
		}
	}

	/**
	 * Matches the root folder name to the enum name ignoring case, e.g. BOOKS matches a folder
	 * named "books". Null when there is no such root or before the first scan.
	 */
	public FileRoot getRoot(FileRootKind k) {
		for (FileRoot e : rootDirectories) {
			if (e.getName().equalsIgnoreCase(k.name())) {
				return e;
			}
		}
		return null;
	}

	public FileRoot findFileRoot(File f) {
		// this can be called off the update thread, and the rootDirectories cache may change.
		String abs = f.getAbsolutePath();
		// The first root that is the file itself or one of its ancestor folders wins. Null means
		// the file is outside every root.
		for (FileRoot e : rootDirectories) {
			String rp = e.getAbsolutePath();
			// The separator keeps sibling names apart: root "/lib/books" matches "/lib/books" and
			// "/lib/books/a" but not "/lib/books2/a".
			if (abs.equals(rp) || abs.startsWith(rp.endsWith(File.separator) ? rp : rp + File.separator)) {
				return e;
			}
		}

		return null;
	}

	/**
	 * Exact path match only, unlike findFileRoot.
	 */
	private FileRoot isRoot(File f) {
		for (FileRoot e : rootDirectories) {
			if (e.getAbsolutePath().equals(f.getAbsolutePath())) {
				return e;
			}
		}
		return null;
	}

	/**
	 * Walks up from the file to the first root and returns the chain root first, e.g. root
	 * /lib/books and file /lib/books/A/x.mp3 give [root, /lib/books/A, /lib/books/A/x.mp3].
	 */
	public List<File> findFilePaths(File file) {
		FileRoot r = null;
		File f = file;

		ArrayList<File> list = new ArrayList<File>();
		while (f != null) {
			r = isRoot(f);
			if (r != null) {
				list.add(r);
				break;
			}
			list.add(f);
			f = f.getParentFile();
		}

		if (r == null) {
			log.error("Expected root in find file paths: " + file.getAbsolutePath());
			assert (false);
		}
		Collections.reverse(list);

		assert (list.get(0) instanceof FileRoot);
		File last = list.get(list.size() - 1);

		assert (last.getAbsolutePath().equals(file.getAbsolutePath()));

		return list;
	}

	/**
	 * Entries count as directories when their directory type is not null.
	 */
	public HashSet<FileEntry> getAllDirectories() {
		HashSet<FileEntry> set = new HashSet<>();
		for (FileEntry e : currentState.getAll()) {
			if (e.getDirectoryType() != null) {
				set.add(e);
			}
		}
		return set;
	}

	public Set<FileRoot> getLegacyRoots() {
		HashSet<FileRoot> out = new HashSet<>();

		for (FileRoot r : rootDirectories) {
			if (r.isLegacy) {
				out.add(r);
			}
		}
		return out;
	}

	/**
	 * Calls must pair true with false. The release that brings the counter to zero repeats the
	 * request with the stored reason.
	 */
	public void deferFileCacheUpdates(boolean b) {
		if (b) {
			deferFileCacheUpdate.incrementAndGet();
		} else {
			int v = deferFileCacheUpdate.decrementAndGet();
			if (v == 0) {
				needFileCacheUpdate(why);
			}
		}

	}

	public void deleteEmptyDirectories() {
		for (FileEntry e : getRootDirectories()) {
			if (e.isDirectory()) {
				DeleteEmptyDirectories.deleteEmptyDirectories(e);
			}
		}
	}

	public SortedFileEntryList findByName(String name) {
		return currentState.findByName(name);
	}

	public FileEntry getDirectory(Book b) {
		return bookLibrary.getDirectory(b);
	}

	/**
	 * Tries up to ten candidate names from the naming strategy under the BOOKS root and creates
	 * the first that does not exist, e.g. candidates 0 and 1 exist so 2 is created. Throws if the
	 * book is already a directory or a podcast, if mkdirs fails, or if all ten exist.
	 */
	public FileEntry getSplitDirectory(Book b) throws Exception {
		DirectoryType dt = b.getDirectoryType();
		if (dt != null) {
			throw new Exception("Already a directory");
		}
		if (b.isPodcast()) {
			throw new Exception("podcast splitting not supported");
		}
		IFileNameStrategy i = bookLibrary.getFileNamingStrategy();

		for (int x = 0; x < 10; x++) {
			String s = i.getSplitDirectory(b, x);
			assert (s.endsWith("/"));
			FileRoot root = getRoot(FileRootKind.BOOKS);

			File dir = new File(root, s);

			if (dir.exists()) {
				if (Version.isDev) {
					log.info("split destination candidate " + x + " exists, trying next: " + dir.getAbsolutePath());
				}
				continue;
			}
			boolean ok = dir.mkdirs();
			if (!ok) {
				log.error("unable to create directory: " + dir.getAbsolutePath());
				throw new Exception("unable to create directory: " + dir.getAbsolutePath());
			}
			FileEntry fe = toFileEntry(dir);
			log.info("split destination for " + b + " (collision " + x + "): " + dir.getAbsolutePath());
			return fe;

		}

		throw new Exception("Unable to create split destination for " + b);
	}

	/**
	 * Builds the copy under the lock, so it cannot interleave with an incremental add or delete.
	 */
	public FileSetArray copy() {
		synchronized (this) {
			return new FileSetArray(currentState.getAll());
		}

	}
}
