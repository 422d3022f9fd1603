/*
 * Measures how many chapter transcriptions to run at once. optimize first times one job alone on
 * at most the first minute of audio, and uses that speed to size a clip. It then tries each level
 * from 1 upward, running level × rounds copies of the clip through the ChapterPlan queue via time,
 * which records wall time in a Level. The sweep stops at the clamped maximum, at the memory limit,
 * on a failure, on cancel, or after patience levels that bring no new best throughput. report
 * turns the collected Levels into a text table and fills a Result with the suggested level and its
 * speedup.
 */
package org.jallavex.transcribe;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Directories;
import org.jallavex.convert.FFProbe;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobQueue;

/**
 * Timing sweep for how many chapters to transcribe at once.
 *
 * Each timing run builds spans over the audio and runs them through the
 * ChapterPlan queue. All progress goes to the IProgressTask passed in.
 */
public class TranscribeOptimize {
    private static final Log log = LogFactory.getLog(TranscribeOptimize.class);

    /**
     * Sweep settings. optimize clamps max to 1..16 and rounds to at least 1; the other fields are
     * used as given.
     */
    public static class Options {
        public int max = 16;
        public int rounds = 2;          // waves per level: each level runs at once * rounds jobs
        /**
         * Number of levels in a row that may fail to beat the best throughput before the sweep
         * stops; 0 or less turns this stop off.
         */
        public int patience = 2;
        public int clipSeconds = 0;     // 0 = size the clip so one job alone takes ~targetSeconds
        /**
         * Read only when clipSeconds is 0.
         */
        public int targetSeconds = 8;
        public int threads = 0;         // 0 = use ChapterPlan.threadsPerChapter
    }

    /** Runs optimize and returns the result as text. */
    public static String run(TranscribePrefs p, IProgressTask task, Options o) throws Exception {
        // Flattens the Result through toString, so an error message or the cancel note comes
        // before the table.
        return optimize(p, task, o).toString();
    }

    public static String run(File audio, TranscribePrefs p, IProgressTask task, Options o) throws Exception {
        return optimize(audio, p, task, o).toString();
    }

    /** The timing result, so the GUI can apply the suggested value without parsing the report. */
    public static class Result {
        /**
         * Errors are not thrown; each early exit sets error and leaves suggested at 0.
         */
        public String report = "";
        public String error = "";
        public int suggested;          // 0 = no suggestion
        public double speedup = 1.0;   // of the suggestion versus 1 at once
        public boolean canceled;

        @Override
        public String toString() {
            // An error comes first, followed by the report after a blank line when there is one.
            // Canceled is only prefixed when there is no error.
            if (!error.isEmpty()) return error + (report.isEmpty() ? "" : "\n\n" + report);
            return (canceled ? "Canceled.\n\n" : "") + report;
        }
    }

    /** Time against the welcome audiobook. */
    public static Result optimize(TranscribePrefs p, IProgressTask task, Options o) throws Exception {
        // A null file yields a Result holding only the error, and no timing is run.
        File audio = Directories.getWelcomeAudiobook();
        if (audio == null) {
            Result r = new Result();
            r.error = "The Welcome audiobook was not found.";
            return r;
        }
        return optimize(audio, p, task, o);
    }

