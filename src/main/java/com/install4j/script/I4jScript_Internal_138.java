/*
 * Condition script that returns false in console mode and true otherwise. evaluate casts the four
 * runtime arguments to context, form component, form environment and text area, and wraps the
 * result.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.JTextArea;

public class I4jScript_Internal_138 extends Script {
    private static final long serialVersionUID = 1L;

    
	private boolean eval(InstallerContext context, com.install4j.api.formcomponents.FormComponent c, FormEnvironment env, javax.swing.JTextArea area) throws Exception {
		if (context.isConsole()) {
			return false;
		}
		return true;
		
	}
    protected Object evaluate(Object[] args) throws Exception {
        // Only the context reaches eval's logic; the text area and other arguments are cast but
        // unused.
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (JTextArea) args[3]));
    }
}
