/*
 * Splits one audio file into separate per-chapter files in a destination directory, and can run as
 * a queued job. split() probes the source with FFProbe and builds a chapter list, either from the
 * file's and book's chapters or from fixed time chunks. It then creates one SplitChapterJob per
 * chapter and drains them through a JobQueue at the request's concurrency. The SplitResult made in
 * the constructor is shared with the request and gathers debug text, output files, warnings,
 * errors and the resulting book. Chapter lists are normalized so file names are non-empty, unique
 * and already in sorted order, because output naming and job order rely on that sort.
 */
package org.jallavex.convert;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.books.Chapter;
import org.jallavex.books.Chapters;
import org.jallavex.books.ChaptersUtils;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.filenaming.FilenameUtils;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.util.Platform;
import org.jallavex.util.Util;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobQueue;

/**
 * Core code for Splitting Audio Files By Chapter
 *
 */
public class SplitAudio implements IQueueJob {


    /**
     * Holds the caller's input and, once the constructor runs, points back to the result below so
     * the caller can read the outcome through the request.
     */
    final SplitRequest request;
    final SplitResult results;
    /**
     * Never null after construction, so split() can report progress and check for cancel without
     * null checks.
     */
    final IProgressTask progress;

    private static final Log log = LogFactory.getLog(SplitAudio.class);

    /**
     * Links the result to the request before any work starts, so the outcome stays reachable
     * through the request when the job runs via processJob(), which discards the return value.
     */
    public SplitAudio(SplitRequest r) {
        request = r;
        results = new SplitResult(r);
        request.splitResult = results;

        progress = r.progress != null ? r.progress : new NullProgressTask();

    }



    /**
     * Builds diagnostic text for log lines; for a missing file, java.io.File reports length 0 and
     * exists=false instead of throwing.
     */
    public static String toString(File f) {
        return "[file:" + f.getAbsolutePath() + " length=" + f.length() + " exists=" + f.exists() + "]";
    }

    // Static Helpers

    static int MAX_DIR_OR_FILENAME = 100;

    /**
     * Makes a chapter or book title usable as a file name, and on Windows also caps its length.
     */
    private static String cleanFileNameBase(String fileName) {

        fileName = FilenameUtils.cleanFileName(fileName);

        if (Platform.isWindows()) {
            // Windows complains if name is too long.
            int toRemove = fileName.length() - MAX_DIR_OR_FILENAME;
            // Names of 101 to 105 characters are left as they are. For a 120-character name,
            // toRemove is 20 and then 23, and where is 50. The result keeps characters 0 to 49,
            // adds "...", and keeps characters 73 to 119, giving 50 + 3 + 47 = 100 characters.
            if (toRemove > 5) {

                toRemove += 3; // for "..."
                int where = MAX_DIR_OR_FILENAME / 2;

                String n = fileName.substring(0, where) + "..." + fileName.substring(where + toRemove);
                int newLen = n.length();
                assert newLen == MAX_DIR_OR_FILENAME;

                fileName = n;
            }
        }

        return fileName;
    }




    /**
     * figure out intended chapters and do a sanity check.
     *
     * @param m4a
     * @throws Exception
     */
    public Chapters testChapters(File m4a) throws Exception {

        // Runs the same probe and normalization as a real split but writes nothing. It throws when
        // fewer than two chapters remain or when their file names are not unique and sorted.
        JSONObject json = FFProbe.probe(m4a.getAbsolutePath());
        Chapters c = getChapters(json);
        String err = validateChapters(c, FFProbe.getDuration(json)) ;

        if (c.size() < 2) throw new Exception("Not enough chapters");
        if (!areChapterFileNamesSorted(c)) throw new Exception("Not sorted");

        return c;
    }


    /**
     * Sanity check every chapter in book.
     * @param list
     * @param totalDuration
     * @return
     * @throws Exception
     */
    public String validateChapters(Chapters list, long totalDuration) throws Exception {

        // setNotes annotates each chapter against the total duration, and the distinct notes are
        // then collected. The method returns them joined with ", ", or an empty string when there
        // are none.
        ChaptersUtils.instance.setNotes(list, totalDuration);
        Set<String> set = ChaptersUtils.instance.getNotesSet(list);

        if (set.isEmpty()) return "";

        String out = "";
        for (String s : set) {
            if (!out.isEmpty()) out += ", ";
            out += s;
        }

        return out;
    }


