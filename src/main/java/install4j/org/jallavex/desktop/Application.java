/*
 * Starts the desktop application through the install4j Unix launcher: main sets two system
 * properties, then passes a target class name, a mode string, an identifier, a fixed property set
 * and the arguments to UnixLauncher.start.
 */
package install4j.org.jallavex.desktop;

import com.install4j.runtime.launcher.UnixLauncher;

import java.util.Properties;

public final class Application {
    /**
     * The private constructor keeps the class from being instantiated, so only the static entry
     * point is used.
     */
    private Application() {
    }

    public static void main(String[] args) {
        // These are set before start is called, so they are already in place when it runs.
        System.setProperty("install4j.launcherId", "22");
        System.setProperty("install4j.swt", "true");
        UnixLauncher.start("org.jallavex.desktop.Application", "launch", "27278ab6", getProperties(), args);
    }

    /**
     * Builds a new Properties object on each call, with every value fixed in code.
     */
    private static Properties getProperties() {
        Properties properties = new Properties();
        properties.setProperty("10005", "1");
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
        properties.setProperty("executablePath", "JallaVex");
        return properties;
    }
}
