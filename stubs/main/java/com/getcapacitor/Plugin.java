package com.getcapacitor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Stand-in for Capacitor's Plugin base class (see README): the activity the bridge hands in, the
 * lifecycle hooks the bridge forwards, and events for the web side's listeners.
 */
public class Plugin {

    Activity activity;
    private final Map<String, List<Consumer<JSObject>>> listeners = new HashMap<>();
    private final Map<String, List<JSObject>> retained = new HashMap<>();

    public Context getContext() {
        return activity;
    }

    public Activity getActivity() {
        return activity;
    }

    /** Called once the bridge has created the plugin and handed it the activity. */
    public void load() {
    }

    protected void handleOnNewIntent(Intent intent) {
    }

    protected void handleOnPause() {
    }

    protected void handleOnResume() {
    }

    /** A listener of the web side for an event; events retained for it so far are handed over first. */
    public void addListener(String eventName, Consumer<JSObject> listener) {
        listeners.computeIfAbsent(eventName, k -> new ArrayList<>()).add(listener);
        List<JSObject> kept = retained.remove(eventName);
        if (kept != null) kept.forEach(listener);
    }

    /** Hands data to the event's listeners; with none yet and retain set, keeps it for the first. */
    protected void notifyListeners(String eventName, JSObject data, boolean retain) {
        List<Consumer<JSObject>> current = listeners.get(eventName);
        if (current != null && !current.isEmpty()) {
            current.forEach(l -> l.accept(data));
        } else if (retain) {
            retained.computeIfAbsent(eventName, k -> new ArrayList<>()).add(data);
        }
    }
}
