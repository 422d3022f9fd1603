/*
 * Collects debug strings in a StringBuffer that is created on first use, joined with a separator
 * and trimmed near a size limit. Every debug overload goes through accept, and toJSONArray splits
 * the text into lines.
 */
package org.jallavex.util;

import java.util.function.Consumer;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;

public class DebugBuffer implements Consumer<String> {
    private StringBuffer debug;
    final int max;
    final String sep;

    public DebugBuffer(int size, String sep) {
        max = size;
        this.sep = sep;
    }

    public DebugBuffer() {
        // Defaults to a 32 KiB limit with ", " between entries.
        this(32 * 1024, ", ");
    }

    public synchronized void debug(String s) {
        accept(s);
    }

    public String toString() {
        if (debug == null) return "";
        return debug.toString();
    }

    public int length() {
        if (debug == null) return 0;
        return debug.length();
    }

    public synchronized void clear() {
        if (debug != null)
            debug.delete(0, debug.length());
    }

    @Override
    public void accept(String s) {
        synchronized (this) {
            if (debug == null) debug = new StringBuffer(max + 500);
            else
                debug.append(sep);
            if (debug.length() > max) {
                debug.delete(0, max);
                debug.insert(0, "...");
            }
            debug.append(s);
        }
    }

    public String debug(Throwable e) {
        String log = ExceptionUtils.getStackTrace(e);
        debug(log);
        return log;
    }

    public String debug(String msg, Throwable e) {
        String log = msg;
        if (e != null) log += ":" + ExceptionUtils.getStackTrace(e);
        debug(log);
        return log;
    }

    public JSONArray toJSONArray() {
        JSONArray arr = new JSONArray();
        for (String s : toString().split("\n"))
            arr.put(s);
        return arr;
    }
}
