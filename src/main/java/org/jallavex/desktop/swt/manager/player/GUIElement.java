package org.jallavex.desktop.swt.manager.player;

/**
 * Text elements of a player view: LABEL1 shows the book, POSITION_TIME the playing position.
 */
public enum GUIElement {
    LABEL1, POSITION_TIME
}
