package org.jallavex.desktop.swt.i8n;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.IllegalFormatException;
import java.util.Locale;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * UI text. Keys are looked up in the English strings file beside this class
 * (en.properties). Values use java.util.Formatter patterns (%s, %d, %1$s) for format().
 * A key that is missing comes back as the key itself from getTranslation(key), and as
 * the given default from getTranslation(key, def).
 * <p>
 * Name helpers build keys from a name: buttonName("Close") looks up BUTTON_CLOSE,
 * labelName LABEL_..., tipName TIP_..., commandName COMMAND_...; formatPlural uses
 * KEY_ONE for a count of 1 when that key exists, else KEY.
 */
public class Translate {
    private static final Log LOG = LogFactory.getLog(Translate.class);
    static final String STRINGS = "/org/jallavex/desktop/swt/i8n/en.properties";

    public static final Translate instance = new Translate();

    /**
     * The languages the program can show. "keys" shows the keys themselves instead of
     * text, which helps to find where a string comes from.
     */
    public enum SupportedLanguages {
        en("English", Locale.ENGLISH),
        keys("Keys (debug)", Locale.ENGLISH);

        final String displayName;
        final Locale locale;

        SupportedLanguages(String displayName, Locale locale) {
            this.displayName = displayName;
            this.locale = locale;
        }

        /**
         * Matches the enum name or the language part of a locale tag ("en_US", "en-GB"),
         * ignoring case. Null, empty or unknown names give English.
         */
        public static SupportedLanguages fromString(String s) {
            if (s == null || s.trim().isEmpty()) return en;
            String t = s.trim();
            for (SupportedLanguages l : values()) {
                if (l.name().equalsIgnoreCase(t)) return l;
            }
            String lang = t.split("[_\\-]")[0];
            for (SupportedLanguages l : values()) {
                if (l.name().equalsIgnoreCase(lang)) return l;
            }
            return en;
        }
    }

    private final Properties strings = new Properties();
    private final Set<String> warned = ConcurrentHashMap.newKeySet();
    private volatile SupportedLanguages language = SupportedLanguages.en;

    Translate() {
        load();
    }

    public static Translate getInstance() {
        return instance;
    }

    /**
     * Sets the language saved in the preferences (may be empty).
     */
    public void init(String languageName) {
        setLanguage(SupportedLanguages.fromString(languageName));
    }

    public synchronized void setLanguage(SupportedLanguages l) {
        if (l == null) l = SupportedLanguages.en;
        if (l != language) LOG.info("Language set to " + l);
        language = l;
    }

    public SupportedLanguages getLanguage() {
        return language;
    }

    public Locale getLocale() {
        return language.locale;
    }

    public String getDisplayName(SupportedLanguages l) {
        return l.displayName;
    }

    private void load() {
        try (InputStream in = Translate.class.getResourceAsStream(STRINGS)) {
            if (in == null) {
                LOG.error("Missing strings file " + STRINGS);
                return;
            }
            strings.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (Exception e) {
            LOG.error("Error reading " + STRINGS, e);
        }
    }

    /**
     * The text for a key, or null if the strings file lacks it. In the keys language the
     * key itself is returned for every key that exists.
     */
    private String lookup(String key) {
        if (key == null) return null;
        String v = strings.getProperty(key);
        if (v == null) return null;
        return language == SupportedLanguages.keys ? key : v;
    }

    /**
     * The key in upper case with spaces as underscores, as the name helpers use it:
     * "Add_Account" gives "ADD_ACCOUNT".
     */
    private static String keyName(String name) {
        return name.trim().toUpperCase(Locale.ROOT).replace(' ', '_');
    }

    /**
     * Returns the key itself when there is no text for it.
     */
    public String getTranslation(String key) {
        String v = lookup(key);
        if (v == null) {
            if (key != null && warned.add(key)) LOG.debug("No translation for " + key);
            return key;
        }
        return v;
    }

    public String getTranslation(Object key) {
        return getTranslation(key == null ? null : key.toString());
    }

    /**
     * Returns def (which may be null) when there is no text for the key.
     */
    public String getTranslation(String key, String def) {
        String v = lookup(key);
        return v == null ? def : v;
    }

    public String getString(String key) {
        return getTranslation(key);
    }

    public String getText(String key) {
        return getTranslation(key);
    }

    /**
     * The text wrapped at word boundaries so that no line is longer than width characters
     * (a single longer word stays whole).
     */
    public String getTranslationWrap(String key, int width) {
        return wrap(getTranslation(key), width);
    }

    static String wrap(String text, int width) {
        if (text == null || width <= 0) return text;
        StringBuilder out = new StringBuilder();
        String[] lines = text.split("\n", -1);
        for (int i = 0; i < lines.length; i++) {
            if (i > 0) out.append('\n');
            int lineLen = 0;
            for (String word : lines[i].split(" ")) {
                if (word.isEmpty()) continue;
                if (lineLen > 0 && lineLen + 1 + word.length() > width) {
                    out.append('\n');
                    lineLen = 0;
                } else if (lineLen > 0) {
                    out.append(' ');
                    lineLen++;
                }
                out.append(word);
                lineLen += word.length();
            }
        }
        return out.toString();
    }

    /**
     * Fills the key's pattern with the arguments (java.util.Formatter syntax). A pattern
     * that does not fit the arguments is returned with the arguments appended.
     */
    public String format(String key, Object... args) {
        return formatPattern(key, getTranslation(key), args);
    }

    private String formatPattern(String key, String pattern, Object[] args) {
        if (pattern == null) return "";
        if (args == null || args.length == 0) return pattern;
        try {
            return String.format(getLocale(), pattern, args);
        } catch (IllegalFormatException e) {
            LOG.warn("Format error for " + key + ": " + e.getMessage());
            StringBuilder sb = new StringBuilder(pattern);
            for (Object a : args) sb.append(' ').append(a);
            return sb.toString();
        }
    }

    /**
     * Uses KEY_ONE when count is 1 and that key exists, else KEY.
     */
    public String formatPlural(int count, String key, Object... args) {
        String pattern = null;
        if (count == 1) pattern = lookup(key + "_ONE");
        if (pattern == null) pattern = getTranslation(key);
        return formatPattern(key, pattern, args);
    }

    /**
     * BUTTON_NAME, else NAME, else the name as given.
     */
    public String buttonName(String name) {
        String k = keyName(name);
        String v = lookup("BUTTON_" + k);
        if (v == null) v = lookup(k);
        return v == null ? name : v;
    }

    /**
     * LABEL_NAME, else NAME, else the name as given.
     */
    public String labelName(String name) {
        return labelName(name, name);
    }

    /**
     * LABEL_NAME, else NAME, else def.
     */
    public String labelName(String name, String def) {
        if (name == null) return def;
        String k = keyName(name);
        String v = lookup("LABEL_" + k);
        if (v == null) v = lookup(k);
        return v == null ? def : v;
    }

    /**
     * TIP_NAME, or null when there is no tooltip for the name.
     */
    public String tipName(String name) {
        if (name == null || name.trim().isEmpty()) return null;
        return lookup("TIP_" + keyName(name));
    }

    /**
     * COMMAND_NAME, else def.
     */
    public String commandName(String name, String def) {
        if (name == null) return def;
        String v = lookup("COMMAND_" + keyName(name));
        return v == null ? def : v;
    }
}
