package org.jallavex.audible.identity;

/**
 * The Audible domain of a marketplace, e.g. audible.co.uk.
 */
public class AudibleDomain {
    private final TopLevelDomain topLevelDomain;

    public AudibleDomain(TopLevelDomain topLevelDomain) {
        this.topLevelDomain = topLevelDomain;
    }

    public String getDomain() {
        return "audible." + topLevelDomain.getDomain();
    }

    @Override
    public String toString() {
        return getDomain();
    }
}
