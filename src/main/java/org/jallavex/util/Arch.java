/*
 * Reports the JVM's architecture, the operating system's architecture, and whether an x86-64 JVM
 * is running on an ARM machine. The enum's single instance caches each answer after it is first
 * computed. systemArch asks the OS, using uname on macOS and Linux and environment variables on
 * Windows, and falls back to javaArch. isAMDonARM builds on both, but on macOS it asks sysctl
 * whether the process is translated. getDiagnostics gathers the three answers into one JSON
 * report.
 */
package org.jallavex.util;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.desktop.swt.manager.Version;

/**
 * Simple utility to gather CPU architecture and analyze compatibility.
 */
public enum Arch {

    instance;
    private static final Log log = LogFactory.getLog(Arch.class);
    /**
     * Null means not yet computed; once a field is set, it is not computed again.
     */
    private String systemArch = null;
    private String javaArch = null;

    public String javaArch() {
        if (javaArch == null) {
            // This is the architecture the JVM was built for, which can differ from the
            // hardware's, e.g. amd64 on an ARM Mac under translation.
            javaArch = System.getProperty("os.arch");
            assert (javaArch != null);
            if (javaArch == null)
                javaArch = "???";
        }
        return javaArch;
    }

    public String systemArch() {
        if (systemArch == null) {
            try {
                if (Platform.isMac() || Platform.isLinux()) {
                    // Use uname -m
                    systemArch = SimpleProcess.command("uname", "-m").trim();
                } else if (Platform.isWindows()) {
                    // Use environment variable
                    String wow64Arch = System.getenv("PROCESSOR_ARCHITEW6432");
                    // PROCESSOR_ARCHITEW6432 is set for 32-bit processes on 64-bit Windows and
                    // names the OS architecture, so it is preferred over PROCESSOR_ARCHITECTURE,
                    // which then reports the process's own.
                    if (wow64Arch != null && !wow64Arch.isEmpty()) {
                        systemArch = wow64Arch;
                    } else {
                        systemArch = System.getenv("PROCESSOR_ARCHITECTURE");
                    }
                    if (systemArch == null || systemArch.isEmpty()) {
                        systemArch = javaArch();
                    }
                } else {
                    // Unknown platform; fall back to Java's arch
                    systemArch = javaArch();
                }
            } catch (Exception e) {
                // Storing the exception text caches the failure, so later calls return that text
                // instead of running the command again.
                systemArch = e.toString();
                log.error("Error getting system arch", e);
                assert (false);
            }
        }
        return systemArch;
    }

    Boolean amdOnARM = null;

    public boolean isAMDonARM() {
        if (amdOnARM == null) {
            // Set to false before detection so that any failure below still caches a definite
            // answer.
            amdOnARM = false;
            try {
                String javaArchName = javaArch();
                boolean javaIsAMD = "amd64".equals(javaArchName) || "x86_64".equals(javaArchName);
                if (javaIsAMD) {
                    if (Platform.isMac()) {
                        try {
                            // sysctl.proc_translated prints 1 for a process running under Rosetta
                            // translation; any error leaves the result false and is logged only in
                            // dev builds.
                            SimpleProcess sp = new SimpleProcess(List.of("sysctl", "-n", "sysctl.proc_translated"));
                            sp.quiet = true;
                            SimpleProcess.Results r = sp.getResults();
                            if ("1".equals(r.getOutputString().trim())) {
                                amdOnARM = true;
                            }
                        } catch (Exception e) {
                            if (Version.isDev) {
                                log.error(e);
                            }
                        }
                    } else {
                        // On other platforms, compare against the OS-reported architecture.
                        String sys = systemArch();
                        // For example, a JVM reporting amd64 with a system reporting ARM64 gives
                        // true; the match ignores case.
                        if ("aarch64".equalsIgnoreCase(sys) || "ARM64".equalsIgnoreCase(sys)) {
                            amdOnARM = true;
                        }
                    }
                    if (amdOnARM) {
                        log.warn("Detected AMD64 JVM on ARM64 " + Platform.getPlatform() + ". java_arch=" + javaArchName + " system_arch=" + systemArch() + ". Recommend running the ARM version.");
                    }
                }
            } catch (Throwable e) {
                log.error("Error detecting AMD on ARM", e);
            }
        }
        return amdOnARM;
    }

    public JSONObject getDiagnostics() {
        JSONObject report = new JSONObject();
        try {
            // A throw part-way leaves the later keys out, but the partial report is still
            // returned.
            report.put("platform", Platform.getPlatform());
            report.put("java_arch", javaArch());
            report.put("system_arch", systemArch());
            report.put("isAMDonARM", isAMDonARM());
        } catch (Throwable e) {
            log.error("Error in getDiagnostics", e);
        }
        return report;
    }
}
