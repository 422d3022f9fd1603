package org.jallavex.transcribe;

import com.fasterxml.jackson.core.JsonEncoding;
import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.util.DefaultPrettyPrinter;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.util.MoveFile;

/**
 * Merges the per-chapter transcript files of a chapter-by-chapter transcription into
 * one set of book-relative files.
 * <p>
 * Every chapter file has timestamps starting at 0. A time of 00:00:05 in chapter 3 is
 * chapter 3's offset plus 5 seconds into the book. This class reads each chapter's files
 * and writes the merged file(s), shifting every timestamp by the chapter's offset.
 * <p>
 * The formats merged follow the first chapter's files: every chapter must have a file for
 * each of them. The .wts format is skipped with a warning.
 */
public final class TranscriptMerge {
    private static final Log log = LogFactory.getLog(TranscriptMerge.class);

    /** Whisper timestamps: HH:MM:SS then . (vtt) or , (srt) then milliseconds. */
    static final Pattern TIME = Pattern.compile("(\\d+):(\\d{2}):(\\d{2})([.,])(\\d{3})");

    /** LRC timestamps are [MM:SS.cs] in minutes and centiseconds. */
    private static final Pattern LRC_TIME = Pattern.compile("^\\[(\\d+):(\\d{2})\\.(\\d{2})\\](.*)$");

    private TranscriptMerge() {
    }

    /**
     * Merges chapter files into book-relative files.
     *
     * @param chapterPrefixes one chapter-scope output prefix per chapter (its files are
     *                        prefix + extension), in chapter order
     * @param offsetsMs       the offset of each chapter within the book (same order)
     * @param mergedPrefix    the prefix of the merged files
     * @return the extensions that were produced, e.g. [".srt", ".txt"]
     * @throws IOException if a chapter is missing one of its files or writing fails
     */
    public static List<String> mergeAll(List<File> chapterPrefixes, List<Long> offsetsMs, File mergedPrefix) throws IOException {
        // Offsets are matched to chapters by index, so both lists must be non-empty and the same
        // length.
        if (chapterPrefixes.isEmpty() || chapterPrefixes.size() != offsetsMs.size()) {
            throw new IllegalArgumentException("chapters and offsets differ: " + chapterPrefixes.size() + " vs " + offsetsMs.size());
        }

        List<String> written = new ArrayList<>();
        // Only the first chapter's files decide which formats are merged. Extra formats in later
        // chapters are ignored.
        for (String ext : extensionsOf(chapterPrefixes.get(0))) {
            File dest = new File(mergedPrefix.getAbsolutePath() + ext);
            List<File> parts = new ArrayList<>();
            for (File prefix : chapterPrefixes) {
                parts.add(new File(prefix.getAbsolutePath() + ext));
            }

            // With one chapter the file is moved as is, and offsetsMs is not applied.
            if (parts.size() == 1) {
                // A single chapter needs no merging.
                MoveFile.replaceFile(parts.get(0), dest);
            } else {
                // Every chapter's file is checked before dest is opened, so a missing part fails
                // before anything is written for this format.
                for (int i = 0; i < parts.size(); i++) {
                    if (!parts.get(i).isFile()) {
                        throw new IOException("Chapter " + (i + 1) + " has no " + ext + " output: " + parts.get(i).getAbsolutePath());
                    }
                }
                switch (ext.toLowerCase(Locale.ROOT)) {
                    case ".txt" -> mergeTxt(parts, dest);
                    case ".srt" -> mergeSrt(parts, offsetsMs, dest);
                    case ".vtt" -> mergeVtt(parts, offsetsMs, dest);
                    case ".lrc" -> mergeLrc(parts, offsetsMs, dest);
                    case ".csv" -> mergeCsv(parts, offsetsMs, dest);
                    case ".json" -> mergeJson(parts, offsetsMs, dest);
                    case ".wts" -> {
                        // No merge for this format: nothing is written for it.
                        log.warn("Skipping " + ext + ": not supported when a book is transcribed by chapter");
                        // continue bypasses written.add, so .wts never appears in the returned
                        // list.
                        continue;
                    }
                    default -> {
                        // A format we do not know how to offset. Keep the file so
                        // no output is lost, even though its timestamps are chapter-scope.
                        log.warn("Unknown transcript format " + ext + ": keeping the first chapter's file only");
                        MoveFile.replaceFile(parts.get(0), dest);
                    }
                }
            }
            // Unknown formats are still reported as produced, even though only chapter 1's file
            // was kept.
            written.add(ext);
        }
        return written;
    }

