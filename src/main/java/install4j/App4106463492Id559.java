/*
 * Starts the install4j Unix launcher: main sets two system properties, then passes the installer
 * application class name, the string "launch", an identifier, the properties from getProperties
 * and the command-line arguments to UnixLauncher.start.
 */
package install4j;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

/**
 * Launcher class for unix installers
 */
public final class App4106463492Id559 {
    /**
     * The private constructor blocks instantiation, so the class is used only through static main.
     */
    private App4106463492Id559() {

    }

    public static void main(String[] args) {
        // Both system properties are set before UnixLauncher.start runs, so they are already in
        // place when it does.
        System.setProperty("install4j.launcherId", "559");
        System.setProperty("install4j.swt", "false");
        UnixLauncher.start("com.install4j.runtime.installer.Application", "launch", "b84ea81a", getProperties(), args);
    }

    /**
     * Builds a new Properties on each call, mapping numeric keys to "0" or "1" plus a relative
     * executablePath.
     */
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
        properties.setProperty("executablePath", ".install4j/custom_app");
        return properties;
    }
}
