/*
 * Screen condition that is true only while sys.confirmedUpdateInstallation is false. It is the
 * negation of the matching action condition on the same variable.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_96 extends Script {
    private static final long serialVersionUID = 1L;

    
	private boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
		return !context.getBooleanVariable("sys.confirmedUpdateInstallation");
	}
    protected Object evaluate(Object[] args) throws Exception {
        // Only the context is used; the screen argument is cast and ignored.
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
    }
}
