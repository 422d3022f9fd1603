/*
 * A time span in ms that includes both ends, plus an optional error text. The static indexOf and
 * find binary-search a list of parts sorted by from with non-overlapping spans, and return the
 * index or the part that contains a time, or -1 or null when none does.
 */
package org.jallavex.transcription;

import java.util.List;

public class Part implements Comparable<Part> {

    public final long from;
    public final long to;
    public String error = ""; // if errors exist for a part

    public void setError(String e) {
        this.error = e;
    }

    /**
     * from equal to to is allowed and gives a zero-length span; error is already "" when toString
     * builds the exception message.
     */
    public Part(long from, long to) {
        this.from = from;
        this.to = to;
        if (from > to)
            throw new IllegalArgumentException("from > to " + this);
    }

    @Override
    public int compareTo(Part o) {
        // Uses the sign of the long difference instead of casting it to int, so spans billions of
        // ms apart still compare correctly.
        long d = from - o.from;
        if (d == 0) {
            d = to - o.to;
        }
        if (d == 0)
            return 0;

        return d < 0 ? -1 : 1;
    }

    /**
     * Both ends count, so [0,100] and [100,200] both contain 100, and a search returns whichever
     * of them it probes first.
     */
    public boolean contains(long ms) {
        return (ms >= from && ms <= to);
    }

    public static int indexOf(long ms, List list) {
        List<Part> parts = (List<Part>) list;
        int left = 0;
        int right = parts.size() - 1;

        while (left <= right) {
            int mid = left + (right - left) / 2;
            Part part = parts.get(mid);

            if (part.contains(ms)) {
                return mid;
            }

            if (ms < part.from) {

                right = mid - 1;
            } else {
                left = mid + 1;
            }
        }

        return -1;
    }

    /**
     * Same search as indexOf, but returns the part itself.
     */
    public static Part find(long ms, List list) {
        List<Part> parts = (List<Part>) list;
        int left = 0;
        int right = parts.size() - 1;

        while (left <= right) {
            int mid = left + (right - left) / 2;
            Part part = parts.get(mid);

            if (part.contains(ms))
                return part;


            if (ms < part.from) {
                right = mid - 1;
            } else {
                left = mid + 1;
            }
        }

        return null;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Part p)
            return (p.from == from && p.to == to);

        return false;
    }

    public long duration() {
        return to - from;
    }

    @Override
    public String toString() {
        String out = from + "-" + to + " [" + duration() + "ms ]";
        if (!error.isEmpty())
            out += " " + error;
        return out;
    }
}
