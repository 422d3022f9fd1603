package org.jallavex.audible.identity;

/**
 * The Amazon domain of a marketplace, e.g. amazon.co.uk.
 */
public class AmazonDomain {
    private final TopLevelDomain topLevelDomain;

    public AmazonDomain(TopLevelDomain topLevelDomain) {
        this.topLevelDomain = topLevelDomain;
    }

    public String getDomain() {
        return "amazon." + topLevelDomain.getDomain();
    }

    @Override
    public String toString() {
        return getDomain();
    }
}
