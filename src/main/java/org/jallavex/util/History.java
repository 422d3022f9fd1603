/*
 * Keeps the most recent items up to a fixed count. add appends and drops the oldest entries, and
 * every access synchronizes on the one list, so readers get an immutable snapshot from getAll.
 */
package org.jallavex.util;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;

public class History<E> {
    final LinkedList<E> linkedList = new LinkedList<>();
    final int max;

    public History(int max) {
        this.max = max;
    }

    /**
     * With max 3, a fourth add removes the first item; with max 0 the item is stored and removed
     * at once, yet still returned.
     */
    public E add(E e) {
        synchronized (linkedList) {
            linkedList.add(e);
            while (linkedList.size() > max) linkedList.removeFirst();
        }
        return e;
    }

    public List<E> getAll() {
        synchronized (linkedList) {
            // List.copyOf rejects nulls, so a history holding a null fails here and in
            // toJSONArray.
            return List.copyOf(linkedList);
        }
    }


    public E getFirst() {
        synchronized (linkedList) {
            // Returns the oldest item kept, and throws NoSuchElementException when the history is
            // empty.
            return linkedList.getFirst();
        }
    }

    public JSONArray toJSONArray() {
        JSONArray arr = new JSONArray();
        arr.putAll(getAll());
        return arr;
    }


    public int size() {
        synchronized (linkedList) {
            return linkedList.size();
        }
    }

    public void clear() {
        synchronized (linkedList) {
            linkedList.clear();
        }
    }
}
