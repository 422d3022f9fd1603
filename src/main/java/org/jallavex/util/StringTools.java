package org.jallavex.util;

/**
 * Text helpers for dialogs.
 */
public class StringTools {

    /**
     * Word-wraps text for display so no line is longer than width characters. Existing line breaks
     * are kept; a line is broken at the last space that fits, and that space is dropped. A word
     * longer than width (a long path, say) is cut at width. A width below 1 returns the text
     * unchanged.
     */
    public static String wrap(String text, int width) {
        if (text == null || width < 1) return text;
        StringBuilder out = new StringBuilder(text.length() + 16);
        String[] lines = text.split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            if (l > 0) out.append('\n');
            String line = lines[l];
            while (line.length() > width) {
                int cut = line.lastIndexOf(' ', width);
                if (cut > 0) {
                    out.append(line, 0, cut).append('\n');
                    line = line.substring(cut + 1);
                } else {
                    out.append(line, 0, width).append('\n');
                    line = line.substring(width);
                }
            }
            out.append(line);
        }
        return out.toString();
    }
}
