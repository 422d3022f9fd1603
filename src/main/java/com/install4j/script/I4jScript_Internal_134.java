/*
 * Condition script that is true only when the boolean installer variables isArchive and isDmg are
 * both true. The result is wrapped as an object for the runtime.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.api.screens.InstallerScreen;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_134 extends Script {
    private static final long serialVersionUID = 1L;

    
	private  boolean eval(InstallerContext context, InstallerScreen screen) throws Exception {
		// && short-circuits, so isDmg is not read when isArchive is false.
		if (context.getBooleanVariable("isArchive") && context.getBooleanVariable("isDmg"))
		{
			return true;
		}
		return false;
	}
    protected Object evaluate(Object[] args) throws Exception {
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0], (InstallerScreen) args[1]));
    }
}
