package org.jallavex.desktop.swt.prefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Preferences for the transcription feature.
 */
public class TranscribePrefs {
    public String modelDir = "";
    public String model = "";
    public String enginePath = "";
    /** Legacy single-format selector. Superseded by {@link #formats}. */
    @Deprecated
    public String format = "";
    /** Comma-separated list of output formats to generate. */
    public String formats = "";
    public boolean wordTimings = true;
    public boolean overwrite = false;
    public String language = "";

    public boolean translate = false;

    public int threads = 0; // 0 = auto-detect
    /** Max chapters to run in parallel. */
    public int concurrentChapters = 1;
    public boolean gpu = true;

    /** Enable Voice Activity Detection. */
    public boolean vad = false;
    /** Optional explicit VAD model path. */
    public String vadModel = "";

    public boolean bookPrompt = true;

    public boolean suppressNonSpeech = true;

    /** Extra engine arguments. */
    public String extraArgs = "";

    public static final int MAX_CONCURRENT_CHAPTERS = 16;

    /** All selected output formats, from {@link #formats} (falling back to the legacy {@link #format}), defaulting to srt. */
    public List<String> getFormats() {
        String csv = formats;
        if (csv.trim().isEmpty()) csv = format;
        var out = new ArrayList<String>();
        for (var s : csv.split(",")) {
            var t = s.trim();
            if (!t.isEmpty() && !out.contains(t)) out.add(t);
        }
        if (out.isEmpty()) out.add("srt");
        return out;
    }

    public void setFormats(List<String> list) {
        this.formats = String.join(",", list);
        // Clearing the legacy field means an empty list reads back as [srt], not as a stale single
        // format.
        this.format = "";
    }

    /**
     * A positive value is used as is. Otherwise 12 CPUs give 8 threads with AVX2 (capped at 8) and
     * 10 without it. 2 CPUs give 1 either way, and the result never drops below 1.
     */
    public int getThreads() {
        if (threads > 0) return threads;
        var cpus = Runtime.getRuntime().availableProcessors();
        return org.jallavex.Directories.cpuLacksAVX2()
            ? Math.max(1, cpus - 2)
            : Math.max(1, Math.min(8, cpus - 1));
    }

    public int getConcurrentChapters() {
        // The result is clamped to 1..MAX_CONCURRENT_CHAPTERS, so 0 or a negative value gives 1
        // and 40 gives 16.
        return Math.max(1, Math.min(MAX_CONCURRENT_CHAPTERS, concurrentChapters));
    }
}
