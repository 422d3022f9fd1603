package org.jallavex.desktop.swt.manager.browser;

/**
 * Common browser buttons Back, Forward, Refresh, Stop, and Go
 */
public enum BTN {
    /**
     * Order here is only declaration order; nothing shown depends on it.
     */
    Back, Forward, Refresh, Stop, Go
}
