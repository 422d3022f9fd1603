/*
 * Condition script for an install action that returns the boolean variable
 * sys.confirmedUpdateInstallation. It is the exact opposite of the screen condition that negates
 * the same variable.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_93 extends Script {
    private static final long serialVersionUID = 1L;

    
	private boolean eval(InstallerContext context, InstallAction action) throws Exception {
		return context.getBooleanVariable("sys.confirmedUpdateInstallation");
	}
    protected Object evaluate(Object[] args) throws Exception {
        // The action argument is cast but not used by eval.
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
