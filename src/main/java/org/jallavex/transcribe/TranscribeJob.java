package org.jallavex.transcribe;

import org.jallavex.subtitle.Format;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.convert.FFMPEG;
import org.jallavex.convert.FFProbe;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.EventTimer;
import org.jallavex.util.MoveFile;
import org.jallavex.util.SimpleProcess;
import org.jallavex.util.TimeToSeconds;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobQueue;

/**
 * Converts one audiobook (possibly split into several MP3 files) into text.
 * <p>
 * Transcription output is written under a temporary prefix and only moved
 * next to the audio file after all chapters finished and were merged.
 */
public class TranscribeJob implements IQueueJob {
    private static final Log log = LogFactory.getLog(TranscribeJob.class);

    /**
     * Set once a GPU transcription fails. After that this process uses the CPU
     * build for the rest of the queue instead of failing book after book.
     */
    static volatile boolean gpuFailed = false;

    /**
     * Messages whisper.cpp prints when the GPU backend fails to initialise.
     * Recognising them lets us tell a broken GPU from a genuine processing error.
     */
    static final Pattern GPU_INIT_FAILURE = Pattern.compile(
            "ggml_(metal|vulkan)\\w*:.*(fail|error)", Pattern.CASE_INSENSITIVE);

    /**
     * Show the exact commands and every FFmpeg line.
     */
    public static boolean verbose = false;

    final TranscribeRequest request;
    final TranscribePrefs prefs;
    /**
     * The default lets progress calls work before setProgress is called.
     */
    IProgressTask progress = new NullProgressTask();
    volatile boolean quit = false;

    File wavFile; // temporary extracted audio for the part being transcribed.
    private volatile File currentFile; // part currently being transcribed.
    private volatile int partIndex = 0; // zero based index of the current part.
    private final int partCount; // 1, or the number of parts when a book was split.
    private final List<File> completedParts = new ArrayList<>();
    volatile long durationMS; // total expected audio duration.
    volatile String durationString;
    long nextProgress; // update the progress UI at most once a second.

    /**
     * The extract process currently running.
     */
    private volatile SimpleProcess process;

    /**
     * Processes started by the chapter jobs, destroyed on cancel or when a
     * chapter fails.
     */
    final Set<java.lang.Process> liveProcesses = ConcurrentHashMap.newKeySet();

    /**
     * The queue the current chapter transcriptions run on, so quitJob can stop it.
     */
    private volatile JobQueue<IQueueJob> chapterQueue;

    /**
     * Set when the job is canceled or a chapter fails, so the remaining
     * chapters stop. Cleared at the start of each part and before retrying
     * one chapter at a time.
     */
    private final AtomicBoolean stopChapters = new AtomicBoolean(false);

    /**
     * The chapters-at-once count that failed before this job fell back to one
     * at a time, or 0 when no fallback was needed.
     */
    private volatile int reducedFrom = 0;

    private volatile long phaseStart = 0; // when the current phase began, for elapsed time.
    private volatile boolean succeeded = false;

    private volatile float percent = 0f;
    private volatile String progressString = "";
    private volatile String phase = "";

    public TranscribeJob(TranscribeRequest request, TranscribePrefs prefs) {
        if (request == null)
            throw new IllegalArgumentException("TranscribeJob needs a request");
        this.request = request;
        // A null prefs gets the defaults instead of failing later on field access.
        this.prefs = prefs == null ? new TranscribePrefs() : prefs;
        partCount = request.inputFiles.size();
        currentFile = request.inputFile();

        // Only trust the library duration for a single file, where it is known to
        // match. For a split book each part needs its own ffprobe.
        long d = partCount == 1 && request.book != null ? request.book.getDurationMS() : 0;
        durationMS = Math.max(0, d);
        durationString = durationMS > 0 ? TimeToSeconds.secondsToHHMMSS(durationMS / 1000) : "";
    }

    private void startPart(int index) {
        partIndex = index;
        currentFile = request.inputFiles.get(index);
        // Percent and the progress limit are reset so each part starts at 0% and shows its first
        // update at once.
        durationMS = Math.max(0, partDuration(currentFile));
        durationString = durationMS > 0 ? TimeToSeconds.secondsToHHMMSS(durationMS / 1000) : "";
        percent = 0f;
        nextProgress = 0;
    }

    private long partDuration(File f) {
        // Same rule as the constructor: the library duration is used only for a single-file book,
        // and only when it is positive.
        if (partCount == 1 && request.book != null) {
            long known = request.book.getDurationMS();
            if (known > 0)
                return known;
        }
        try {
            return Math.max(0, FFProbe.getDuration(f));
        } catch (Throwable th) {
            log.warn("Unable to determine the duration of " + f.getName(), th);
            return 0;
        }
    }

    public static void parseFFMPEGProgress(String logString, Map<String, String> resultMap) {
        // Define the regular expression to match key=value pairs
        Pattern pattern = Pattern.compile("(\\w+)=\\s*([\\w\\.:]+)");
        Matcher matcher = pattern.matcher(logString);

        // Iterate through all matches in the input string
        while (matcher.find()) {
            // Extract the key and value from the matched groups
            String key = matcher.group(1);
            String value = matcher.group(2);

            // Add the key-value pair to the output map
            resultMap.put(key, value);
        }
    }

