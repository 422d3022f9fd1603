/*
 * On a URL about to load, it hands download links to the import step and upgrade links to the app
 * upgrader, returning false for both. After a page has loaded, it passes a receipt page's HTML to
 * the receipt parser. Other events and URLs return true.
 */
package org.jallavex.desktop.swt.manager.browser;

import org.jallavex.Audible;
import org.jallavex.desktop.license.ParseReceipt;
import org.jallavex.desktop.swt.manager.AudibleGUI;

/*
Catches clicks on audible download links and upgrade links, and reads purchase receipt pages.
 */
public class DesktopBrowserListener implements IBrowserListener {
    @Override
    public boolean browserEvent(BrowserEvent e, IBrowser b, String url) {
        switch (e) {
            case changing:
                // Prefix checks happen on changing, before the page loads; the matched navigations
                // are taken over here.
                if (url.startsWith("https://cds.audible.")) {
                    Audible.instance.importFromDownloadLink(url);
                    return false;
                } else if (url.startsWith("https://jallavex.org/latest/")) {
                    AudibleGUI.instance.upgradeApp(url);
                    return false;
                }
                break;
            case changed:
                if (url.startsWith("https://bookmanager.") || url.contains("fastspring")) {
                    // we got a receipt!
                    ParseReceipt.instance.takeHtml(b.getHTMLPage());
                    return true;
                }
                break;
            case closed:
                break;
            case title:
                break;

        }


        return true;
    }
}
