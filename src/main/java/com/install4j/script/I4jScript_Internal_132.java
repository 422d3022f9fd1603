/*
 * Script that reads the string variable updaterDownloadFile and passes it to Util.showPath.
 * evaluate casts the first three runtime arguments to context, form component and form
 * environment. It returns null because eval produces no result.
 */
package com.install4j.script;

import com.install4j.api.Util;
import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;

public class I4jScript_Internal_132 extends Script {
    private static final long serialVersionUID = 1L;

    
	private void eval(InstallerContext context, com.install4j.api.formcomponents.FormComponent c, com.install4j.api.formcomponents.FormEnvironment env) throws Exception {

		// This cast throws if the variable holds a value that is not a String.
		String file = (String)context.getVariable("updaterDownloadFile");
		Util.showPath(file);
	}
    protected Object evaluate(Object[] args) throws Exception {
        eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2]);
        return null;
    }
}