    /**
     * Main Split Method!
     *
     */
    public SplitResult split() {

        // Steps run in this order: check the inputs, probe the source, plan one job per chapter,
        // run the jobs, then do the optional accounting and source deletion. Every failure is
        // reported through the returned SplitResult rather than thrown.
        File audioFile = request.audioFile;

        results.debug("split " + audioFile.getAbsolutePath() + "\n");

        if (!audioFile.exists())
            return results.error("Audio file not found:" + audioFile.getAbsolutePath());

        progress.setTask("Splitting " + request.audioFile, "");
        // Captured before splitting so that, after a successful split, the source file's FileEntry
        // can be found again for deletion.
        SortedFileEntryList sourceFiles = Audible.instance.getMediaFiles(request.book);

        try {

            results.fileNameBase = audioFile.getName();

            // These two flags control the cleanup in the finally block: chapter files are removed
            // only when jobs were queued (started) and the run did not reach success.
            boolean success = false;
            boolean started = false;
            if (request.destDir.isDirectory() == false) {
                // File.mkdir creates only the last directory level, so a missing parent directory
                // ends the split here with an error.
                boolean ok = request.destDir.mkdir();
                if (ok == false)
                    return results.error("unable to make new directory " + request.destDir.getAbsolutePath());

                fileAdded(request.destDir);
            }

            if (progress.wasCanceled()) {
                return results.skip("User canceled");
            }

            if (audioFile == null)
                return results.error("Audio file not set");

            if (!audioFile.exists()) {
                return results.error("Audio file not found:" + audioFile.getAbsolutePath());
            }

            if (!request.destDir.exists()) {
                return results.error("directory not found:" + request.destDir.getAbsolutePath());
            }

            String audioFileName = audioFile.getName();
            int lastDot = audioFileName.lastIndexOf('.');
            if (lastDot == -1) {
                return results.error("Invalid source audio file name (no ext) " + audioFile.getName());
            }

            // Replaces the provisional base with the cleaned name minus its extension; for example
            // "My Book.m4b" becomes the cleaned form of "My Book". Time-based chapter names are
            // built from this value, so it must be set before the chapters are built.
            results.fileNameBase = cleanFileNameBase(audioFileName.substring(0, lastDot));
            String musicFile = audioFile.getAbsolutePath();

            JSONObject json;
            List<SplitChapterJob> jobs = new ArrayList<SplitChapterJob>();

            try {
                json = FFProbe.probe(audioFile.getAbsolutePath());

                results.durationMS = FFProbe.getDuration(json);

                results.debug(json.toString(1));

                // A file without a chapters array is skipped, not treated as an error, and nothing
                // is queued.
                if (!json.has("chapters")) {
                    return results.skip("No chapters found");
                }


                // Chooses between time-based chunks and normalized real chapters, based on
                // request.splitByTime.
                Chapters parts = getChapters(results, json);

                // simple sanity check
                int len = parts.size();

                // A single chapter would just copy the whole book, so at least two parts are
                // required.
                if (len <= 1) return results.skip("2 or more chapters (parts) required");

                log.info("Splitting " + toString(audioFile) + " to " + request.destDir.getAbsolutePath() + " into " + parts.size() + " parts by chapter. ");

                String imageFileName = System.getProperty("oa_split_image_name");

                // The cover image lives once in the destination directory and every chapter job
                // uses it. An existing cover file is reused and is not extracted again.
                File imageFile = new File(request.destDir, request.coverName);

                // Failing to extract the cover is only printed; the split goes on without a new
                // image.
                try {


                    if (imageFile.exists() == false) {
                        FFMPEG.getAudioArtFile(audioFile.getAbsolutePath(), imageFile.getAbsolutePath());
                        if (imageFile.exists()) {
                            fileAdded(imageFile);
                        }
                    }
                } catch (Throwable th) {
                    th.printStackTrace();
                }


                int chapNum = 0;

                // Each chapter file keeps the source's extension in lower case, for example ".M4B"
                // becomes ".m4b".
                String ext = Util.getExtensionWithDot(audioFile).toLowerCase();

                // Chapters are visited flattened and in order, and chapNum counts from 1. Each job
                // gets that 1-based index into the same flattened order.
                for (Chapter chapter : parts.flatten()) {
                    chapNum++;

                    assert chapter.file_name.isEmpty() == false;

                    String fn = cleanFileNameBase(chapter.file_name) + ext;
                    progress.setSubTask("Splitting chapter " + chapNum + " of " + parts.size() + " " + chapter.getTitle());
                    results.debug("split " + chapNum);

                    File chapterFile = new File(request.destDir, fn);

                    if (Platform.isWindows()) {
                        // Windows complains if name is too long.
                        int fnlen = chapterFile.getAbsolutePath().length();
                        if (fnlen > 250) {
                            log.warn("Warning: Windows file path too long: " + fnlen + " chars for " + chapterFile.getAbsolutePath());
                        }
                    }

                    // listFiles returns null for a plain file. So only an existing non-empty
                    // directory with the chapter's name aborts the split, on the assumption that
                    // the book was split there before.
                    if (chapterFile.exists() == true) {
                        int count = 0;
                        File fi[] = chapterFile.listFiles();
                        if (fi != null)
                            count = fi.length;

                        if (count > 0)
                            throw new IOException("This book has probably already been split:" + chapterFile.getAbsolutePath() + " and contains " + count + " files (destination folder already exists)");
                    }


                    // Every job gets the full chapter list, the probe JSON and the shared cover,
                    // and uses chapNum to select its own part.
                    SplitChapterJob job = new SplitChapterJob(request.book, parts, chapNum, audioFile, chapterFile, imageFile, json, progress);

                    if (request.splitByTime) {
                        if (job.partChapters.size() != 1) {
                            log.error("Expected one chapter in split job, got " + job.partChapters.size() + " for "+request.book);
                        }
                    }

                    jobs.add(job);

                    // The planned chapter file is recorded before it exists, so the output list
                    // and book-file accounting already include it.
                    fileAdded(chapterFile);
                    // Throws when the user cancels. The outer catch then records this as an error,
                    // and because started is still false, no chapter files are deleted.
                    progress.throwCanceled();
                }

                // Only logs, or fails an assertion when assertions are enabled; it does not stop
                // the split.
                sanityCheckJobs(jobs);


                // Test mode stops after planning: the directory and cover may already exist, but
                // no chapter audio is produced and nothing is cleaned up.
                if (request.test) {
                    results.skip("test only");
                    return results;
                }

                // From this point a failure triggers removal of the planned chapter files in the
                // finally block.
                started = true;
                JobQueue<SplitChapterJob> jq = new JobQueue<SplitChapterJob>(request.concurrentJobs, jobs);

                jq.setDrainTaskString(Translate.instance.getString("CHAPTERS_REMAIN"));
                jq.drain(progress);

                results.evt.stop();

                // sanity check
                int errors = 0;
                // Job failures are read from each job's exception field after draining. One or
                // more failures turns the whole split into an error, which also deletes every
                // chapter file.
                for (SplitChapterJob j : jobs) {
                    if (j.exception != null) errors++;
                }

                if (errors > 0)
                    throw new IOException("Failed to split " + errors + " chapters");


                // Set before accounting and source deletion, so a failure in those later steps is
                // reported but does not remove the chapter files.
                success = true;
                log.info("Split book " + results + " " + results.evt.toString());

                // The new directory is registered and turned into a book only when accounting is
                // on. Source deletion is nested inside this branch, so deleteSource has no effect
                // without accountFiles.
                if (request.accountFiles) {
                    Audible.instance.bookFiles.fileAdded(request.destDir);
                    results.outBook = Audible.instance.takeDirectoryBook(request.destDir, request.book, progress);

                    if (request.deleteSource) {

                        // Looks up the source in the list captured before splitting. If it is not
                        // there, only an error is logged and the source file stays.
                        FileEntry fe = sourceFiles.get(request.audioFile);
                        if (fe != null) {
                            SortedFileEntryList files = new SortedFileEntryList(fe);
                            boolean ok = fe.delete();
                            assert (ok);
                            // The deleted entry is reported to the library in a single-entry list
                            // so the book's record drops that file.
                            Audible.instance.filesDeleted(request.book, files);
                        } else {
                            log.error("Unable to delete file!" + request.audioFile + " files: " + sourceFiles.inspect());
                        }
                    }
                }



            } catch (Throwable e) {

                // Catches Throwable, so cancellation, job failures and unexpected runtime errors
                // all end up in the result, with the stack trace added to the debug text.
                results.debug(ExceptionUtils.getStackTrace(e));
                log.error("failed to split " + results.debug, e);
                log.error(ExceptionUtils.getStackTrace(e));

                results.error(e);
            } finally {

                try {
                    // The debug text of the most recent split is written to a temp file on every
                    // outcome; a failure to write it is only logged.
                    File f = Directories.getTempFile("last_split.txt", Duration.ofMinutes(10));
                    FileUtils.writeStringToFile(f, results.debug.toString(), StandardCharsets.UTF_8);
                    log.info("Wrote split log to " + f.getAbsolutePath() + " for " + audioFile.getAbsolutePath());
                } catch (Throwable th) {
                    log.error("failed to write last split file", th);
                }

                if (!success && started) {
                    // Only the chapter files this run planned are deleted; the directory and the
                    // cover image are kept.
                    if (request.destDir != null && request.destDir.isDirectory()) {
                        try {
                            log.info("Deleting split directory after error: " + request.destDir);
                            // Removes the chapter files planned by this split but keeps the
                            // directory itself and other files already in it.
                            for (SplitChapterJob j : jobs) {
                                if (j.chapterFile.exists()) FileUtils.forceDelete(j.chapterFile);
                            }
                        } catch (IOException e) {
                            log.error("Error cleaning up split directory: " + request.destDir, e);
                        }


                        results.clean();
                    }
                }
            }
        } catch (Throwable th) {
            log.error("Split failed: " + results.debug, th);
            results.error("Unexpected error splitting book! Check log for details and (maybe?) send bug report");

        }
        return results;
    }

