package org.jallavex;

import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.identity.Marketplace;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.util.EnvProps;

/**
 * The service's regional marketplaces, each with its top-level domain, locale and hosts.
 * <p>
 * Every host can be replaced through a setting (EnvProps: environment first, then system
 * property), first the region's own (e.g. OA_AUDIBLE_API_UK), then the one for all regions
 * (OA_AUDIBLE_API):
 * <ul>
 * <li>OA_AUDIBLE_API[_REGION]: API base URL with scheme (default https://api.audible.&lt;tld&gt;)</li>
 * <li>OA_AUDIBLE_BASE_URL[_REGION]: web site base URL with scheme (default https://www.audible.&lt;tld&gt;)</li>
 * <li>OA_AUDIBLE_HOST[_REGION]: web domain (default audible.&lt;tld&gt;)</li>
 * <li>OA_AMAZON_HOST[_REGION]: sign-in domain (default amazon.&lt;tld&gt;)</li>
 * <li>OA_AMAZON_BASE_URL[_REGION]: sign-in site base URL with scheme (default https://www.amazon.&lt;tld&gt;)</li>
 * </ul>
 */
public enum AudibleRegion {
    US("com", Locale.US, "United States", true),
    UK("co.uk", Locale.UK, "United Kingdom", true),
    DE("de", Locale.GERMANY, "Deutschland", true),
    FR("fr", Locale.FRANCE, "France", false),
    AU("com.au", new Locale("en", "AU"), "Australia", false),
    CA("ca", Locale.CANADA, "Canada", false),
    IT("it", Locale.ITALY, "Italia", false),
    IN("in", new Locale("en", "IN"), "India", false),
    JP("co.jp", Locale.JAPAN, "Japan", false),
    ES("es", new Locale("es", "ES"), "España", false),
    BR("com.br", new Locale("pt", "BR"), "Brasil", false);

    private static final Log LOG = LogFactory.getLog(AudibleRegion.class);

    private final String tld;
    private final Locale locale;
    private final String country;
    private final boolean legacy;

    AudibleRegion(String tld, Locale locale, String country, boolean legacy) {
        this.tld = tld;
        this.locale = locale;
        this.country = country;
        this.legacy = legacy;
    }

    private String setting(String name, String def) {
        String v = EnvProps.get(name + "_" + name());
        if (v.isEmpty()) v = EnvProps.get(name);
        return v.isEmpty() ? def : v.trim();
    }

    /** Shown in the region chooser, e.g. "United Kingdom (audible.co.uk)". */
    public String description() {
        return country + " (audible." + tld + ")";
    }

    /** Domain of the region's web site, without "www.", e.g. audible.co.uk. */
    public String getAudibleHost() {
        return setting("OA_AUDIBLE_HOST", "audible." + tld);
    }

    /** Domain of the region's sign-in site, without "www.", e.g. amazon.co.uk. */
    public String getAmazonHost() {
        return setting("OA_AMAZON_HOST", "amazon." + tld);
    }

    /** Base URL of the region's API, e.g. https://api.audible.co.uk. */
    public String getAudibleAPI() {
        return setting("OA_AUDIBLE_API", "https://api.audible." + tld);
    }

    /** Base URL of the region's web site, e.g. https://www.audible.co.uk; product pages hang below. */
    public String getBaseURL() {
        return setting("OA_AUDIBLE_BASE_URL", "https://www." + getAudibleHost());
    }

    /** The web site's base URL, as the sign-in pages use it. */
    public String audibleURL() {
        return getBaseURL();
    }

    /** Base URL of the region's sign-in site, e.g. https://www.amazon.co.uk (setting OA_AMAZON_BASE_URL[_REGION]). */
    public String amazonURL() {
        return setting("OA_AMAZON_BASE_URL", "https://www." + getAmazonHost());
    }

    /** The region's code in lower case, e.g. "uk". */
    public String countryCode() {
        return name().toLowerCase(Locale.ROOT);
    }

    /** The id of the region's marketplace; Brazil is served through the Amazon marketplace. */
    public String marketplaceID() {
        return (this == BR ? Marketplace.AMAZON_BR : Marketplace.valueOf("AUDIBLE_" + name())).getProductionObfuscatedMarketplaceId();
    }

    public Locale getLocale() {
        return locale;
    }

    /** True where the older sign-in with a service account (not an Amazon account) exists. */
    public boolean supportsLegacy() {
        return legacy;
    }

    /**
     * Reads a region from its name (any case), its domain ending ("co.uk") or its web domain
     * ("audible.co.uk"); "GB" means UK. Null or empty gives US; unknown text gives US with a warning.
     */
    public static AudibleRegion fromText(String s) {
        if (s == null || s.trim().isEmpty()) return US;
        String t = s.trim().toLowerCase(Locale.ROOT);
        if (t.equals("gb")) return UK;
        for (AudibleRegion r : values()) {
            if (t.equals(r.name().toLowerCase(Locale.ROOT)) || t.equals(r.tld) || t.endsWith("audible." + r.tld) || t.endsWith("amazon." + r.tld))
                return r;
        }
        LOG.warn("Unknown region: " + s);
        return US;
    }

    /**
     * The book's region element when set; otherwise the region whose web domain its info link
     * names; otherwise US.
     */
    public static AudibleRegion getRegionFromBook(Book b) {
        if (b == null) return US;
        String r = b.get(BookElement.region);
        if (!r.isEmpty()) return fromText(r);

        String link = b.getInfoLink().toLowerCase(Locale.ROOT);
        if (!link.isEmpty()) {
            for (AudibleRegion x : values()) {
                if (link.contains("audible." + x.tld + "/")) return x;
            }
        }
        return US;
    }
}
