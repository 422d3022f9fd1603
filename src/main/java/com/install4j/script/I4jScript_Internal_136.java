/*
 * Action script that passes the string variable updaterDownloadFile to Util.showPath. It reports
 * true once that call returns.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.actions.InstallAction;
import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_136 extends Script {
    private static final long serialVersionUID = 1L;

    
	private boolean eval(InstallerContext context, InstallAction action) throws Exception {
			String file = (String)context.getVariable("updaterDownloadFile");
		Util.showPath(file);
		// An exception from the cast or from showPath propagates out of eval, so true is never
		// returned in that case.
		return true;
	}
    protected Object evaluate(Object[] args) throws Exception {
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallAction) args[1]));
    }
}
