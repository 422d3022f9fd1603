/*
 * Color roles: ordinals index Palette arrays, names key theme JSON and control data.
 */
package org.jallavex.desktop.swt.layout;

public enum Style {
    background, background2, success_background,
    foreground, interactive, error, success, none
}
