package org.jallavex.bookfiles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Files and directories found in the library that no book accounts for. Orphans can become books
 * (audio files and audiobook directories); the not-addable ones cannot.
 */
public class OrphanFiles {
	private final List<FileEntry> orphans = new ArrayList<>();
	private final List<FileEntry> notAddable = new ArrayList<>();

	/**
	 * The caller has already checked that the entry can be added.
	 */
	public void addOrphan(FileEntry e) {
		orphans.add(e);
	}

	/**
	 * Sorted by path.
	 */
	public List<FileEntry> getOrphans() {
		List<FileEntry> out = new ArrayList<>(orphans);
		Collections.sort(out);
		return out;
	}

	/**
	 * Sorted by path. BookLibrary collects only addable orphans, so this stays empty there.
	 */
	public List<FileEntry> getNotAddable() {
		List<FileEntry> out = new ArrayList<>(notAddable);
		Collections.sort(out);
		return out;
	}

	public boolean isEmpty() {
		return orphans.isEmpty();
	}

	public String inspect() {
		StringBuilder sb = new StringBuilder();
		sb.append(orphans.size()).append(" orphans, ").append(notAddable.size()).append(" not addable");
		for (FileEntry e : getOrphans()) {
			sb.append("\n  ").append(e.inspect());
		}
		return sb.toString();
	}
}
