package org.jallavex.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base class for objects that keep a list of listeners of type T and notify them. Listeners may
 * add or remove themselves, or others, while being notified: getListeners returns a snapshot.
 */
public class EventNotifier<T> {
    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    /**
     * Adds the listener once; adding it again has no effect.
     */
    public void addListener(T listener) {
        listeners.addIfAbsent(listener);
    }

    public void removeListener(T listener) {
        listeners.remove(listener);
    }

    /**
     * The listeners at the time of the call, in the order they were added.
     */
    public List<T> getListeners() {
        return List.copyOf(listeners);
    }
}
