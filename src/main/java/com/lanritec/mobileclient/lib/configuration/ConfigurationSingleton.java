package com.lanritec.mobileclient.lib.configuration;

import com.lanritec.mobileclient.sdk.utils.Marker;

/**
 * Singleton object implementing the {@link Marker} interface.
 */
public final class ConfigurationSingleton implements Marker {
    /**
     * Private so instance is the only object of this class.
     */
    private ConfigurationSingleton() {
    }

    public static final ConfigurationSingleton instance = new ConfigurationSingleton();
}
