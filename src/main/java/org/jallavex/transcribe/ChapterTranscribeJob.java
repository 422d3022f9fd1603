package org.jallavex.transcribe;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.convert.FFMPEG;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.DebugBuffer;
import org.jallavex.util.EventTimer;
import org.jallavex.util.InputStreamReporter;
import org.jallavex.util.queues.IQueueJob;

/**
 * Transcribes one chapter span.
 *
 * ffmpeg decodes the span from the source file to 16 kHz mono wav on its stdout, which is piped
 * into whisper's stdin. whisper writes the chapter's output files next to {@code prefix}.
 */
class ChapterTranscribeJob implements IQueueJob {

    private static final Log log = LogFactory.getLog(ChapterTranscribeJob.class);

    /** whisper's progress line on stderr, e.g. "progress = 13%". */
    private static final Pattern WHISPER_PROGRESS = Pattern.compile("progress\\s*=\\s*(\\d+)%");

    final TranscribeJob parent;
    final ChapterPlan.Span span;
    final File input;
    /** output path of this chapter without extension */
    final File prefix;
    final File model;
    final int threads;

    volatile Throwable exception;

    private volatile Process ffmpeg;
    private volatile Process whisper;

    ChapterTranscribeJob(TranscribeJob parent, ChapterPlan.Span span, File input, File prefix,
                         File model, int threads) {
        this.parent = parent;
        this.span = span;
        this.input = input;
        this.prefix = prefix;
        this.model = model;
        this.threads = threads;
    }

    /**
     * Chapter jobs order by descending chapter index.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof ChapterTranscribeJob c) {
            // The arguments are swapped (other before this), which makes the order descending.
            return Integer.compare(c.span.index, span.index);
        }
        return IQueueJob.super.compareTo(o);
    }

    /** Touched once the files are complete, so a partial output is never mistaken for a done one. */
    File doneMarker() {
        // The marker name starts with the prefix and a dot, so outputs() lists it and
        // deleteOutputs removes it too.
        return new File(prefix.getAbsolutePath() + ".done");
    }

    /** The file that has to be there before the chapter may be reported as done. */
    File primaryOutput() {
        return new File(prefix.getAbsolutePath() + parent.request.format.getExtension());
    }

