/*
 * Reads a handful of single-argument flags before the desktop UI starts. Some print information
 * and return. The screenshot flags only configure Screenshot and fall through to startup. Every
 * START_ACTION= argument sets the debug startup command. Any run that does not return or exit
 * early reaches AppLoader.main with the full argument array.
 */
package org.jallavex.desktop;

import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.convert.FFMPEG;
import org.jallavex.desktop.swt.manager.AppLoader;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.menu.DebugActions;

/**
 * The application entry point. Handles a few command line options, then delegates to AppLoader.
 */
public class Application {
    /**
     * Collects version, name, release date, mode, news text and the dev flag. --info prints it as
     * JSON indented by one space.
     */
    public static JSONObject getBuildInfo() {
        JSONObject o = new JSONObject();
        o.put("appVersion", "5.3");
        o.put("appName", "JallaVex");
        o.put("release_date", "2026-11-22");
        o.put("mode", Version.mode.name());
        o.put("news", "Improve transcribe to text. Improved 3rd party mobile player support. Fixed rare unicode filename issue.");

        o.put("appDebug", Version.isDev);
        return o;
    }

    public static void main(String[] args) throws Exception {
        // e.g. JallaVex --version
        if (args.length == 1 && "--version".equals(args[0])) {
            System.out.println("5.3");
            return;
        }

        // The screenshot modes do not return, so the application still starts, with Screenshot set
        // to record that mode.
        if (args.length == 1 && "--movie".equals(args[0])) {
            Screenshot.instance.setMovie();
        }

        if (args.length == 1 && "--image".equals(args[0])) {
            Screenshot.instance.setImage();
        }
        if (args.length == 1 && "--a11y".equals(args[0])) {
            Screenshot.instance.setAudit();
        }
        // Scanned across every argument. The text after "=" goes to DCMD.lookup, and with several
        // such arguments the last one wins.
        for (String a : args) {
            if (a.startsWith("START_ACTION=")) {
                DebugActions.startupCommand = DebugActions.DCMD.lookup(a.substring("START_ACTION=".length()));
            }
        }

        if (args.length == 1 && "--info".equals(args[0])) {
            System.out.println(getBuildInfo().toString(1));
            return;
        }

        // Print build info and FFMPEG version
        if (args.length == 1 && "--ffmpeg".equals(args[0])) {
            System.out.println(Version.nameAndVersion);
            System.out.println("Mode: " + Version.mode);
            System.out.println("Release Date: 2026-11-22");
            System.out.println();

            try {
                // Initialize minimal directories needed for FFMPEG
                Directories.initStandalone();

                // Get versions
                System.out.println("Testing FFMPEG...");
                String ffmpegVersion = FFMPEG.getVersion();
                System.out.println("FFMPEG: " + ffmpegVersion);

                System.out.println();
                System.out.println("All tests passed!");
                System.exit(0);

            } catch (Exception e) {
                System.err.println("ERROR: " + e.getMessage());
                e.printStackTrace();
                System.exit(1);
            }
            return;
        }

        // e.g. JallaVex --install  (not supported)
        if (args.length > 0 && "--install".equals(args[0])) {
            System.err.println("failed");
            assert (false);
            return;
        }

        // start the desktop application
        AppLoader.main(args);
    }

}
