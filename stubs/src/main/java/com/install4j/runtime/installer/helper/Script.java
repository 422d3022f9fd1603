/* Stand-in for the install4j runtime (outside library, not served by any registry): the base of the project's
 * compiled installer scripts com.install4j.script.I4jScript_Internal_<id>. */
package com.install4j.runtime.installer.helper;

import java.io.Serializable;

public abstract class Script implements Serializable {
    private static final long serialVersionUID = 1L;

    protected abstract Object evaluate(Object[] args) throws Exception;

    /** Loads the project's script with this id and evaluates it with the given arguments. */
    public static Object evaluate(int id, Object... args) throws Exception {
        Class<?> c = Class.forName("com.install4j.script.I4jScript_Internal_" + id);
        return ((Script) c.getDeclaredConstructor().newInstance()).evaluate(args);
    }
}
