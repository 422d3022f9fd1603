/* Stand-in for the install4j runtime (outside library, not served by any registry): the native launcher's part.
 * It hands the launcher's properties on as system properties "install4j.<key>" and calls the named class's
 * main(args) with the caller's arguments. */
package com.install4j.runtime.launcher;

import java.util.Properties;

public class UnixLauncher {
    public static void start(String className, String mode, String id, Properties properties, String[] args) {
        for (String key : properties.stringPropertyNames())
            System.setProperty("install4j." + key, properties.getProperty(key));
        System.setProperty("install4j.mode", mode);
        System.setProperty("install4j.applicationId", id);
        try {
            Class.forName(className).getMethod("main", String[].class).invoke(null, (Object) args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) throw (RuntimeException) cause;
            if (cause instanceof Error) throw (Error) cause;
            throw new IllegalStateException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot start " + className, e);
        }
    }
}
