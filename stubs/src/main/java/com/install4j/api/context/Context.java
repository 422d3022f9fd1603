/* Stand-in for the install4j API (outside library, not served by any registry): the context an action is
 * initialised with; it holds the command-line arguments that the installer runtime did not consume. */
package com.install4j.api.context;

public class Context {
    private final String[] extraArguments;

    public Context(String[] extraArguments) {
        this.extraArguments = extraArguments;
    }

    public String[] getExtraCommandLineArguments() {
        return extraArguments.clone();
    }
}