    /** The extensions produced for a chapter, alphabetical, excluding the .done marker. */
    static List<String> extensionsOf(File prefix) {
        TreeSet<String> out = new TreeSet<>();
        // listFiles returns null when the parent cannot be listed. No formats are then found, and
        // mergeAll writes nothing.
        File[] files = prefix.getAbsoluteFile().getParentFile().listFiles();
        if (files == null) {
            return new ArrayList<>();
        }
        // Requiring the dot keeps prefix "ch1" from matching "ch10.srt". The extension keeps its
        // leading dot and any inner dots. The TreeSet removes duplicates and sorts.
        String name = prefix.getName() + ".";
        for (File f : files) {
            if (f.isFile() && f.getName().startsWith(name)) {
                String ext = f.getName().substring(prefix.getName().length());
                if (!ext.equals(".done")) {
                    out.add(ext);
                }
            }
        }
        return new ArrayList<>(out);
    }

    /** Whisper timestamp (HH:MM:SS.mmm) to milliseconds. */
    static long parseHMS(String s) {
        Matcher m = TIME.matcher(s.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("Bad timestamp: " + s);
        }
        // Each group is scaled to milliseconds and summed. For example "01:02:03.456" gives
        // 3,600,000 + 120,000 + 3,000 + 456 = 3,723,456. Hours match \d+, so more than two digits
        // are accepted.
        return Long.parseLong(m.group(1)) * 3_600_000L
                + Long.parseLong(m.group(2)) * 60_000L
                + Long.parseLong(m.group(3)) * 1000L
                + Long.parseLong(m.group(5));
    }

    /** Milliseconds to HH:MM:SS plus milliseconds (sep is '.' for vtt, ',' for srt). */
    static String formatHMS(long ms, char sep) {
        // This is the inverse of parseHMS, so 3,723,456 with '.' gives "01:02:03.456". Hours do
        // not wrap at 24, and 100 hours or more prints three digits.
        long h = ms / 3_600_000L;
        long m = ms % 3_600_000L / 60_000L;
        long s = ms % 60_000L / 1000L;
        long f = ms % 1000L;
        return String.format("%02d:%02d:%02d%c%03d", h, m, s, sep, f);
    }

