package org.jallavex.transcribe;

import java.io.File;
import java.util.Collection;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;

/**
 * The default transcription settings and model that suit a set of books.
 */
public class TranscribeDefaults {

    /** small.en when everything is English, otherwise the multilingual small model. */
    public static WhisperModel recommendedModel(Collection<Book> books, TranscribePrefs prefs) {
        return WhisperModel.find(englishOnly(books, prefs) ? "small.en" : "small");
    }

    /**
     * Whether an English-only model can do all of the books. A language set in the prefs decides;
     * otherwise every book with a language given has to be English.
     */
    public static boolean englishOnly(Collection<Book> books, TranscribePrefs prefs) {
        if (prefs != null) {
            // "auto" is matched in any case, after trimming.
            String pref = prefs.language.trim();
            // language detection needs the multilingual model
            if (pref.equalsIgnoreCase("auto")) {
                return false;
            }
            // a named language outranks what the books say
            if (!pref.isEmpty()) {
                return Models.isEnglish(pref);
            }
        }
        if (books == null) {
            // With no books, the English-only model is chosen.
            return true;
        }
        for (Book b : books) {
            String lang = b.get(BookElement.language).trim();
            // A book without a language does not rule out the English model.
            if (!lang.isEmpty() && !Models.isEnglish(lang)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Resets {@code p} to the default settings and picks the recommended model for the books,
     * or no model when that one is not installed.
     */
    public static void applyTo(TranscribePrefs p, Collection<Book> books) {
        TranscribePrefs d = new TranscribePrefs();
        p.formats = d.formats;
        // format is cleared rather than copied from the defaults.
        p.format = "";
        p.wordTimings = d.wordTimings;
        p.overwrite = d.overwrite;
        p.language = d.language;
        p.translate = d.translate;
        p.threads = d.threads;
        p.concurrentChapters = d.concurrentChapters;
        p.gpu = d.gpu;
        p.vad = d.vad;
        p.vadModel = d.vadModel;
        p.bookPrompt = d.bookPrompt;
        p.suppressNonSpeech = d.suppressNonSpeech;
        p.extraArgs = d.extraArgs;
        // The model is chosen after the language is reset, so the recommendation follows the
        // default language, not the old one.
        p.model = installedName(recommendedModel(books, p), p);
    }

    /** The model's file name when it is in the models folder, otherwise empty. */
    private static String installedName(WhisperModel model, TranscribePrefs p) {
        if (model == null) {
            return "";
        }
        // An uninstalled recommendation leaves the model empty rather than naming a missing file.
        return new File(Models.getModelDir(p), model.fileName).isFile() ? model.fileName : "";
    }
}
