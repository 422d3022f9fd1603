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
import org.jallavex.bookfiles.DirectoryType;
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

public class SplitAudio implements IQueueJob

/**
 * Break a book up into chapters. Each chapter is output along with the cover image.
 */

{
    final SplitRequest request;
    final SplitResult results;
    final IProgressTask progress;
    private static final Log log = LogFactory.getLog(SplitAudio.class);
    static int MAX_DIR_OR_FILENAME = 100; // windows is 250 chars, but lets put some restrictions.
    public static int MIN_SPLIT_MINUTES = 5;
    /**
     * 30,000 ms = 30 s. Tails shorter than this are merged into the previous part.
     */
    public static long MIN_PART_MS = 30_000;
    // A Yoto playlist track is 1 hour / 100 MB max, so any chapter larger than this must be
    // subdivided when splitting into the Yoto profile.
    public static final long YOTO_MAX_PART_MS = 3_600_000L;         // 1 hour
    public static final long YOTO_MAX_PART_BYTES = 104_857_600L;    // 100 MiB
    private static final int ASSUMED_VBR_KBPS = 256;

    /**
     * Links the result back onto the request. progress is never null, because a NullProgressTask
     * stands in when none is given.
     */
    public SplitAudio(SplitRequest request) {
        this.request = request;
        results = new SplitResult(request);
        this.request.splitResult = results;
        progress = request.progress != null ? request.progress : new NullProgressTask();
    }

    public static String toString(File f) {
        return "[file:" + f.getAbsolutePath() + " length=" + f.length() + " exists=" + f.exists() + "]";
    }

    /**
     * Windows only. Example with MAX_DIR_OR_FILENAME 100 and a 120-char name: i = 20, which
     * becomes 23; the result is the first 50 chars + "..." + the last 47 chars = exactly 100.
     * Names of 101 to 105 chars are left as they are.
     */
    private static String cleanFileNameBase(String fileName) {
        fileName = FilenameUtils.cleanFileName(fileName);
        if (Platform.isWindows()) {
            int i = fileName.length() - MAX_DIR_OR_FILENAME;
            if (i > 5) {
                i += 3;
                int where = MAX_DIR_OR_FILENAME / 2;
                String n = fileName.substring(0, where) + "..." + fileName.substring(where + i);
                int newLen = n.length();
                assert newLen == MAX_DIR_OR_FILENAME;
                fileName = n;
            }
        }
        return fileName;
    }


    /**
     * Throws when fewer than two chapters result or when their file names would not list in order.
     */
    public Chapters testChapters(File audioFile) throws Exception {

        JSONObject json = FFProbe.probe(audioFile.getAbsolutePath());
        Chapters chapters = getChapters(json);

        validateChapters(chapters, FFProbe.getDuration(json));
        if (chapters.size() < 2) throw new Exception("Not enough chapters");
        if (!areChapterFileNamesSorted(chapters)) throw new Exception("Not sorted");
        return chapters;
    }

    /**
     * setNotes writes notes onto the chapters. The return value is the distinct notes joined with
     * ", ", or "" when there are none.
     */
    public String validateChapters(Chapters chapters, long bookDuration) throws Exception {
        ChaptersUtils.instance.setNotes(chapters, bookDuration);
        Set<String> set = ChaptersUtils.instance.getNotesSet(chapters);
        if (set.isEmpty()) return "";

        String out = "";
        for (String note : set) {
            if (!out.isEmpty()) out += ", ";
            out += note;
        }
        return out;

    }

    public SplitResult split() {
        File audioFile = request.audioFile;
        results.debug("split " + audioFile.getAbsolutePath() + "\n");
        if (!audioFile.exists())
            return results.error("Audio file not found:" + audioFile.getAbsolutePath());

        progress.setTask("Splitting " + request.audioFile, "");
        SortedFileEntryList sourceFiles = Audible.instance.getMediaFiles(request.book); // for later deletion.
        // track if we made the dest dir ourselves so a failure can clean it up.
        boolean createdDestDir = false;
        boolean success = false;

        boolean yoto = isYoto();
        // A recursive delete on failure happens only when this run created the directory. A
        // directory that already existed is removed only if it ends up empty.
        try {
            results.fileNameBase = audioFile.getName();

            boolean useImageFile = false;
            boolean started = false; // track whether any disk output began.

            if (!request.destDir.isDirectory()) {
                // mkdir creates only the last path element, so the parent of destDir must already
                // exist.
                boolean ok = request.destDir.mkdir();
                if (!ok)
                    return results.error("unable to make new directory " + request.destDir.getAbsolutePath());
                fileAdded(request.destDir);
                createdDestDir = true;
            }

            if (progress.wasCanceled())
                return results.skip("User canceled");

            if (audioFile == null)
                return results.error("Audio file not set");

            if (!audioFile.exists())
                return results.error("Audio file not found:" + audioFile.getAbsolutePath());

            if (!request.destDir.exists())
                return results.error("directory not found:" + request.destDir.getAbsolutePath());


            String audioFileName = audioFile.getName();
            int lastDot = audioFileName.lastIndexOf('.');
            if (lastDot == -1)
                return results.error("Invalid source audio file name (no ext) " + audioFile.getName());

            results.fileNameBase = cleanFileNameBase(audioFileName.substring(0, lastDot));

            String tmpFileName = audioFile.getAbsolutePath();
            List<SplitChapterJob> jobs = new ArrayList<>();

            try {
                JSONObject json = FFProbe.probe(audioFile.getAbsolutePath());
                results.durationMS = FFProbe.getDuration(json); // length in milliseconds
                results.debug(json.toString(1));

                // A file with no chapters array is reported as skipped, not as an error.
                if (!json.has("chapters")) {
                    return results.skip("Unable to split \"" + audioFile.getName() + "\": the file has no chapter information.");
                }

                Chapters parts = getChapters(results, json);

                int len = parts.size();
                // Yoto always subdivides chapters to fit the per-track limit, so a true
                // single-chapter book can still produce several tracks. Only require 2+
                // chapters for the normal audiobook profile.
                int minParts = yoto ? 1 : 2;
                // A single chapter is enough for Yoto because the length cap may still divide it
                // into several tracks.
                if (len < minParts) {
                    return results.skip("Unable to split \"" + audioFile.getName() + "\": it would make " + len + (len == 1 ? " part. " : " parts. ")
                            + (minParts == 1 ? "At least 1 part is required." : "At least 2 parts are required."));
                }

                log.info("Splitting " + toString(audioFile) + " to " + request.destDir.getAbsolutePath() + " into " + parts.size() + " parts by chapter. ");

                String tag = System.getProperty("oa_split_image_name");
                // For Yoto the cover goes to a temp file (kept one hour) and is not registered as
                // output, so it never lands in destDir. Otherwise the cover is written into
                // destDir under request.coverName and is registered.
                File imageFile = yoto
                        ? Directories.getTempFile("yoto_" + results.fileNameBase + ".jpg", Duration.ofHours(1))
                        : new File(request.destDir, request.coverName);

                // Failing to extract the cover art does not stop the split. The chapters are still
                // produced, just without a cover.
                try {
                    if (!imageFile.exists()) {

                        FFMPEG.getAudioArtFile(audioFile.getAbsolutePath(), imageFile.getAbsolutePath());
                        if (imageFile.exists() && !yoto) {
                            fileAdded(imageFile);
                        }
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                    // swallow copy errors.
                }

                // Yoto output is always .mp3 because those chapters are encoded with
                // getMp3Quality(). Other profiles keep the source extension, lowercased.
                String ext = yoto ? ".mp3" : Util.getExtensionWithDot(audioFile).toLowerCase();
                int chapNum = 0;

                for (Chapter chapter : parts.flatten()) {
                    chapNum++;

                    assert (!chapter.file_name.isEmpty());
                    String fn = cleanFileNameBase(chapter.file_name) + ext;
                    progress.setSubTask("Splitting chapter " + chapNum + " of " + parts.size() + " " + chapter.getTitle());
                    results.debug("split " + chapNum);
                    File chapterFile = new File(request.destDir, fn);

                    if (Platform.isWindows()) {
                        int fnlen = chapterFile.getAbsolutePath().length();
                        if (fnlen > 250) {
                            String msg = "Warning: Windows file path too long: " + fnlen + " chars for " + chapterFile.getAbsolutePath();
                            log.warn(msg);
                        }
                    }

                    if (chapterFile.exists()) {
                        int count = 0;
                        File[] existing = chapterFile.listFiles();
                        if (existing != null) count = existing.length;
                        if (count > 0) {
                            throw new IOException("This book has probably already been split:" + chapterFile.getAbsolutePath() + " and contains " + count + " files (destination folder already exists)");
                        }
                    }

                    SplitChapterJob job = new SplitChapterJob(request.book, parts, chapNum, audioFile, chapterFile, imageFile, json, progress,
                            yoto ? getMp3Quality() : null);
                    // Time-based splits are expected to give each job exactly one chapter.
                    if (request.splitByTime && job.partChapters.size() != 1) {
                        // listFiles returns null for a plain file, so only a non-empty directory
                        // at this path stops the split; an existing file with this name is not
                        // rejected here.
                        log.error("Expected one chapter in split job, got " + job.partChapters.size() + " for " + request.book);
                    }
                    jobs.add(job);

                    // Each chapter file is registered before any audio is written, so failure
                    // cleanup and library accounting both know about it.
                    fileAdded(chapterFile);

                    // A cancel while jobs are being built throws into the catch below, which
                    // records the error.
                    progress.throwCanceled();
                }

                sanityCheckJobs(jobs);

                // Test mode returns after planning the chapters and before any chapter audio is
                // written.
                if (request.test) {
                    results.skip("test only");
                    return results;
                }

                started = true; // chapter files are about to be written.
                // Jobs run with request.concurrentJobs in parallel. Failures are read from each
                // job's exception only after the queue has drained.
                JobQueue<SplitChapterJob> jq = new JobQueue<>(request.concurrentJobs, jobs);
                jq.setDrainTaskString(Translate.instance.getString("CHAPTERS_REMAIN"));
                jq.drain(progress);
                results.evt.stop();

                // Fail the whole split if any chapter job recorded an exception.
                int errors = 0;
                for (SplitChapterJob j : jobs)
                    if (j.exception != null) errors++;
                if (errors > 0) {
                    // Throwing here lands in the catch below, so success stays false and the
                    // destination cleanup runs.
                    throw new IOException(splitFailedMessage(jobs, errors));
                }
                // Mark success immediately: the split artifacts are complete and valid.
                // Any failure past this point (display refresh, source-file deletion)
                // must NOT delete a finished split.
                success = true;
                log.info("Split book " + results + " " + results.evt.toString());

                if (request.accountFiles) {
                    results.outBook = Audible.instance.takeDirectoryBook(request.destDir, request.book, progress);
                    DirectoryType dt = results.outBook.getDirectoryType();
                    assert (dt == DirectoryType.audiobook);
                    FileEntry destFE = Audible.instance.fileAdded(results.outBook, request.destDir);

                    SortedFileEntryList children = destFE.getChildren();
                    assert (children.size() > 1);
                    // make sure we have the book set FIRST so files don't get detected as another book.
                    for (FileEntry c : children) {
                        if (!Audible.instance.bookFiles.containsFile(c)) {
                            log.warn("Expected to contain " + c);
                            Audible.instance.fileAdded(results.outBook, c);
                        }
                    }

                    if (request.deleteSource) {
                        // Only a source file that was already in the library before the split
                        // started can be deleted here.
                        FileEntry fe = sourceFiles.get(request.audioFile);
                        if (fe != null) {
                            SortedFileEntryList files = new SortedFileEntryList(fe);
                            // the source file was already taken into the library (it is in sourceFiles),
                            // so deleting here is the library accounting working as intended, not an orphan.
                            boolean ok = fe.delete();
                            assert ok;
                            Audible.instance.filesDeleted(request.book, files);
                        } else {
                            log.error("Unable to delete file!" + request.audioFile + " files: " + sourceFiles.inspect());
                        }
                    }
                }
            } catch (Throwable e) {
                results.debug(org.apache.commons.lang3.exception.ExceptionUtils.getStackTrace(e));

                log.error("failed to split " + results.debug, e);

                log.error(ExceptionUtils.getStackTrace(e));
                results.error(e);
            } finally {
                try {
                    File f = Directories.getTempFile("last_split.txt", Duration.ofMinutes(10));
                    FileUtils.writeStringToFile(f, results.debug.toString(), StandardCharsets.UTF_8);
                    log.info("Wrote split log to " + f.getAbsolutePath() + " for " + audioFile.getAbsolutePath());
                } catch (Throwable err) {
                    log.error("failed to write last split file", err);
                }
            }

        } catch (Throwable t) {
            log.error("Split failed: " + results.debug, t);
            results.error("Unexpected error splitting book! Check log for details and (maybe?) send bug report");
        } finally {
            // A failed split must not leave a partial destination directory behind.
            // Only remove it recursively if we created it ourselves; a pre-existing
            // user directory is only removed when it is left empty.
            if (!success && !results.success()) {
                removeDestDir(createdDestDir);
            }
        }

        return results;
    }

    /** Delete the (partial) destination directory after a failed split.
     *  If we created it, it is removed recursively. If it pre-existed, it is
     *  only removed when it is empty after our output is cleaned up. */
    private void removeDestDir(boolean createdDestDir) {
        File dir = request.destDir;
        if (dir == null || !dir.isDirectory()) return;
        try {
            if (createdDestDir) {
                log.info("Deleting split directory after failure: " + dir.getAbsolutePath());
                FileUtils.deleteDirectory(dir);
            } else {
                // drop our bookkeeping for whatever we wrote, then remove the dir only if empty.
                results.clean();
                String[] left = dir.list();
                // dir.list() returns null on an I/O error, and in that case the directory is left
                // alone.
                if (left != null && left.length == 0) {
                    log.info("Deleting empty split directory after failure: " + dir.getAbsolutePath());
                    if (!dir.delete()) {
                        log.warn("Unable to delete empty split directory: " + dir.getAbsolutePath());
                    }
                }
            }
        } catch (Throwable e) {
            log.error("Unable to remove split directory: " + dir.getAbsolutePath(), e);
        }
    }

    /** Build a single concise warning when one or more chapter jobs failed. */
    private String splitFailedMessage(List<SplitChapterJob> jobs, int errors) {
        String msg = "Unable to split \"" + request.audioFile.getName() + "\": "
                + errors + " of " + jobs.size() + " parts failed.";
        // Include the message of the first failed job, if it has one.
        for (SplitChapterJob j : jobs) {
            if (j.exception == null) continue;
            String m = j.exception.getMessage();
            if (m != null && !m.isEmpty()) {
                msg += " " + m;
            }
            break;
        }
        return msg;
    }

    private void fileAdded(File f) {
        results.output.add(f);
        // Files are added to the library only when the request asks for accounting. The local
        // output list always records them.
        if (request.accountFiles)
            Audible.instance.bookFiles.fileAdded(f);
    }

    boolean isYoto() {
        return request.mode == SplitMode.YOTO;
    }

    /** MP3 quality for Yoto output; falls back to the global convert default. */
    IQuality getMp3Quality() {
        // The request's own quality wins. Otherwise the global convert default is used.
        if (request.mp3Quality != null) return request.mp3Quality;  // SplitRequest has its own mp3Quality field
        return org.jallavex.convert.ConvertRequest.defaultQuality;
    }

    /**
     * Per-file duration cap (ms) the Yoto profile must not exceed, derived from the
     * 100 MB file-size limit and the encode quality's bitrate, never more than 1h.
     * For VBR we assume 256kbps.
     */
    long yotoMaxPartMS() {
        IQuality quality = getMp3Quality();
        int kbps = (quality != null && !quality.isVBR())
                ? quality.getValue()
                : ASSUMED_VBR_KBPS;
        // This guard keeps the division below from dividing by zero when a quality reports no
        // usable bitrate.
        if (kbps <= 0) kbps = ASSUMED_VBR_KBPS;
        // kbps is bits per ms, so bytes per ms = kbps / 8 and maxMS = maxBytes * 8 / kbps
        long msForMaxBytes = YOTO_MAX_PART_BYTES * 8 / kbps;
        return Math.min(YOTO_MAX_PART_MS, msForMaxBytes);
    }

    /**
     * Cap every chapter's length to maxMS, subdividing longer ones into smaller parts
     * (file names get a padded part number suffix like " (01)"). No-op if maxMS <= 0 or nothing exceeds it.
     * Applied only to the Yoto profile.
     */
    Chapters capChapterLengths(Chapters in, long maxMS) {
        if (maxMS <= 0) return in;
        boolean any = false;
        for (Chapter c : in.flatten()) if (c.length_ms > maxMS) { any = true; break; }
        if (!any) return in;

        Chapters out = new Chapters();
        for (Chapter c : in.flatten()) {
            if (c.length_ms <= maxMS) {
                out.add(c);
                continue;
            }
            // Example: a 10,000,001 ms chapter with maxMS 3,600,000 gives ceil = 3 parts of
            // 3,333,333 ms each. The last part takes the leftover, here 3,333,335 ms, so the
            // sub-parts are contiguous and sum exactly to the chapter length.
            int subParts = (int) ((c.length_ms + maxMS - 1) / maxMS); // ceil
            long each = c.length_ms / subParts;
            long start = c.start_offset_ms;
            for (int n = 1; n <= subParts; n++) {
                long len = (n == subParts) ? (c.start_offset_ms + c.length_ms - start) : each;
                Chapter sub = new Chapter(c.getTitle() + " (" + n + " of " + subParts + ")", start, len);
                sub.file_name = c.file_name + " (" + SplitJoinUtils.pad(n, subParts) + ")";
                sub.notes = c.notes;
                out.add(sub);
                start += len;
            }
            log.info("Yoto: chapter " + c.getTitle() + " is " + c.length_ms + "ms, divided into " + subParts + " parts.");
        }
        // keep names sorted/unique like the rest of the split path
        if (!areChapterFileNamesSorted(out)) out = makeChaptersAlphabetical(out);
        return out;
    }


    private Chapters getChapters(SplitResult results, JSONObject json) throws Exception {
        Chapters probeChapters = getChapters(json);

        if (request.splitByTime) {
            // Rejecting durations under MIN_SPLIT_MINUTES also keeps the division by splitByTime
            // in both time-based routines from dividing by zero.
            if (request.splitDuration.toMinutes() < MIN_SPLIT_MINUTES)
                throw new Exception("Split by time duration too low");

            // Time-based parts return here, before the book-chapter merge, the Yoto length cap and
            // the chapter warnings.
            Chapters out = getChaptersByTimeNearestChapter(results, probeChapters);
            if (out != null) return out;
            out = getChaptersByTime(results);
            return out;
        } else {
            log.info("File chapters: \n" + probeChapters.inspect());
        }
        Chapters chapters;
        if (request.book != null) {
            Chapters bookChapters = getChapters(request.book.getChapters(), results.durationMS);
            log.info("Book chapters: \n" + bookChapters.inspect());
            chapters = ChaptersUtils.instance.determineBestChapters(probeChapters, bookChapters, FFProbe.getDuration(json));
        } else
            chapters = probeChapters;

        results.debug(ChaptersUtils.instance.inspectHeaders() + "\n" + ChaptersUtils.instance.inspectTabs(chapters) + "\n");
        // The cap runs after determineBestChapters so that it applies to the final chapter list.
        if (isYoto())
            chapters = capChapterLengths(chapters, yotoMaxPartMS());
        String warnings = validateChapters(chapters, results.durationMS);
        results.debug("warnings:" + warnings);
        results.warning = warnings;
        return chapters;
    }

    private Chapters getChaptersByTime(SplitResult results) {
        long splitByTime = request.splitDuration.toMillis();
        long bookDuration = results.durationMS;
        // Example with a 60 min split: a 125 min book gives 2 full parts plus a 5 min remainder.
        // That is at least MIN_PART_MS, so there are 3 parts of 60, 60 and 5 min. A 20 s remainder
        // instead stays in the last part, giving 60 and 60 min 20 s. A book shorter than one split
        // gives chapters == 0 and becomes a single part.
        int chapters = (int) (bookDuration / splitByTime);
        long remainder = bookDuration % splitByTime;

        if (remainder > 0 && (chapters == 0 || remainder >= MIN_PART_MS)) {
            // if remainder is too small, just extend last chapter.
            chapters++;
        }
        Chapters out = new Chapters();
        long start = 0;

        String fn = results.fileNameBase;

        for (int x = 0; x < chapters; x++) {
            int num = x + 1;
            String padded = SplitJoinUtils.pad(num, chapters);
            String name = padded + " " + fn; // pad the numbers so they always appear in the same order.
            long tm = splitByTime;
            // The last part takes everything left, so the part lengths always sum to bookDuration.
            if (num == chapters)
                tm = bookDuration - start;
            Chapter c = new Chapter(name, start, tm);
            c.file_name = name;
            out.add(c);
            start += tm;
        }
        long checkTime = 0;
        for (Chapter c : out.chapters)
            checkTime += c.length_ms;
        if (checkTime != results.durationMS)
            log.error("Split by time failed to match duration: " + results.durationMS + " vs " + checkTime);
        return out;

    }

    private Chapters getChaptersByTimeNearestChapter(SplitResult results, Chapters probeChapters) {
        long splitByTime = request.splitDuration.toMillis();
        long bookDuration = results.durationMS;

        int max_chapters = (int) (bookDuration / splitByTime);
        long remainder = bookDuration % splitByTime;

        if (remainder > 0) max_chapters++;
        // need to compute offsets and lengths...

        // starting at the beginning of the book, for each chapter we want we will scan forward adding chapter lengths.
        // once we are over the desired duration, we either use that chapter, or not.
        // a tiny tail at the end of the book is appended to the last part.
        String fn = results.fileNameBase;

        List<Chapter> inputChapters = probeChapters.flatten();
        Chapters out = new Chapters();

        long pos = 0;
        // Each pass consumes at least one millisecond because determineNextLength never returns 0.
        // The loop therefore ends, and the parts cover 0..bookDuration without gaps.
        while (pos < bookDuration) {
            long length = determineNextLength(pos, inputChapters, splitByTime);
            long overage = pos + length - bookDuration;
            if (overage > 0) {
                length -= overage; // truncate.
            }

            long tail = bookDuration - (pos + length);
            // Example with MIN_PART_MS 30,000: if only 20 s of the book would remain after this
            // part, those 20 s are added to this part instead of becoming their own file.
            if (tail > 0 && tail < MIN_PART_MS) {
                // if it's tiny, just append it.
                length += tail;
            }

            int num = out.size() + 1;
            // max_chapters only sets the pad width. Parts cut at chapter boundaries can be shorter
            // than splitByTime, so there may be more parts than max_chapters. In that case the
            // names may not sort, which the check below handles.
            String padded = SplitJoinUtils.pad(num, max_chapters);
            String name = padded + " " + fn;

            Chapter c = new Chapter(name, pos, length);
            c.file_name = name;
            out.add(c);
            pos += length;
        }

        long checkTime = 0;
        for (Chapter c : out.chapters)
            checkTime += c.length_ms;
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
     * Sums whole chapters that start at or after pos while the total stays below max_ms. Example
     * with max 60 min and chapters of 20, 25 and 30 min: 20 + 25 = 45 < 60, adding 30 reaches 75,
     * so the part is 45 min. If the very first chapter alone reaches max_ms, the part is cut to
     * exactly max_ms. The result is never 0, so the caller's loop always advances.
     */
    private long determineNextLength(long pos, List<Chapter> chaps, long max_ms) {
        long out = 0;
        for (Chapter c : chaps) {
            if (c.start_ms() < pos) continue;

            long len = out + c.length_ms;
            if (len < max_ms) {
                out = len;
            } else {
                // will go past goal by adding this chapter...
                if (out == 0)
                    out = max_ms;
                break;
            }
        }
        if (out == 0) out = max_ms;
        return out;

    }

    /**
     * Warns when job file names are not ascending. The assert only fires when assertions are
     * enabled.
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
     * If the input chapters are named in a standard format, we should preserve the names so they are
     * listed in the correct order.  For small numbers of chapters, we can get away with just sorting and assume the order will be preserved. But
     * for higher numbers of chapters, we need to pad them.
     * <p>
     * We might be in the standard case that we know the chapter numbers and know the order, we just need to append padding so they are sorted.
     *
     * @return chapter names for which we are sure to have the padded names apply in the original order
     */
    public Chapters checkStandardChapterNameFormat(Chapters in) {
        Chapters newList = new Chapters();

        // Every chapter must carry exactly its 1-based position as its only number. Otherwise the
        // input is returned unchanged.
        for (int x = 1; x <= in.size(); x++) {
            Chapter c = in.get(x - 1);

            String s = getNumericInTitle(c.file_name);

            if (!s.equals("" + x))
                return in;

            String padded = SplitJoinUtils.pad(x, in.size());
            Chapter n = new Chapter(c.getTitle(), c.start_offset_ms, c.length_ms);
            n.notes = c.notes;
            n.file_name = c.file_name.replace(s, padded);
            newList.add(n);
        }
        // newList holds padded copies, so in is left unchanged. It is returned only if its names
        // already sort in order.
        if (areChapterFileNamesSorted(newList)) {
            log.info("Standard Chapter Titles detected. Adding numeric padding to each chapter.");
            return newList;

        }
        return in;
    }

    /**
     * Returns false on any empty or duplicate file name. Otherwise it compares against plain
     * String ordering, which is case-sensitive and character by character, so "Chapter 10" sorts
     * before "Chapter 2".
     */
    private boolean areChapterFileNamesSorted(Chapters list) {
        HashSet<String> set = new HashSet<>(list.size());
        ArrayList<String> names = new ArrayList<>();
        for (Chapter c : list.flatten()) {
            String title = c.file_name;
            if (title.isEmpty()) return false;
            if (set.contains(title)) {
                // duplicate name
                return false;
            }
            set.add(title);
            names.add(title);
        }


        ArrayList<String> sorted = new ArrayList<>();
        sorted.addAll(names);
        Collections.sort(sorted); // happens in place

        boolean eq = names.equals(sorted);
        return eq;
    }


    public Chapters getChapters(JSONObject json) {
        Chapters list = FFProbeToBook.getChapters(json.getJSONArray("chapters"));
        long totalDuration = FFProbe.getDuration(json);
        return getChapters(list, totalDuration);
    }

    private String getChapterTitle(Chapter chapter, int chapNum) {
        String title = chapter.getTitle();
        if (title.isEmpty()) title = "Chapter " + chapNum;
        title = cleanFileNameBase(title);
        return title;
    }


    public Chapters getChapters(Chapters orig, long totalDuration_ms) {
        Chapters out = new Chapters();
        String debug;
        debug = "totalDuration=" + totalDuration_ms + "\n";

        if (orig != null && !orig.isEmpty()) {
            // Chapters with length_ms <= 0 are dropped before positions and gap checks are
            // computed.
            Chapters chapters = removeEmptyChapters(orig);
            List<Chapter> list = chapters.flatten();
            long pos = 0;
            int zIndex = 0;
            int len = list.size();

            for (Chapter chapter : chapters.flatten()) {
                debug += "In: " + chapter.inspect() + " z=" + zIndex + " ";

                // The "Chapter n" fallback numbers by position after empty chapters were removed.
                String chapterFileName = getChapterTitle(chapter, zIndex + 1); // if a chapter doesn't have a title, call it "Chapter $n"
                long length = chapter.length_ms;
                long start = chapter.start_offset_ms;
                String note = "";

                // check if gap between chapters.
                if (zIndex < len - 1) { // if we are NOT on the last chapter, check if there is a time gap...
                    Chapter next = chapters.get(zIndex + 1);
                    long nextStart = length + start;
                    long gap = next.start_offset_ms - nextStart;
                    // note: if there is a gap, then we MAY be missing audio that should be recorded.
                    if (gap != 0) {
                        debug += " gap betwetween chapters of " + gap + " ms";
                    }
                    // A positive gap is folded into this chapter so the audio between chapters is
                    // not dropped. A negative gap (overlap) is only logged and the chapter keeps
                    // its length.
                    if (gap > 0) {
                        debug += "Extended chapter by " + (gap) + " ms";
                        length += gap;
                        note = "Extended chapter by " + gap + " ms";

                        debug += note;

                    } else if (gap < 0) {
                        // Something's wrong -- the chapter ends after the next chapter starts.
                        log.warn("Chapter " + chapter.getTitle() + " ends after next chapter " + next.getTitle() + " starts.\n" + ChaptersUtils.instance.inspectTabs(chapter) + "\n" + ChaptersUtils.instance.inspectTabs(next));
                    }
                }

                debug += " start=" + start + " " + pos;
                if (start > pos) {
                    // there is something before this chapter that was unaccounted for.
                    long missingLen = start - pos;

                    assert (false);
                } else if (start < pos) {
                    log.warn("Chapter " + chapterFileName + " starts before previous chapter ends.  ");
                }
                if (totalDuration_ms > 0 && pos > totalDuration_ms)
                    log.warn("Chapter  " + chapterFileName + " extends past end of book.  Truncating.");


                Chapter c = new Chapter(chapter.getTitle(), start, length);
                c.file_name = chapterFileName;
                c.notes = note;
                out.add(c);
                pos += c.length_ms;
                debug += "\n" + "out:" + c.inspect() + "\n";

                zIndex++;
            }
            if (!Version.isProd) {
                log.info("\n" + debug);
            }

            if (!areChapterFileNamesSorted(out)) {
                log.info("Chapters are not already sorted alphabetically, adding numeric prefix.");
                out = makeChaptersAlphabetical(out);
            }

            ChaptersUtils.instance.setNotes(out, totalDuration_ms);
            String info = ChaptersUtils.instance.compareChapters(orig, out);

            if (info.isEmpty())
                log.info("Input chapters match output chapters");
            else {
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

    private Chapters removeEmptyChapters(Chapters in) {
        Chapters out = new Chapters();
        for (Chapter chapter : in.chapters) {
            if (chapter.length_ms <= 0) {
                log.warn("Skipping empty chapter: " + chapter);

            } else out.add(chapter);
        }

        return out;

    }

    /**
     * Returns the single run of digits in s. It returns "" when there are no digits or when a
     * second run appears. Examples: "Chapter 12" gives "12"; "Part 1 Chapter 3" gives "".
     */
    String getNumericInTitle(String s) {
        boolean done = false;
        String out = "";
        for (char c : s.toCharArray()) {
            if (Character.isDigit(c)) {
                if (done) return "";
                out += c;
            } else if (!out.isEmpty()) {
                done = true;
            }
        }
        return out;
    }

    public Chapters makeChaptersAlphabetical(Chapters in) {
        // An empty list is returned as is, so the sorted assert below never sees zero chapters.
        if (in.size() == 0)
            return in; // empty chapters list

        in = checkStandardChapterNameFormat(in);

        if (!areChapterFileNamesSorted(in))
            in = addNumericPrefix(in);

        assert (areChapterFileNamesSorted(in));

        return in;
    }


    /**
     * This modifies file_name on the caller's Chapter objects in place. Each prefix is padded
     * against the total count, so the numbers keep their order when sorted as text.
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

    static HashSet<String> ignoreTags = new HashSet<>();

    static {
        ignoreTags.add("TLEN");
        ignoreTags.add("track");
    }

    @Override
    public void processJob() throws Exception {

        log.info("Starting split job");
        split();
        log.info("Finished split job");

    }
}
