/* Stand-in for the install4j API (outside library, not served by any registry): the installer's variables,
 * its mode (console or GUI) and its messages. */
package com.install4j.api.context;

import java.text.MessageFormat;
import java.util.Map;

public class InstallerContext extends Context {
    private static final Map<String, String> messages = Map.of(
            "ConsoleWelcomeLabel", "This updates {0} on this computer. Continue?");

    private final Map<String, Object> variables;
    private final boolean console;
    private final String applicationName;

    public InstallerContext(Map<String, Object> variables, String[] extraArguments, boolean console, String applicationName) {
        super(extraArguments);
        this.variables = variables;
        this.console = console;
        this.applicationName = applicationName;
    }

    public Object getVariable(String name) {
        return variables.get(name);
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /** A variable counts as true when it is Boolean.TRUE or the text "true"; unset counts as false. */
    public boolean getBooleanVariable(String name) {
        Object v = variables.get(name);
        return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
    }

    public boolean isConsole() {
        return console;
    }

    public Object getApplicationName() {
        return applicationName;
    }

    public String getMessage(String key, Object[] args) {
        return MessageFormat.format(messages.getOrDefault(key, key), args);
    }
}
