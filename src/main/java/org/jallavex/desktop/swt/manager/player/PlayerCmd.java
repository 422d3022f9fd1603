package org.jallavex.desktop.swt.manager.player;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.desktop.swt.i8n.Translate;

public enum PlayerCmd {

    // Best effort default order
    show_chapters,
    previous_chapter,
    skip_backwards,
    play_pause,  // combined playing/pausing with single button.
    stop,
    skip_forward,
    next_chapter,
    set_player_volume,   // drop down slider.
    set_player_speed,

    // Main player
    start_audio,
    pause_audio,

    chapter_start,
    chapter_end,
    volume_up,
    volume_down,
    ;


    private final static Log log = LogFactory.getLog(PlayerCmd.class);

    /**
     * set_player_speed is the only command without an icon; it is shown as text.
     */
    public boolean hasImage() {
        return this != set_player_speed;
    }

    /**
     * Looks up the key COMMAND_ plus the upper-case name. If the translation is missing or empty,
     * it shows the name with spaces and logs an error.
     */
    public String displayable() {
        String key = "COMMAND_" + name().toUpperCase(); // in resources
        String out = Translate.instance.getTranslation(key);
        if (out == null || out.isEmpty()) {
            out = name().replace("_", " "); // for display, use spaces rather than underscore.
            log.error("no translation for " + key + " " + out);
        }


        return out;
    }
}
