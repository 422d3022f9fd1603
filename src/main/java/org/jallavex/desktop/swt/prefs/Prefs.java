/*
 * Holds the desktop application's settings as public mutable fields with initial defaults, which
 * callers read and write directly. The player volume and speed accessors simply read and write the
 * public player_* fields declared further down, so either route changes the same value.
 * Transcription settings live in a nested TranscribePrefs object that is created with each
 * instance.
 */
package org.jallavex.desktop.swt.prefs;

public class Prefs {

    public boolean autoConvert = true;
    public boolean autoDownload = false;
    public boolean autoWebPage = false;
    public boolean autoDeleteAAX = false;
    public boolean autoShowProgress = true;
    public boolean webPageIncludeMP3 = true;
    public boolean autoConnect = false;
    public String format;
    public boolean disableWelcomeFile = false;

    public boolean isPlayerEnabled() {
        return player_enabled;
    }

    public float getPlayerVolume() {
        return player_volume;
    }

    public float getPlayerSpeed() {
        return player_speed;
    }

    public void setPlayerSpeed(float v) {
        player_speed = v;
    }

    public void setPlayerVolume(float v) {
        player_volume = v;
    }

    /**
     * Declared after the accessors that use them: volume starts at 0.75 and speed at 1.0. The
     * setters accept any float unchecked, including zero or negatives.
     */
    public boolean player_enabled = true;
    public float player_volume = .75f;
    public float player_speed = 1.0f;

    /**
     * Both limits start at 3, and nothing in this class bounds them.
     */
    public int concurrentConversions = 3;
    public int concurrentDownloads = 3;

    public String uid = "";
    public String language = "";
    public String lastVersion = "";
    public boolean html = false;
    public boolean disableVersionCheck = false;

    public String browseFileCmd = "";
    public String browseWebCmd = "";
    public String playFileCmd = "";
    public String transcribeCmd = "";
    public String theme = "";
    public boolean autoPDF = true;
    public boolean accessibility = false;
    public boolean soundEffects = false;

    public float fontSize = 0;
    public String fontName = "";
    public int autoRefreshHours = 0;
    public String browser = "";
    public String recommendPrompt = "";
    public boolean expert = false;

    /**
     * Created eagerly, so transcribe is non-null on any freshly constructed Prefs.
     */
    public TranscribePrefs transcribe = new TranscribePrefs();

    // Web server settings
    public boolean webServerEnabled = false;
    public String webServerHost = "";
    public int webServerPort = 0;

    // Custom Web Authentication
    public boolean webCustomEnabled = false;

    // Web control users
    public java.util.ArrayList<org.jallavex.webserver.auth.WebUser> webUsers = new java.util.ArrayList<>();

    public String viewMode = "";

    public String mp3Quality = "";
}
