/*
 * Callback through which a player hands a PlayerStatus to its listener.
 */
package org.jallavex.player;

public interface PlayerListener {
    void statusChanged(PlayerStatus status);
}
