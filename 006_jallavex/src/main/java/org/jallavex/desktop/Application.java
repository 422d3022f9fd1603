/*
 * Reads a single command-line option and then, unless that option ends the run, hands control to
 * the SWT loader. --version and --info print and return, and --ffmpeg runs a standalone FFMPEG
 * check and exits with status 0 or 1. --install prints "failed" and returns. --movie and --image
 * set a Screenshot mode and then fall through to normal startup, and any other arguments go
 * unchanged to AppLoader.main.
 */
package org.jallavex.desktop;

import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.convert.FFMPEG;
import org.jallavex.desktop.swt.manager.AppLoader;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;

/**
 * contains main(): handles command line options, then starts the SWT application.
 */
public class Application {
	/**
	 * A new JSON object is built on each call, and mode and debug flag are read from Version at
	 * that moment.
	 */
	public static JSONObject getBuildInfo(){ // build info.
		JSONObject o = new JSONObject();
		o.put("appVersion", "4.8.7");
		o.put("appName", "JallaVex");
		o.put("release_date", "2026-06-30");
		o.put("mode", Version.mode.name());
		o.put("news", "New file naming options. Fixed bug in library scan.");
		o.put("appDebug", Version.isDev);
		return o;
	}

	public static void main(String[] args) throws Exception {

		// Each option matches only when it is the sole argument, except --install, which matches
		// as the first of any number of arguments.
		if( args.length == 1 && "--version".equals(args[0]) ){
			System.out.println( "4.8.7" );
			return;
		}
		// --movie and --image do not return, so the application still starts after the screenshot
		// mode is set.
		if( args.length == 1 && "--movie".equals(args[0]) ){
			Screenshot.instance.setMovie();
		}
		if( args.length == 1 && "--image".equals(args[0]) ){
			Screenshot.instance.setImage();
		}

		if( args.length == 1 && "--info".equals(args[0]) ){
			System.out.println( getBuildInfo().toString(1) );
			return;
		}
		if( args.length == 1 && "--ffmpeg".equals(args[0]) ){
			// Test FFMPEG version
			System.out.println(Version.nameAndVersion);
			System.out.println("Mode: " + Version.mode);
			System.out.println("Release Date: 2026-06-30");
			System.out.println();

			try{
				// Initialize directories for standalone use
				Directories.initStandalone();

				// Test FFMPEG version
				System.out.println("Testing FFMPEG...");
				String ffmpegVersion = FFMPEG.getVersion();
				System.out.println("FFMPEG: " + ffmpegVersion);
				System.out.println();

				System.out.println("All tests passed!");
				System.exit(0);
			}
			catch(Exception e){
				System.err.println("ERROR: " + e.getMessage());
				e.printStackTrace();
				System.exit(1);
			}
			return;
		}
		if( args.length > 0 && "--install".equals(args[0]) ){
			// not supported
			System.err.println("failed");
			// The assert throws only when the JVM runs with assertions enabled; otherwise the
			// method just returns.
			assert false;
			return;
		}

		AppLoader.main(args);
	}
}
