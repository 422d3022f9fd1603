package org.jallavex.convert;

import org.jallavex.desktop.swt.prefs.Prefs;

import java.util.ArrayList;
import java.util.List;

/** The MP3 qualities a user can choose, kept in the preferences by their display string. */
public class MP3Qualities {
    public static final MP3Qualities instance = new MP3Qualities();
    private final List<IQuality> cbr = new ArrayList<>();
    private final List<IQuality> vbr = new ArrayList<>();

    private MP3Qualities() {
        for (int k : new int[]{32, 48, 64, 96, 128, 160, 192, 256, 320}) cbr.add(new MP3Quality(k, false));
        for (int v = 0; v <= 9; v++) vbr.add(new MP3Quality(v, true));
    }

    public List<IQuality> cbrRates() {
        return cbr;
    }

    public List<IQuality> vbrRates() {
        return vbr;
    }

    /** The quality with this display string, or null. */
    IQuality find(String name) {
        for (List<IQuality> l : List.of(cbr, vbr))
            for (IQuality q : l) if (q.displayString().equalsIgnoreCase(name.trim())) return q;
        return null;
    }

    /** The quality the preferences name; the default quality when they name none. */
    public IQuality getFromPrefs(Prefs prefs) {
        IQuality q = prefs.mp3Quality == null ? null : find(prefs.mp3Quality);
        return q != null ? q : ConvertRequest.defaultQuality;
    }

    /** Keeps a chosen quality in the preferences; a name that is no quality leaves them as they are. */
    public void displayNameToPrefs(String name, Prefs prefs) {
        IQuality q = find(name);
        if (q != null) prefs.mp3Quality = q.displayString();
    }
}
