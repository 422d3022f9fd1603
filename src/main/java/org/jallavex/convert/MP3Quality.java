package org.jallavex.convert;

/** One MP3 quality: "128 kbps" for a constant rate, or "VBR 2" for the encoder's variable rate level 2. */
public class MP3Quality implements IQuality {
    private final int value;
    private final boolean vbr;

    public MP3Quality(int value, boolean vbr) {
        this.value = value;
        this.vbr = vbr;
    }

    @Override
    public int getValue() {
        return value;
    }

    @Override
    public boolean isVBR() {
        return vbr;
    }

    @Override
    public String displayString() {
        return vbr ? "VBR " + value : value + " kbps";
    }

    @Override
    public String toString() {
        return displayString();
    }
}