    /** Shifts every timestamp in a line (a vtt/srt cue line carries its separator). */
    static String shiftTimes(String line, long offsetMs) {
        Matcher m = TIME.matcher(line);
        StringBuilder sb = new StringBuilder();
        while (m.find()) {
            char sep = m.group(4).charAt(0);
            // The original separator is reused, so srt lines keep ',' and vtt lines keep '.'.
            // quoteReplacement keeps appendReplacement from reading '$' or '\' in the replacement
            // as group references.
            m.appendReplacement(sb, Matcher.quoteReplacement(formatHMS(parseHMS(m.group()) + offsetMs, sep)));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    private static List<String> lines(File f) throws IOException {
        return Files.readAllLines(f.toPath(), StandardCharsets.UTF_8);
    }

    private static BufferedWriter writer(File dest) throws IOException {
        return Files.newBufferedWriter(dest.toPath(), StandardCharsets.UTF_8);
    }

    private static boolean isBlank(String s) {
        return s.trim().isEmpty();
    }

    static void mergeTxt(List<File> parts, File dest) throws IOException {
        try (BufferedWriter w = writer(dest)) {
            for (int i = 0; i < parts.size(); i++) {
                if (i > 0) {
                    // Chapters are separated by one empty line.
                    w.write("\n");
                }
                for (String line : lines(parts.get(i))) {
                    w.write(line);
                    w.write("\n");
                }
            }
        }
    }

    static void mergeSrt(List<File> parts, List<Long> offsets, File dest) throws IOException {
        int cue = 0;
        // Starting true means no blank line is added before the first chapter.
        boolean lastBlank = true;
        try (BufferedWriter w = writer(dest)) {
            for (int i = 0; i < parts.size(); i++) {
                // A blank line is added only when the previous chapter did not end with one. This
                // keeps cues apart without doubling the gap.
                if (!lastBlank) {
                    w.write("\n");
                    lastBlank = true;
                }
                List<String> lines = lines(parts.get(i));
                for (int n = 0; n < lines.size(); n++) {
                    String line = lines.get(n);
                    if (line.contains("-->")) {
                        // Renumber: the merged file has one continuous sequence.
                        w.write(String.valueOf(++cue));
                        w.write("\n");
                        w.write(shiftTimes(line, offsets.get(i)));
                        w.write("\n");
                        lastBlank = false;
                    } else if (line.trim().matches("\\d+") && n + 1 < lines.size() && lines.get(n + 1).contains("-->")) {
                        // A chapter-local cue number. The merged file numbers its own cues.
                    } else {
                        w.write(line);
                        w.write("\n");
                        // Dropped cue numbers are never written, so they leave lastBlank
                        // unchanged.
                        lastBlank = isBlank(line);
                    }
                }
            }
        }
    }

    static void mergeVtt(List<File> parts, List<Long> offsets, File dest) throws IOException {
        boolean lastBlank = true;
        try (BufferedWriter w = writer(dest)) {
            // The merged file has exactly one header. Each chapter's own "WEBVTT" line and the
            // blank lines after it are skipped below.
            w.write("WEBVTT\n\n");
            for (int i = 0; i < parts.size(); i++) {
                if (!lastBlank) {
                    w.write("\n");
                    lastBlank = true;
                }
                List<String> lines = lines(parts.get(i));
                int n = 0;
                if (n < lines.size() && lines.get(n).startsWith("WEBVTT")) {
                    n++;
                    // Skip the blank lines that follow the header.
                    while (n < lines.size() && isBlank(lines.get(n))) {
                        n++;
                    }
                }
                for (; n < lines.size(); n++) {
                    String line = lines.get(n);
                    w.write(line.contains("-->") ? shiftTimes(line, offsets.get(i)) : line);
                    w.write("\n");
                    lastBlank = isBlank(line);
                }
            }
        }
    }

    static void mergeLrc(List<File> parts, List<Long> offsets, File dest) throws IOException {
        try (BufferedWriter w = writer(dest)) {
            for (int i = 0; i < parts.size(); i++) {
                for (String line : lines(parts.get(i))) {
                    Matcher m = LRC_TIME.matcher(line);
                    if (m.matches()) {
                        long ms = Long.parseLong(m.group(1)) * 60_000L
                                + Long.parseLong(m.group(2)) * 1000L
                                + Long.parseLong(m.group(3)) * 10L
                                + offsets.get(i);
                        // For example [01:02.34] with a 90,000 ms offset gives 62,340 + 90,000 =
                        // 152,340, written as [02:32.34]. Minutes are not capped at 59. Any part
                        // of the offset below 10 ms is dropped.
                        w.write(String.format("[%02d:%02d.%02d]", ms / 60_000L, ms % 60_000L / 1000L, ms % 1000L / 10L));
                        w.write(m.group(4));
                        w.write("\n");
                    } else if (i == 0 && !isBlank(line)) {
                        // Untimed lines (tags) are kept from the first chapter only.
                        w.write(line);
                        w.write("\n");
                    }
                }
            }
        }
    }

    static void mergeCsv(List<File> parts, List<Long> offsets, File dest) throws IOException {
        try (BufferedWriter w = writer(dest)) {
            for (int i = 0; i < parts.size(); i++) {
                for (String line : lines(parts.get(i))) {
                    if (isBlank(line)) {
                        continue;
                    }
                    int c1 = line.indexOf(',');
                    int c2 = c1 < 0 ? -1 : line.indexOf(',', c1 + 1);
                    long from;
                    long to;
                    try {
                        // A line with no comma (c1 = -1) or only one comma (c2 = -1) makes
                        // substring throw. Such a line is then handled like a header, the same as
                        // non-numeric columns.
                        from = Long.parseLong(line.substring(0, c1).trim());
                        to = Long.parseLong(line.substring(c1 + 1, c2).trim());
                    } catch (RuntimeException e) {
                        // Not a data row: the header. Keep the first chapter's.
                        if (i == 0) {
                            w.write(line);
                            w.write("\n");
                        }
                        continue;
                    }
                    // Only the first two columns are shifted. substring(c2) keeps the separating
                    // comma and everything after it. For example "1500,2300,hi" with a 60,000
                    // offset becomes "61500,62300,hi".
                    w.write((from + offsets.get(i)) + "," + (to + offsets.get(i)) + line.substring(c2));
                    w.write("\n");
                }
            }
        }
    }

    static void mergeJson(List<File> parts, List<Long> offsets, File dest) throws IOException {
        JsonFactory factory = new JsonFactory();
        ObjectMapper mapper = new ObjectMapper(factory);
        try (JsonGenerator gen = factory.createGenerator(dest, JsonEncoding.UTF8)) {
            gen.setPrettyPrinter(new DefaultPrettyPrinter());
            gen.writeStartObject();

            // The top-level fields other than the transcription are taken from the first chapter.
            try (JsonParser p = factory.createParser(parts.get(0))) {
                expect(p, p.nextToken(), JsonToken.START_OBJECT, parts.get(0));
                // The loop ends at the object's END_OBJECT, or at end of input.
                while (p.nextToken() == JsonToken.FIELD_NAME) {
                    String name = p.currentName();
                    p.nextToken();
                    if (!"transcription".equals(name)) {
                        gen.writeFieldName(name);
                        // readTree consumes the whole value. skipChildren does the same for a
                        // transcription array. Either way the next nextToken lands on the
                        // following field name or on END_OBJECT.
                        mapper.writeTree(gen, mapper.readTree(p));
                    } else {
                        p.skipChildren();
                    }
                }
            }

            // The transcription array is always written after the other top-level fields, wherever
            // it sat in the chapter files.
            gen.writeArrayFieldStart("transcription");
            for (int i = 0; i < parts.size(); i++) {
                long offset = offsets.get(i);
                try (JsonParser p = factory.createParser(parts.get(i))) {
                    expect(p, p.nextToken(), JsonToken.START_OBJECT, parts.get(i));
                    while (p.nextToken() == JsonToken.FIELD_NAME) {
                        String name = p.currentName();
                        p.nextToken();
                        if (!"transcription".equals(name)) {
                            // Only the transcription array is read from each chapter. Its other
                            // fields come from chapter 1 alone.
                            p.skipChildren();
                            continue;
                        }
                        expect(p, p.currentToken(), JsonToken.START_ARRAY, parts.get(i));
                        while (p.nextToken() != JsonToken.END_ARRAY) {
                            // readTree consumes one whole array element. Elements that are not
                            // objects are copied without shifting.
                            JsonNode segment = mapper.readTree(p);
                            if (segment instanceof ObjectNode o) {
                                shiftJson(o, offset);
                            }
                            mapper.writeTree(gen, segment);
                        }
                    }
                }
            }
            gen.writeEndArray();
            gen.writeEndObject();
        }
    }

    private static void expect(JsonParser p, JsonToken got, JsonToken want, File f) throws IOException {
        if (got != want) {
            throw new IOException("Expected " + want + " but found " + got + " in " + f.getName() + " at " + p.currentLocation());
        }
    }

    /**
     * Shifts every time value in a JSON segment: the millisecond offsets and the text
     * timestamps formatted from them, recursing into the segment's tokens.
     */
    static void shiftJson(ObjectNode node, long offsetMs) {
        JsonNode off = node.get("offsets");
        if (off instanceof ObjectNode o && o.has("from") && o.has("to")) {
            // Both ends are shifted only when "offsets" has both "from" and "to". The text
            // timestamps are rebuilt from the shifted values with ',', so 1500 with a 60,000
            // offset becomes 61500 and "00:01:01,500".
            long from = o.get("from").asLong() + offsetMs;
            long to = o.get("to").asLong() + offsetMs;
            o.put("from", from);
            o.put("to", to);
            JsonNode ts = node.get("timestamps");
            if (ts instanceof ObjectNode t) {
                t.put("from", formatHMS(from, ','));
                t.put("to", formatHMS(to, ','));
            }
        }
        JsonNode tokens = node.get("tokens");
        // Tokens get the same shift, so word-level times stay in line with their segment.
        if (tokens != null && tokens.isArray()) {
            for (JsonNode tok : tokens) {
                if (tok instanceof ObjectNode t) {
                    shiftJson(t, offsetMs);
                }
            }
        }
    }
}
