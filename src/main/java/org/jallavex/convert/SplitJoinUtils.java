package org.jallavex.convert;

/** Helpers for the names of split and joined parts. */
public class SplitJoinUtils {
    /** n with leading zeros to the width of the largest number, e.g. pad(7, 120) gives "007". */
    public static String pad(int n, int max) {
        int width = String.valueOf(Math.max(1, max)).length();
        return String.format("%0" + width + "d", n);
    }
}
