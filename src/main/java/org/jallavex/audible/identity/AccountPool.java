package org.jallavex.audible.identity;

/**
 * The pools of accounts a marketplace accepts for sign-in: the shared Amazon pools, or a site's
 * own Audible accounts.
 */
public enum AccountPool {
    AMAZON_NA_EU,
    AMAZON_FE,
    AUDIBLE_US,
    AUDIBLE_UK,
    AUDIBLE_DE
}