    /**
     * The checks run in a fixed order (model, then duration, then warm-up), so each Result carries
     * at most one cause of failure.
     */
    public static Result optimize(File audio, TranscribePrefs p, IProgressTask task, Options o) throws Exception {
        Result result = new Result();

        File model = Models.getModelFile(p);
        if (model == null) {
            result.error = "No speech model is installed. Download one in Preferences.";
            return result;
        }

        long fileMs = FFProbe.getDuration(audio);
        if (fileMs <= 0) {
            result.error = "Unable to read the duration of " + audio.getAbsolutePath();
            return result;
        }

        // Hard cap regardless of options, e.g. max 40 gives 16 and max 0 gives 1.
        int max = Math.max(1, Math.min(16, o.max));
        int rounds = Math.max(1, o.rounds);
        // No level above this count is ever run.
        int memoryMax = ChapterPlan.memoryLimit(model);

        // First: how fast is one job alone? From that the clip is sized so a
        // single job takes about targetSeconds.
        long warmClip = Math.min(fileMs, 60000);
        task.setTask("Timing one chapter alone", audio.getName());
        // A single job at concurrency 1. Its wall time sizes the clip and fills the "one job
        // alone" report line.
        Level warm = time(audio, model, p, task, 1, 1, warmClip, o.threads);
        // Cancel is checked before the error, so a canceled warm-up returns canceled with no error
        // text and no report.
        if (task.wasCanceled()) {
            result.canceled = true;
            return result;
        }
        if (!warm.error.isEmpty()) {
            result.error = "Transcription failed: " + warm.error;
            return result;
        }

        long clipMs;
        if (o.clipSeconds > 0) {
            clipMs = Math.min(fileMs, o.clipSeconds * 1000L);
        } else {
            // Math.max guards against a zero wall time. Example: 60000 ms of audio in 3000 ms
            // gives 20, and with targetSeconds 8 the clip becomes 160000 ms.
            double perSecond = (double) warmClip / Math.max(1, warm.wallMs);   // audio ms per real ms
            clipMs = (long) (perSecond * o.targetSeconds * 1000);
            // Clamps the clip between min(30 s, file) and the file length. Example: a warm-up at
            // 1x gives 8000 ms, which is raised to 30000; a 120000 ms file caps 160000 at 120000.
            clipMs = Math.max(Math.min(30000, fileMs), Math.min(fileMs, clipMs));
        }

        // results grows in level order, which report relies on to pick the lowest qualifying
        // level. stopped defaults to the max reason, and slower counts non-improving levels in a
        // row.
        List<Level> results = new ArrayList<>();
        String stopped = "reached the maximum of " + max;
        double best = 0;
        int slower = 0;

        for (int c = 1; c <= max; c++) {
            // Checked before running, so the level that would exceed memory is never timed.
            if (c > memoryMax) {
                stopped = "memory: " + c + " copies of " + model.getName() + " would not fit comfortably";
                break;
            }
            // Example: c=3 with rounds=2 gives 6 jobs, i.e. two full waves of three.
            int jobs = c * rounds;
            task.setTask("Timing " + c + " chapter" + (c == 1 ? "" : "s") + " at once",
                    jobs + " jobs of " + ChapterPlan.hms(clipMs));
            Level l = time(audio, model, p, task, c, jobs, clipMs, o.threads);
            // The canceled level is not added, and the finished levels are still reported.
            if (task.wasCanceled()) {
                result.canceled = true;
                report(result, audio, model, p, results, clipMs, warm, warmClip, "canceled");
                return result;
            }
            // Failed levels are kept so the report lists them as FAILED.
            results.add(l);
            log.info("transcribe_optimize: " + c + " at once took " + l.wallMs + " ms " + l.error);

            if (!l.error.isEmpty()) {
                stopped = c + " at once failed";
                break;
            }

            // Throughput is total audio divided by wall time. Example: 4 jobs of 30000 ms in 15000
            // ms gives 8x.
            double rt = l.realtime(clipMs * l.jobs);
            if (rt > best) {
                best = rt;
                slower = 0;
            } else if (++slower >= o.patience && o.patience > 0) {
                stopped = slower + " levels in a row were no faster than the best";
                break;
            }
        }

        report(result, audio, model, p, results, clipMs, warm, warmClip, stopped);
        // No suggestion means no successful level. The error then takes the first level's error
        // text, or "no result" when no level ran.
        if (result.suggested == 0 && result.error.isEmpty())
            result.error = "Transcription failed: " + (results.isEmpty() ? "no result" : results.get(0).error);
        log.info("transcribe_optimize\n" + result);
        return result;
    }

