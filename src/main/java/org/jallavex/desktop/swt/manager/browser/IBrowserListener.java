/*
 * Callback given each browser event with its browser and URL, returning a boolean decision.
 */
package org.jallavex.desktop.swt.manager.browser;

public interface IBrowserListener
{
    public boolean browserEvent(BrowserEvent e, IBrowser b, String url);
}
