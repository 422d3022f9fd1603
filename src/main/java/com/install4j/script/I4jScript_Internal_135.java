/*
 * Condition script that returns the boolean installer variable updaterOpenDmg, wrapped as an
 * object; only the context argument is used.
 */
package com.install4j.script;

import com.install4j.api.context.InstallerContext;
import com.install4j.runtime.installer.helper.Script;
import com.install4j.runtime.util.PrimitiveWrapper;

public class I4jScript_Internal_135 extends Script {
    private static final long serialVersionUID = 1L;

    
	private  boolean eval(InstallerContext context) throws Exception {
		boolean isDmg = context.getBooleanVariable("updaterOpenDmg");
		return isDmg;
	}
    protected Object evaluate(Object[] args) throws Exception {
        return  PrimitiveWrapper.wrap(eval((InstallerContext) args[0]));
    }
}