    // Convert "HH:mm:ss.SSSSSS" to milliseconds.
    public static long hhmmssToMilliseconds(String hhmmss) {
        String[] units = hhmmss.split(":");
        if (units.length != 3) {
            return 0;
        } else {
            // Example: "2:13:35.123456" gives 2*3600000 + 13*60000 + round(35123.456) = 8015123
            // ms. Anything without exactly three fields gives 0. Non-numeric fields throw
            // NumberFormatException.
            float seconds = Float.parseFloat(units[2]) * 1000;
            // The 1000L makes the sum long before the milliseconds are added.
            return Integer.parseInt(units[0]) * 60 * 60 * 1000L +
                    Integer.parseInt(units[1]) * 60 * 1000L + Math.round(seconds);
        }
    }

    /**
     * Key for temporary file names, stable for the current part.
     */
    private String tempKey() {
        String key = request.book == null ? "" : request.book.getAsin();
        // With an ASIN, a single file uses just the ASIN. A split book adds the hex hash of the
        // part's path, so parts don't share temporary files. Without an ASIN, only the hash is
        // used.
        String part = Integer.toHexString(currentFile.getAbsolutePath().hashCode());
        if (key == null || key.isEmpty()) {
            key = part;
        } else if (partCount > 1) {
            key = key + "_" + part;
        }
        return key;
    }

    File tempWavFile() {
        return new File(tmpDir(), "transcribe_" + tempKey() + ".wav");
    }

    /**
     * A temporary directory whose path is in the platform character set, so
     * whisper can open files there. Falls back to a directory inside the
     * metadata directory, then to one inside the Java temp directory.
     */
    File tmpDir() {
        File tmp = Directories.getTmpDir();
        if (Directories.inPlatformCharset(tmp)) {
            return tmp;
        }

        File[] fallbacks = {
                new File(Directories.META.getDir(), "tmp"),
                new File(System.getProperty("java.io.tmpdir"), "jallavex")
        };
        for (File d : fallbacks) {
            // A fallback is used only if its path is in the platform charset and it exists or can
            // be created. Otherwise the original directory is returned anyway.
            if (Directories.inPlatformCharset(d) && (d.isDirectory() || d.mkdirs())) {
                log.warn("whisper cannot read " + tmp.getAbsolutePath() + ", using " + d.getAbsolutePath());
                return d;
            }
        }
        return tmp;
    }

    /**
     * Prefix passed to whisper-cli via -of. Using a single temporary prefix and
     * then moving each resulting file next to the mp3 means a failed run never
     * leaves output that looks complete.
     */
    File tempOutputPrefix() {
        return new File(tmpDir(), "transcribe_" + tempKey());
    }

    File tempOutputFor(Format f) {
        return new File(tempOutputPrefix().getAbsolutePath() + f.getExtension());
    }

    /**
     * Extract audio from the compressed source into a plain 16 kHz mono PCM
     * wav, the format whisper.cpp expects.
     */
    void convertToWave(File dest) throws Exception {
        EventTimer evt = new EventTimer();
        phase = Translate.instance.getTranslation("LABEL_EXTRACTING_AUDIO", "Extracting audio");
        percent = 0f;
        phaseStart = System.currentTimeMillis();
        progress.setTask(phase + " " + currentFile.getName());

        List<String> cmd = new ArrayList<>();
        cmd.add(FFMPEG.getExecutable());
        cmd.add("-i");
        cmd.add(currentFile.getAbsolutePath());
        cmd.add("-vn"); // ignore any embedded cover art.
        cmd.add("-acodec");
        cmd.add("pcm_s16le");
        cmd.add("-ar");
        cmd.add("16000");
        cmd.add("-ac");
        cmd.add("1");
        cmd.add("-rf64"); // RF64 header only when the file is too large for a plain wav.
        cmd.add("auto");
        cmd.add("-y");
        cmd.add(dest.getAbsolutePath());

        if (verbose) {
            log.info("extract: " + String.join(" ", cmd));
        }

        HashMap<String, String> resultMap = new HashMap<>();
        Consumer<String> taker = (line) -> {
            if (verbose && !line.trim().isEmpty()) {
                log.info("ffmpeg: " + line);
            }
            // resultMap keeps its values across lines, so once a time has been seen every later
            // line refreshes progress. updateProgress limits how often.
            parseFFMPEGProgress(line, resultMap);
            String time = resultMap.get("time");
            if (time != null) {
                updateProgress(time);
            }
        };

        SimpleProcess sp = new SimpleProcess(cmd);
        process = sp;
        // The process is published before quit is read, and quitJob sets quit before it reads the
        // process. So a cancel that races this start either finds the process to stop or is seen
        // here.
        if (quit) {
            throw new TaskCanceledException();
        }

        int exit;
        try {
            exit = sp.runWithProgress(progress, null, taker);
        } finally {
            process = null;
        }

        log.info(evt.report("convert to wav"));

        // Cancel is checked before the exit code, so an ffmpeg stopped by quitJob is reported as
        // canceled, not as a failed conversion.
        if (quit || progress.wasCanceled()) {
            throw new TaskCanceledException();
        }
        if (exit != 0 || !dest.exists()) {
            throw new Exception("Failed to convert to WAV (ffmpeg exit code " + exit + "): " + currentFile.getAbsolutePath());
        }
    }