    /** Every file belonging to this chapter, however many formats were asked for. */
    List<File> outputs() {
        List<File> out = new ArrayList<>();
        File[] files = prefix.getAbsoluteFile().getParentFile().listFiles();
        // A missing or unreadable folder gives an empty list.
        if (files == null) {
            return out;
        }
        // The trailing dot keeps "ch1" from matching files of "ch10".
        String name = prefix.getName() + ".";
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(name)) {
                out.add(f);
            }
        }
        return out;
    }

    void deleteOutputs() {
        for (File f : outputs()) {
            if (!f.delete()) {
                log.warn("Unable to delete " + f.getAbsolutePath());
            }
        }
    }

    private boolean alreadyDone() {
        File primary = primaryOutput();
        // The marker alone is not enough; the primary file must also exist and be non-empty.
        return doneMarker().isFile() && primary.isFile() && primary.length() > 0;
    }

    @Override
    public void processJob() throws Exception {
        try {
            // results from an earlier run are kept only when their files really are there
            if (alreadyDone()) {
                log.info("Keeping " + this + " from an earlier run");
                // A kept chapter is reported finished without chapterStarted.
                parent.chapterFinished(span.index);
                return;
            }
            parent.chapterStarted(span.index);
            run(parent.useGpu());
        } catch (Throwable th) {
            // a partial or corrupt output under the normal names is worse than none at all
            deleteOutputs();
            // a canceled chapter is not reported as a failure
            if (th instanceof TaskCanceledException || parent.isStopped()) {
                throw th;
            }
            exception = th;
            log.error("Unable to transcribe " + this, th);
            parent.chapterFailed(this, th);
            throw th;
        } finally {
            // This runs on every path, including kept, failed and canceled chapters.
            parent.chapterEnded(span.index);
        }
    }

    @Override
    public void quitJob() {
        // This may run on another thread while run() is active; either field may be null.
        destroy(ffmpeg);
        destroy(whisper);
    }

    private static void destroy(Process p) {
        if (p != null && p.isAlive()) {
            p.destroy();
        }
    }

    /**
     * ffmpeg writing the span as 16 kHz mono pcm wav to stdout.
     * -ss before -i seeks the input; -loglevel error, -nostats and -nostdin keep stderr quiet.
     */
    List<String> ffmpegCommand() {
        List<String> cmd = new ArrayList<>();
        cmd.add(FFMPEG.getExecutable());
        cmd.add("-nostdin");
        cmd.add("-hide_banner");
        cmd.add("-nostats");
        cmd.add("-loglevel");
        cmd.add("error");
        cmd.add("-ss");
        cmd.add(seconds(span.startMs));
        cmd.add("-i");
        cmd.add(input.getAbsolutePath());
        // A span with duration 0 decodes to the end of the file.
        if (span.durationMs > 0) {
            cmd.add("-t");
            cmd.add(seconds(span.durationMs));
        }
        cmd.add("-vn");
        cmd.add("-map");
        cmd.add("0:a:0");
        cmd.add("-ac");
        cmd.add("1");
        cmd.add("-ar");
        cmd.add("16000");
        cmd.add("-c:a");
        cmd.add("pcm_s16le");
        cmd.add("-f");
        cmd.add("wav");
        cmd.add("-");
        return cmd;
    }

    /** Three decimals, so -ss and -t keep millisecond precision. */
    static String seconds(long ms) {
        // Locale.ROOT keeps the decimal point, e.g. 3725500 ms gives "3725.500".
        return String.format(Locale.ROOT, "%d.%03d", ms / 1000, ms % 1000);
    }

    /**
     * Runs ffmpeg and whisper as a pair. When whisper fails on the GPU and its stderr shows a GPU
     * init failure, the GPU is marked as failed and the chapter reruns on the CPU.
     */
    private void run(boolean gpu) throws Exception {
        parent.throwIfStopped();
        // Files from an earlier attempt, including a GPU attempt before a CPU retry, are removed
        // first.
        deleteOutputs();

        List<String> ffCmd = ffmpegCommand();
        List<String> whCmd = parent.buildCommand(model, threads, prefix, gpu);
        log.info("transcribe " + this + ": " + String.join(" ", ffCmd) + " | " + String.join(" ", whCmd));

        EventTimer evt = new EventTimer();
        DebugBuffer ffErr = new DebugBuffer();
        DebugBuffer whErr = new DebugBuffer();
        AtomicBoolean gpuInitFailed = new AtomicBoolean(false);
        int whExit, ffExit;

        try {
            parent.throwIfStopped();
            whisper = new ProcessBuilder(whCmd).start();
            // Each process is registered as soon as it starts, so a stop can reach it.
            parent.liveProcesses.add(whisper);
            ffmpeg = new ProcessBuilder(ffCmd).start();
            parent.liveProcesses.add(ffmpeg);
            ffmpeg.getOutputStream().close(); // ffmpeg reads nothing from stdin

            // each stream is drained on its own thread, so neither can block the other
            InputStreamReporter ffErrReader = new InputStreamReporter("ffmpeg err", ffmpeg.getErrorStream(), line -> {
                ffErr.accept(line);
                if (TranscribeJob.verbose && !line.trim().isEmpty()) {
                    log.info("ffmpeg: " + line);
                }
            });
            InputStreamReporter whErrReader = new InputStreamReporter("whisper err", whisper.getErrorStream(), line -> {
                whErr.accept(line);
                // The GPU fallback depends only on this stderr match, not on the exit code alone.
                if (TranscribeJob.GPU_INIT_FAILURE.matcher(line).find()) {
                    gpuInitFailed.set(true);
                }
                if (TranscribeJob.verbose && !line.trim().isEmpty()) {
                    log.info("whisper: " + line);
                }
                Matcher m = WHISPER_PROGRESS.matcher(line);
                if (m.find()) {
                    try {
                        parent.chapterPercent(span.index, Integer.parseInt(m.group(1)));
                    } catch (NumberFormatException ignore) {
                    }
                }
            });
            InputStreamReporter whOutReader = new InputStreamReporter("whisper out", whisper.getInputStream(), line -> {
                if (TranscribeJob.verbose && !line.trim().isEmpty()) {
                    log.info("whisper out: " + line);
                }
                // Every stdout line is passed on, including empty ones.
                parent.chapterSegment(span.index, line);
            });
            ffErrReader.start();
            whErrReader.start();
            whOutReader.start();

            // ffmpeg's stdout is copied into whisper's stdin on a separate daemon thread
            Thread pump = new Thread(this::pump, "transcribe-pipe ch" + (span.index + 1));
            pump.setDaemon(true);
            pump.start();
            whExit = whisper.waitFor();
            // The pump ends once ffmpeg's output ends or whisper's stdin breaks, so joining after
            // whisper exits does not hang on a live whisper.
            pump.join();
            // ffmpeg gets 10 seconds after whisper exits; otherwise it is killed and -1 makes it
            // count as a failure.
            if (ffmpeg.waitFor(10, TimeUnit.SECONDS)) {
                ffExit = ffmpeg.exitValue();
            } else {
                ffmpeg.destroyForcibly();
                ffExit = -1;
            }
            // The readers are finished before the buffers are used, so lastLines sees the full
            // stderr.
            whOutReader.finish();
            whErrReader.finish();
            ffErrReader.finish();
        } finally {
            Process f = ffmpeg;
            Process w = whisper;
            // The fields are cleared before destroying, so a later quitJob does not touch these
            // processes.
            ffmpeg = null;
            whisper = null;
            destroy(f);
            destroy(w);
            if (f != null) {
                parent.liveProcesses.remove(f);
            }
            if (w != null) {
                parent.liveProcesses.remove(w);
            }
        }
        log.info(evt.report("transcribe " + this));

        // a stop is reported as a cancel, not as an error
        if (parent.isStopped()) {
            throw new TaskCanceledException();
        }

        // The retry happens only once: run(false) can never take this branch again. gpuFailed is
        // static, so other jobs see it.
        if (whExit != 0 && gpu && gpuInitFailed.get()) {
            log.warn("whisper GPU backend failed (exit code " + whExit + "), retrying " + this + " on the CPU: " + whErr);
            TranscribeJob.gpuFailed = true;
            run(false);
            return;
        }
        // When whisper failed and ffmpeg said nothing, ffmpeg most likely only lost its pipe, so
        // whisper's error is the one reported.
        if (ffExit != 0 && (whExit == 0 || !ffErr.toString().trim().isEmpty())) {
            throw new Exception("ffmpeg failed (exit code " + ffExit + ") on " + this + ": " + lastLines(ffErr.toString()));
        }
        if (whExit != 0) {
            throw new Exception("whisper failed (exit code " + whExit + ") on " + this + ": " + lastLines(whErr.toString()));
        }

        File primary = primaryOutput();
        if (!primary.isFile() || primary.length() == 0) {
            // whisper exited 0 yet produced nothing
            throw new Exception("whisper wrote no text for " + this + ": " + lastLines(whErr.toString()));
        }
        // createNewFile returns false when the marker already exists; a missing marker only means
        // the chapter is redone next time.
        if (!doneMarker().createNewFile() && !doneMarker().isFile()) {
            log.warn("Unable to write " + doneMarker().getAbsolutePath());
        }
        // The chapter is reported finished only after the marker is written.
        parent.chapterFinished(span.index);
    }

    /**
     * Copies ffmpeg's stdout into whisper's stdin until the audio runs out, then closes whisper's
     * stdin so it can finish.
     */
    private void pump() {
        Process f = ffmpeg;
        Process w = whisper;
        if (f == null || w == null) {
            return; // the chapter was stopped before it started
        }
        try (InputStream in = f.getInputStream();
             OutputStream out = w.getOutputStream()) {
            byte[] buf = new byte[65536];
            int n;
            // read returns -1 at end of stream; closing whisper's stdin in the try-with-resources
            // lets whisper finish.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            // Broken pipes during a stop are expected and not logged.
            if (!parent.isStopped()) {
                log.warn("pipe closed early on " + this + ": " + e);
            }
            // the pipe is gone, so ffmpeg is not left running
            destroy(f);
        }
    }

    /** The last three non-empty lines, joined, so a long error output stays short. */
    static String lastLines(String stderr) {
        List<String> lines = new ArrayList<>();
        for (String s : stderr.split("\n")) {
            // trim also drops a trailing \r from CRLF output.
            s = s.trim();
            if (!s.isEmpty()) {
                lines.add(s);
            }
        }
        if (lines.isEmpty()) {
            return "no error output";
        }
        return String.join(" ", lines.subList(Math.max(0, lines.size() - 3), lines.size()));
    }

    @Override
    public String toString() {
        return span + " of " + input.getName();
    }
}
