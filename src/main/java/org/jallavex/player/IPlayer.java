/*
 * Contract for a player that plays, pauses, stops, seeks, changes volume and speed, reports its
 * position and notifies a listener.
 */
package org.jallavex.player;

public interface IPlayer {

    enum State {PLAYING, PAUSED, STOPPED}

    void play() throws Exception;

    void pause();

    void stop();

    void setVolume(float db);

    void seek(long rel_ms, boolean isFromExternalControl) throws Exception;

    void setSpeed(float speed);

    long getPosition();

    void setListener(PlayerListener listener);
}
