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
