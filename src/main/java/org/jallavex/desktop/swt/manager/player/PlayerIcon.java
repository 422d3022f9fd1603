package org.jallavex.desktop.swt.manager.player;

/**
 * Icons of the player buttons; Player.getImageName maps each to its SVG file.
 */
public enum PlayerIcon {
    play, pause, stop, forward, backwards, next, previous, chapters, mute, low, medium, high
}