    void updateProgress(String hhmmss) {
        long now = System.currentTimeMillis();
        // This refreshes the text at most once a second. startPart and setSpans reset nextProgress
        // to 0, so the next update after them shows at once.
        if (now < nextProgress) {
            return;
        }
        nextProgress = now + 1000;

        // FFmpeg reports "2:13:35.123456456". For display we want "2:13:35".
        int ch = hhmmss.indexOf(".");
        String display = ch != -1 ? hhmmss.substring(0, ch) : hhmmss;

        if (durationMS <= 0) {
            setProgressString(display);
            return;
        }

        long ms = hhmmssToMilliseconds(hhmmss);
        // Example: 3600000 ms into a 7200000 ms file is 50%. The result is clamped to 0..100 in
        // case the reported time runs past the known duration.
        float p = ((float) ms) / durationMS * 100f;
        if (p > 100) p = 100;
        if (p < 0) p = 0;
        percent = p;

        setProgressString(String.format("%3.2f%%    [%s / %s]%s",
                p, display, durationString, elapsedString()));
    }

    /**
     * A duration as a readable string: seconds with one decimal below a
     * minute, otherwise m:ss or h:mm:ss.
     */
    public static String duration(long ms) {
        if (ms < 0) {
            return "";
        }
        // Examples: 12345 ms gives "12.3s", 125000 gives "2:05", 3725000 gives "1:02:05". A
        // negative value gives "".
        long sec = ms / 1000;
        if (sec < 60) {
            return String.format("%.1fs", ms / 1000.0);
        }

        long h = sec / 3600;
        long m = (sec % 3600) / 60;
        long s = sec % 60;
        if (h > 0) {
            return String.format("%d:%02d:%02d", h, m, s);
        }
        return String.format("%d:%02d", m, s);
    }

    /**
     * Suffix for the progress string, e.g. "    40:00 elapsed, about 25:00 left",
     * or "" before there is anything to report.
     */
    private String elapsedString() {
        if (phaseStart <= 0 || percent <= 0) {
            return "";
        }

        long ms = System.currentTimeMillis() - phaseStart;
        if (ms < 5000) {
            return ""; // the estimate of what is left is nonsense this early.
        }

        String out = "    " + duration(ms) + " elapsed";
        if (percent >= 5 && percent < 100) {
            // This extrapolates the total from the rate so far. Example: 10 minutes elapsed at 40%
            // gives 25 minutes total, about 15 left. It is only estimated between 5% and 100%.
            long total = (long) (ms / (percent / 100.0));
            long left = total - ms;
            if (left > 0) {
                out += ", about " + duration(left) + " left";
            }
        }
        return out;
    }

    /**
     * Build the whisper-cli command line, writing under the given output prefix.
     * When several JSON formats are asked for, only one JSON is written: the
     * full one if word timings were requested, the requested one otherwise.
     */
    List<String> buildCommand(File model, int threads, File outputPrefix, boolean gpu) throws Exception {
        List<String> cmd = new ArrayList<>();
        cmd.add(Directories.getWhisperExecutable(gpu).getAbsolutePath());
        cmd.add("-m");
        cmd.add(model.getAbsolutePath());

        String lang = getLanguage();
        if (!lang.isEmpty()) {
            cmd.add("-l");
            cmd.add(lang);
        }

        if (prefs.translate) {
            cmd.add("-tr");
        }

        cmd.add("-t");
        cmd.add(String.valueOf(threads));

        // Without the GPU, -ng keeps whisper-cli off the GPU.
        if (!gpu) {
            cmd.add("-ng");
        }

        if (prefs.vad) {
            File vadModel = getVadModel();
            // A missing VAD model only drops the flags. The transcription still runs over the
            // whole file.
            if (vadModel != null && vadModel.isFile()) {
                cmd.add("--vad");
                cmd.add("-vm");
                cmd.add(vadModel.getAbsolutePath());
            } else {
                // Without a VAD model file, leave VAD out of the command.
                log.warn("Skipping silence is on, but the VAD model is missing. Transcribing the whole file.");
            }
        }
        if (prefs.suppressNonSpeech) {
            cmd.add("-sns");
        }

        String prompt = getPrompt();
        if (!prompt.isEmpty()) {
            cmd.add("--prompt");
            cmd.add(prompt);
        }

        cmd.add("--print-progress");
        // Split at word boundaries rather than mid-word.
        cmd.add("--split-on-word");

        boolean jsonAsked = false;
        for (Format f : request.formats) {
            if (isJson(f)) {
                // A second JSON format is dropped. With word timings, the full JSON argument is
                // used in place of whichever JSON format was asked for.
                if (jsonAsked) {
                    continue; // only one JSON file is written.
                }
                jsonAsked = true;
                cmd.add(prefs.wordTimings ? Format.jf.getArgument() : f.getArgument());
            } else {
                cmd.add(f.getArgument());
            }
        }
        // Word timings on their own still add a JSON output.
        if (prefs.wordTimings && !jsonAsked) {
            cmd.add(Format.jf.getArgument()); // word timings need a JSON file.
        }

        cmd.add("-of");
        cmd.add(outputPrefix.getAbsolutePath());

        if (!prefs.extraArgs.trim().isEmpty()) {
            cmd.addAll(SimpleProcess.argsToList(prefs.extraArgs));
        }

        cmd.add("-f");
        cmd.add("-");
        return cmd;
    }

