/*
 * Action condition that is true when the variable sys.responseFile has a null value. It is false
 * when that variable holds any value at all.
 */
package com.install4j.script;

import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_97 extends Script {
    private static final long serialVersionUID = 1L;

    
	private boolean eval(InstallerContext context, InstallAction action) throws Exception {
		// A variable that is unset and one explicitly set to null both read as null here, so both
		// cases return true.
		if (context.getVariable("sys.responseFile") == null) {
			return true;
		}
		return false;
	}
    protected Object evaluate(Object[] args) throws Exception {
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
