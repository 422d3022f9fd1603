/*
 * Asks the JVM's ThreadMXBean for threads deadlocked on object monitors and formats one line per
 * thread. It returns "" when there are none.
 */
package org.jallavex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class Deadlock {

    public static String inspectThreads() {
        ThreadMXBean bean = ManagementFactory.getThreadMXBean();
        // Returns null when no monitor deadlock exists; deadlocks on java.util.concurrent locks
        // are not reported here.
        long[] ids = bean.findMonitorDeadlockedThreads();
        String info = "";
        if (ids != null) {
            ThreadInfo[] threadInfo = bean.getThreadInfo(ids);
            info = "Deadlocked Threads! \n";
            for (ThreadInfo threadInfo1 : threadInfo) {
                String line = ("id=" + threadInfo1.getThreadId()
                        + " name=" + threadInfo1.getThreadName() + " state="
                        + threadInfo1.getThreadState() + " lockName="
                        + threadInfo1.getLockName() + " lockOwnerName="
                        + threadInfo1.getLockOwnerName());
                info += line + "\n";
            }
        }
        return info;
    }
}
