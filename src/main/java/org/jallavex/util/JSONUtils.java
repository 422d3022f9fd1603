/*
 * Small org.json helpers: a structural equality check, an error-object builder, and a key report
 * that walks nested objects.
 */
package org.jallavex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONUtils {
    public static JSONObject cloneJSON(JSONObject j) {
         return new JSONObject(j);
    }
    public static boolean jsonEquals(JSONObject j1, JSONObject j2) {
        // Two nulls are equal and one null is not. Matching sizes plus containsAll means both key
        // sets are identical.
        if (j1 == null && j2 == null) return true;
        if (j1 == null || j2 == null) return false;
        var k1 = j1.keySet();
        var k2 = j2.keySet();
        if (k1.size() != k2.size()) return false;
        if (!k1.containsAll(k2)) return false;
        for (var k : k1) {
            var o1 = j1.get(k);
            var o2 = j2.get(k);
            // Objects recurse and arrays compare in order; anything else uses equals, so an
            // Integer and a Long both holding 1 differ, as does an object against a non-object.
            if (o1 instanceof JSONObject && o2 instanceof JSONObject) {
                if (!jsonEquals((JSONObject) o1, (JSONObject) o2)) return false;
            } else if (o1 instanceof JSONArray a1 && o2 instanceof JSONArray a2) {
                if (a1.length() != a2.length()) return false;
                for (int i = 0; i < a1.length(); i++) {
                    var e1 = a1.get(i);
                    var e2 = a2.get(i);
                    // Array elements are wrapped in single-key objects, so nested objects and arrays
                    // inside arrays are compared recursively.
                    if (!jsonEquals(new JSONObject().put("v", e1), new JSONObject().put("v", e2))) return false;
                }
            } else if (!o1.equals(o2)) return false;
        }
        return true;
    }

    public static JSONObject error(String msg) {
        return new JSONObject().put("error", msg);
    }

    /**
     * The count in the header covers top-level keys only, while the list includes nested paths;
     * the count runs straight into "keys:", as in "2keys:".
     */
    public static String inspectKeys(JSONObject j) {
        HashSet<String> keys = new HashSet<>();
        addKeys(keys, "", j);
        ArrayList<String> list = new ArrayList<>(keys);
        Collections.sort(list);

        return j.length() + "keys:\n" + String.join("\n", list) + "\nBody:\n" + j.toString(1);
    }

    /**
     * Adds one path:TypeName entry per key, descending into nested objects but not into arrays.
     * Example: {"a":{"b":1}} with 1 stored as an Integer yields "a:JSONObject" and "a.b:Integer",
     * and sorting puts "a.b:Integer" first because '.' sorts before ':'.
     */
    private static void addKeys(Set<String> keys, String s, JSONObject j) {
        for (var k : j.keySet()) {
            var o = j.get(k);
            if (o instanceof JSONObject jo) {
                // s already ends with "." when not empty
                String prefix = s.isEmpty() ? k + "." : s + k + ".";
                addKeys(keys, prefix, jo);
            }
            String sk = s + k + ":" + o.getClass().getSimpleName();
            assert (!keys.contains(sk));
            keys.add(sk);
        }
    }

}
