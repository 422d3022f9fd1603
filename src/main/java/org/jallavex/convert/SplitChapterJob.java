package org.jallavex.convert;

import com.google.common.base.Charsets;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Book;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.desktop.swt.gui.progress.ProgressTask;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.SimpleProcess;
import org.jallavex.util.Util;
import org.jallavex.util.queues.IQueueJob;

/**
 * Queue job that writes part partNum of parts to chapterFile with ffmpeg. It adds tags and
 * chapters from a temporary metadata file, can re-encode to MP3, and can add cover art.
 */
public class SplitChapterJob implements IQueueJob {

	private static final Log log = LogFactory.getLog(SplitChapterJob.class);

	final Chapters parts;
	final int partNum;// start with part 1, 2, 3 ...
	final Chapters originalChapters;
	final File imageFile;
	final File chapterFile;
	final File audioFile;
	final File metaFile;
	final IProgressTask task;
	SimpleProcess.Results ffresults;
	final JSONObject json;
	public Throwable exception;
	Chapter part;// one chapter from parts.

	final Chapters partChapters;
	final Book book;// may be null.
	final IQuality mp3Quality;


	public SplitChapterJob(Book b, Chapters splitpart, int _partNum, File _audioFile, File _chapterFile,
	                       File _imageFile, JSONObject _json, IProgressTask _task) {
		this(b, splitpart, _partNum, _audioFile, _chapterFile, _imageFile, _json, _task, null);
	}


	public SplitChapterJob(Book b, Chapters splitpart, int _partNum, File _audioFile, File _chapterFile,
	                       File _imageFile, JSONObject _json, IProgressTask _task, IQuality q) {

		mp3Quality = q;

		partNum = _partNum;
		imageFile = _imageFile;
		task = _task;
		audioFile = _audioFile;
		chapterFile = _chapterFile;
		json = _json;
		parts = splitpart;
		book = b;

		// partNum must be 1..parts.size(); part 1 is parts.get(0).
		part = parts.get(partNum - 1);

		// The temporary file is named after the output file, so a.mp3 uses a.mp3_meta.txt.
		metaFile = Directories.TMP.getFile(_chapterFile.getName() + "_meta.txt");

		// A probe without "chapters" yields an empty chapter list.
		JSONArray chaps = json.optJSONArray("chapters", new JSONArray());
		originalChapters = FFProbeToBook.getChapters(chaps);

		partChapters = determinePartChapters();

	}

	/**
	 * Keeps the flattened original chapters that contain the instant 1 s after the part start,
	 * clipped to the part bounds. For a part from 60000 to 120000 and a chapter from 50000 to
	 * 90000, the result is a chapter starting at 60000 lasting 30000.
	 */
	Chapters determinePartChapters() {
		ArrayList<Chapter> out = new ArrayList<>();

		long start = part.start_ms();
		long end = part.end_ms();

		// sample one second into the part to find the chapters it starts in
		long sample = start + 1000;
		for (Chapter c : originalChapters.flatten()) {
			boolean inStart = (c.contains(sample));

			if (inStart) {

				long s = c.start_ms();
				long e = c.end_ms();

				if (s < start) {
					s = start;
				}
				if (e > end) {
					e = end;
				}

				long duration = (e - s);

				String title = c.getTitle();
				Chapter newChapter = new Chapter(title, s, duration);
				if (!newChapter.equals(c))
					log.info("modified chapter: " + c + " -> " + newChapter);
				out.add(newChapter);
			}
		}

		Chapters cout = new Chapters(out);

		return cout;
	}

	/**
	 * Extract last meaningful lines of ffmpeg output so errors surface without digging.
	 */
	static String lastErrorLines(String stderr) {
		java.util.ArrayList<String> lines = new java.util.ArrayList<>();
		for (String s : stderr.split("\n")) {
			s = s.trim();
			if (!s.isEmpty())
				lines.add(s);
		}
		if (lines.isEmpty())
			return "no error output";
		return String.join(" ", lines.subList(Math.max(0, lines.size() - 3), lines.size()));
	}

	/**
	 * On any failure the partial output file is deleted and the error is stored in exception, then
	 * rethrown. The metadata file is removed in every case, cancel included.
	 */
	@Override
	public void processJob() throws Exception {
		try {

			_processJob();

		} catch (Throwable e) {
			log.error("Error processing job " + this, e);
			chapterFile.delete();
			exception = e;
			throw e;// pass exception along.
		} finally {

			// clean up even if user canceled
			if (metaFile.exists())
				metaFile.delete();

		}
	}

