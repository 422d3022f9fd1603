package org.jallavex.transcribe;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.books.Chapter;
import org.jallavex.convert.FFProbe;
import org.jallavex.convert.FFProbeToBook;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.IQueueListener;
import org.jallavex.util.queues.JobQueue;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * Splits one audio file into separately transcribable spans.
 *
 * When the file carries two or more chapter tags, each span runs from its tag to the next one
 * (the first from the file start, the last to the file's duration). Otherwise one span covers the
 * whole file.
 */
public final class ChapterPlan {

    private static final Log log = LogFactory.getLog(ChapterPlan.class);

    /** No chapter may exceed this, which is 30 hours. */
    public static final long MAX_CHAPTER_MS = 30L * 60 * 60 * 1000;

    /**
     * One chapter span. Times are milliseconds from the start of the file.
     */
    public static final class Span {
        public final int index;
        public final String title;
        /** start of the audio fed to whisper */
        public final long startMs;
        public final long durationMs;

        Span(int index, String title, long startMs, long durationMs) {
            this.index = index;
            this.title = title == null ? "" : title;
            this.startMs = startMs;
            this.durationMs = durationMs;
        }

        public long endMs() {
            return startMs + durationMs;
        }

        @Override
        public String toString() {
            return "chapter " + (index + 1) + " \"" + title + "\" [" + hms(startMs) + " + " + hms(durationMs) + "]";
        }
    }

    private ChapterPlan() {
    }

    /**
     * Plans the spans for one already-probed file: its embedded chapters when there are two or
     * more, otherwise one span over the whole file.
     */
    public static List<Span> plan(JSONObject probe) {
        long duration = FFProbe.getDuration(probe);
        if (duration <= 0) {
            // fall back to the container duration (seconds, float)
            JSONObject fmt = probe.optJSONObject("format");
            if (fmt != null) {
                // A missing or non-numeric "duration" gives 0, so the duration stays 0. Example:
                // 3725.5 s becomes 3725500 ms.
                duration = Math.round(fmt.optDouble("duration", 0) * 1000);
            }
        }

        JSONArray arr = probe.optJSONArray("chapters");
        List<Chapter> chapters = arr == null ? Collections.emptyList() : FFProbeToBook.getChapters(arr).flatten();
        // A negative duration is passed on as 0, which the planner treats as unknown.
        return plan(chapters, Math.max(0, duration));
    }

    /** Package static so it can be driven from test fixtures without an ffprobe. */
    static List<Span> plan(List<Chapter> chapters, long durationMs) {
        // The list is copied so the caller's chapters are not reordered by the sort.
        List<Chapter> sorted = new ArrayList<>(chapters);
        // Sorting by start lets each span end at the next tag even when tags arrive out of order.
        sorted.sort(Comparator.comparingLong(Chapter::start_ms));

        List<Span> out = new ArrayList<>();
        // A single chapter tag is ignored; the file then gets one whole-file span.
        if (sorted.size() > 1) {
            for (int i = 0; i < sorted.size(); i++) {
                Chapter c = sorted.get(i);
                // the first chapter always runs from the start of the file
                long start = i == 0 ? 0 : Math.max(0, c.start_ms());
                long end;
                if (i + 1 < sorted.size()) {
                    // end at the next tag rather than trusting this chapter's own end_ms
                    end = sorted.get(i + 1).start_ms();
                } else {
                    // With an unknown duration (0), the last chapter's own end_ms is the only end
                    // available.
                    end = durationMs > 0 ? durationMs : c.end_ms();
                }
                // Tags reaching past the end of the file are cut at the file's duration.
                if (durationMs > 0 && end > durationMs) {
                    end = durationMs;
                }
                long dur = end - start;
                // Duplicate start times and tags at or past the end give zero or negative length
                // and are dropped.
                if (dur <= 0) {
                    log.info("Skipping empty " + c);
                    continue;
                }
                // The index is taken from out.size(), so spans stay numbered 0, 1, 2… without gaps
                // after skips.
                out.add(new Span(out.size(), c.getTitle(), start, dur));
            }
        }
        if (out.isEmpty()) {
            // no usable chapter tags: one span over the whole file
            out.add(new Span(0, "", 0, durationMs));
        }
        return out;
    }

    public static long totalMs(List<Span> spans) {
        long total = 0;
        for (Span s : spans) {
            // A negative duration adds nothing to the total.
            total += Math.max(0, s.durationMs);
        }
        return total;
    }

    /**
     * Fails on any span over the supported ceiling, with a message the user can act on.
     */
    public static void validate(List<Span> spans) throws Exception {
        for (Span s : spans) {
            // The limit is exclusive of equality, so exactly 30 hours passes.
            if (s.durationMs > MAX_CHAPTER_MS) {
                throw new Exception(tooLongMessage(s));
            }
        }
    }

    static String tooLongMessage(Span s) {
        String fmt = Translate.instance.getTranslation("TRANSCRIBE_CHAPTER_TOO_LONG",
                "Chapter %d \"%s\" is %s long. Transcription supports chapters up to %d hours.");
        // The index is shown one-based, and MAX_CHAPTER_MS / 3600000 gives 30.
        return String.format(fmt, s.index + 1, s.title, hms(s.durationMs), (long) (MAX_CHAPTER_MS / 3600_000));
    }

    // ---- thread / queue policy ----------------------------------------------------------------

    /** whisper threads handed to each chapter worker, from the total budget and the queue width. */
    public static int threadsPerChapter(TranscribePrefs p, int concurrent) {
        // An explicit thread count applies to every chapter, whatever the concurrency.
        if (p.threads > 0) {
            return p.threads;
        }
        // The total budget is shared, e.g. 8 threads over 3 chapters gives 2 each, never fewer
        // than 1.
        return Math.max(1, p.getThreads() / Math.max(1, concurrent));
    }

    /** How many whisper processes fit in half of the physical memory, capped at 16. */
    public static int memoryLimit(File model) {
        try {
            OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
            // Without a model file or the com.sun bean the memory cannot be measured, so the cap
            // is used.
            if (model == null || !(os instanceof com.sun.management.OperatingSystemMXBean sun)) {
                return 16;
            }
            // footprint estimate: model size * 1.5 + 600 MB
            long each = (long) (model.length() * 1.5) + 600L * 1024 * 1024;
            // Example: a 500 MiB model needs 1350 MiB each; 16 GiB / 2 / 1350 MiB gives 6.
            return (int) Math.max(1, Math.min(16, sun.getTotalMemorySize() / 2 / each));
        } catch (Throwable e) {
            // Any failure reading the memory size falls back to the cap.
            return 16;
        }
    }

    /** e.g. 4:02:17 */
    public static String hms(long ms) {
        // Negative input reads as 0 and hours do not wrap, e.g. 14537000 ms gives 4:02:17.
        long sec = Math.max(0, ms) / 1000;
        return String.format("%d:%02d:%02d", sec / 3600, (sec % 3600) / 60, sec % 60);
    }

    /**
     * Drains the chapter jobs on {@code queue} and blocks until they all settle. A chapter that
     * fails with anything but a cancel stops the remaining chapters; {@code canceled} is polled
     * as the progress task's cancel state.
     */
    public static void run(JobQueue<IQueueJob> queue, BooleanSupplier canceled) {
        // The listener is added before drain so even the first failure is seen.
        queue.addListener(new IQueueListener<IQueueJob>() {

            @Override
            public void jobError(ThreadedQueue<IQueueJob> q, IQueueJob job, IQueueJob o, Throwable th) {
                if (th instanceof TaskCanceledException) {
                    // a canceled chapter is not a failure
                    return;
                }
                log.warn("Stopping the remaining chapters: " + job + " failed");
                // One real failure ends the whole run: the queue quits and the waiting chapters
                // are canceled.
                stop(q);
            }
        });
        queue.drain(new NullProgressTask() {

            @Override
            public boolean wasCanceled() {
                return canceled.getAsBoolean();
            }
        });
    }

    /**
     * A queue running at most {@code concurrency} (at least one) of the given jobs at once.
     */
    public static JobQueue<IQueueJob> queue(int concurrency, List<? extends IQueueJob> jobs) {
        // the queue gets its own copy of the list
        return new JobQueue<>(Math.max(1, concurrency), new ArrayList<>(jobs));
    }

    /**
     * Stops {@code queue} and cancels the jobs still on it.
     */
    public static void stop(ThreadedQueue<?> queue) {
        queue.quit();
        queue.cancelAll("stopped");
    }
}