    /**
     * Language for whisper-cli, or "" when detection should decide.
     * Uses the book's declared language when available so a German book is not
     * transcribed with English auto-detection. Set in preferences to force one,
     * or to "auto" to make that choice every time.
     */
    String getLanguage() {
        String pref = prefs.language.trim();
        // "auto" is passed through as is. "" means no -l argument at all.
        if (pref.equalsIgnoreCase("auto")) {
            return "auto";
        }
        if (!pref.isEmpty()) {
            return pref;
        }
        if (request.book == null) {
            return "";
        }
        String lang = request.book.get(BookElement.language).trim();
        // Only a plain code without spaces maps to a whisper language.
        if (lang.isEmpty() || lang.contains(" ")) {
            return "";
        }
        return lang.toLowerCase(Locale.ROOT);
    }

    File getVadModel() {
        if (!prefs.vadModel.isEmpty()) {
            return new File(prefs.vadModel);
        }
        return new File(Models.getModelDir(prefs), "ggml-silero-v5.1.2.bin");
    }

    /**
     * Initial prompt built from book metadata, which helps with names and
     * jargon.
     */
    String getPrompt() {
        if (!prefs.bookPrompt || request.book == null) {
            return "";
        }
        String title = request.book.getShortTitle();
        if (title == null || title.isEmpty()) {
            return "";
        }
        String author = request.book.getAuthor();
        String prompt = (author == null || author.isEmpty()) ? title : title + " by " + author;
        String narrator = request.book.getNarratedBy();
        if (narrator != null && !narrator.isEmpty()) {
            prompt += ", narrated by " + narrator;
        }
        return prompt + ".";
    }

    /**
     * Whether the GPU build should be used: requested in preferences and not
     * already known to be broken in this process.
     */
    boolean useGpu() {
        return prefs.gpu && !gpuFailed;
    }

