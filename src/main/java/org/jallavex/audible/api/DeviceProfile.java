package org.jallavex.audible.api;

/**
 * The kind of device an account registration presents itself as (see Credentials.getDeviceProfile).
 */
public enum DeviceProfile {
    /**
     * Registered as the iPhone app.
     */
    IPHONE,
    /**
     * Any other registration.
     */
    OTHER
}
