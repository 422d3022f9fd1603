package org.jallavex.convert;

/** An MP3 encoding quality: a constant bit rate in kbps, or a variable bit rate level (0 best .. 9 smallest). */
public interface IQuality {
    int getValue();

    boolean isVBR();

    String displayString();
}
