package org.jallavex.subtitle;

public enum Format {
    txt,
    vtt,
    srt,
    lrc,
    wts,
    csv,
    j,    // default standard json,
    jf,

    ;

    /**
     * Built as "-o" plus the constant name, e.g. srt gives "-osrt", so constant names must match
     * the transcriber's output flags.
     */
    public String getArgument() {
        return "-o" + name();
    }

    public String getExtension() {

        // Each constant maps to a file suffix: j writes plain .json and jf writes .jf.json, so
        // both json outputs can sit beside one source file.
        switch (this) {
            case j -> {
                return ".json";
            }
            case jf -> {
                return ".jf.json";
            }
            default -> {
                return "." + name();
            }
        }
    }

    /** The constant stored under this name (or display name) in the preferences; srt, the default, when none matches. */
    public static Format fromName(String name) {
        for (Format f : values()) {
            if (f.name().equalsIgnoreCase(name.trim()) || f.displayName().equalsIgnoreCase(name.trim())) return f;
        }
        return srt;
    }

    /** The formats a user can pick; the full JSON is written for word timings only. */
    public static Format[] userFormats() {
        return java.util.Arrays.stream(values()).filter(f -> f != jf).toArray(Format[]::new);
    }

    public String displayName() {
        switch (this) {
            case j -> {
                return "json";
            }
            case jf -> {
                return "json (full)";
            }
            default -> {
                return name();
            }
        }
    }
}
