package org.jallavex.desktop.license;

import org.jallavex.license.State;

/**
 * Told when the application licence changes state.
 */
public interface ILicenseListener {
    void licenseChanged(AppLicense s, State prevState, State newState);
}