    /**
     * Every created file or directory goes into results.output, and is also reported to the
     * library's file tracking when accountFiles is set.
     */
    private void fileAdded(File f) {
        results.output.add(f);

        if (request.accountFiles)
            Audible.instance.bookFiles.fileAdded(f);
    }


    /**
     * In time mode, splitDuration must be at least 5 minutes. This also keeps the chunk divisors
     * used later from being zero. The method tries chunks aligned to chapter boundaries first and
     * uses fixed-length chunks when that returns null.
     */
    private Chapters getChapters(SplitResult results, JSONObject json) throws Exception {
        Chapters probeChapters = getChapters(json);
        Chapters out;

        if (request.splitByTime) {
            if (request.splitDuration.toMinutes() < 5) {
                throw new Exception("Split by time duration too low");
            }
            out = getChaptersByTimeNearestChapter(results, probeChapters);
            if (out != null) {
                return out;
            }
            return getChaptersByTime(results);
        }

        // For book, we need to get chapters with durations.
        log.info("File chapters: \n" + probeChapters.inspect());
        Chapters chapters;
        if (request.book != null) {

            // Book metadata chapters are normalized against the probed duration and then
            // reconciled with the file's own chapters by determineBestChapters.
            Chapters bookChapters = getChapters(request.book.getChapters(), results.durationMS);
            log.info("Book chapters: \n" + bookChapters.inspect());
            chapters = ChaptersUtils.instance.determineBestChapters(probeChapters, bookChapters, FFProbe.getDuration(json));
        } else {
            chapters = probeChapters;
        }

        results.debug(ChaptersUtils.instance.inspectHeaders() + "\n" + ChaptersUtils.instance.inspectTabs(chapters) + "\n");

        // Warnings do not stop the split; they are stored on the result for the caller to show.
        String warnings = validateChapters(chapters, results.durationMS);
        results.debug("warnings:" + warnings);

        results.warning = warnings;

        return chapters;
    }

