/*
 * Records the outcome of one SplitRequest: skip and error flags with a reason, the files produced,
 * a timer and debug text. error and skip set their flag and reason and return this, so a caller
 * can record and return in one step. success, report, throwIf and compareTo all work from those
 * flags. clean removes what was in output if the split fails.
 */
package org.jallavex.convert;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;

import org.jallavex.books.Book;
import org.jallavex.util.EventTimer;

public class SplitResult implements Comparable<SplitResult> {

	// back reference.
	public final SplitRequest request;

	// result
	public String reason = "";
	/**
	 * When not empty, report returns only this text.
	 */
	public String note = "";// DRM message or non-error message.
	public boolean skip = false;
	public boolean error = false;
	public String warning = "";

	public String fileNameBase = "";
	public final ArrayList<File> output = new ArrayList<File>();

	/**
	 * report prints its text after "in" on success.
	 */
	EventTimer evt = new EventTimer();

	// metadata for /converted folder
	public Book outBook;// summary or null

	long durationMS = 0;

	StringBuffer debug = new StringBuffer();

	public void debug(String s) {
		debug.append(s);
		debug.append("\n");
	}

	public SplitResult error(String why) {
		assert (why != null);
		error = true;
		reason = why;
		return this;

	}

	/**
	 * Falls back to toString when the message is null or empty, e.g. a message-less
	 * NullPointerException gives "java.lang.NullPointerException".
	 */
	public SplitResult error(Throwable e) {
		assert (e != null);
		String m = e.getMessage();
		if (m == null || m.isEmpty())
			m = e.toString();
		return error(m);
	}

	public SplitResult(SplitRequest r) {
		request = r;

	}

	public SplitResult skip(String why) {
		skip = true;
		reason = why;
		return this;
	}

	/**
	 * Files are deleted before directories so the directories are already empty. The first failed
	 * delete throws, leaving later entries in place.
	 */
	public void clean() throws IOException {

		// clean up partial results / cleanup if conversion fails.
		for (File f : output) {
			if (f.isFile()) {
				if (!f.delete()) {
					throw new IOException("Failed to delete file " + f.getAbsolutePath());
				}
			}
		}
		for (File f : output) {
			if (f.isDirectory()) {
				if (!f.delete()) {
					throw new IOException("Failed to delete directory " + f.getAbsolutePath());
				}
			}

		}

	}

	@Override
	public String toString() {
		return "** Split Results **";
	}

	/* return friendly message describing result */
	public String report() {
		if (!note.isEmpty())
			return note;

		String out = "";
		if (success()) {
			out = "Split " + request.audioFile + " to " + request.destDir + " in " + evt.toString();
			return out;
		} else {
			if (skip)
				return "Skipped " + request.audioFile + " " + reason;
			if (error)
				return "Error " + request.audioFile + " " + reason;
			else
				return reason; // ??? can't happen right now.
		}
	}

	/* throw exception if failure occured. */
	public void throwIf() throws Exception {
		if (skip || error) {
			throw new Exception(reason);
		}
	}

	public boolean success() {
		boolean success = !skip && !error;

		// With assertions on, success must also mean at least one output file and an existing
		// destination directory.
		assert (!success || (output.size() > 0 && request.destDir.isDirectory()));

		return success;
	}

	/**
	 * Successes sort first, then skipped results, then errors. Ties are broken by source audio
	 * file, with nulls last.
	 */
	public int compareTo(SplitResult o) {
		if (success() && !o.success())
			return -1;
		if (!success() && o.success())
			return 1;

		if (skip && !o.skip)
			return -1;
		if (!skip && o.skip)
			return 1;

		return Comparator.nullsLast(File::compareTo).compare(request.audioFile, o.request.audioFile);

	}

}
