/*
 * Lists the known Audible and Amazon marketplaces, each with a production id, a dev id, a site id,
 * a top-level domain, a site tag and the account pools it accepts. Audible entries take all of
 * these values directly and point audibleMarketplace at themselves. Amazon entries name an Audible
 * entry, copy its site id, domain, tag and pools, and point audibleMarketplace at it. Static
 * helpers look a marketplace up by either id, list or count the Audible entries by their name
 * prefix, and map any entry to its Audible equivalent.
 */
package org.jallavex.audible.identity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public enum Marketplace {

    /**
     * The Audible entries must stay above the Amazon entries, because each Amazon constructor
     * reads values from an Audible constant.
     */
    AUDIBLE_US("AF2M0KC94RCEA", "A3G3TQ0ISIOPG8", 0, TopLevelDomain.COM, "US", Arrays.asList(AccountPool.AMAZON_NA_EU, AccountPool.AUDIBLE_US)),
    AUDIBLE_UK("A2I9A3Q2GNFNGQ", "A3G8SHMNK6Y7PK", 105, TopLevelDomain.CO_UK, "UK", Arrays.asList(AccountPool.AMAZON_NA_EU, AccountPool.AUDIBLE_UK)),
    AUDIBLE_DE("AN7V1F1VY261K", "ABMF2NRWK6Q4Q", 103, TopLevelDomain.DE, "DE", Arrays.asList(AccountPool.AMAZON_NA_EU, AccountPool.AUDIBLE_DE)),
    AUDIBLE_FR("A2728XDNODOQ8T", "A1PM6UBHJK3SLV", 104, TopLevelDomain.FR, "FR", Collections.singletonList(AccountPool.AMAZON_NA_EU)),
    AUDIBLE_AU("AN7EY7DTAW63G", "A2AT07N6OMIWFU", 106, TopLevelDomain.COM_AU, "AU", Collections.singletonList(AccountPool.AMAZON_NA_EU)),
    AUDIBLE_JP("A1QAP3MOU4173J", "A298HDQ29ZA38N", 107, TopLevelDomain.CO_JP, "JP", Collections.singletonList(AccountPool.AMAZON_FE)),
    AUDIBLE_IT("A2N7FU2W2BU2ZC", "ARGSKDDBM3ISN", 108, TopLevelDomain.IT, "IT", Collections.singletonList(AccountPool.AMAZON_NA_EU)),
    AUDIBLE_IN("AJO3FBRUE6J4S", "A2ITDZXD3G7XX6", 109, TopLevelDomain.IN, "IN", Collections.singletonList(AccountPool.AMAZON_NA_EU)),
    AUDIBLE_CA("A2CQZ5RBY40XE", "A16QVBR1WHSTVN", 110, TopLevelDomain.CA, "CA", Collections.singletonList(AccountPool.AMAZON_NA_EU)),
    AUDIBLE_ES("ALMIKO4SZCSAR", "ARV4E8CS3V0UR", 114, TopLevelDomain.ES, "ES", Collections.singletonList(AccountPool.AMAZON_NA_EU)),
    /**
     * Several Amazon entries fall back to AUDIBLE_US: for example, AMAZON_BR gets site id 0,
     * TopLevelDomain.COM, tag "US" and AUDIBLE_US's pool list.
     */
    AMAZON_US("ATVPDKIKX0DER", "ATVPDKIKX0DER", AUDIBLE_US),
    AMAZON_UK("A1F83G8C2ARO7P", "A1F83G8C2ARO7P", AUDIBLE_UK),
    AMAZON_DE("A1PA6795UKMFR9", "A1PA6795UKMFR9", AUDIBLE_DE),
    AMAZON_FR("A13V1IB3VIYZZH", "A13V1IB3VIYZZH", AUDIBLE_FR),
    AMAZON_ES("A1RKKUPIHCS9HS", "AJZF8LZ1EJVJN", AUDIBLE_ES),
    AMAZON_IN("A21TJRUUN4KGV", "A2XZLSVIQ0F4JT", AUDIBLE_IN),
    AMAZON_IT("APJ6JRA9NG5V4", "A3HOBANJMCMD83", AUDIBLE_IT),
    AMAZON_JP("A1VC38T7YXB528", "A1VC38T7YXB528", AUDIBLE_JP),
    AMAZON_CA("A2EUQ1WTGCTBG2", "A2EUQ1WTGCTBG2", AUDIBLE_CA),
    AMAZON_CN("AAHKV2X7AFYLW", "AAHKV2X7AFYLW", AUDIBLE_US),
    AMAZON_BR("A2Q3Y263D00KWC", "AZXD3QD5B39HD", AUDIBLE_US),
    AMAZON_MX("A1AM78C64UM0Y8", "A3P3J5A7D2ZVXI", AUDIBLE_US),
    AMAZON_AU("A39IBJ37TRP1C6", "A1RNPCQ4K8U27I", AUDIBLE_AU),
    AMAZON_RU("AD2EMQ3L3PG8S", "A38NPJYVS5YHNH", AUDIBLE_US);

    /**
     * Audible entries are recognised by this name prefix alone, so the count below is 10 for the
     * ten AUDIBLE_ constants.
     */
    private static final String AUDIBLE_MARKETPLACE_NAME_PREFIX = "AUDIBLE_";

    private final String productionObfuscatedMarketplaceId;
    private final String devoObfuscatedMarketplaceId;
    private final AmazonDomain amazonDomain;
    private final AudibleDomain audibleDomain;
    private final int siteId;
    private final TopLevelDomain topLevelDomain;
    private final String siteTag;
    private final List<AccountPool> validAccountPools;
    /**
     * Not final, because the delegating constructor overwrites the self-reference after this(...)
     * has set it.
     */
    private Marketplace audibleMarketplace;

    Marketplace(String prodObfuscatedId, String devObfuscatedId, int siteId, TopLevelDomain topLevelDomain, String siteTag, List<AccountPool> validAccountPools) {
        assert devObfuscatedId != null && devObfuscatedId != null && topLevelDomain != null && siteTag != null;
        this.productionObfuscatedMarketplaceId = prodObfuscatedId;
        this.devoObfuscatedMarketplaceId = devObfuscatedId;
        // The domain helpers are built once per constant from the top-level domain, and the two
        // getters below read from them.
        this.amazonDomain = new AmazonDomain(topLevelDomain);
        this.audibleDomain = new AudibleDomain(topLevelDomain);
        this.siteId = siteId;
        this.topLevelDomain = topLevelDomain;
        this.siteTag = siteTag;
        this.audibleMarketplace = this;
        this.validAccountPools = validAccountPools;
    }

    Marketplace(String prodObfuscatedId, String devObfuscatedId, Marketplace audibleMarketplace) {
        // The Audible entry's values are reused as they are, so an Amazon entry shares the same
        // pool list object as its Audible entry.
        this(prodObfuscatedId, devObfuscatedId,
                audibleMarketplace.getSiteId(),
                audibleMarketplace.getTopLevelDomain(),
                audibleMarketplace.getSiteTag(),
                audibleMarketplace.getValidAccountPools());
        // This replaces the self-reference set by the delegated constructor.
        this.audibleMarketplace = audibleMarketplace;
    }

    /**
     * Returns null for null input and an Audible entry itself; for example, AMAZON_MX maps to
     * AUDIBLE_US.
     */
    public static Marketplace getAudibleEquivalent(Marketplace marketplace) {
        if (marketplace == null) return null;
        return marketplace.audibleMarketplace;
    }

    public static int getAudibleMarketplaceCount() {
        int i = 0;
        for (Marketplace marketplace : Marketplace.values())
            if (marketplace.name().startsWith(AUDIBLE_MARKETPLACE_NAME_PREFIX)) i++;
        return i;
    }

    /**
     * Builds a new mutable list on each call, in declaration order.
     */
    public static List<Marketplace> getAudibleMarketplaces() {
        List<Marketplace> audibleMarketplaces = new ArrayList<>();
        for (Marketplace marketplace : Marketplace.values())
            if (marketplace.name().startsWith(AUDIBLE_MARKETPLACE_NAME_PREFIX)) audibleMarketplaces.add(marketplace);
        return audibleMarketplaces;
    }

    /**
     * Entries are checked in declaration order, dev id before production id, and the first match
     * wins; a null or unknown id matches nothing and throws.
     */
    public static Marketplace getMarketplaceFromMarketplaceId(String marketplaceId) {
        for (Marketplace marketplace : Marketplace.values()) {
            if (marketplace.devoObfuscatedMarketplaceId.equals(marketplaceId) ||
                    marketplace.productionObfuscatedMarketplaceId.equals(marketplaceId))
                return marketplace;
        }
        throw new IllegalArgumentException("provided marketplaceId does not match any known marketplace.");
    }

    public String getAmazonDomain() {
        return amazonDomain.getDomain();
    }

    public String getAudibleDomain() {
        return audibleDomain.getDomain();
    }

    /**
     * Returns the Amazon domain.
     *
     * @return Amazon marketplace domain
     */
    @Deprecated
    public String getCountryDomain() {
        return this.getAmazonDomain();
    }

    public String getProductionObfuscatedMarketplaceId() {
        return productionObfuscatedMarketplaceId;
    }

    public int getSiteId() {
        return siteId;
    }

    public String getSiteTag() {
        return siteTag;
    }

    public TopLevelDomain getTopLevelDomain() {
        return topLevelDomain;
    }

    public List<AccountPool> getValidAccountPools() {
        // The list is returned as stored: from Arrays.asList it is fixed-size, and from
        // Collections.singletonList it is unmodifiable.
        return validAccountPools;
    }

    @Override
    public String toString() {
        // Leaves out the Audible domain, site tag, top-level domain and account pools.
        return "Marketplace{" +
                "productionObfuscatedMarketplaceId='" + productionObfuscatedMarketplaceId + '\'' +
                ", devoObfuscatedMarketplaceId='" + devoObfuscatedMarketplaceId + '\'' +
                ", amazonDomain=" + amazonDomain +
                ", siteId=" + siteId +
                '}';
    }

    public static void main(String[] args) {
        // AUDIBLE_AU's audibleMarketplace is itself, so both print statements produce the same
        // text.
        Marketplace mm = Marketplace.AUDIBLE_AU;
        AUDIBLE_AU.audibleMarketplace.getValidAccountPools();
        Marketplace m = AUDIBLE_AU.audibleMarketplace;
        System.out.println(m);
        System.out.println(mm);
    }
}
