package org.jallavex.audible.identity;

/**
 * The top-level domains of the marketplaces' web sites, e.g. CO_UK is "co.uk".
 */
public enum TopLevelDomain {
    COM("com"),
    CO_UK("co.uk"),
    DE("de"),
    FR("fr"),
    COM_AU("com.au"),
    CO_JP("co.jp"),
    IT("it"),
    IN("in"),
    CA("ca"),
    ES("es");

    private final String domain;

    TopLevelDomain(String domain) {
        this.domain = domain;
    }

    /**
     * The domain ending without a leading dot, e.g. "com.au".
     */
    public String getDomain() {
        return domain;
    }
}
