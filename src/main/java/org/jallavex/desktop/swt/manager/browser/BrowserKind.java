package org.jallavex.desktop.swt.manager.browser;

/**
 * Which style of browser a BrowserManager wraps.
 */
public enum BrowserKind {
    DESKTOP, // desktop browser shell
    IPHONE // iphone style browser
}