    /**
     * Splits the book into chunks of fixed length.
     *
     * @param results
     * @return
     */
    private Chapters getChaptersByTime(SplitResult results) {
        // The chunk count rounds up. For a 65-minute book with 30-minute chunks: 65/30 = 2 with a
        // remainder of 5, so there are 3 chunks.
        long splitByTime = request.splitDuration.toMillis();
        long bookDuration = results.durationMS;
        int chapters = (int) (bookDuration / splitByTime);
        long remainder = bookDuration % splitByTime;

        if (remainder > 0) chapters += 1;

        Chapters out = new Chapters();

        long start = 0;
        String fn = results.fileNameBase;
        for (int x = 0; x < chapters; x++) {
            int num = (x + 1);
            String padded = SplitJoinUtils.pad(num, chapters);
            String name = padded + " " + fn;

            long tm = splitByTime;

            // if last chapter, set end to end of book.
            long over = start + tm - bookDuration;
            // Shortens only the final chunk. In the 65-minute example, the third chunk starts at
            // 60 with a length of 30, overshoots by 25, and becomes 5 minutes long.
            if (over > 0) tm -= over;   // trim off last chap

            Chapter c = new Chapter(name, start, tm);
            c.file_name = name;
            out.add(c);

            start += tm;
        }

        long checkTime = 0;
        for (Chapter c : out.chapters) {
            checkTime += c.length_ms;
        }
        // A mismatch in the total duration is logged and nothing more; the chunks are still
        // returned.
        if (checkTime != results.durationMS) {
            log.error("Split by time failed to match duration: " + results.durationMS + " vs " + checkTime);
        }

        return out;
    }

