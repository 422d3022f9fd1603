package org.jallavex.transcribe;

import org.jallavex.Directories;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * The speech models installed in the models folder: ggml model files named "ggml-<id>.bin", e.g.
 * ggml-small.en.bin. The voice activity model (ggml-silero-*) lies there too but is no speech model.
 */
public class Models {
    static final String PREFIX = "ggml-";
    static final String SUFFIX = ".bin";

    /** The folder set in the preferences, else the program's models folder. */
    public static File getModelDir(TranscribePrefs p) {
        if (p != null && !p.modelDir.trim().isEmpty()) return new File(p.modelDir.trim());
        return Directories.getModelDir();
    }

    /** The installed speech models, sorted by name. */
    public static List<File> installed(TranscribePrefs p) {
        List<File> out = new ArrayList<>();
        File[] files = getModelDir(p).listFiles();
        if (files == null) return out;
        Arrays.sort(files);
        for (File f : files) {
            String n = f.getName();
            if (f.isFile() && n.startsWith(PREFIX) && n.endsWith(SUFFIX) && !n.startsWith(PREFIX + "silero")) out.add(f);
        }
        return out;
    }

    /** The model the preferences name (by file name or id) when installed, else the first installed model; null when none is. */
    public static File getModelFile(TranscribePrefs p) {
        List<File> all = installed(p);
        String want = p == null ? "" : p.model.trim();
        for (File f : all) {
            if (f.getName().equals(want) || toId(f).equals(want)) return f;
        }
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The model to use for a language: the chosen one, unless it is English-only and the language is
     * another one (or "auto"), in which case an installed multilingual model is taken when there is one.
     */
    public static File preferredForLanguage(TranscribePrefs p, String language) {
        File chosen = getModelFile(p);
        if (chosen == null || language == null || language.isEmpty() || isEnglish(language) || !toId(chosen).endsWith(".en"))
            return chosen;
        String multilingual = toId(chosen).substring(0, toId(chosen).length() - 3);
        File fallback = null;
        for (File f : installed(p)) {
            if (toId(f).equals(multilingual)) return f;
            if (fallback == null && !toId(f).endsWith(".en")) fallback = f;
        }
        return fallback != null ? fallback : chosen;
    }

    /** Whether a language code or name means English, e.g. "en", "en-US", "English". */
    public static boolean isEnglish(String language) {
        String l = language.trim().toLowerCase(Locale.ROOT);
        return l.equals("en") || l.startsWith("en-") || l.startsWith("en_") || l.startsWith("english");
    }

    /** The model's id, e.g. "small.en" for ggml-small.en.bin. */
    public static String toId(File model) {
        String n = model.getName();
        if (n.startsWith(PREFIX)) n = n.substring(PREFIX.length());
        if (n.endsWith(SUFFIX)) n = n.substring(0, n.length() - SUFFIX.length());
        return n;
    }

    /** The name shown for a model file, e.g. "small.en (466 MB)". */
    public static String displayName(File model) {
        return toId(model) + " (" + (model.length() / (1024 * 1024)) + " MB)";
    }
}