    /** Run jobs copies of the clip with the given concurrency and threads-per-chapter. */
    private static Level time(File audio, File model, TranscribePrefs p, IProgressTask task,
                              int concurrent, int jobs, long clipMs, int threadsOverride) {
        // Builds a throwaway parent job plus jobs chapter jobs that all use the same clip, runs
        // them at the given concurrency, and returns the wall time or the first error. It never
        // throws.
        Level l = new Level();
        l.concurrent = concurrent;
        l.jobs = jobs;
        // A positive override wins; otherwise ChapterPlan chooses the threads per chapter for this
        // concurrency.
        l.threads = threadsOverride > 0 ? threadsOverride : ChapterPlan.threadsPerChapter(p, concurrent);

        // The parent has no book. It supplies the tmp directory, the progress sink and the stop
        // check for the chapter jobs.
        TranscribeJob parent = new TranscribeJob(new TranscribeRequest(null, audio,
                org.jallavex.subtitle.Format.srt), p);
        parent.setProgress(task);

        List<ChapterPlan.Span> spans = new ArrayList<>();
        List<ChapterTranscribeJob> chapterJobs = new ArrayList<>();
        for (int i = 0; i < jobs; i++) {
            // Every span is built with the same 0 and clipMs values, so every job works on the
            // same stretch of audio.
            ChapterPlan.Span span = new ChapterPlan.Span(i, "", 0, clipMs);
            spans.add(span);
            // Inside the parent's tmp dir, away from the real outputs.
            File prefix = new File(parent.tmpDir(), String.format(Locale.ROOT, "transcribe_optimize.ch%04d", i));
            // The prefix is unique per index, e.g. i=7 gives transcribe_optimize.ch0007, so
            // concurrent jobs do not share output files.
            chapterJobs.add(new ChapterTranscribeJob(parent, span, audio, prefix, model, l.threads));
        }
        // Sized for the whole level, e.g. 6 jobs of 30000 ms give 180000 ms.
        parent.durationMS = clipMs * jobs;
        parent.durationString = ChapterPlan.hms(parent.durationMS);
        parent.setSpans(spans);

        try {
            // Delete any leftover outputs before timing.
            for (ChapterTranscribeJob j : chapterJobs)
                j.deleteOutputs();

            // The clock starts after cleanup, so deleting leftovers is not counted in the timing.
            long start = System.currentTimeMillis();
            JobQueue<IQueueJob> queue = ChapterPlan.queue(concurrent, chapterJobs);
            ChapterPlan.run(queue, parent::isStopped);
            // Measured once run has returned for the whole queue or the parent has been stopped.
            l.wallMs = System.currentTimeMillis() - start;
            // Only the first failing job's message is kept. A null message still becomes the
            // non-empty "null", so the level counts as failed.
            for (ChapterTranscribeJob j : chapterJobs) {
                if (j.exception != null) {
                    l.error = String.valueOf(j.exception.getMessage());
                    break;
                }
            }
        } catch (Throwable th) {
            // Any throwable becomes the level's error. If it happens before timing, wallMs stays 0
            // and realtime reports 0.
            l.error = String.valueOf(th);
        } finally {
            // Runs on success, failure or cancel, so no test outputs are left behind.
            parent.quitJob();
            for (ChapterTranscribeJob j : chapterJobs)
                j.deleteOutputs();
        }
        return l;
    }

