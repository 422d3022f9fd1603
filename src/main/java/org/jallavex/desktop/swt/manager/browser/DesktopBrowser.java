/*
 * Desktop-kind browser manager that records its constructed instance in a static field, which
 * BrowserFactory.getOpenBrowsers reads.
 */
package org.jallavex.desktop.swt.manager.browser;

class DesktopBrowser extends BrowserManager
        implements IBrowserListener
{

    static DesktopBrowser instance = null;

    public DesktopBrowser(IBrowserListener l)
    {
        super(BrowserKind.DESKTOP, l);

        assert (instance == null);
        instance = this;
    }

    public String toString()
    {
        return "DesktopBrowser";
    }
}
