/*
 * A ThreadedQueue of books that builds a TranscribeRequest for each book from the files matching
 * its playable media type and the configured formats, validates it, and turns it into a
 * TranscribeJob. addAll filters books through canAdd, then moves loose books into their own
 * directory before queueing them. When a job completes, its existing output files are registered
 * with the library, the transcript window is opened, and a concurrency fallback is written to the
 * prefs. When a job fails, the books still queued are canceled and an error dialog is shown once
 * per run.
 */
package org.jallavex.transcribe;

import org.jallavex.subtitle.Format;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.dialogs.TranscriptWindow;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.library.BookMover;
import org.jallavex.library.SortedFileEntryList;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobProgress;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * Transcribes one book at a time.
 */
public class TranscribeQueue extends ThreadedQueue<Book> {
    private static final Log log = LogFactory.getLog(TranscribeQueue.class);

    public TranscribeQueue() {
        super(1);
        setDrainTaskString(Translate.instance.getString("DRAIN_TRANSCRIPTIONS"));
    }

    /**
     * Without the GUI a fresh default object is returned, so changes made to it (as in
     * chaptersReduced) are not kept.
     */
    static TranscribePrefs prefs() {
        if (AudibleGUI.instance != null && AudibleGUI.instance.prefs != null)
            return AudibleGUI.instance.prefs.transcribe;
        return new TranscribePrefs();
    }

    /** The request for an explicit audio file. */
    public TranscribeRequest createRequest(Book b, File inFile, Format format) {
        // Uses the given file directly, with none of the playable-file selection of the book
        // overload.
        return new TranscribeRequest(b, inFile, format);
    }

    /**
     * The request for a whole book: every media file of the same type as the
     * playable file, and every configured format. Null when the book has no
     * readable audio.
     */
    public TranscribeRequest createRequest(Book b) {
        if (b == null || Audible.instance == null) return null;

        FileEntry best = Audible.instance.getPlayableFile(b);
        if (best == null || best.isDir()) return null;

        // AAX audio is not transcribed.
        if (best.getFileType() == FileType.AAX) return null;

        List<File> inputs = new ArrayList<>();
        // Example: a book in several mp3 parts gives every mp3 part as an input. Directories and
        // files of other types are skipped.
        for (FileEntry fe : Audible.instance.getMediaFiles(b)) {
            if (fe.isDir()) continue;
            if (fe.getFileType() == best.getFileType()) inputs.add(fe);
        }
        // Falls back to the playable file when no media entry matched its type.
        if (inputs.isEmpty()) inputs.add(best);

        TranscribePrefs p = prefs();
        List<Format> formats = new ArrayList<>();
        for (String name : p.getFormats()) formats.add(Format.fromName(name));

        return new TranscribeRequest(b, inputs, formats);
    }

    /**
     * Returns the first reason found: cheap checks, then in a job, then already queued, then
     * request validation.
     */
    public String canTranscribe(Book b) {
        if (b == null) return "no book";
        if (Audible.instance == null) return "library not available";
        if (inJob(b)) return "already being transcribed";
        if (contains(b)) return "already waiting to be transcribed";

        TranscribeRequest r = createRequest(b);
        return validate(r);
    }

    /** Empty when the request can be transcribed, otherwise the reason it cannot. */
    String validate(TranscribeRequest r) {
        if (r == null) return "no audio file to transcribe";
        if (r.book == null) return "no book";

        Audible library = Audible.instance;
        if (library == null) return "library not available";

        // Every input must be a file the library knows.
        for (File in : r.inputFiles) {
            if (!library.containsFile(in)) return "no input file for source";
        }

        // Without overwrite, the book is refused only when every input has every format; one
        // missing output lets it through. Example: 2 parts × 2 formats with 3 outputs present is
        // accepted.
        if (!prefs().overwrite) {
            SortedFileEntryList files = library.getMediaFiles(r.book);
            boolean allPresent = true;
            for (File in : r.inputFiles) {
                for (Format f : r.formats) {
                    if (!files.containsFile(r.outputFor(in, f))) {
                        allPresent = false;
                        break;
                    }
                }
                if (!allPresent) break;
            }
            if (allPresent) return "a transcript already exists";
        }
        return "";
    }

    @Override
    public IQueueJob createJob(Book b) {
        // Validates again when the job is created, since the library or prefs may have changed
        // since the book was queued.
        TranscribeRequest request = createRequest(b);
        String err = validate(request);
        if (!err.isEmpty()) {
            log.error("TranscribeQueue.createJob: " + err + " for " + b);
            return null;
        }

        TranscribeJob c = new TranscribeJob(request, prefs());
        c.setProgress(new JobProgress<>(this, c, b));
        return c;
    }

    @Override
    public Collection<Book> addAll(Collection<Book> items) {
        List<Book> accepted = new ArrayList<>();
        // Refused books are dropped without a message; only accepted books are moved and handed to
        // the base queue.
        for (Book b : items)
            if (canAdd(b).isEmpty()) accepted.add(b);
        // Move books into their own directory before any transcript is written.
        for (Book b : accepted) keepTranscriptsWithBook(b);
        return super.addAll(accepted);
    }