    private static void report(Result result, File audio, File model, TranscribePrefs p,
                               List<Level> results, long clipMs, Level warm, long warmClip, String stopped) {
        StringBuilder sb = new StringBuilder();
        String whisper;
        try {
            // A lookup failure only changes the label; the report still gets built.
            whisper = Directories.getWhisperExecutable(p.gpu).getName();
        } catch (Exception e) {
            whisper = "whisper not found";
        }

        sb.append("Transcribe optimize: chapters at once\n");
        sb.append("  computer  ").append(System.getProperty("os.name")).append(' ')
                .append(System.getProperty("os.arch")).append(", ")
                .append(Runtime.getRuntime().availableProcessors()).append(" processors\n");
        sb.append("  whisper   ").append(whisper).append(p.gpu ? "  (GPU when the build has one)" : "  (CPU, GPU is off)").append('\n');
        sb.append("  model     ").append(model.getName()).append('\n');
        sb.append("  audio     ").append(audio.getName()).append('\n');
        sb.append("  workload  each job is the first ").append(ChapterPlan.hms(clipMs))
                .append(" of the audio. N at once runs N jobs together, in rounds.\n");
        sb.append(String.format(Locale.ROOT, "  one job alone: %s of audio in %.1f s, %.0fx realtime%n%n",
                ChapterPlan.hms(warmClip), warm.wallMs / 1000.0, warm.realtime(warmClip)));

        // With no levels only the header is kept, and suggested stays 0.
        if (results.isEmpty()) {
            result.report = sb.toString();
            return;
        }

        // The suggestion is the LOWEST concurrency whose throughput is within
        // 5% of the fastest level: another whisper process (and its own copy
        // of the model) is only suggested when it buys speed.
        double best = 0;
        // Only successful levels count toward the best.
        for (Level l : results) if (l.error.isEmpty()) best = Math.max(best, l.realtime(clipMs * l.jobs));
        // Level 1's throughput is the baseline. If it failed, base is 0, the "vs 1 at once" column
        // is blank and speedup stays 1.0.
        double base = results.get(0).error.isEmpty() ? results.get(0).realtime(clipMs * results.get(0).jobs) : 0;

        sb.append(String.format(Locale.ROOT, "  %-10s %-8s %-6s %-9s %-10s %s%n",
                "at once", "threads", "jobs", "seconds", "realtime", "vs 1 at once"));
        int recommend = 0;
        for (Level l : results) {
            if (!l.error.isEmpty()) {
                // Failed rows are printed but skipped for the suggestion.
                sb.append(String.format(Locale.ROOT, "  %-10d %-8d FAILED: %s%n", l.concurrent, l.threads, l.error));
                continue;
            }
            double rt = l.realtime(clipMs * l.jobs);
            // Because results are in level order, the first match is the lowest concurrency.
            // Example: 6x, 10x and 10.4x give a threshold of 9.88, so 2 is picked with speedup
            // 10/6 ≈ 1.67.
            if (recommend == 0 && best > 0 && rt >= best * 0.95) {
                recommend = l.concurrent;
                result.speedup = base > 0 ? rt / base : 1.0;
            }
            sb.append(String.format(Locale.ROOT, "  %-10d %-8d %-6d %-9.1f %-10s %s%n",
                    l.concurrent, l.threads, l.jobs, l.wallMs / 1000.0,
                    String.format(Locale.ROOT, "%.0fx", rt),
                    base > 0 ? String.format(Locale.ROOT, "%.2fx", rt / base) : ""));
        }

        sb.append("\n  Stopped: ").append(stopped).append(".\n");
        if (recommend > 0) {
            sb.append("  Suggested \"Chapters transcribed at once\": ").append(recommend)
                    .append("  (the fewest within 5% of the fastest)\n");
        }
        sb.append("  Each one at once is a whisper process with its own copy of the model in memory.\n");

        // Stays 0 when no level qualified, which optimize treats as a failure.
        result.suggested = recommend;
        result.report = sb.toString();
    }

    /**
     * One timing run: its concurrency, threads per chapter, job count, wall time, and error text
     * (empty on success).
     */
    static class Level {
        int concurrent;
        int threads;
        int jobs;
        long wallMs;
        String error = "";

        double realtime(long audioMs) {
            // Audio milliseconds per wall millisecond. It is 0 when no time was recorded, so such
            // a level never becomes the best.
            return wallMs <= 0 ? 0 : (double) audioMs / wallMs;
        }
    }
}
