/*
 * Condition script that returns true only when the installer variable isArchive is false. evaluate
 * casts the runtime arguments, in order, to context, form component, form environment and button
 * group, then wraps the boolean result as an object.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.formcomponents.FormComponent;
import com.install4j.api.formcomponents.FormEnvironment;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

import javax.swing.ButtonGroup;

public class I4jScript_Internal_131 extends Script {
    private static final long serialVersionUID = 1L;

    
	private boolean eval(InstallerContext context, com.install4j.api.formcomponents.FormComponent c, FormEnvironment env, javax.swing.ButtonGroup group) throws Exception {
		return !context.getBooleanVariable("isArchive");
	}
    protected Object evaluate(Object[] args) throws Exception {
        // A different argument order makes these casts throw; eval ignores everything but the
        // context.
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (FormComponent) args[1], (FormEnvironment) args[2], (ButtonGroup) args[3]));
    }
}