    /**
     * Moves a book whose audio sits loose in the library root into its own
     * directory, so its transcripts are written beside it. A failure is
     * logged and the book is transcribed in place.
     */
    static void keepTranscriptsWithBook(Book b) {
        Audible library = Audible.instance;
        // Podcasts are left where they are.
        if (library == null || b == null || b.isPodcast()) return;

        FileEntry audio = library.getPlayableFile(b);
        if (audio == null || audio.isDir()) return;
        FileEntry parent = audio.getParentEntry();
        // Acts only when the playable file sits directly in the library root.
        if (parent == null || !parent.isRoot()) return;

        try {
            BookMover.MovePlan plan = BookMover.moveToOwnDirectory(library, b);
            // A null or no-op plan means nothing moved, so no save is needed.
            if (plan == null || plan.isNoop()) return;
            log.info("Transcribe: moved " + b + " into its own directory " + plan.newFilename);

            // Save the library after the move.
            try {
                // Guarded separately, so a failed save is not logged as a failed move.
                library.save(new NullProgressTask());
            } catch (Throwable th) {
                log.error("Transcribe: could not save the library after moving " + b, th);
            }
        } catch (Throwable th) {
            log.error("Transcribe: could not give " + b + " its own directory, transcribing in place", th);
        }
    }

    @Override
    public String canAdd(Book b) {
        // Checks base queue rules first, then transcription rules, then model presence, and
        // returns the first failure.
        String err = super.canAdd(b);
        if (!err.isEmpty()) return err;

        err = canTranscribe(b);
        if (!err.isEmpty()) return err;

        if (Models.getModelFile(prefs()) == null) return "no speech model is installed";
        return "";
    }

    @Override
    public String toString() {
        return "TranscribeQueue";
    }

    @Override
    public void jobCompleted(ThreadedQueue<Book> queue, IQueueJob job, Book o) {
        // The base handling runs before the outputs are registered.
        super.jobCompleted(queue, job, o);
        if (job instanceof TranscribeJob tj && Audible.instance != null) {
            for (File part : tj.completedParts()) {
                for (File out : tj.request.outputsFor(part)) {
                    // Skips outputs that were not written, e.g. a format whose output file does
                    // not exist.
                    if (!out.exists()) continue;
                    FileEntry fe = Audible.instance.fileAdded(o, out);
                    if (Version.isDev && fe != null
                            && fe.getFileType() != FileType.TRANSCRIPT)
                        log.error("expected a TRANSCRIPT file type for " + fe.inspect());
                }
            }
            showTranscript(tj, o);
            // A positive value is the concurrency the job started with before falling back.
            if (tj.reducedConcurrencyFrom() > 0) chaptersReduced(tj.reducedConcurrencyFrom());
        }
    }

    /**
     * Falls back to one chapter at a time, saves the prefs in the GUI, and
     * warns the user once per run.
     */
    private static final AtomicBoolean reducedReported = new AtomicBoolean(false);

    /**
     * The pref is set to 1 at once on the calling thread. Saving happens on the UI thread on every
     * call, but the warning appears only for the first call in this process.
     */
    void chaptersReduced(int from) {
        prefs().concurrentChapters = 1;
        if (AudibleGUI.instance == null) return;
        SWTAsync.run(() -> {
            AudibleGUI.instance.savePrefs();
            if (!reducedReported.compareAndSet(false, true)) return;
            String body = String.format(
                    Translate.instance.getTranslation("TRANSCRIBE_CHAPTERS_REDUCED",
                            "Transcribing %d chapters at once failed on this computer, most likely because it ran out of memory. "
                                    + "The chapters were transcribed one at a time instead, and \"Chapters transcribed at once\" is now 1.\n\n"
                                    + "Optimize for Speed in the Transcribe preferences finds a value that works."),
                    from);
            MessageBoxFactory.showWarning(null,
                    Translate.instance.getTranslation("TRANSCRIBE_CHAPTERS_REDUCED_TITLE",
                            "Transcription setting changed"),
                    body);
        });
    }

    /**
     * Static, so at most one error dialog appears per process run.
     */
    private static final AtomicBoolean errorReported = new AtomicBoolean(false);

    @Override
    public void jobError(ThreadedQueue<Book> queue, IQueueJob job, Book item, Throwable th) {
        super.jobError(queue, job, item, th);
        // Canceled jobs and a quit queue neither cancel the rest nor show a dialog.
        if (th instanceof TaskCanceledException || wasQuit()) return;

        // After a failure, cancel the remaining queued books.
        final int canceled = queueSize();
        // Counted before cancelAll, so the log and the dialog report how many books were dropped.
        if (canceled > 0) {
            log.error("Transcription of " + item + " failed, canceling " + canceled + " queued transcription" + (canceled == 1 ? "" : "s"));
            cancelAll("transcription of " + item + " failed");
        }

        // Without the GUI, the queued books are still canceled but no dialog is shown.
        if (AudibleGUI.instance == null) return;
        String body = Translate.instance.getTranslation("TRANSCRIBE_FAILED_BODY", "Unable to transcribe this book.") + "\n\n" + item;
        if (canceled > 0)
            body += "\n" + Translate.instance.format("TRANSCRIBE_FAILED_CANCELED", canceled);

        // The error dialog is shown only once per run.
        if (errorReported.compareAndSet(false, true)) {
            // body may be reassigned above, so it is copied into a variable the lambda can
            // capture.
            String msg = body;
            SWTAsync.run(() -> MessageBoxFactory.showError(null, Translate.instance.getTranslation("TRANSCRIBE_FAILED_TITLE", "Transcription failed"), msg, th));
        } else {
            log.error("Transcription failed for " + item + " (not reporting again this run)", th);
        }
    }

    /** Opens the transcript window for the book once a part has been transcribed. */
    void showTranscript(TranscribeJob job, Book b) {
        // Opens on the UI thread, and only when at least one part completed.
        if (AudibleGUI.instance == null || job.completedParts().isEmpty()) return;
        SWTAsync.run(() -> TranscriptWindow.open(b));
    }
}
