package org.jallavex.desktop.license;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.IHtmlPage;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.license.State;
import org.jsoup.Jsoup;

/**
 * Reads the receipt page the shop shows after a purchase (in the internal browser) and activates
 * the licence code it names. The code is activated through the licence server like a code typed
 * into the licence dialog, so only a code the server accepts takes effect.
 */
public class ParseReceipt {
    private static final Log LOG = LogFactory.getLog(ParseReceipt.class);

    public static final ParseReceipt instance = new ParseReceipt();

    private static final Pattern CODE = Pattern.compile("(?<![A-Z0-9-])[A-Z0-9]{4}-[A-Z0-9]{4}-[A-Z0-9]{4}(?![A-Z0-9-])");

    /** The last code found, so reloading the receipt does not activate it again. */
    private String lastCode = "";

    private ParseReceipt() {
    }

    public void takeHtml(IHtmlPage page) {
        if (page == null) return;
        String html = page.getHtml();
        if (html == null || html.isEmpty()) return;

        String code = findCode(html);
        if (code.isEmpty()) {
            LOG.info("No license code on receipt page " + page.getResponseURL());
            return;
        }
        synchronized (this) {
            if (code.equals(lastCode) || code.equals(AppLicense.instance.getLicenseCode())) return;
            lastCode = code;
        }
        // The licence server is asked off the GUI thread.
        Thread t = new Thread(() -> activate(code), "ParseReceipt");
        t.setDaemon(true);
        t.start();
    }

    /** The first licence code in the page's text, or "". */
    static String findCode(String html) {
        String text = Jsoup.parse(html).text();
        Matcher m = CODE.matcher(text);
        while (m.find()) {
            String c = m.group();
            if (AppLicense.validLicenseFormat(c)) return c;
        }
        return "";
    }

    private void activate(String code) {
        try {
            State s = AppLicense.instance.createOrUpdateLicense(code);
            LOG.info("License from receipt: " + s);
            if (s == State.valid)
                MessageBoxFactory.showInformation(null, "LICENSE_ACCEPTED_TITLE", "LICENSE_ACCEPTED_BODY");
        } catch (Throwable th) {
            LOG.error("Unable to activate license from receipt", th);
            MessageBoxFactory.showError(null, "ACTIVATION_ERROR",
                    String.format(Translate.instance.getTranslation("UNABLE_TO_ACTIVATE"), th.getLocalizedMessage()));
        }
    }
}