    /**
     * Refreshes the progress display every few seconds, so elapsed time keeps
     * visibly moving before any progress has been reported.
     */
    private ScheduledExecutorService startHeartbeat() {
        ScheduledExecutorService exec = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "transcribe-heartbeat");
            // A daemon thread, so a heartbeat that is not shut down does not keep the JVM running.
            t.setDaemon(true);
            return t;
        });
        exec.scheduleWithFixedDelay(() -> {
            // The heartbeat writes only while no real progress has arrived. Once percent is above
            // 0, the chapter callbacks own the text.
            if (quit || percent > 0 || phaseStart <= 0) {
                return;
            }
            long ms = System.currentTimeMillis() - phaseStart;
            if (ms < 3000) {
                return;
            }
            setProgressString(Translate.instance.getTranslation("TRANSCRIBE_STARTING", "Reading the first few seconds")
                    + "    " + duration(ms) + " elapsed");
        }, 3, 2, TimeUnit.SECONDS);
        return exec;
    }

    // ---- chapter-aware progress ----
    //
    // Chapters transcribe at the same time. Overall progress is the sum of each
    // chapter's duration times that chapter's completion fraction. "12 of 40
    // chapters" alone says nothing about how much audio is left.

    /**
     * The chapters being worked on right now, reported in the progress string.
     * The chapter callbacks arrive from the pooled chapter jobs, so the
     * progress state is guarded by this job's lock.
     */
    private final List<Integer> runningChapters = new ArrayList<>();

    /**
     * This resets every fraction and running chapter. It is called again before each attempt, so a
     * retry starts from 0%.
     */
    synchronized void setSpans(List<ChapterPlan.Span> spans) {
        spanDur = new long[spans.size()];
        for (int i = 0; i < spanDur.length; i++) {
            spanDur[i] = Math.max(0, spans.get(i).durationMs);
        }
        spanFraction = new float[spans.size()];
        spanDone = new boolean[spans.size()];
        runningChapters.clear();
        percent = 0f;
        nextProgress = 0;
    }

    private long[] spanDur;
    private float[] spanFraction;
    private boolean[] spanDone;

    private synchronized void ensureSpans() {
        if (spanDur == null) {
            // Without a chapter plan, one span covers the whole duration, so the single-file entry
            // points still have index 0 to update.
            spanDur = new long[]{Math.max(0, durationMS)};
            spanFraction = new float[1];
            spanDone = new boolean[1];
        }
    }

    void chapterStarted(int i) {
        synchronized (this) {
            ensureSpans();
            if (!runningChapters.contains(i)) {
                runningChapters.add(i);
            }
        }
        recompute();
    }

    void chapterEnded(int i) {
        synchronized (this) {
            runningChapters.remove(Integer.valueOf(i));
        }
    }

    void chapterFinished(int i) {
        synchronized (this) {
            ensureSpans();
            // An index past the planned chapters is ignored.
            if (i < spanDone.length) {
                spanDone[i] = true;
                spanFraction[i] = 1f;
            }
        }
        recompute();
    }

    /**
     * A segment line such as "[00:01:02.340 --> 00:01:07.100]  text". The end
     * time within the chapter is that chapter's progress.
     */
    void chapterSegment(int i, String line) {
        if (!line.startsWith("[")) {
            return;
        }
        int arrow = line.indexOf("-->");
        if (arrow < 0) {
            return;
        }
        int close = line.indexOf(']', arrow);
        if (close < 0) {
            return;
        }
        long ms;
        try {
            ms = hhmmssToMilliseconds(line.substring(arrow + 3, close).trim());
        } catch (Exception e) {
            return;
        }
        // hhmmssToMilliseconds returns 0 for a time that is not in H:M:S form, so such lines are
        // ignored.
        if (ms <= 0) {
            return;
        }

        synchronized (this) {
            ensureSpans();
            // A chapter with no known duration gets no progress from segment times. Only a
            // percentage or chapterFinished moves it.
            if (i >= spanDur.length || spanDur[i] <= 0) {
                return;
            }
            float f = Math.min(1f, (float) ms / spanDur[i]);
            if (f > spanFraction[i]) {
                spanFraction[i] = f; // never moves backwards.
            }
        }
        recompute();
    }

    /**
     * A --print-progress percentage for one chapter.
     */
    void chapterPercent(int i, int pct) {
        synchronized (this) {
            ensureSpans();
            if (i >= spanFraction.length) {
                return;
            }
            float f = Math.max(0f, Math.min(1f, pct / 100f));
            if (f > spanFraction[i]) {
                spanFraction[i] = f; // never moves backwards.
            }
        }
        recompute();
    }

    // Single-file entry points for callers that have no chapter plan.
    void updateFromSegment(String line) {
        chapterSegment(0, line);
    }

    void updatePercent(int percent) {
        chapterPercent(0, percent);
    }

    private void recompute() {
        float p;
        long pos;
        String chapters;
        synchronized (this) {
            if (spanDur == null) {
                return;
            }
            long total = 0;
            long done = 0;
            for (int i = 0; i < spanDur.length; i++) {
                total += spanDur[i];
                done += (long) (spanDur[i] * spanFraction[i]);
            }
            float fractions = 0;
            for (float f : spanFraction) {
                fractions += f;
            }
            // Weighted by duration. Example: spans of 60000 and 30000 ms at fractions 1 and 0.5
            // give 75000 / 90000 = 83.3%. When all durations are 0, the mean of the fractions is
            // used instead.
            p = total > 0 ? (done * 100f / total) : (fractions * 100f / spanDur.length);
            pos = total > 0 ? done : -1;
            chapters = chapterString();
        }

        if (p < 0) p = 0;
        if (p > 100) p = 100;
        percent = p;

        // The bar is updated on every call and uses the whole-book percent. Only the text below is
        // limited to once a second.
        progress.setSelection((int) getPercent());

        long now = System.currentTimeMillis();
        // 100% is always shown, even inside the one-second window, so the last text never lags
        // behind the finished state.
        if (now < nextProgress && p < 100) {
            return;
        }
        nextProgress = now + 1000;

        String pct = String.format("%.1f%%", p);
        String elapsed = elapsedString();
        if (pos >= 0 && durationMS > 0) {
            String at = TimeToSeconds.secondsToHHMMSS(pos / 1000);
            setProgressString(pct + "    [" + at + " / " + durationString + "]" + chapters + partString() + elapsed);
        } else {
            setProgressString(pct + chapters + partString() + elapsed);
        }
    }

    /**
     * The chapters currently being worked on, comma separated. Empty for a
     * single chapter or before the first one starts.
     */
    private String chapterString() {
        // Called from recompute while holding this job's lock.
        if (spanDur == null || spanDur.length <= 1 || runningChapters.isEmpty()) {
            return "";
        }

        List<Integer> sorted = new ArrayList<>(runningChapters);
        Collections.sort(sorted);
        if (sorted.size() == 1) {
            String fmt = Translate.instance.getTranslation("TRANSCRIBE_CHAPTER_OF", "chapter %d of %d");
            // Chapter indexes are zero based, so 1 is added for display.
            return "    " + String.format(fmt, sorted.get(0) + 1, spanDur.length);
        }

        StringBuilder list = new StringBuilder();
        for (int i : sorted) {
            if (list.length() > 0) {
                list.append(", ");
            }
            list.append(i + 1);
        }
        String fmt = Translate.instance.getTranslation("TRANSCRIBE_CHAPTERS_OF", "chapters %s of %d");
        return "    " + String.format(fmt, list, spanDur.length);
    }

    /**
     * Whether the job was canceled or a chapter failed.
     */
    boolean isStopped() {
        return quit || stopChapters.get() || progress.wasCanceled();
    }

    void throwIfStopped() throws TaskCanceledException {
        if (isStopped()) {
            throw new TaskCanceledException();
        }
    }

    /**
     * A chapter has failed. The remaining chapters are worthless by now, since
     * the merge runs only when all of them succeeded.
     */
    void chapterFailed(ChapterTranscribeJob job, Throwable th) {
        // Only the first failing chapter gets past this. Later failures, including those caused by
        // the destroy below, return without logging or stopping again.
        if (!stopChapters.compareAndSet(false, true)) {
            return;
        }
        log.error("Stopping the other chapters of " + currentFile.getName() + ": " + job + " failed", th);

        JobQueue<IQueueJob> q = chapterQueue;
        if (q != null) {
            ChapterPlan.stop(q);
        }
        for (Process p : liveProcesses) {
            p.destroy();
        }
    }

    /**
     * Which part of a split book, e.g. "Part 2 of 5". Empty for a single file.
     */
    private String partString() {
        if (partCount <= 1) {
            return "";
        }
        return "    " + Translate.instance.format("TRANSCRIBE_PART_OF", partIndex + 1, partCount);
    }

    private void setProgressString(String s) {
        progressString = s;
        // Shown as the progress subtask.
        progress.setSubTask(s);
    }

    /**
     * Move the temporary outputs next to the current part's mp3 after a
     * successful run. whisper-cli writes files such as <prefix>.txt,
     * <prefix>.srt, <prefix>.vtt and <prefix>.json.
     */
    void moveOutputs() throws Exception {
        boolean jsonAsked = false;
        for (Format f : request.formats) {
            if (isJson(f)) {
                jsonAsked = true;
            }
        }

        File primary = tempOutputFor(request.format);
        // The requested main format must exist and be non-empty. Otherwise nothing is moved, and
        // no partial output reaches the book folder.
        if (!primary.isFile() || primary.length() == 0) {
            throw new Exception("Transcription wrote no text for " + currentFile.getName());
        }

        int moved = 0;
        for (File written : tempOutputs()) {
            // The extension is the rest of the name after the prefix, e.g. ".txt". The destination
            // is then "<part path>.txt".
            String ext = written.getName().substring(tempOutputPrefix().getName().length());
            File dest;
            // When word timings were on but no JSON format was requested, the JSON file goes to
            // the word timing file instead of "<part path>.json".
            if (ext.equals(Format.j.getExtension()) && prefs.wordTimings && !jsonAsked) {
                // An option the user chose, not a file they asked for. Name it so.
                dest = request.wordTimingFile(currentFile);
            } else {
                dest = new File(currentFile.getAbsolutePath() + ext);
            }
            MoveFile.replaceFile(written, dest);
            moved++;
        }

        if (moved == 0) {
            throw new Exception("Transcription wrote no output for " + currentFile.getName());
        }
    }

    /**
     * Output prefix for one chapter, in the temporary directory.
     */
    File chapterPrefix(int index) {
        // Locale.ROOT keeps the digits ASCII, so the names match CHAPTER_FILE, e.g. index 7 gives
        // "<prefix>.ch0007".
        return new File(tmpDir(), tempOutputPrefix().getName()
                + String.format(Locale.ROOT, ".ch%04d", index));
    }

    /**
     * Per-chapter outputs such as .ch0000.txt, told apart from the merged
     * outputs that share the same prefix.
     */
    private static final Pattern CHAPTER_FILE = Pattern.compile("\\.ch\\d{4}(\\..*)?");

    private List<File> tempOutputs() {
        return tempFiles(false);
    }

    private List<File> tempFiles(boolean chapterFiles) {
        List<File> out = new ArrayList<>();
        String prefix = tempOutputPrefix().getName();
        File[] files = tmpDir().listFiles();
        if (files == null) {
            return out;
        }
        for (File f : files) {
            // The extracted wav starts with the same prefix plus ".", so it is left out
            // explicitly.
            if (f.isFile() && f.getName().startsWith(prefix + ".")
                    && !f.equals(tempWavFile())) {
                // This is matched against the rest of the name after the prefix. ".ch0003.txt" is
                // a chapter file, while ".txt" or ".json" is a merged output.
                boolean chapter = CHAPTER_FILE.matcher(f.getName().substring(prefix.length())).matches();
                if (chapter == chapterFiles) {
                    out.add(f);
                }
            }
        }
        return out;
    }

    /**
     * @param chapterFilesToo also delete the per-chapter outputs.
     */
    private void deleteTempOutputs(boolean chapterFilesToo) {
        List<File> doomed = new ArrayList<>(tempOutputs());
        if (chapterFilesToo) {
            doomed.addAll(tempFiles(true));
        }
        for (File t : doomed) {
            if (!t.delete()) {
                log.warn("Unable to delete " + t.getAbsolutePath());
            }
        }
    }

    static boolean isJson(Format f) {
        return f == Format.j || f == Format.jf;
    }

    @Override
    public void processJob() throws Exception {
        File model = Models.preferredForLanguage(prefs, getLanguage());
        if (model == null) {
            throw new Exception("No speech model is installed. Download one in Preferences,"
                    + " or copy a ggml model into " + Models.getModelDir(prefs).getAbsolutePath());
        }

        EventTimer whole = new EventTimer();
        Exception firstFailure = null;
        int failed = 0;
        for (int i = 0; i < partCount; i++) {
            // Checked before every part, so a cancel between parts stops the loop.
            if (quit || progress.wasCanceled()) {
                throw new TaskCanceledException();
            }
            startPart(i);

            // With every requested format already present, the part counts as completed without
            // running anything. An empty format list also counts as done.
            if (alreadyDone(currentFile)) {
                log.info("Transcript already exists, skipping " + currentFile.getName());
                completedParts.add(currentFile);
                continue;
            }

            try {
                transcribePart(model);
                completedParts.add(currentFile);
            } catch (TaskCanceledException e) {
                throw e; // cancelling should stop everything, not skip a part.
            } catch (Exception e) {
                failed++;
                if (firstFailure == null) {
                    firstFailure = e;
                }
                // One bad part should not throw away the parts that succeeded.
                log.error("Unable to transcribe " + currentFile.getName(), e);
            }
        }

        if (firstFailure != null) {
            // A single-file book rethrows the original exception unchanged. A split book wraps the
            // first failure with a count of failed parts.
            if (partCount > 1) {
                throw new Exception(failed + " of " + partCount + " parts of "
                        + request.book + " failed. First error: " + firstFailure.getMessage(), firstFailure);
            }
            throw firstFailure;
        }

        // Set only when no part failed. Skipped parts count as success.
        succeeded = true;
        if (partCount > 1) {
            log.info(whole.report("Transcribed " + partCount + " parts of " + request.book));
        }
    }

    private boolean alreadyDone(File input) {
        if (prefs.overwrite) {
            return false;
        }
        for (Format f : request.formats) {
            if (!request.outputFor(input, f).exists()) {
                return false;
            }
        }
        return true;
    }

    private void transcribePart(File model) throws Exception {
        boolean ok = false;
        boolean canceled = false;
        File out = request.outputFile(currentFile);

        // Cleared for each part, so a chapter failure in an earlier part does not stop this part's
        // chapters before they start.
        stopChapters.set(false);
        try {
            EventTimer evt = new EventTimer();

            JSONObject probe = FFProbe.probe(currentFile);
            List<ChapterPlan.Span> spans = ChapterPlan.plan(probe);
            ChapterPlan.validate(spans);

            long total = ChapterPlan.totalMs(spans);
            if (total > 0) {
                durationMS = total;
                durationString = TimeToSeconds.secondsToHHMMSS(total / 1000);
            }
            setSpans(spans);

            // There are never more chapters at once than the part has.
            int wanted = Math.min(prefs.getConcurrentChapters(), spans.size());
            // Each chapter loads its own copy of the model, so memory limits how
            // many chapters run at once.
            int concurrent = Math.min(wanted, ChapterPlan.memoryLimit(model));
            if (concurrent < wanted) {
                log.warn("Transcribing " + concurrent + " chapters at once instead of "
                        + wanted + ": this computer's memory does not hold more copies of " + model.getName());
            }

            // Stale files from a previous, failed run must go. moveOutputs moves
            // every temp output it finds, so old ones would end up inside this
            // run's transcript.
            deleteTempOutputs(false);

            phase = Translate.instance.getTranslation("LABEL_TRANSCRIBING", "Transcribing");
            phaseStart = System.currentTimeMillis();
            progress.setMinimum(0);
            progress.setMaximum(100);
            progress.setSelection(0);
            progress.setTask(phase + " " + currentFile.getName(), "");

            int fellBackFrom = 0;
            for (; ; ) {
                int threads = ChapterPlan.threadsPerChapter(prefs, concurrent);
                log.info("Transcribing " + currentFile.getName() + " in " + spans.size()
                        + " chapter(s), " + concurrent + " at a time with " + threads + " thread(s) each");
                // This resets the chapter progress left over from a failed attempt.
                setSpans(spans);

                // One job per chapter. A failing chapter stops the rest (chapterFailed).
                List<ChapterTranscribeJob> jobs = new ArrayList<>();
                for (ChapterPlan.Span s : spans) {
                    jobs.add(newChapterJob(s, model, threads, concurrent));
                }
                // A cancel that arrived while the jobs were being built stops here, before any
                // chapter process is started.
                if (quit) {
                    throw new TaskCanceledException();
                }

                ScheduledExecutorService heartbeat = startHeartbeat();
                try {
                    // Published so that quitJob and chapterFailed can stop the queue. It is
                    // cleared in the finally block so they never stop a queue that has already
                    // finished.
                    chapterQueue = ChapterPlan.queue(concurrent, jobs);
                    ChapterPlan.run(chapterQueue, this::isStopped);
                } finally {
                    // shutdownNow runs even when the chapters throw, so the heartbeat never keeps
                    // rewriting the text after the phase ends.
                    heartbeat.shutdownNow();
                    chapterQueue = null;
                }
                // Only a real cancel is checked here, not stopChapters. A chapter failure falls
                // through so it can be reported or retried below.
                if (quit || progress.wasCanceled()) {
                    throw new TaskCanceledException();
                }

                ChapterTranscribeJob failed = null;
                for (ChapterTranscribeJob j : jobs) {
                    if (j.exception != null) {
                        failed = j;
                        break;
                    }
                }

                if (failed != null) {
                    // At one chapter at a time there is nothing left to fall back to, so the book
                    // fails with that chapter's error.
                    if (concurrent <= 1) {
                        String fmt = Translate.instance.getTranslation("TRANSCRIBE_CHAPTER_FAILED",
                                "Chapter %d \"%s\" could not be transcribed: %s");
                        throw new Exception(String.format(fmt, failed.span.index + 1,
                                failed.span.title, failed.exception.getMessage()), failed.exception);
                    }

                    // Retry once with one chapter at a time before failing the book.
                    log.warn("A chapter failed with " + concurrent + " at once, trying one at a time: "
                            + failed, failed.exception);
                    fellBackFrom = concurrent;
                    concurrent = 1;
                    // Must be cleared before the retry, or isStopped would still be true from the
                    // failed attempt and the retry would stop at once.
                    stopChapters.set(false);
                    continue;
                }

                // The merge and move report no progress, so the bar is switched to indeterminate.
                progress.setIndeterminate();

                for (ChapterTranscribeJob j : jobs) {
                    // A chapter without an exception still counts as unfinished unless it wrote
                    // its done marker. The merge needs every chapter.
                    if (!j.doneMarker().isFile()) {
                        throw new Exception("Chapter " + (j.span.index + 1) + " of "
                                + currentFile.getName() + " did not finish");
                    }
                }

                if (fellBackFrom > 0) {
                    log.warn("Transcribing " + fellBackFrom
                            + " chapters at once failed and one at a time worked. "
                            + "\"Chapters transcribed at once\" is now 1.");
                    // This changes the prefs object this job was given. Anything else holding the
                    // same object also runs one chapter at a time from now on.
                    reducedFrom = fellBackFrom;
                    // Stored in prefs so later jobs using them run one at a time.
                    prefs.concurrentChapters = 1;
                }

                List<File> prefixes = new ArrayList<>();
                List<Long> offsets = new ArrayList<>();
                for (ChapterTranscribeJob j : jobs) {
                    prefixes.add(j.prefix);
                    offsets.add(j.span.startMs);
                }
                // Chapter prefixes and their start offsets are passed in chapter order. The merged
                // result is written under the part's own temporary prefix, where moveOutputs looks
                // for it.
                TranscriptMerge.mergeAll(prefixes, offsets, tempOutputPrefix());

                moveOutputs();
                ok = true;

                log.info(evt.report("Transcribed " + out.getAbsolutePath() + " in " + spans.size() + " chapter(s)"));
                break;
            }
        } catch (TaskCanceledException e) {
            log.info("Transcription canceled: " + currentFile.getName());
            canceled = true;
            throw e;
        } finally {
            // After success or cancel the per-chapter outputs are deleted along with the merged
            // ones. After a failure only the merged outputs go, and the per-chapter files stay in
            // the temporary directory.
            deleteTempOutputs(ok || canceled);
        }
    }

    @Override
    public void quitJob() {
        quit = true;
        // Setting this first makes chapterFailed return early for chapters that die because of the
        // cancel, so they are not logged as failures.
        stopChapters.set(true);
        log.info("Canceling transcription of " + currentFile.getName());
        // The volatile fields are read once into locals, because convertToWave and transcribePart
        // set them to null when they finish.
        SimpleProcess p = process;
        if (p != null) {
            p.quit();
        }

        JobQueue<IQueueJob> q = chapterQueue;
        if (q != null) {
            ChapterPlan.stop(q);
        }
        for (java.lang.Process child : liveProcesses) {
            child.destroy();
        }
    }

    public void setProgress(IProgressTask progress) {
        this.progress = progress;
    }

    public Book getBook() {
        return request.book;
    }

    /**
     * @return the chapters-at-once count this job fell back from to one at a
     * time, or 0 when it did not have to change anything.
     */
    public int reducedConcurrencyFrom() {
        return reducedFrom;
    }

    /**
     * Creates the job that transcribes one chapter.
     */
    ChapterTranscribeJob newChapterJob(ChapterPlan.Span span, File model, int threads, int concurrent) {
        return new ChapterTranscribeJob(this, span, currentFile, chapterPrefix(span.index), model, threads);
    }

    public boolean succeeded() {
        return succeeded;
    }

    /**
     * @return the parts which were transcribed or already had a transcript.
     */
    public List<File> completedParts() {
        // A read-only view of the live list, not a copy.
        return Collections.unmodifiableList(completedParts);
    }

    /**
     * @return progress for the whole book, so a progress bar keeps moving as
     * each part completes instead of resetting for every file.
     */
    public float getPercent() {
        if (partCount <= 1) {
            return percent;
        }
        // Each finished part counts as a full 100%. Example: part index 1 of 4 at 50% gives (100 +
        // 50) / 4 = 37.5%.
        return (partIndex * 100f + percent) / partCount;
    }

    public File getCurrentFile() {
        return currentFile;
    }

    public int getPartCount() {
        return partCount;
    }

    /**
     * @return 1 based part number, so the ui can show "Part 2 of 5".
     */
    public int getPartNumber() {
        // partIndex is zero based.
        return partIndex + 1;
    }

    public String getPhase() {
        return phase;
    }

    public String getTranscribeProgress() {
        return progressString;
    }
}
