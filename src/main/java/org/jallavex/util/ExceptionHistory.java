/*
 * Records throwables in one shared History sized 15, and renders them through getAll as a JSON
 * array with one full stack-trace string per entry.
 */
package org.jallavex.util;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.json.JSONArray;

public enum ExceptionHistory {
    instance;
    final History<Throwable> exceptions = new History<>(15);

    public void logException(final Throwable th) {
        exceptions.add(th);
    }


    public JSONArray exceptionsToArray() {
        JSONArray arr = new JSONArray();
        for (final Throwable t : exceptions.getAll()) {
            arr.put(ExceptionUtils.getStackTrace(t));
        }
        return arr;
    }
}
