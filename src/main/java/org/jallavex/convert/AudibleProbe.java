/*
 * Wraps one ffprobe JSON result for a file and parses its tags and chapters through MetaTags. Only
 * for files that FileTypeUtils classes as AAX does it also decide which Audible variant the file
 * is. Every field is set once in the constructor, so the is* checks and toJSON just read that
 * result.
 */
package org.jallavex.convert;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.books.Chapters;

public class AudibleProbe {
    private static final Log log = LogFactory.getLog(AudibleProbe.class);

    public final JSONObject probe;
    public final MetaTags tags;
    public final AudibleFileType audibleFileType;
    public final FileType fileType;
    public final File file;

    public AudibleProbe(File f) throws Exception {
        // Runs FFProbe on the file first; the other constructor takes a result that has already
        // been probed.
        this(f, FFProbe.probe(f));
    }

    public AudibleProbe(File f, JSONObject j) {
        this.file = f;
        fileType = FileTypeUtils.getFileType(f);
        this.probe = j;
        // Tags are always parsed as AAX, whatever file type was detected.
        this.tags = new MetaTags(probe, FileType.AAX);
        audibleFileType = fileType == FileType.AAX ? determineType() : null;
    }

    /**
     * Reads major_brand from the tags. When that gives no variant (missing, m4b, or unknown after
     * a warning), falls back to format.format_name, where "aa" means AA and anything else leaves
     * null.
     */
    private AudibleFileType determineType() {
        AudibleFileType audibleFileType = null;
        String major_brand = tags.tags.get("major_brand");

        if (major_brand != null) {
            major_brand = major_brand.toLowerCase().trim();
            switch (major_brand) {
                case "aa":
                    audibleFileType = AudibleFileType.AA;
                    break;
                case "aax":
                    audibleFileType = AudibleFileType.AAX;
                    break;
                case "aaxc":
                    audibleFileType = AudibleFileType.AAXC;
                    break;
                case "m4a":
                    audibleFileType = AudibleFileType.M4A;
                    break;

                case "m4b":
                    audibleFileType = null; // probes of aa files have major_brand m4b.
                    break;
                default:
                    log.warn("Unknown major_brand: " + major_brand);

                    assert (false);
            }
        }

        if (audibleFileType == null) {
            JSONObject fmt = probe.optJSONObject("format");

            if (fmt != null && "aa".equals(fmt.optString("format_name"))) {
                audibleFileType = AudibleFileType.AA;
            }
        }

        return audibleFileType;
    }

    /**
     * False for every file not classed as AAX, since the variant is only set for those.
     */
    public boolean isAAX() {
        return audibleFileType == AudibleFileType.AAX;
    }


    public boolean isAA() {
        return audibleFileType == AudibleFileType.AA;
    }

    public boolean isAAXC() {
        return audibleFileType == AudibleFileType.AAXC;
    }

    public Chapters getChapters() {
        return tags.chapters;
    }

    public JSONObject toJSON() {
        JSONObject j = new JSONObject();
        j.put("file", file.getAbsolutePath());
        j.put("file_length", file.length());
        // With no detected variant the value is null, which org.json treats as removing the key,
        // so file_type is absent.
        j.put("file_type", audibleFileType);
        j.put("ffprobe", probe);
        j.put("chapter_count", tags.chapters.size());
        return j;
    }
}