    // Nearest chapter to time chunks.
    private Chapters getChaptersByTimeNearestChapter(SplitResult results, Chapters probeChapters) {
        long splitByTime = request.splitDuration.toMillis();
        long bookDuration = results.durationMS;
        int max_chapters = (int) (bookDuration / splitByTime);
        long remainder = bookDuration % splitByTime;

        if (remainder > 0) max_chapters += 1;

        String fn = results.fileNameBase;

        List<Chapter> inputChapters = probeChapters.flatten();
        Chapters out = new Chapters();

        long pos = 0;
        // The loop ends because every step advances pos: determineNextLength returns a positive
        // length, and the trim below leaves exactly bookDuration - pos, which is positive.
        while (pos < bookDuration) {
            long length = determineNextLength(pos, inputChapters, splitByTime);

            // if last chapter, don't go over end of book.
            long overage = (pos + length) - bookDuration;
            if (overage > 0) length -= overage;   // trim off last chapter if too long.

            int num = out.size() + 1;
            String padded = SplitJoinUtils.pad(num, max_chapters);
            String name = padded + " " + fn;

            Chapter c = new Chapter(name, pos, length);
            c.file_name = name;
            out.add(c);
            pos += length;
        }

        long checkTime = 0;
        for (Chapter c : out.chapters) {
            checkTime += c.length_ms;
        }
        if (checkTime != results.durationMS) {
            String info = "Source Chapters:\n" + ChaptersUtils.instance.inspect(inputChapters);
            info += "Output Chapters:\n" + ChaptersUtils.instance.inspect(out);
            log.error("Split by time failed to match duration: " + results.durationMS + " vs " + checkTime + "\n" + info);

        }

        if (!areChapterFileNamesSorted(out)) {
            log.info("Chapters are not already sorted alphabetically, adding numeric prefix.");
            out = makeChaptersAlphabetical(out);
        }


        return out;
    }

    /**
     * Skips chapters that start before pos, then adds up the following chapters while the total
     * stays strictly below max_ms. Example with a 60-minute limit and chapters of 20, 25 and 30
     * minutes from 0: 20, then 45, then 75 ≥ 60 stops, so it returns 45. If the first candidate
     * alone reaches the limit, or no chapter starts at or after pos, it returns max_ms.
     */
    private long determineNextLength(long pos, List<Chapter> chaps, long max_ms) {
        long out = 0;

        for (Chapter c : chaps) {
            if (c.start_ms() < pos)
                continue;

            long len = out + c.length_ms;
            if (len < max_ms) {
                out = len;
            } else {
                if (out == 0) out = max_ms;
                break;
            }
        }

        if (out == 0) out = max_ms;
        return out;
    }

    /**
     * Compares each job's file name with the previous one using String.compareTo, which is
     * case-sensitive and ordered by character code, as Collections.sort is in
     * areChapterFileNamesSorted.
     */
    private void sanityCheckJobs(List<SplitChapterJob> jobs) {
        String fn = "";
        for (SplitChapterJob job : jobs) {
            if (!fn.isEmpty()) {
                int i = fn.compareTo(job.chapterFile.getName());
                if (i > 0) {
                    log.warn("Chapter files are not in order: " + fn + " " + job.chapterFile.getName());
                    assert (false);
                }
            }
            fn = job.chapterFile.getName();
        }
    }

