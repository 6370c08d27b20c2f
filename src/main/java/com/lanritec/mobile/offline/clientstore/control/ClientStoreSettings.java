/*
 * Process-wide settings holder with an enabled flag, true by default, and a string-to-string
 * override map used to rewrite values.
 */
package com.lanritec.mobile.offline.clientstore.control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ClientStoreSettings {
    private static ClientStoreSettings instance;
    private boolean enabled = true;
    private Map<String, String> overrides = new HashMap<>();

    private ClientStoreSettings() {
    }

    public static synchronized ClientStoreSettings getInstance() {
        if (instance == null) {
            instance = new ClientStoreSettings();
        }
        return instance;
    }

    /**
     * Does nothing unless both arguments are non-null; removals run before additions, so a key in
     * both lists ends up with its new value.
     */
    public void updateOverrides(Map<String, String> mapping, List<String> removed) {
        if (removed != null && mapping != null) {
            overrides.keySet().removeAll(removed);
            overrides.putAll(mapping);
        }
    }

    /**
     * Returns the mapped value, or the input unchanged when it has no override.
     */
    public String resolve(String value) {
        String override = overrides.get(value);
        return override != null ? override : value;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    /**
     * Removes one entry whose value, not key, equals the name; other entries with the same value
     * stay.
     */
    public void removeOverride(String name) {
        overrides.values().remove(name);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
