package org.jallavex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;

import org.json.JSONObject;

/**
 * Memory figures for diagnostics and bug reports.
 */
public class MemInfo {
    private static final MemInfo instance = new MemInfo();

    public static MemInfo instance() {
        return instance;
    }

    /**
     * The Java heap (max, total, free and used bytes, plus used as text) and, where the JVM
     * reports it, the computer's physical memory (physical_total, physical_free).
     */
    public JSONObject getMemory() {
        Runtime rt = Runtime.getRuntime();
        long max = rt.maxMemory();
        long total = rt.totalMemory();
        long free = rt.freeMemory();
        long used = total - free;

        JSONObject out = new JSONObject();
        out.put("max", max);
        out.put("total", total);
        out.put("free", free);
        out.put("used", used);
        out.put("used_text", Util.instance.byteCountToString(used) + " of " + Util.instance.byteCountToString(max));

        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sun = (com.sun.management.OperatingSystemMXBean) os;
            out.put("physical_total", sun.getTotalMemorySize());
            out.put("physical_free", sun.getFreeMemorySize());
        }
        return out;
    }
}