    /**
     * For handling chapters named "Chapter 1", "Chapter 2", etc.
     * Add a zero prefix to the number.
     *
     * @param in
     * @return
     */
    public Chapters checkStandardChapterNameFormat(Chapters in) {
        Chapters newList = new Chapters();

        for (int x = 1; x <= in.size(); x++) {
            Chapter c = in.get(x - 1);

            String s = getNumericInTitle(c.file_name);
            // For example, "Part 2 Chapter 3" yields "" and "Intro" yields "", so either name
            // stops the padding right away.
            if (!s.equals("" + x)) return in;

            // Now, chapter names are numbers from one up.   Add a zero prefix.
            String padded = SplitJoinUtils.pad(x, in.size());
            Chapter n = new Chapter(c.getTitle(), c.start_offset_ms, c.length_ms);
            n.notes = c.notes;
            n.file_name = c.file_name.replace(s, padded);
            newList.add(n);
        }

        if (areChapterFileNamesSorted(newList)) {
            log.info("Standard Chapter Titles detected. Adding numeric padding to each chapter.");
            return newList;
        }
        return in;
    }

    /**
     * Returns false for an empty name or a duplicate name, otherwise checks that the list order
     * equals natural String order. An empty list counts as sorted.
     */
    private boolean areChapterFileNamesSorted(Chapters list) {
        HashSet<String> set = new HashSet<String>(list.size());
        ArrayList<String> names = new ArrayList<>();

        for (Chapter c : list.flatten()) {
            String title = c.file_name;
            if (title.isEmpty()) return false;
            if (set.contains(title)) return false; // We need unique names for chapters or bad things will happen.
            set.add(title);
            names.add(title);
        }

        ArrayList<String> sorted = new ArrayList<String>();
        sorted.addAll(names);

        Collections.sort(sorted);

        boolean eq = names.equals(sorted);
        return eq;
    }

    static HashSet<String> ignoreTags = new HashSet<String>();

    static {
        ignoreTags.add("TLEN"); // book length?
        ignoreTags.add("track"); // 0/0
    }

    public Chapters getChapters(JSONObject json) {
        // org.json's getJSONArray throws when "chapters" is missing; split() checks for that key
        // before calling this.
        Chapters list = FFProbeToBook.getChapters(json.getJSONArray("chapters"));
        long totalDuration = FFProbe.getDuration(json);

        return getChapters(list, totalDuration);
    }

    /**
     * An untitled chapter becomes "Chapter N", where N is its 1-based position after empty
     * chapters are removed. The title is then cleaned for use as a file name.
     */
    private String getChapterTitle(Chapter chapter, int chapNum) {
        String title = chapter.getTitle();
        if (title.isEmpty()) {
            title = "Chapter " + chapNum;
        }

        title = cleanFileNameBase(title);
        return title;
    }

