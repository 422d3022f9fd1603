package org.jallavex.convert;

import java.io.File;
import java.time.Duration;

import org.jallavex.books.Book;
import org.jallavex.progress.IProgressTask;

/**
 * Input for one split. splitResult is the output slot, empty until it is filled.
 */
public class SplitRequest implements Comparable<SplitRequest> {
	public final Book book;

	public SplitRequest(Book _book, File _audioFile, File _destDir, boolean _deleteSource, boolean _splitByTime,
			boolean _splitByChapter, Duration _duration, IProgressTask _progress) {
		audioFile = _audioFile;
		destDir = _destDir;
		deleteSource = _deleteSource;
		splitByTime = _splitByTime;
		splitByChapter = _splitByChapter;
		splitDuration = _duration;
		book = _book;
		progress = _progress;
	}

	public int concurrentJobs = 9;// max number of concurrent conversions.
	// input
	final File audioFile;
	public File destDir;
	final boolean deleteSource;

	final boolean splitByTime;
	final boolean splitByChapter;
	final Duration splitDuration;
	public boolean accountFiles = true;
	public SplitMode mode = SplitMode.CHAPTER;
	public IQuality mp3Quality = null;// if set, trans-code the output file to mp3 CBR or VBR.
	public boolean test = false;// do everything but SPLIT
	public String coverName = "cover.jpg";

	// output
	public SplitResult splitResult = null;

	public final IProgressTask progress;// this is where progress is sent so it can update the UI.

	/**
	 * Orders by book, then destination directory. destDir must be non-null whenever the books
	 * compare equal.
	 */
	@Override
	public int compareTo(SplitRequest o) {
		int c = book.compareTo(o.book);
		if (c == 0)
			c = destDir.compareTo(o.destDir);
		if (c == 0)
			c = destDir.compareTo(o.destDir);
		return c;

	}
}
