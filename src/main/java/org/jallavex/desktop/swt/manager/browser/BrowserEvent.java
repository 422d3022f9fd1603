/*
 * Kinds of browser activity passed to IBrowserListener.browserEvent along with the URL.
 */
package org.jallavex.desktop.swt.manager.browser;

public enum BrowserEvent {
    changing, changed, closed, title
}
