/*
 * Contract for a browser window that can navigate, run scripts and expose its page.
 */
package org.jallavex.desktop.swt.manager.browser;

import java.nio.charset.StandardCharsets;

import org.apache.commons.codec.binary.Base64;
import org.jallavex.audible.IHtmlPage;

public interface IBrowser {
    boolean isClosed();
    void close();
    void setURL(String url);
    IHtmlPage getHTMLPage();

    /**
     * Encodes the markup as a base64 UTF-8 data URL and navigates to it, so implementations need
     * only setURL.
     */
    default void setHTML(String html) {
        String d = "data:text/html;charset=utf-8;base64," + Base64.encodeBase64String(html.getBytes(StandardCharsets.UTF_8));
        this.setURL(d);
    }
    void setVisible(boolean visible);

    String executeScript(String js) throws Exception;
}
