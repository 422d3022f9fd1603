/* Stand-in for the install4j API (outside library, not served by any registry): the installer's text console. */
package com.install4j.api.screens;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;

public class Console {
    private final BufferedReader in;
    private final PrintStream out;

    public Console() {
        this(new BufferedReader(new InputStreamReader(System.in)), System.out);
    }

    public Console(BufferedReader in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    /** Asks the question; an empty answer or the end of input gives the default, "o"/"ok" OK and "c" Cancel. */
    public boolean askOkCancel(Object message, boolean defaultOk) throws IOException {
        while (true) {
            out.println(message);
            out.println(defaultOk ? "OK [o, Enter], Cancel [c]" : "OK [o], Cancel [c, Enter]");
            String line = in.readLine();
            if (line == null || line.isBlank()) return defaultOk;
            String a = line.trim().toLowerCase();
            if (a.equals("o") || a.equals("ok")) return true;
            if (a.equals("c") || a.equals("cancel")) return false;
        }
    }
}
