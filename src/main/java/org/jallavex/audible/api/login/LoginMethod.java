/*
 * Three login method constants, with no behavior attached to them.
 */
package org.jallavex.audible.api.login;

public enum LoginMethod {
    INTERNAL_BROWSER,
    DIALOG,
    EXTERNAL_BROWSER

}
