/*
 * Extracts the process ID from the runtime MXBean name, such as 1234 from "1234@host".
 */
package org.jallavex.util;

import java.lang.management.ManagementFactory;

public class GetPID {
    public static int getPID() {
        try {
            String s = ManagementFactory.getRuntimeMXBean().getName();
            // expected format: pid@host[:port]
            if (s == null) return 0;

            int ch = s.indexOf('@');
            // A null name, a missing '@' or a non-numeric prefix all give 0 instead of an error.
            if (ch == -1) return 0;

            String n = s.substring(0, ch);

            return Integer.parseInt(n);
        } catch (Throwable th) {
            th.printStackTrace();
            return 0;
        }
    }
}
