package org.jallavex.audible;

/**
 * A web page as a browser loaded it: its HTML, the address asked for and the address it came from
 * after redirects.
 */
public interface IHtmlPage {
    String getHtml();

    String getRequestURL();

    String getResponseURL();
}
