/*
 * Starts the install4j Unix launcher from a plain Java entry point: it sets two launcher system
 * properties, then passes a fixed runtime class name, mode string, id, a freshly built property
 * set and the caller's arguments to the launcher.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class App4106463492Id506 {
    /**
     * Private constructor: the class exposes only static members.
     */
    private App4106463492Id506() {
    }

    public static void main(String[] args) {
        // These are set before the start call, so they already exist when the launcher runs.
        System.setProperty("install4j.launcherId", "506");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.install4j.runtime.installer.Application", "launch", "4fd1c277", getProperties(), args);
    }

    // Launcher settings handed to the install4j runtime, keyed by its numeric option ids.
    private static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("10005", "0");
        properties.setProperty("10011", "1");
        properties.setProperty("102", "0");
        properties.setProperty("104", "0");
        properties.setProperty("106", "1");
        properties.setProperty("125", "1");
        properties.setProperty("148", "0");
        properties.setProperty("158", "0");
        properties.setProperty("162", "1");
        properties.setProperty("164", "1");
        properties.setProperty("169", "0");
        // The one entry keyed by name rather than number.
        properties.setProperty("executablePath", ".install4j/updater");
        return properties;
    }
}
