/*
 * Playback states carried in PlayerStatus, where new statuses start STOPPED.
 */
package org.jallavex.player;

public enum PlayerState {
    STOPPED, PLAYING, PAUSED
}
