/*
 * A HashMap from key to occurrence count that also tracks the highest single count and the number
 * of add calls. add and clear lock on the map itself, and getSorted copies the entries under the
 * same lock before sorting. Inherited put or remove calls bypass max and total.
 */
package org.jallavex.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class CountMap<V> extends HashMap<V, Integer> {

    /**
     * Only grows, except in clear; removing a key leaves it unchanged.
     */
    int max = 0;
    int total = 0;

    public int getMax() {
        return max;
    }

    public int getTotal() {
        return total;
    }

    /**
     * Returns the key's new count; for example, add("a") twice returns 2 and leaves max 2 and
     * total 2.
     */
    public int add(V key) {

        synchronized (this) {
            Integer i = get(key);
            if (i == null) i = 0;
            i++;
            put(key, i);

            if (i > max) max = i;
            total++;
            return i;
        }
    }

    @Override
    public void clear() {
        synchronized (this) {
            super.clear();
            max = 0;
            total = 0;
        }
    }

    /**
     * Returns the first key in iteration order whose count equals max. If none matches, for
     * example after the top key was removed, a second scan returns the key with the highest
     * remaining count. It returns null when the map is empty.
     */
    public V firstMax() {
        for (Entry<V, Integer> kv : entrySet())
            if (kv.getValue() == max) return kv.getKey();

        V out = null;
        int m = 0;
        for (Entry<V, Integer> kv : entrySet()) {
            if (kv.getValue() > m) {
                m = kv.getValue();
                out = kv.getKey();
            }
        }
        return out;
    }

    ArrayList<Map.Entry> getSorted() {
        ArrayList<Map.Entry> sorted = new ArrayList<>();

        synchronized (this) {
            sorted.addAll(entrySet());
        }
        // highest count first, ties by key in descending order
        Collections.sort(sorted, (o1, o2) -> {
            // Count difference in descending order; this is valid because counts are positive
            // ints.
            int i = (Integer) o2.getValue() - (Integer) o1.getValue();
            if (i == 0)
                i = o2.getKey().toString().compareTo(o1.getKey().toString());
            return i;
        });
        return sorted;

    }

    public String inspect(String sep) {
        String out = "";
        for (Map.Entry kv : getSorted()) {
            if (!out.isEmpty()) out += sep;
            out += (kv.getKey() + "=" + kv.getValue());
        }
        return out;
    }

    public JSONArray toJSONArray() {
        JSONArray arr = new JSONArray();
        arr.putAll(getSorted());

        return arr;
    }

    @Override
    public String toString() {
        // Gives only the number of keys.
        String out = "" + size();
        return out;
    }
}
