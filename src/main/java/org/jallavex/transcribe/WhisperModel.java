package org.jallavex.transcribe;

import java.io.File;

/**
 * The whisper speech models that the program knows by name, e.g. "small.en", each with the file name
 * it has in the models folder.
 */
public enum WhisperModel {
    tiny("tiny"), tiny_en("tiny.en"), base("base"), base_en("base.en"), small("small"), small_en("small.en"),
    medium("medium"), medium_en("medium.en"), large_v3("large-v3"), large_v3_turbo("large-v3-turbo");

    public final String id;
    public final String fileName;

    WhisperModel(String id) {
        this.id = id;
        this.fileName = "ggml-" + id + ".bin";
    }

    /** The model named by an id ("small.en"), a file name ("ggml-small.en.bin") or a model File; null for none. */
    public static WhisperModel find(Object o) {
        if (o == null) return null;
        String s = o instanceof File ? ((File) o).getName() : o.toString().trim();
        for (WhisperModel m : values()) {
            if (m.id.equalsIgnoreCase(s) || m.fileName.equalsIgnoreCase(s)) return m;
        }
        return null;
    }
}
