/*
 * Reads a CUE sheet line by line and returns chapters with start times and durations in
 * milliseconds. A TITLE line sets the pending title. Each INDEX 01 line closes the previous
 * chapter with the gap between start times and starts a new one. The last chapter is always
 * appended with duration 0.
 */
package org.jallavex.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.jallavex.books.Chapter;
import org.jallavex.books.ChaptersUtils;

public class CueParser {

    public static List<Chapter> parseCueFile(File file) throws IOException {
        List<Chapter> chapters = new ArrayList<>();
        String currentTitle = "";
        // title belonging to the chapter that starts at currentStartTime
        String chapterTitle = "";
        // -1 means no INDEX 01 has been seen yet. A file with none still yields one chapter with
        // start -1 and an empty title.
        long currentStartTime = -1;

        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            String line;
            while ((line = reader.readLine()) != null) {
                line = line.trim();

                if (line.startsWith("TITLE")) {
                    // Takes the text between the first pair of double quotes; a TITLE line without
                    // a quote throws ArrayIndexOutOfBoundsException.
                    currentTitle = line.split("\"")[1];
                } else if (line.startsWith("INDEX 01")) {
                    // If there's a previous start time, calculate the duration
                    if (currentStartTime != -1) {
                        long previousStartTime = currentStartTime;
                        currentStartTime = parseTime(line);
                        long duration = currentStartTime - previousStartTime;
                        chapters.add(new Chapter(chapterTitle, previousStartTime, duration));
                    } else {
                        currentStartTime = parseTime(line);
                    }
                    // The title is captured here so that a later TITLE line cannot rename a
                    // chapter that has already started.
                    chapterTitle = currentTitle;
                }
            }
        }

        // Handle the last chapter's duration
        chapters.add(new Chapter(chapterTitle, currentStartTime, 0)); // Last chapter has no duration
        return chapters;
    }

    private static long parseTime(String line) {
        // Expects the time as the third space-separated token in mm:ss:ff form. For example,
        // "INDEX 01 03:15:30" gives 3*60000 + 15*1000 + 30*1000/75 = 195400 ms, with 75 frames per
        // second.
        String[] parts = line.split(" ")[2].split(":");
        int minutes = Integer.parseInt(parts[0]);
        int seconds = Integer.parseInt(parts[1]);
        int frames = Integer.parseInt(parts[2]);

        // Calculate start time in milliseconds
        long l = (minutes * 60L * 1000L) + (seconds * 1000L) + (frames * 1000L / 75);
        // The formatted string is discarded.
        Chapter.formatHourMinuteSeconds(l);

        return l;
    }

    /**
     * Prints the chapters parsed from a hard-coded local cue file, first as a summary and then in
     * long form.
     */
    public static void main(String[] args) throws IOException {
        List<Chapter> chapters = parseCueFile(new File("D:\\lib_new\\books\\Libation\\A Line to Kill [0063137607]\\A Line to Kill\ua789 A Novel [0063137607].cue"));

        System.out.println(ChaptersUtils.instance.inspect(chapters, true, "\n"));
        // Print the chapters
        for (Chapter chapter : chapters) {
            System.out.println(chapter.toLongString());
        }
    }
}
