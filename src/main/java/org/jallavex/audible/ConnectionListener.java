package org.jallavex.audible;

/**
 * Told when the connection to the service changes and when a page of the service is visited in
 * the program's browser.
 */
public interface ConnectionListener {
    void connectionChanged();

    void audiblePageVisited(IHtmlPage page);
}