	public void _processJob() throws Exception {

		String ext = Util.getExtensionWithDot(chapterFile).toLowerCase();

		MetaTags tags = new MetaTags((json), FileTypeUtils.fromExtension(ext));
		// Book metadata wins over the probed JSON when a book is given.
		if (book != null) tags = new MetaTags((book), FileTypeUtils.fromExtension(ext));

		tags.setTag("genre", "Audiobook");

		// Part 2 of 5 gives track "2/5".
		String trackID = partNum + "/" + parts.size();
		tags.setTag("title", part.getTitle());
		tags.setTag("track", trackID);

		tags.setChapters(partChapters);

		ArrayList<String> args = new ArrayList<>();

		String metaData = tags.createMetaData();
		// Must exist before ffmpeg runs, because ffmpeg reads it as input 1.
		FileUtils.writeStringToFile(metaFile, metaData, Charsets.UTF_8);

		args.add(FFMPEG.getExecutable());
		args.add("-i");
		args.add(audioFile.getAbsolutePath());

		args.add("-i");
		args.add(metaFile.getAbsolutePath());


		// map chapters and metadata from the metadata file (input 1).
		args.add("-map_metadata");
		args.add("1");
		args.add("-map_chapters");
		args.add("1");


		// Re-encodes only when a quality is set and the source is not .mp3. Otherwise the streams
		// are copied unchanged.
		if (mp3Quality != null && !Util.getExtensionWithDot(audioFile).equalsIgnoreCase(".mp3")) {
			// Quality selected but source is not MP3: re-encode with libmp3lame
			// VBR quality uses -qscale:a (0=best/large, 9=worst/small)
			// CBR quality uses -b:a (bitrate in kbps)
			args.add("-codec:a");
			args.add("libmp3lame");
			if (mp3Quality.isVBR()) {
				args.add("-qscale:a");
				args.add("" + mp3Quality.getValue());
			} else {
				args.add("-b:a");
				args.add(mp3Quality.getValue() + "k");
			}
		} else {
			// No quality selected, or source is already MP3: copy streams as-is
			args.add("-c");
			args.add("copy");
		}
		args.add("-vn");// no video

		// some players prefer ID3v2.3
		if (ext.equalsIgnoreCase(".mp3")) {
			args.add("-id3v2_version");
			args.add("3");
		}

		// Overwrite an existing output file without prompting.
		args.add("-y");

		// Placed after the inputs, so it acts as an output option.
		args.add("-ss");
		args.add("" + part.getStartSeconds());

		// The last part gets no -to, so it runs to the end of the source.
		if (partNum < parts.size()) {// Not the last chapter.
			// "To: position where encoding ends.
			// If ?t? is not specified then whole audio is copied until its end. "
			args.add("-to");
			String endSeconds = "" + part.getEndSeconds();
			// With start_offset_ms 61000, the end becomes "61.2".
			if (part.length_ms < 200) {// very short part: end 200 ms after its start.
				double d = (part.start_offset_ms + 200) / 1000.0;
				endSeconds = "" + d;
			}
			args.add(endSeconds);
		}
		args.add(chapterFile.getAbsolutePath());

		ffresults = FFMPEG.run(task, args);

		// A non-zero exit becomes an IOException carrying the last stderr lines. processJob then
		// deletes the output.
		if (ffresults.result != 0) {
			log.error("** Error with split **\n" + ffresults.inspect());
			throw new IOException("Unable to create \"" + chapterFile.getName() + "\": " + lastErrorLines(ffresults.getErrorString()));
		}
		log.info("Created part:" + chapterFile.getAbsolutePath());


		// Development builds only. It probes the new file and logs chapter and duration
		// differences, and never fails the job.
		if (Version.isDev) {
			// chapter test.

			long duration = part.length_ms;

			// try to do a quick verification.

			JSONObject j = FFProbe.probe(chapterFile.getAbsolutePath());
			JSONArray arr = j.optJSONArray("chapters");
			Chapters probeChapters = FFProbeToBook.getChapters(arr);
			long probeDuration = FFProbeToBook.durationMilliseconds(j);

			String s = ChaptersUtils.instance.compareChapters(probeChapters, partChapters);

			// test 1: duration
			if (duration != probeDuration) {
				s += "requested duration: " + duration + " actual duration: " + probeDuration + " difference = "
						+ (duration - probeDuration) + "\n";
			}


			boolean err = Math.abs(duration - probeDuration) > 2000;

			if (probeChapters.size() != partChapters.size()) {

				String debug = "";
				debug = s + "\n";

				debug += "Split part has " + probeChapters.size() + " chapters and expected " + partChapters.size()
						+ " for part " + chapterFile.getAbsolutePath() + "\n";

				debug += "ffmpeg from: " + part.start_ms() + " to " + part.end_ms() + " duration " + part.length_ms
						+ " \n";

				debug += ChaptersUtils.instance.inspectHeaders() + "\n";
				String all = ChaptersUtils.instance.inspectTabs(originalChapters);
				if (all.length() > 200) all = all.substring(0, 200) + "...\n";
				debug += "All Chapters: \n" + all;

				debug += ChaptersUtils.instance.inspectHeaders() + "\n";
				debug += "Expected:\n" + ChaptersUtils.instance.inspectTabs(partChapters);
				debug += "Actual:\n" + ChaptersUtils.instance.inspectTabs(probeChapters);

				log.info(debug);
				System.currentTimeMillis();
			}


		}
		// Cancel is checked before the artwork step and again after it.
		task.throwCanceled();
		if (imageFile.exists()) {
			try {
				// A failure here is only logged; the split part is kept.
				AddArtwork.addCoverArt(chapterFile, imageFile);
			} catch (Throwable th) {
				log.error("Unable to add artwork file " + SplitAudio.toString(imageFile) + " to file "
						+ SplitAudio.toString(chapterFile));
				// this may be ok if the file we're splitting doesn't have a cover.
				// leaving as log.error so it shows up in log file.

			}
		}
		// metaFile deleted in finally block

		task.throwCanceled();

	}

	/**
	 * Only a ProgressTask can be cancelled. Any other task type trips the assertion.
	 */
	@Override
	public void quitJob() {

		// we can handle a simple cancel.
		if (task instanceof ProgressTask) {
			ProgressTask pt = (ProgressTask) task;
			pt.userCanceled();
		} else {
			assert (false);
		}

	}



	@Override
	public String toString() {
		return "SplitChapterJob " + partNum + " " + chapterFile.getName();
	}

}
