/* Stand-in for the install4j installer runtime (a host program, not served by any registry), started by the
 * updater launchers 506 and 559. It holds the installer variables, evaluates the project's
 * I4jScript_Internal_* conditions through Script.evaluate in the order of the update flow, and runs the
 * project's UpgradeAction with the extra command-line arguments. It has no GUI: it always runs in console mode.
 *
 * Arguments: -Vname=value sets an installer variable, -q runs unattended (the update counts as confirmed),
 * -c is accepted for console mode; every other argument is an extra command-line argument. */
package com.install4j.runtime.installer;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import org.jallavex.UpgradeAction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Application {
    static final String APPLICATION_NAME = "JallaVex";

    public static void main(String[] args) throws Exception {
        Map<String, Object> variables = new HashMap<>();
        List<String> extra = new ArrayList<>();
        for (String a : args) {
            if (a.startsWith("-V") && a.indexOf('=') > 2)
                variables.put(a.substring(2, a.indexOf('=')), a.substring(a.indexOf('=') + 1));
            else if (a.equals("-q"))
                variables.put("sys.confirmedUpdateInstallation", true);
            else if (!a.equals("-c"))
                extra.add(a);
        }
        InstallerContext context = new InstallerContext(variables, extra.toArray(new String[0]), true, APPLICATION_NAME);
        if (!run(context, new Console()))
            throw new IllegalStateException("The update was not installed");
    }

    /** The update flow; true when the update was installed. */
    static boolean run(InstallerContext context, Console console) throws Exception {
        // Update screen: shown while the update is not confirmed (96); in console mode its welcome asks OK/Cancel (95).
        if (test(96, context, null)) {
            if (!test(95, context, null, null, console)) return false;
            context.setVariable("sys.confirmedUpdateInstallation", true);
        }
        // Download screen of an archive that is a disk image (134): show the downloaded file (132), opened when asked (135).
        if (test(134, context, null)) {
            Script.evaluate(132, context, null, null);
            if (test(135, context)) return true;
        }
        UpgradeAction action = new UpgradeAction();
        // The upgrade action runs when confirmed (93) and no response file drives the installer (97).
        if (!test(93, context, action) || !test(97, context, action)) return false;
        action.init(context);
        return action.install(context);
    }

    private static boolean test(int id, Object... args) throws Exception {
        return (Boolean) Script.evaluate(id, args);
    }
}
