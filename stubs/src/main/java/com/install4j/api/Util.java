/* Stand-in for the install4j API (outside library, not served by any registry): installer utilities. */
package com.install4j.api;

import java.io.File;

public class Util {
    /** Shows the user where a file lies; this stand-in has no file manager and prints its full path. */
    public static void showPath(String path) {
        System.out.println("Path: " + new File(path).getAbsolutePath());
    }
}
