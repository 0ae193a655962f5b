/*
 * Lists of listeners kept per event name; BUID uses two of these to learn when flags or remote
 * variables are added.
 */
package io.rollout.events;

import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Calls each listener of an event, in the order they were added, whenever that event is published.
 */
public class Pubsub<T> {

    public interface Listener<T> {
        void onEventReceived(String type, T item);
    }

    private final ConcurrentHashMap<String, List<Listener<T>>> listeners = new ConcurrentHashMap<>();

    public void addListener(String event, Listener<T> listener) {
        // putIfAbsent followed by get leaves one list per event even when two threads add at once.
        // CopyOnWriteArrayList lets publish iterate over a snapshot while listeners are being
        // added.
        listeners.putIfAbsent(event, new CopyOnWriteArrayList<Listener<T>>());
        listeners.get(event).add(listener);
    }

    public void publish(String event, T item) {
        List<Listener<T>> eventListeners = listeners.get(event);
        // An event with no listeners is ignored.
        if (eventListeners == null) {
            return;
        }
        for (Listener<T> listener : eventListeners) {
            listener.onEventReceived(event, item);
        }
    }
}