    /**
     * Returns valid chapters for a file.
     * - Unique names
     * - No gaps.
     * - Names cleaned so they can be used as file names.
     * - sorted alphabetically.
     *
     */
    public Chapters getChapters(Chapters orig, long totalDuration_ms) {
        Chapters out = new Chapters();
        String debug = "totalDuration=" + totalDuration_ms + "\n";

        // A null or empty input yields an empty Chapters object, and none of the logging below
        // runs.
        if (orig != null && !orig.isEmpty()) {

            // Zero- and negative-length chapters are dropped first, so the index lookups for the
            // next chapter refer to the filtered list.
            Chapters chapters = removeEmptyChapters(orig);
            List<Chapter> list = chapters.flatten();

            long pos = 0;
            int zIndex = 0;

            int len = list.size();

            for (Chapter chapter : chapters.flatten()) {
                debug += "In: " + chapter.inspect() + " z=" + zIndex + " ";

                String chapterFileName = getChapterTitle(chapter, zIndex + 1);

                long length = chapter.length_ms;
                long start = chapter.start_offset_ms;
                String note = "";

                // Fill in any gap before the next chapter by extending this one.
                if (zIndex < len - 1) {
                    // A forward gap lengthens the current chapter: one starting at 0 with length
                    // 1000 and a next chapter at 1200 gives a gap of 200, so the length becomes
                    // 1200. An overlap (negative gap) is only logged and the length is left as it
                    // was.
                    Chapter next = chapters.get(zIndex + 1);
                    long nextStart = length + start;
                    long gap = next.start_offset_ms - nextStart;

                    if (gap != 0) {
                        debug += " gap betwetween chapters of " + gap + " ms";
                    }
                    if (gap > 0) {
                        debug += "Extended chapter by " + gap + " ms";
                        length += gap;
                        note = "Extended chapter by " + gap + " ms";
                        debug += note;
                    } else if (gap < 0) {
                        log.warn("Chapter " + chapter.getTitle() + " ends after next chapter " + next.getTitle() + " starts.\n" + ChaptersUtils.instance.inspectTabs(chapter) + "\n" + ChaptersUtils.instance.inspectTabs(next));
                    }
                }

                debug += " start=" + start + " " + pos;
                // pos is the running total of output lengths, compared with each chapter's own
                // start to detect holes or overlaps in coverage.
                if (start > pos) {
                    // Gap in coverage.
                    long missingLen = start - pos;
                    assert (false);
                } else if (start < pos) {
                    // Chapter overlaps previous chapter.
                    log.warn("Chapter " + chapterFileName + " starts before previous chapter ends.  ");
                }

                if (totalDuration_ms > 0 && pos > totalDuration_ms) {
                    // Chapter extends past end of book.
                    log.warn("Chapter  " + chapterFileName + " extends past end of book.  Truncating.");
                }

                // Let's override the file_name in the chapter object, with our normalized version.

                Chapter c = new Chapter(chapter.getTitle(), start, length);
                c.file_name = chapterFileName;
                c.notes = note;
                out.add(c);
                pos += c.length_ms;

                debug += "\nout:" + c.inspect() + "\n";

                zIndex += 1;
            }

            if (Version.isProd == false)
                log.info("\n" + debug);

            // Unsorted or duplicate names are fixed here, because the chapter jobs and the sanity
            // check both expect file names in ascending order.
            if (areChapterFileNamesSorted(out) == false) {
                log.info("Chapters are not already sorted alphabetically, adding numeric prefix.");
                out = makeChaptersAlphabetical(out);
            }

            ChaptersUtils.instance.setNotes(out, totalDuration_ms);

            // compareChapters describes how the output differs from the input. An empty answer
            // means normalization changed nothing.
            String info = ChaptersUtils.instance.compareChapters(orig, out);

            if (info.isEmpty()) {
                log.info("Input chapters match output chapters");
            } else {
                String sep = "; ";
                if (Version.isDev) sep = "\n";
                String details = "Chapters modified for splitting: \n";
                details += "Input : " + ChaptersUtils.instance.inspectHeaders() + "\n" + ChaptersUtils.instance.inspectTabs(orig) + "\n";
                details += "Output:" + ChaptersUtils.instance.inspectHeaders() + "\n" + ChaptersUtils.instance.inspectTabs(out) + "\n";

                details += "Changes: " + info;
                log.info(details);
            }

        }

        return out;
    }


    /**
     * Walks the top-level chapters only and keeps those with a positive length, logging each one
     * it skips.
     */
    private Chapters removeEmptyChapters(Chapters in) {
        Chapters out = new Chapters();
        for (Chapter chapter : in.chapters) {
            if (chapter.length_ms <= 0) {
                log.warn("Skipping empty chapter: " + chapter);
                continue;
            }
            out.add(chapter);
        }
        return out;
    }


    // Return the series of digits in the title, or empty if there is more than one series.
    String getNumericInTitle(String s) {
        boolean done = false;
        String out = "";
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) {
                if (done) return "";
                out += c;
            } else {
                if (!out.isEmpty()) {
                    done = true;
                }
            }
        }

        return out;
    }


    /**
     * Chapters should be unique and alphabetical
     * - Split by time
     * - Handle chapters with same name, etc.
     *
     * @param in
     * @return
     */
    public Chapters makeChaptersAlphabetical(Chapters in) {
        // First tries the lighter fix of padding "Chapter N" style numbers, and adds a numeric
        // prefix to every name only if that does not produce sorted names.
        if (in.size() == 0) return in;

        in = checkStandardChapterNameFormat(in);
        if (!areChapterFileNamesSorted(in)) in = addNumericPrefix(in);

        assert (areChapterFileNamesSorted(in));

        return in;
    }

    /**
     * Sets file_name on the incoming Chapter objects themselves, adding a padded 1-based number
     * and a space, so the input list's chapters change as well.
     */
    private Chapters addNumericPrefix(Chapters in) {
        Chapters out = new Chapters();

        int x = 0;
        for (Chapter c : in.flatten()) {

            x++;
            String num = SplitJoinUtils.pad(x, in.size());
            c.file_name = num + " " + c.file_name;
            out.add(c);

        }
        return out;
    }

    /**
     * Entry point when run from a job queue. The result is not returned here, but it remains
     * available through request.splitResult.
     */
    @Override
    public void processJob() throws Exception {
        log.info("Starting split job");
        SplitResult r = split();
        log.info("Finished split job");
    }
}
