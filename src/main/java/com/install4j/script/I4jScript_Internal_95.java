/*
 * Console script that shows the ConsoleWelcomeLabel message, filled in with the application name.
 * It asks an OK/Cancel question through the console and returns the answer wrapped as an object.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.api.screens.Console;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_95 extends Script {
    private static final long serialVersionUID = 1L;

    
	private boolean eval(InstallerContext context, com.install4j.api.formcomponents.FormComponent component, com.install4j.api.formcomponents.FormEnvironment env, Console console) throws Exception {
		 // The application name is the only message parameter; askOkCancel receives true as its
		 // second argument.
		 return console.askOkCancel(context.getMessage("ConsoleWelcomeLabel", new Object[] {
                 context.getApplicationName()
         }), true);
	}
    protected Object evaluate(Object[] args) throws Exception {
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (Console) args[3]));
    }
}
