/*
 * Edits the application's preferences in a modal dialog with four tabs (general, web server,
 * transcription and advanced) and writes them back on OK. show() keeps a single instance;
 * createDialogArea builds the widgets, and createContents defers populate(), which copies the
 * prefs into them. OK runs fetch(), which validates, writes into the prefs, saves, and may restart
 * the web server or quit for a language change. Some edits take effect while the dialog is open:
 * language, theme, font and a web server started through tryStartWebServer. Cancel therefore rolls
 * these back from snapshots taken in the constructor and field initializers. Pending web users
 * live in webUsers and transcription edits in the Gson copy returned by tprefs(); both reach the
 * prefs only through fetch().
 */
package org.jallavex.desktop.swt.manager.views;

import com.google.gson.Gson;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Spinner;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.bookfiles.FileEntry;
import org.jallavex.bookfiles.FileType;
import org.jallavex.bookfiles.FileTypeUtils;
import org.jallavex.bookfiles.OutputFormats;
import org.jallavex.books.BookNotifier;
import org.jallavex.convert.IQuality;
import org.jallavex.convert.MP3Qualities;
import org.jallavex.desktop.swt.gui.GetTextDialog;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.gui.SWTAsync;
import org.jallavex.desktop.swt.gui.SelectFontDialog;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.layout.GridComposite;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.Application;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.HintManager;
import org.jallavex.desktop.swt.manager.Screenshot;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.WebServerLauncher;
import org.jallavex.desktop.swt.manager.browser.BrowserFactory;
import org.jallavex.desktop.swt.manager.dialogs.JFaceDialog;
import org.jallavex.desktop.swt.manager.dialogs.ModelsDialog;
import org.jallavex.desktop.swt.manager.dialogs.WebUserDialog;
import org.jallavex.desktop.swt.manager.player.Player;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.desktop.swt.prefs.TranscribePrefs;
import org.jallavex.desktop.swt.util.shop.FontInfo;
import org.jallavex.desktop.swt.util.shop.FontShop;
import org.jallavex.desktop.swt.util.shop.PaintShop;
import org.jallavex.queues.AudibleQueues;
import org.jallavex.subtitle.Format;
import org.jallavex.transcribe.Models;
import org.jallavex.transcribe.TranscribeDefaults;
import org.jallavex.transcribe.TranscribeOptimize;
import org.jallavex.util.Platform;
import org.jallavex.util.SimpleProcess;
import org.jallavex.webserver.NetAddresses;
import org.jallavex.webserver.ServerConfig;
import org.jallavex.webserver.WebCustomFiles;
import org.jallavex.webserver.auth.WebUser;

/**
 * Modal dialog opened through show(). It is its own SelectionListener so the output-format radio
 * buttons can call update(), which enables the MP3 quality controls only while slot 0 of formats
 * is chosen.
 */
public class Preferences extends JFaceDialog implements SelectionListener {
    private static final Log log = LogFactory.getLog(Preferences.class);
    /**
     * Set by show() while the dialog is open and cleared in its finally block. getOpen() and
     * getOpenShell() also treat a disposed shell as no dialog.
     */
    private static Preferences instance;
    Button autoConvert;
    Button autoDownload;
    Button autoConnect;
    Button autoProgress;
    Button autoWebPage;
    Button autoGetPDF;
    Button autoDelete;
    Button anonUsage;
    Button disableVersionCheck;
    Button autoSync;
    /**
     * Hours between scheduled syncs. fetch() stores it only while autoSync is checked and rejects
     * anything that is not a whole number of at least 1. A stored 0 means sync is off.
     */
    Text autoSyncHoursText;

    /**
     * Width hint for the wrapping hint labels, so long text wraps inside the dialog rather than
     * widening it.
     */
    private static final int HINT_WIDTH = 380;

    Button webServerEnable;
    Text webServerPortText;
    Combo webServerHostCombo;
    Text webServerHostText;
    Button webCustomEnable;
    /**
     * Indices of the three host combo entries, in the order createWebServerGroup adds them.
     * setWebServerHost and fetchWebServerHost translate between these indices and the single
     * stored host string, so reordering the add calls breaks both.
     */
    private static final int HOST_ALL = 0;
    private static final int HOST_LOOPBACK = 1;
    private static final int HOST_CUSTOM = 2;
    /**
     * Stored host for the All entry. The loopback entry is stored as an empty string instead, and
     * Custom stores the typed address.
     */
    private static final String HOST_ALL_ADDRESS = "0.0.0.0";

    Table webUserTable;
    Button webUserAdd;
    Button webUserEdit;
    Button webUserRemove;
    /** Live pending user list, mutated by the Web Users dialog. */
    final ArrayList<WebUser> webUsers = new ArrayList<>();

    /**
     * Status panel on the web tab. refreshWebUserTable hands it the pending webUsers so it shows
     * the dialog's list rather than the saved one.
     */
    WebServerStatus webServerStatus;
    /** Inline error line below the Web Server group; live validation message. */
    Label webServerError;

    // Snapshot of web server settings at dialog open. Used to roll back any
    // settings mutations upon cancel.
    private final boolean origWebServerEnabled;
    private final int origWebServerPort;
    private final String origWebServerHost;
    private final boolean origWebCustomEnabled;
    /**
     * Filled in the constructor from the non-null saved users. restoreWebServerPrefs compares
     * against it and writes copies of it back on Cancel.
     */
    private final ArrayList<WebUser> origWebUsers = new ArrayList<>();
    /**
     * Set true once we have written live state to prefs / restarted the server
     * this dialog session. On cancel, we roll back when true.
     */
    private boolean webServerCommitted = false;

    Spinner downloadsSpinner;
    Spinner conversionsSpinner;

    Button externalBrowser;
    Button accessibility;
    Button soundEffects;

    /**
     * One slot per output format, filled from index 0 by createFormatGroup. When M4A is skipped
     * the last slot stays null, which is why populate() and fetch() check each entry.
     */
    Button[] formats = new Button[OutputFormats.list.size()];

    Combo quality;

    final FontInfo origFontInfo;
    FontInfo fontInfo;
    /**
     * Theme in effect when the dialog was built. fetch() compares it with the new theme to decide
     * whether to show the system theme note.
     */
    String origTheme = Theme.instance.getTheme();
    /**
     * Language at construction. Selecting a language applies it live, and both Cancel and a No to
     * the restart question set this value back.
     */
    final Translate.SupportedLanguages origLang = Translate.instance.getLanguage();
    ThemePalette palette;
    Button vbrCheck;

    /**
     * The four helper command kinds. Each ordinal indexes helpers and selects a case in fetch()
     * and cmd(): 0 play file, 1 browse web, 2 browse file, 3 transcribe. Reordering the constants
     * remaps the stored commands. title() and tip() build translation keys such as
     * AUDIO_HELPER_TITLE.
     */
    enum HELPERS {
        AUDIO, WEB, FILE, TRANSCRIBE;

        String title() {
            return name() + "_HELPER_TITLE";
        }

        String tip() {
            return name() + "_HELPER_TIP";
        }
    }

    final Audible audible = Audible.instance;
    final AudibleGUI audibleGUI = AudibleGUI.instance;
    private boolean pathsChanged = false;

    private Combo language;
    /**
     * Language enum values in the same order as the language combo entries. This is needed because
     * the keys entry can be skipped, so a combo index is not always the enum ordinal.
     */
    private final List<Translate.SupportedLanguages> languageItems = new ArrayList<>();
    private Combo theme;
    private org.eclipse.swt.widgets.TabFolder tabFolder;
    // i18n keys of the tabs, in tab order
    private final List<String> tabKeys = new ArrayList<>();

    /**
     * Read-only view of the tab keys in tab order, so callers cannot change the list that addTab
     * appends to.
     */
    public List<String> screenshotTabKeys() {
        return Collections.unmodifiableList(tabKeys);
    }

    /**
     * Index follows the order of screenshotTabKeys(), the order in which createDialogArea adds the
     * tabs.
     */
    public void screenshotSelectTab(int index) {
        tabFolder.setSelection(index);
    }

    /**
     * Prefs read at construction. They supply the helper commands, the expert flag, the player
     * flag, the M4A check and the theme restored on Cancel.
     */
    final Prefs originalPrefs;

    /**
     * Labels that show each helper command, indexed by HELPERS ordinal. createHelperGroup skips
     * TRANSCRIBE, so that slot stays null and fetch() leaves transcribeCmd as it was.
     */
    Label[] helpers = new Label[HELPERS.values().length];

    // Transcribe
    DirectoryPreference modelDirPref;
    Combo modelCombo;
    Label modelStatus;
    Button[] formatChecks;
    Button wordTimings;
    Button overwriteTranscript;
    Combo transcribeLanguage;
    Button translateEnglish;
    Combo transcribeThreads;
    Combo concurrentChapters;
    Button skipSilence;
    Text extraArgs;

    /**
     * Creates the dialog and takes its snapshots. The close box is removed from the shell style,
     * but any shell close still reaches handleShellCloseEvent and so behaves as Cancel.
     */
    public Preferences(Shell parent) {
        super(parent);

        int style = SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | getDefaultOrientation();
        style &= ~SWT.CLOSE; // no close button
        setShellStyle(style);

        // Snapshots are taken before any widget exists. tryStartWebServer can write and save the
        // prefs mid-dialog, and Cancel needs these values to undo that.
        originalPrefs = AudibleGUI.instance.getPrefs();

        origWebServerEnabled = originalPrefs.webServerEnabled;
        origWebServerPort = originalPrefs.webServerPort;
        origWebServerHost = originalPrefs.webServerHost;
        origWebCustomEnabled = originalPrefs.webCustomEnabled;
        if (originalPrefs.webUsers != null) {
            for (WebUser u : originalPrefs.webUsers)
                if (u != null)
                    origWebUsers.add(u.copy());
        }

        // fontInfo is the working copy handed to the font chooser. origFontInfo is restored on
        // Cancel.
        origFontInfo = FontShop.instance.getFontInfo();
        fontInfo = new FontInfo(origFontInfo);
    }

    /**
     * Returns null when no dialog was shown or its shell is already disposed.
     */
    public static Preferences getOpen() {
        return  ((instance == null) || instance.getShell().isDisposed()) ? null : instance;
    }

    /** Shell of the open Preferences dialog, or null. */
    public static Shell getOpenShell() {
        // Same test as getOpen(), but returns the shell itself.
        Shell s = (instance != null) ? instance.getShell() : null;
        if (s != null && s.isDisposed()) s = null;
        return s;
    }

    /**
     * A second call while open only brings the dialog forward. autoDeleteAAX is read before
     * open(), so only an off-to-on change on OK triggers the delete question. Answering Yes deletes
     * the AAX files of converted books; No turns the option back off before saving. The finally
     * block clears instance even when open or save throws.
     */
    public static void show(Shell s) {
        if ((null != instance) && !instance.getShell().isDisposed()) {
            instance.getShell().setActive();
            return;
        }

        try {
            boolean autoDel = AudibleGUI.instance.prefs.autoDeleteAAX;
            instance = new Preferences(s);

            int result = instance.open();
            if (result == OK) {
                try {
                    if (!autoDel && AudibleGUI.instance.prefs.autoDeleteAAX) {
                        Set<FileEntry> set = Audible.instance.getAAXFilesToDelete();
                        if (!set.isEmpty()) {
                            // The count is passed twice: once to choose the plural form and once
                            // as the value placed in the message.
                            boolean contin = MessageBoxFactory.showGeneralYesNo(null, "ARE_YOU_SURE", Translate.instance.formatPlural(set.size(), "DELETE_AAX", set.size()));
                            if (!contin)
                                AudibleGUI.instance.prefs.autoDeleteAAX = false;
                            else // Yes: the files go, and the library's file cache (its counts) follows.
                                ProgressDialog.doProgressTaskShowError("BUTTON_AUTO_DELETE", task -> {
                                    Audible.instance.deleteFiles(set, task);
                                    Audible.instance.updateFileCache(task, "deleted AAX files");
                                });
                        }
                    }
                    // Saved again here because a No above turns autoDeleteAAX off after fetch()
                    // has already saved it.
                    AudibleGUI.instance.savePrefs();
                    BookNotifier.getInstance().booksUpdated(); // force UI update.
                    // Hints are checked again against the preferences just saved.
                    HintManager.instance.checkHints();
                } catch (Exception e) {

                    // Reached after the dialog has closed, when the delete step, the save or the
                    // refresh throws. The user is told and the stack trace printed.
                    MessageBoxFactory.showError(s, "Error saving preferences");
                    e.printStackTrace();
                }
            }
        } finally {
            instance = null;
        }
    }

    public Translate.SupportedLanguages getTranslate() {
        // Parses the stored language name. populate() picks index 0 when the result is not in
        // languageItems, for example the hidden keys entry.
        return Translate.SupportedLanguages.fromString(audibleGUI.prefs.language);
    }

    /**
     * Copies the current prefs into the widgets. It runs later from createContents, once every
     * control exists. Null checks cover widgets that are only created in some setups. The
     * transcription tab is filled from the working copy by populateTranscribe.
     */
    private void populate() {
        Prefs prefs = audibleGUI.prefs;

        // Populate with existing preferences

        language.select(Math.max(0, languageItems.indexOf(getTranslate())));

        theme.select(Theme.instance.getThemeIndex());
        accessibility.setSelection(prefs.accessibility);
        soundEffects.setSelection(prefs.soundEffects);
        disableVersionCheck.setSelection(prefs.disableVersionCheck);

        for (Button f : formats) {
            if (f != null) {
                FileType d = (FileType) (f.getData());
                // Only the button whose FileType equals the current convert format is checked; any
                // other button is cleared.
                f.setSelection(d == Audible.instance.convertFormat());
            }
        }

        IQuality q = MP3Qualities.instance.getFromPrefs(prefs);
        // Fills the combo with the VBR or CBR list first, then sets the stored quality's display
        // text, so the text matches an entry in the list now shown.
        populateQuality(q.isVBR());
        quality.setText(q.displayString());

        autoConvert.setSelection(prefs.autoConvert);
        autoGetPDF.setSelection(prefs.autoPDF);
        autoDownload.setSelection(prefs.autoDownload);
        if (autoWebPage != null)
            autoWebPage.setSelection(prefs.autoWebPage);
        autoDelete.setSelection(prefs.autoDeleteAAX);
        autoConnect.setSelection(prefs.autoConnect);
        autoProgress.setSelection(prefs.autoShowProgress);
        // A positive interval means sync is on. Otherwise the box is unchecked and 24 is offered
        // as a starting value: 6 gives a ticked box showing 6, while 0 gives an unticked box
        // showing 24.
        if (prefs.autoRefreshHours > 0) {
            autoSync.setSelection(true);
            autoSyncHoursText.setText(String.valueOf(prefs.autoRefreshHours));
        } else {
            autoSync.setSelection(false);
            autoSyncHoursText.setText("24");
        }

        downloadsSpinner.setSelection(prefs.concurrentDownloads);
        conversionsSpinner.setSelection(prefs.concurrentConversions);

        if (webServerEnable != null) {
            webServerEnable.setSelection(prefs.webServerEnabled);
            // A stored port of 0 or below is shown as 8000, the same default verify() assumes for
            // an empty field.
            webServerPortText.setText(String.valueOf(prefs.webServerPort > 0 ? prefs.webServerPort : 8000));
            setWebServerHost(prefs.webServerHost);
            webCustomEnable.setSelection(prefs.webCustomEnabled);

            // Populate live working copy and render the table
            webUsers.clear();
            if (prefs.webUsers != null) {
                for (WebUser u : prefs.webUsers)
                    if (u != null)
                        webUsers.add(u.copy());
            }
            refreshWebUserTable();
        }
        // Disable autoWebPage while the web server is on
        syncWebPageDeprecation();
        populateTranscribe();
        if (externalBrowser != null) {
            externalBrowser.setSelection(BrowserFactory.instance.getExternalBrowser(prefs));
        }

        // The usage option is shown checked and cannot be changed here.
        if (anonUsage != null) {
            anonUsage.setSelection(true);
            anonUsage.setEnabled(false);
        }
    }

    /**
     * Validates the widgets and writes them into the prefs, in order, then saves. It returns false
     * and keeps the dialog open on the first invalid value. Fields written before that point stay
     * in the in-memory prefs. Order matters: the restart question comes first so a No leaves
     * everything untouched, transcription and web validation run before anything is saved, and the
     * web server restart and the quit for a new language run only after savePrefs succeeds.
     */
    private boolean fetch() {
        boolean changed = false;

        Translate.SupportedLanguages newLang = selectedLanguage();

        boolean needRestart = (origLang != newLang);

        if (needRestart) {
            // A new language needs a restart. A No puts the live language back and aborts OK,
            // leaving the dialog open.
            boolean ok = MessageBoxFactory.showGeneralYesNo(getShell(), "TITLE_REQUIRES_RESTART", "MESSAGE_REQUIRES_RESTART");
            if (!ok) {
                Translate.getInstance().setLanguage(origLang); // undo change.
                return false;
            }
        }
        Prefs prefs = audibleGUI.prefs;

        if (speedText != null) {
            String v = speedText.getText();
            try {
                float f = Float.parseFloat(v);
                // An out-of-range speed is turned into the same NumberFormatException as
                // unparsable text, so both reach one error path. For example, 0 below MIN_SPEED is
                // rejected just as "fast" is.
                if (f < Player.MIN_SPEED || f > Player.MAX_SPEED) {
                    throw new NumberFormatException("Invalid speed, must be between " + Player.MIN_SPEED + " and " + Player.MAX_SPEED + ". Set to 1.0 for normal speed.");
                }
                // The running player is told only when the speed really changed.
                if (prefs.player_speed != f) {

                    prefs.player_speed = f;
                    if (Player.hasInstance())
                        Player.getInstance().setSpeed(f);
                }
            } catch (NumberFormatException nfe) {
                MessageBoxFactory.showError(getShell(), "Invalid speed", v);
                return false;
            }
        }

        // setTheme reports whether the theme changed. The theme is already applied live by the
        // combo and the arrow buttons.
        if (Theme.instance.setTheme(theme.getText())) {
            changed = true;
        }

        if (origLang != newLang) {
            changed = true;
            Translate.getInstance().setLanguage(newLang);
            prefs.language = newLang.name();
        }

        FileType fmt = null;
        // Radio buttons leave at most one selected. The last selected FileType found becomes the
        // stored and active convert format.
        for (Button b : formats) {
            if (b != null && b.getSelection()) {
                fmt = (FileType) b.getData();
            }
        }

        prefs.format = fmt.name();

        Audible.instance.setConvertFormat(fmt);

        prefs.disableVersionCheck = disableVersionCheck.getSelection();

        prefs.autoConvert = autoConvert.getSelection();
        prefs.autoPDF = autoGetPDF.getSelection();
        prefs.autoDownload = autoDownload.getSelection();
        if (autoWebPage != null)
            prefs.autoWebPage = autoWebPage.getSelection();
        prefs.autoDeleteAAX = autoDelete.getSelection();
        prefs.autoConnect = autoConnect.getSelection();
        prefs.autoShowProgress = autoProgress.getSelection();
        // Example: with sync ticked, "12" stores 12, while "0" or "abc" shows an error and keeps
        // the dialog open. With sync unticked, 0 is stored whatever the field holds.
        if (autoSync.getSelection()) {
            String v = autoSyncHoursText.getText().trim();
            try {
                int hours = Integer.parseInt(v);
                if (hours < 1) throw new NumberFormatException("Must be at least 1 hour");
                prefs.autoRefreshHours = hours;
            } catch (NumberFormatException nfe) {
                MessageBoxFactory.showError(getShell(), "Invalid sync interval", v);
                return false;
            }
        } else {
            prefs.autoRefreshHours = 0;
        }

        // A custom font stores its name and size. Otherwise an empty name and size 0 stand for the
        // system font.
        if (FontShop.instance.isCustomFont(fontInfo)) {
            prefs.fontName = fontInfo.getFontName();
            prefs.fontSize = fontInfo.getFontSize();
        } else {
            // Reset to system default.
            prefs.fontName = "";
            prefs.fontSize = 0;
        }

        prefs.accessibility = accessibility.getSelection();
        prefs.soundEffects = soundEffects.getSelection();

        prefs.concurrentDownloads = downloadsSpinner.getSelection();
        prefs.concurrentConversions = conversionsSpinner.getSelection();

        // The case numbers match the HELPERS ordinals and mirror cmd(). A null label, the skipped
        // TRANSCRIBE slot, leaves its command unchanged.
        for (HELPERS h : HELPERS.values()) {
            if (helpers[h.ordinal()] != null) {
                String v = helpers[h.ordinal()].getText();
                switch (h.ordinal()) {
                    case 0:
                        prefs.playFileCmd = v;
                        break;
                    case 1:
                        prefs.browseWebCmd = v;
                        break;
                    case 2:
                        prefs.browseFileCmd = v;
                        break;
                    case 3:
                        prefs.transcribeCmd = v;
                        break;
                }
            }
        }

        // The checkbox means use an external player, so the stored player_enabled flag is its
        // inverse.
        if (externalPlayerCheck != null) prefs.player_enabled = !externalPlayerCheck.getSelection();

        // The working transcription copy is checked before the web settings. Its error is titled
        // with the transcription tab's name.
        String transcribeError = fetchTranscribe();
        if (!transcribeError.isEmpty()) {
            MessageBoxFactory.showError(getShell(), i18nOr("TAB_TRANSCRIBE", "Transcribe"), transcribeError);
            return false;
        }

        // Validate & save the web server settings before the final savePrefs()
        boolean webServerChanged = false;
        if (webServerEnable != null) {
            // The same check that drives the live error line. It must pass before
            // commitWebServerPrefs, which parses the port.
            String problem = verify();
            if (!problem.isEmpty()) {
                MessageBoxFactory.showError(getShell(), "WEB_SETTINGS_ERROR_TITLE", problem);
                return false;
            }
            // The result is true only when the fields differ from the current prefs. If
            // tryStartWebServer already committed them, the comparison is with those values, so OK
            // restarts the server only when something changed again after that.
            webServerChanged = commitWebServerPrefs();
        }
        if (externalBrowser != null) {
            // Save externalBrowser preferences, passing in the Prefs directly
            BrowserFactory.instance.setExternalBrowser(prefs, externalBrowser.getSelection());
        }

        // The working transcription copy replaces the saved one only here, on a successful OK. A
        // null modelCombo means the transcription tab was never built.
        if (modelCombo != null) prefs.transcribe = tprefs();
        // The chosen display name is mapped back to the stored MP3 quality settings.
        MP3Qualities.instance.displayNameToPrefs(quality.getText().trim(), prefs);
        // The theme applied live above is kept for the next start ("" is the system theme).
        prefs.theme = Theme.instance.getTheme();

        try {
            this.audibleGUI.savePrefs();
            // Restart the server so web server changes take effect now
            if (webServerChanged) WebServerLauncher.restart();
            if (needRestart) {
                // Runs only after a successful save, so the new language is stored before the
                // application quits.
                Directories.setReadOnly();
                Application.instance.quit();
            }
            // The note appears only when the theme changed and the new one is a system theme.
            if (!origTheme.equals(prefs.theme) && Theme.instance.isSystemTheme(prefs.theme)) {
                MessageBoxFactory.showInformation(getShell(), "NOTICE", "SYSTEM_THEME_NOTE");
            }
            return true;

        } catch (Throwable th) {
            MessageBoxFactory.showError(getShell(), "Unable to save", th.toString());
            return false;
        }
    }

    @Override
    protected void okPressed() {
        log.info("okPressed");
        // fetch() returns false after showing its own message, and the dialog then stays open for
        // a correction.
        boolean ok = fetch();

        // Only close when the preferences were stored.
        if (ok) {
            super.okPressed();
        }
    }

    @Override
    protected void cancelPressed() {
        // Undoes any web server settings written mid-dialog before the dialog closes. Then the
        // live language, font and theme are set back to their values at open.
        restoreWebServerPrefs();
        super.cancelPressed();
        Translate.instance.setLanguage(origLang);
        FontShop.instance.setGlobalFont(origFontInfo); // back to original...
        // Checked only when assertions are enabled. The restore below uses the prefs value in any
        // case.
        assert (origTheme.equals(originalPrefs.theme));
        Theme.instance.setTheme(originalPrefs.theme);
    }

    @Override
    protected void handleShellCloseEvent() {
        // Closing the window is handled as Cancel so every live change is rolled back.
        cancelPressed();
    }

    private String i18n(String k) {
        // Missing keys come back as an empty string and are logged. i18nOr is used where visible
        // fallback text is wanted.
        String out = Translate.instance.getTranslation(k, "");
        if (out.isEmpty()) {
            log.warn("i18n No translation for " + k);

        }
        return out;
    }

    /** Check box stretched to the dialog width. */
    private Button newCheck(Composite c, String title) {
        // GridComposite's check box is widened to fill and take spare width, so long labels are
        // not cut off.
        Button b = GridComposite.newCheck(c, title);
        GridData gd = (GridData) b.getLayoutData();
        gd.horizontalAlignment = SWT.FILL;
        gd.grabExcessHorizontalSpace = true;
        return b;
    }

    private void createAutomationGroup(GridComposite c) {
        // Two-column group holding the automation check boxes and the sync row.
        Group group = c.newGroup("Automation", 2);

        group.setToolTipText(i18n("TIP_AUTOMATION"));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gridData);

        autoConnect = newCheck(group, "AUTO_CONNECT");
        autoDownload = newCheck(group, "AUTO_DOWNLOAD");
        autoConvert = newCheck(group, "AUTO_CONVERT");
        autoGetPDF = newCheck(group, "AUTO_PDF");
        autoDelete = newCheck(group, "AUTO_DELETE");
        autoProgress = newCheck(group, "AUTO_PROGRESS");

        // Scheduled sync: a check box plus the interval in hours.
        GridComposite syncRow = new GridComposite(group, SWT.NONE);
        syncRow.initLayout(3, false, SWT.NONE);
        syncRow.noMargins();
        autoSync = GridComposite.newCheck(syncRow, "AUTO_SYNC");
        autoSyncHoursText = new Text(syncRow, SWT.BORDER);
        GridData hd = new GridData();
        hd.widthHint = 40;
        autoSyncHoursText.setLayoutData(hd);
        Label hoursLabel = new Label(syncRow, SWT.NONE);
        hoursLabel.setText(i18n("LABEL_SYNC_HOURS"));
        // Tie the field to its checkbox for screen readers
        GridComposite.setAccessibleName(autoSyncHoursText, i18n("BUTTON_AUTO_SYNC") + " " + hoursLabel.getText());
        // Typing a number turns sync on, so the value is always applied
        autoSyncHoursText.addModifyListener(e -> {
            // Only typing while the field has focus ticks the box. populate() setting 24 into an
            // unticked row therefore leaves sync off.
            if (autoSyncHoursText.isFocusControl()) autoSync.setSelection(true);
        });

        disableVersionCheck = newCheck(group, "DISABLE_VERSION_CHECKS");

    }

    /**
     * The web page option is disabled and cleared whenever the integrated web
     * server is on.
     */
    private void syncWebPageDeprecation() {
        // Both widgets must exist. Otherwise the web page option is left as it is.
        if (webServerEnable == null || autoWebPage == null) return;
        boolean on = webServerEnable.getSelection();
        // The box is cleared before it is disabled because fetch() reads the selection whether or
        // not it is enabled. A disabled but ticked box would otherwise be stored as on.
        if (on) autoWebPage.setSelection(false);
        autoWebPage.setEnabled(!on);

    }

    //region Web Server

    /**
     * The integrated web server settings: enable, port, listen address, custom
     * files and users. Listens on 127.0.0.1 by default.
     */
    private void createWebServerGroup(GridComposite c) {

        // Builds the web server tab: enable box, port and listen address, custom files row, user
        // table and a live error line.
        c.newLabel("WEB_SERVER_INFO").setFont(FontShop.instance.textFont());

        webServerEnable = newCheck(c, "WEB_SERVER_ENABLE");
        // Order on toggle: fix the web page option, offer the first-user form when needed, refresh
        // the error line, then try to start the server with the values shown.
        webServerEnable.addListener(SWT.Selection, e -> {
            syncWebPageDeprecation();
            promptForFirstWebUser();
            updateVerify();
            tryStartWebServer();
        });

        GridComposite pairs = new GridComposite(c, SWT.NONE);
        // Two columns, label then field, for the port and host rows.
        pairs.initLayout(2, false, GridData.FILL_HORIZONTAL);
        pairs.noMargins();

        webServerPortText = pairs.newTextPair("WEB_SERVER_PORT");
        GridData gd = (GridData) webServerPortText.getLayoutData();
        // Every keystroke in the port field re-runs verify() through the error line.
        webServerPortText.addListener(SWT.Modify, e -> updateVerify());

        // Host is a combo (All, 127.0.0.1, Custom IP) plus a free-text box that
        // only enables for Custom. Encoded into the single Prefs.webServerHost.
        Label hostLabel = GridComposite.newLabel(pairs, SWT.NONE, "");
        hostLabel.setText(i18nOr("WEB_SERVER_HOST", "Listen On") + ": ");
        Composite hostRow = new Composite(pairs, SWT.NONE);
        GridLayout hostLayout = new GridLayout(2, false);
        hostLayout.marginWidth = 0;
        hostLayout.marginHeight = 0;
        hostRow.setLayout(hostLayout);
        hostRow.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        webServerHostCombo = new Combo(hostRow, SWT.DROP_DOWN | SWT.READ_ONLY);
        webServerHostCombo.add(i18nOr("WEB_SERVER_HOST_ALL", "All"));
        webServerHostCombo.add("127.0.0.1");
        webServerHostCombo.add(i18nOr("WEB_SERVER_HOST_CUSTOM", "Custom"));
        // Loopback is the default until populate() calls setWebServerHost with the stored value.
        webServerHostCombo.select(HOST_LOOPBACK);
        // Name the combo after its label for screen readers
        GridComposite.setAccessibleName(webServerHostCombo, hostLabel);
        webServerHostText = new Text(hostRow, SWT.BORDER);
        webServerHostText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        webServerHostText.setToolTipText(i18nOr("WEB_SERVER_HOST_TIP", "IP address to listen on"));
        // Name the text box for screen readers
        GridComposite.setAccessibleName(webServerHostText,
                i18nOr("WEB_SERVER_HOST_CUSTOM", "Custom"),
                i18nOr("WEB_SERVER_HOST_TIP", "IP address to listen on"));
        // The address box is enabled only while Custom is chosen, here and in the combo listener
        // below.
        webServerHostText.setEnabled(false);
        webServerHostCombo.addListener(SWT.Selection, e -> {
            webServerHostText.setEnabled(webServerHostCombo.getSelectionIndex() == HOST_CUSTOM);
            updateVerify();
        });
        webServerHostText.addListener(SWT.Modify, e -> updateVerify());

        createWebCustomRow(c);
        createWebUserGroup(c);

        // Error label under the group, filled by updateVerify with verify() or the launcher's last
        // error.
        webServerError = GridComposite.createErrorLabel(c, 1);

        // Launcher status changes are posted through SWTAsync and skipped once the label is
        // disposed, so a late notice does not touch a closed dialog.
        Runnable onServerStatus = () -> SWTAsync.run(() -> {
            if (!webServerError.isDisposed()) updateVerify();
        });
        WebServerLauncher.addStatusListener(onServerStatus);
        // The listener is removed when the label is disposed, so the launcher does not keep
        // calling into a closed dialog.
        webServerError.addDisposeListener(e -> WebServerLauncher.removeStatusListener(onServerStatus));
    }

    /**
     * The web/custom override folder: a checkbox plus two buttons that install
     * the files a user can rewrite to change how the library looks.
     */
    private void createWebCustomRow(GridComposite c) {
        // Custom files row: the enable check box plus buttons to install the shipped files and to
        // open the folder.
        webCustomEnable = newCheck(c, "WEB_CUSTOM_ENABLE");

        GridComposite buttons = new GridComposite(c, SWT.NONE);
        buttons.initLayout(2, false, GridData.FILL_HORIZONTAL);
        buttons.noMargins();
        buttons.newButton("WEB_CUSTOM_COPY", this::copyWebCustomFiles);
        buttons.newButton("WEB_CUSTOM_OPEN", this::openWebCustomFolder);
    }

    /**
     * Install the shipped web files into the custom folder, with a report of what was
     * added. Overwrites a copy the user already made only after asking.
     */
    private void copyWebCustomFiles() {
        File custom = Directories.getWebCustomDirectory();
        File shipped = Directories.getWebTemplateDirectory();
        try {
            // Lists the files a copy would replace. An empty list copies without asking, and a No
            // cancels the whole copy.
            List<String> replaced = WebCustomFiles.willOverwrite(shipped, custom);
            if (!replaced.isEmpty()) {
                boolean ok = MessageBoxFactory.showWarnYesNo(getShell(), "WEB_CUSTOM_COPY",
                        Translate.instance.format("WEB_CUSTOM_OVERWRITE",
                                replaced.size(), String.join("\n", replaced)));
                if (!ok) return;
            }
            // Returns how many files were copied. That count and the folder path are reported to
            // the user before the how-to file is revealed.
            int copied = WebCustomFiles.copyShipped(shipped, custom, "5.3");
            MessageBoxFactory.showInformation(getShell(), "WEB_CUSTOM_COPY",
                    Translate.instance.format("WEB_CUSTOM_COPIED", copied, custom.getAbsolutePath()));
            // Show the how-to file next
            Reveal.reveal(new File(custom, "CUSTOMIZE.md"));
        } catch (IOException e) {
            // Any IOException from the overwrite check, the copy or the reveal is logged and
            // shown, and nothing further happens.
            log.error("could not copy web files to " + custom, e);
            MessageBoxFactory.showError(getShell(), "WEB_CUSTOM_COPY", e.toString());
        }
    }

    private void openWebCustomFolder() {
        File custom = Directories.getWebCustomDirectory();
        // The folder is created on demand. When it is missing and cannot be created, its path is
        // shown as an error.
        if (!custom.isDirectory() && !custom.mkdirs()) {
            MessageBoxFactory.showError(getShell(), "WEB_CUSTOM_OPEN", custom.getAbsolutePath());
            return;
        }
        // Land on the how-to file when the user has one, the folder otherwise
        File readme = new File(custom, "CUSTOMIZE.md");
        Reveal.reveal(readme.isFile() ? readme : custom);
    }

    /**
     * When the server is turned on and no user has a password, offer the user
     * form right away.
     */
    private void promptForFirstWebUser() {
        // Acts only when the server has just been turned on and no pending user has a password. It
        // then opens the add-user form.
        if (!webServerEnable.getSelection() || hasWebUserPassword()) return;
        editWebUser(null);
    }

    private boolean hasWebUserPassword() {
        // Only the pending list is checked, so a user added in this dialog and not yet saved
        // counts.
        for (WebUser u : webUsers) {
            if (u != null && u.hasPassword()) return true;
        }
        return false;
    }

    /**
     * Live verification of the Web Server group: port, listen address and the
     * server configuration. Returns "" when there is nothing to report right now.
     */
    public String verify() {
        // Checks the port even when the server is off, so a bad number shows at once. An empty
        // field means 8000, and text outside 1 to 65535 is rejected: "abc" and "70000" fail, ""
        // and "8080" pass. With the server off nothing more is checked. Otherwise a custom host
        // must belong to this computer, and the remaining checks are left to ServerConfig.validate
        // on a probe built from the form, with a blank host meaning 127.0.0.1.
        if (webServerEnable == null) return "";
        String portText = webServerPortText.getText().trim();
        int port = 8000;
        if (!portText.isEmpty()) {
            try {
                port = Integer.parseInt(portText);
            } catch (NumberFormatException nfe) {
                return i18n("WEB_SERVER_ERROR_PORT");
            }
        }

        if (port < 1 || port > 65535) return i18n("WEB_SERVER_ERROR_PORT");

        if (!webServerEnable.getSelection()) return "";

        // Validate the configuration the server would be started with.
        ServerConfig probe = new ServerConfig();
        String host = fetchWebServerHost();
        // A host this computer does not have fails the bind. Say so here, in
        // the dialog the user is holding, not later in the log.
        if (webServerHostCombo.getSelectionIndex() == HOST_CUSTOM
                && !NetAddresses.isLocalAddress(host)) {
            return i18nOr("WEB_SERVER_ERROR_HOST",
                    "Enter an IP address of this computer to listen on.");
        }
        probe.host = host.isEmpty() ? "127.0.0.1" : host;
        probe.port = port;
        // The probe gets its own list so validation cannot change the pending users.
        probe.users = new ArrayList<>(webUsers);
        return probe.validate();
    }

    /** Show verify(), or the launcher's last error, below the group as the user types. */
    private void updateVerify() {
        // Does nothing before the group is built or after the dialog is disposed.
        if (webServerError == null || webServerError.isDisposed()) return;
        String problem = verify();
        // The launcher's last error is shown only when the form itself is valid, the server is on
        // and the launcher reports an error, so form problems take priority.
        if (problem.isEmpty() && webServerEnable.getSelection()
                && WebServerLauncher.getStatus() == WebServerLauncher.Status.Error)
            problem = WebServerLauncher.getLastError();
        webServerError.setText(problem);
        // Relaid out because the message can change the label's height.
        webServerError.getParent().layout();
    }

    private void setWebServerHost(String host) {
        host = (host == null) ? "" : host.trim();
        int index;
        if (host.isEmpty() || host.equals("127.0.0.1")) index = HOST_LOOPBACK;
        else if (host.equals(HOST_ALL_ADDRESS)) index = HOST_ALL;
        else index = HOST_CUSTOM;
        webServerHostCombo.select(index);
        webServerHostText.setText(index == HOST_CUSTOM ? host : "");
        webServerHostText.setEnabled(index == HOST_CUSTOM);
    }

    private String fetchWebServerHost() {
        switch (webServerHostCombo.getSelectionIndex()) {
            case HOST_ALL:
                return HOST_ALL_ADDRESS;
            case HOST_CUSTOM:
                return webServerHostText.getText().trim();
            default:
                return ""; // loopback encoded as blank
        }
    }

    private int fetchWebServerPort() {
        String portText = webServerPortText.getText().trim();
        // An empty field is stored as 0, which populate() later shows as 8000. Both callers run
        // verify() first, so parseInt sees valid digits.
        if (portText.isEmpty()) return 0;
        return Integer.parseInt(portText); // verify() guarantees the range
    }

    /**
     * Write the live web server fields into prefs but leave the actual start /
     * stop to the caller.
     *
     * @return true if any fields changed vs the current prefs (server config or users)
     */
    private boolean commitWebServerPrefs() {
        // The change test runs before any field is written, so it compares the form with the prefs
        // as they were. A null stored host counts as blank.
        Prefs prefs = audibleGUI.prefs;

        int port = fetchWebServerPort();

        boolean changed = (prefs.webServerEnabled != webServerEnable.getSelection()) || (prefs.webServerPort != port) || !fetchWebServerHost().equals(prefs.webServerHost == null ? "" : prefs.webServerHost) || !sameWebUsers(prefs.webUsers, webUsers) || (prefs.webCustomEnabled != webCustomEnable.getSelection());

        prefs.webServerEnabled = webServerEnable.getSelection();
        prefs.webServerPort = port;
        prefs.webServerHost = fetchWebServerHost();
        // The prefs get a new list built from the pending users, so later table edits do not alter
        // the stored list.
        prefs.webUsers = copyWebUsers(webUsers);
        prefs.webCustomEnabled = webCustomEnable.getSelection();
        return changed;
    }

    /**
     * Persist the web-server fields to prefs and tell the launcher to bring the
     * server up now, so the user sees the result right away. On failure nothing
     * more is done; the typed values stay in the dialog and are saved on OK.
     */
    private void tryStartWebServer() {
        // Only this path sets webServerCommitted. On Cancel that flag decides whether the snapshot
        // is written back. If the save throws, the server is not restarted.
        if (webServerEnable == null || !webServerEnable.getSelection()) return;

        // Already running (or in the middle of starting): nothing to do.
        WebServerLauncher.Status state = WebServerLauncher.getStatus();
        // The launcher's status decides this. A server that is running or starting is not
        // restarted for every edit.
        if (state == WebServerLauncher.Status.Running || state == WebServerLauncher.Status.Starting)
            return;

        // Skip when the form has unresolved errors.
        if (!verify().isEmpty()) return;

        // The flag is set before saving, so Cancel still rolls the in-memory prefs back when this
        // save throws.
        try {
            commitWebServerPrefs();
            webServerCommitted = true;
            audibleGUI.savePrefs();
        } catch (Throwable e) {
            log.error("unable to save web server settings", e);
            return;
        }
        // The restart runs only after a successful save, and the error line is then refreshed with
        // the launcher's new state.
        WebServerLauncher.restart();
        updateVerify();
    }

    /**
     * On Cancel, undo any prefs mutations made during the dialog by tryStartWebServer().
     * Restarts the server with the original config.
     */
    private void restoreWebServerPrefs() {
        // Nothing happens unless tryStartWebServer committed during this session. The flag is
        // cleared first so a second Cancel does not repeat the work.
        if (!webServerCommitted) return;
        Prefs prefs = audibleGUI.prefs;
        webServerCommitted = false;
        // When the committed values equal the snapshot, for example when the server was already
        // running with them, the prefs are neither rewritten nor restarted.
        if (prefs.webServerEnabled == origWebServerEnabled && prefs.webServerPort == origWebServerPort && Objects.equals(prefs.webServerHost, origWebServerHost) && sameWebUsers(prefs.webUsers, origWebUsers) && prefs.webCustomEnabled == origWebCustomEnabled)
            return;
        prefs.webCustomEnabled = origWebCustomEnabled;
        prefs.webServerEnabled = origWebServerEnabled;
        prefs.webServerPort = origWebServerPort;
        prefs.webServerHost = origWebServerHost;
        prefs.webUsers = copyWebUsers(origWebUsers);
        try {
            audibleGUI.savePrefs();
        } catch (Throwable e) {
            log.error("unable to restore web server settings", e);
        }
        // The server is restarted with the restored settings even when the save failed, so the
        // running server matches the in-memory prefs.
        WebServerLauncher.restart();
    }

    /**
     * Single-selection table with name and role columns beside Add, Edit and Remove buttons. Each
     * row's index is its index in webUsers, which selectedWebUser relies on.
     */
    private void createWebUserGroup(GridComposite c) {
        Group group = c.newGroup("WEB_SERVER_USERS", 2);
        group.setToolTipText(i18n("WEB_SERVER_USERS_TIP"));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        webUserTable = new Table(group, SWT.BORDER | SWT.FULL_SELECTION | SWT.SINGLE);
        webUserTable.setHeaderVisible(true);
        webUserTable.setLinesVisible(true);
        GridData tableData = new GridData(GridData.FILL_HORIZONTAL);
        tableData.heightHint = 110;
        webUserTable.setLayoutData(tableData);
        GridComposite.setAccessibleName(webUserTable, i18n("WEB_SERVER_USERS"));

        TableColumn nameCol = new TableColumn(webUserTable, SWT.NONE);
        nameCol.setText(i18n("WEB_USER_COLUMN_NAME"));
        nameCol.setWidth(180);
        TableColumn roleCol = new TableColumn(webUserTable, SWT.NONE);
        roleCol.setText(i18n("WEB_USER_COLUMN_ROLE"));
        roleCol.setWidth(110);

        GridComposite buttons = new GridComposite(group, SWT.NONE);
        buttons.initLayout(1, false, GridData.VERTICAL_ALIGN_BEGINNING);
        buttons.noMargins();
        webUserAdd = GridComposite.newButton(buttons, SWT.PUSH, "WEB_USER_ADD");
        webUserEdit = GridComposite.newButton(buttons, SWT.PUSH, "WEB_USER_EDIT");
        webUserRemove = GridComposite.newButton(buttons, SWT.PUSH, "WEB_USER_REMOVE");
        GridData bw = new GridData(GridData.FILL_HORIZONTAL);
        webUserAdd.setLayoutData(bw);
        webUserEdit.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        webUserRemove.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        webUserAdd.addListener(SWT.Selection, e -> editWebUser(null));
        webUserEdit.addListener(SWT.Selection, e -> editWebUser(selectedWebUser()));
        webUserRemove.addListener(SWT.Selection, e -> removeWebUser());
        webUserTable.addListener(SWT.Selection, e -> updateWebUserButtons());
        // Double-clicking or pressing Enter on a row opens the same editor as Edit.
        webUserTable.addListener(SWT.DefaultSelection, e -> editWebUser(selectedWebUser()));

        Label hint = new Label(group, SWT.WRAP);
        hint.setText(i18n("WEB_SERVER_HINT"));
        GridData hintData = new GridData(GridData.FILL_HORIZONTAL);
        hintData.widthHint = HINT_WIDTH;
        hintData.horizontalSpan = 2;
        hint.setLayoutData(hintData);
    }

    /**
     * Returns a new list of copies and drops null entries.
     */
    private static ArrayList<WebUser> copyWebUsers(List<WebUser> list) {
        ArrayList<WebUser> out = new ArrayList<>();
        for (WebUser u : list) if (u != null) out.add(u.copy());
        return out;
    }

    /**
     * A null list counts as empty. Users are compared in order by name, role and password hash,
     * with the hashes compared as strings so two null hashes match. The same users in a different
     * order count as a change.
     */
    private static boolean sameWebUsers(List<WebUser> a, List<WebUser> b) {
        int na = (a == null) ? 0 : a.size();
        if (na != ((b == null) ? 0 : b.size())) return false;
        for (int i = 0; i < na; i++) {
            WebUser x = a.get(i), y = b.get(i);
            if (x == null || y == null) {
                return x == y;
            }
            if (!x.name().equals(y.name()) || (x.roleOrDefault() != y.roleOrDefault()) || !String.valueOf(x.hash).equals(String.valueOf(y.hash)))
                return false;
        }
        return true;
    }

    private WebUser selectedWebUser() {
        int i = webUserTable.getSelectionIndex();
        // Returns null when nothing is selected or the row is out of range.
        return (i >= 0 && i < webUsers.size()) ? webUsers.get(i) : null;
    }

    /** Open the dialog for a new (user == null) or existing user. */
    private void editWebUser(WebUser user) {
        // The editor is given the pending list along with the user. On OK a new user is appended.
        // For an existing user nothing is added here; the table is simply rebuilt from the list.
        WebUserDialog d = new WebUserDialog(getShell(), user, webUsers);
        if (d.open() == Window.OK && d.result != null) {
            if (user == null) webUsers.add(d.result);
            refreshWebUserTable();
            // Adding or editing a user is a config change; bring the server
            // up if it is not running yet.
            tryStartWebServer();
        }
    }

    /**
     * Changes only the pending list. The server is not restarted; the removal is stored on OK.
     */
    private void removeWebUser() {
        WebUser user = selectedWebUser();
        if (user == null) return;
        webUsers.remove(user);
        refreshWebUserTable();
    }

    private void refreshWebUserTable() {
        // The selected index is read before the rows are cleared and reapplied only while it is
        // still in range. With three users and the last one removed, index 2 is gone and the table
        // ends with no selection.
        int selected = webUserTable.getSelectionIndex();
        webUserTable.removeAll();
        for (WebUser u : webUsers) {
            TableItem item = new TableItem(webUserTable, SWT.NONE);
            item.setText(0, u.name());
            item.setText(1, i18n(u.isAdmin() ? "WEB_ROLE_ADMIN" : "WEB_ROLE_LISTENER"));
        }
        if (selected >= 0 && selected < webUsers.size()) webUserTable.setSelection(selected);
        updateWebUserButtons();
        // Mirror the pending user list into the status panel so it reflects
        // this dialog instead of the saved prefs.
        if (webServerStatus != null && !webServerStatus.isDisposed())
            webServerStatus.setPendingUsers(webUsers);
        updateVerify();
    }

    /**
     * Edit and Remove need a selected row. Add stays enabled.
     */
    private void updateWebUserButtons() {
        boolean has = webUserTable.getSelectionIndex() >= 0;
        webUserEdit.setEnabled(has);
        webUserRemove.setEnabled(has);
    }

    //endregion

    //region Transcribe

    /**
     * Model file names, aligned with the model combo entries.
     */
    final List<String> modelChoices = new ArrayList<>();
    /** Stored language codes, aligned with the Transcribe tab's combo entries. */
    final List<String> languageChoices = new ArrayList<>();
    /**
     * The model folder the shown list reflects; "" until first read. Lets focus
     * re-read only when the folder actually changed.
     */
    String lastModelDir = "";
    /** Working copy of the transcribe prefs, committed on OK. */
    private TranscribePrefs workingTranscribe;

    /**
     * Made on first use by a Gson round trip of the saved settings. The transcription tab edits
     * this separate object, and fetch() stores it only on OK.
     */
    private TranscribePrefs tprefs() {
        if (workingTranscribe == null) {
            Gson gson = new Gson();
            workingTranscribe = gson.fromJson(gson.toJson(audibleGUI.prefs.transcribe), TranscribePrefs.class);
        }
        return workingTranscribe;
    }

    /**
     * Drop a stored model that is no longer installed.
     *
     * @return true if the prefs changed
     */
    private static boolean clearMissingModel(TranscribePrefs p) {
        String want = p.model.trim();
        if (want.isEmpty()) return false;
        for (File f : Models.installed(p))
            if (f.getName().equals(want) || Models.toId(f).equals(want)) return false;
        p.model = "";
        return true;
    }

    /**
     * Model group: folder chooser, model combo with a Download button, and a status line.
     */
    private void createTranscribeModelGroup(GridComposite c) {
        Group group = c.newGroup("GROUP_TRANSCRIBE_MODEL", 1);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        modelDirPref = new DirectoryPreference(group, SWT.NONE, "MODEL_DIR", Models.getModelDir(tprefs()));
        // A folder inside the META directory can be given as a relative path.
        modelDirPref.setRelativeBase(Directories.META.getDir());

        GridComposite row = new GridComposite(group, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);
        modelCombo = GridComposite.newCombo(row, "MODEL", new ArrayList<>(), null, null);
        modelCombo.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        // Re-read the model list on focus when the folder field was changed
        modelCombo.addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Re-reads only when the folder field differs from the one last listed, so focus
                // alone does not rescan the disk.
                if (modelDirPref != null && !modelDirPref.getPath().equals(lastModelDir)) refreshModels();
            }
        });

        Button manage = GridComposite.newButton(row, SWT.PUSH, "DOWNLOAD_MODELS");
        manage.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // After the models dialog, a newly installed model becomes the working choice. A
                // stored model that is no longer installed is cleared from both the working copy
                // and the saved prefs. The saved prefs are written at once, outside OK and Cancel.
                ModelsDialog d = new ModelsDialog(getShell(), tprefs());
                d.open();
                if (!d.installed.isEmpty()) tprefs().model = d.installed;
                clearMissingModel(tprefs());
                // Also clear a removed model from the saved prefs
                if (clearMissingModel(audibleGUI.prefs.transcribe)) audibleGUI.savePrefs();
                refreshModels();
            }
        });

        modelStatus = new Label(group, SWT.NONE);
        modelStatus.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
    }

    /**
     * Re-read the models in the folder shown in the dialog. Leaves the working
     * prefs' model folder untouched.
     */
    private void refreshModels() {
        // Lists the folder typed in the dialog by pointing the working copy at it for the two
        // Models calls. The finally block puts the stored folder back even when they throw.
        if (modelCombo == null || modelCombo.isDisposed()) return;
        TranscribePrefs p = tprefs();
        // List the folder typed in the dialog, even if not applied yet
        String folder = (modelDirPref == null) ? p.modelDir : modelDirPref.getPath();
        String saved = p.modelDir;
        p.modelDir = folder;
        List<File> models;
        File selected;
        try {
            models = Models.installed(p);
            selected = Models.getModelFile(p);
        } finally { // restore the stored folder
            p.modelDir = saved;
        }
        lastModelDir = folder;

        modelChoices.clear();
        modelCombo.removeAll();
        // With no models, a single placeholder entry maps to "", so fetchTranscribe stores an
        // empty model. The combo is disabled and the status explains that a model is needed.
        if (models.isEmpty()) {
            modelChoices.add("");
            modelCombo.add(i18nOr("NO_MODELS_INSTALLED", "No models installed"));
            modelCombo.select(0);
            modelCombo.setEnabled(false);
            modelStatus.setText(i18nOr("MODEL_STATUS_NONE", "No model installed. Transcription needs one."));
            relayoutModelRow();
            return;
        }

        // The entry matching Models.getModelFile is selected. When none matches, the first model
        // is used.
        int select = 0;
        for (File f : models) {
            if (selected != null && f.equals(selected)) select = modelChoices.size();
            modelChoices.add(f.getName());
            modelCombo.add(Models.displayName(f));
        }
        modelCombo.select(select);
        modelCombo.setEnabled(true);
        // The status line gives the number of installed models, with the count selecting the
        // plural form.
        modelStatus.setText(Translate.instance.formatPlural(models.size(), "MODELS_INSTALLED", models.size()));
        relayoutModelRow();
    }

    private void relayoutModelRow() {
        // The combo's width can change when the model list changes.
        if (modelCombo == null || modelCombo.isDisposed()) return;
        // The whole row is laid out again because a longer model name can widen the combo.
        Composite row = modelCombo.getParent();
        if (row != null && !row.isDisposed()) row.layout(true, true);
    }

    /**
     * Transcript group: one check box per user-visible subtitle format, with its Format kept as
     * widget data, plus word-timing and overwrite options.
     */
    private void createTranscriptGroup(GridComposite c) {
        Group group = c.newGroup("GROUP_TRANSCRIPT", 1);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridComposite.newLabel(group, SWT.NONE, "TRANSCRIPT_FORMAT");
        Format[] userFormats = Format.userFormats();
        GridComposite row = new GridComposite(group, SWT.NONE, userFormats.length, false, GridData.FILL_HORIZONTAL);
        formatChecks = new Button[userFormats.length];
        for (int i = 0; i < userFormats.length; i++) {
            formatChecks[i] = GridComposite.newButton(row, SWT.CHECK, userFormats[i].displayName());
            formatChecks[i].setData(userFormats[i]);
        }
        wordTimings = newCheck(group, "WORD_TIMINGS");
        overwriteTranscript = newCheck(group, "OVERWRITE_TRANSCRIPT");

        Label hint = new Label(group, SWT.WRAP);
        hint.setText(i18nOr("TRANSCRIPT_PATH_HINT", "Saved next to the audio file, as \"Book.m4b.srt\"."));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = HINT_WIDTH;
        hint.setLayoutData(gd);
    }

    private void createTranscribeLanguageGroup(GridComposite c) {
        Group group = c.newGroup("GROUP_TRANSCRIBE_LANGUAGE", 1);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridComposite row = new GridComposite(group, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        // Two parallel lists: languageChoices holds the stored codes and labels the shown names.
        // Index 0 is "", 1 is "auto", then WHISPER_LANGUAGES in order, so "fr" is at index 4.
        languageChoices.clear();
        java.util.List<String> labels = new java.util.ArrayList<>();
        // "" takes the language from the book, "auto" lets whisper detect it
        languageChoices.add("");
        labels.add(i18nOr("LANGUAGE_FROM_BOOK", "From the book"));
        languageChoices.add("auto");
        labels.add(i18nOr("LANGUAGE_DETECT", "Detect automatically"));
        for (String[] l : WHISPER_LANGUAGES) {
            languageChoices.add(l[0]);
            // Shown by name, stored by code
            labels.add(l[1]);
        }
        transcribeLanguage = GridComposite.newCombo(row, "TRANSCRIBE_LANGUAGE", labels, null, null);

        translateEnglish = newCheck(group, "TRANSLATE_ENGLISH");
    }

    /**
     * Whisper language codes with their names.
     */
    private static final String[][] WHISPER_LANGUAGES = {
            {"en", "English"}, {"es", "Spanish"}, {"fr", "French"}, {"de", "German"}, {"it", "Italian"},
            {"pt", "Portuguese"}, {"nl", "Dutch"}, {"pl", "Polish"}, {"ru", "Russian"}, {"ja", "Japanese"},
            {"zh", "Chinese"}, {"ko", "Korean"}, {"sv", "Swedish"}, {"da", "Danish"}, {"no", "Norwegian"},
            {"fi", "Finnish"}, {"tr", "Turkish"}, {"cs", "Czech"}, {"uk", "Ukrainian"}, {"ar", "Arabic"},
            {"he", "Hebrew"}, {"hi", "Hindi"}};
    Combo splitMode;
    Combo splitKind;

    Text speedText;
    Button externalPlayerCheck;
    Combo loginCombo;

    /**
     * Thread combo: index 0 is Automatic, then 1 up to the processor count, so an entry's index
     * equals its thread count. With 8 processors the entries are Automatic, 1 to 8, and choosing 4
     * stores 4.
     */
    private void createTranscribePerformanceGroup(GridComposite c) {
        Group group = c.newGroup("GROUP_TRANSCRIBE_PERFORMANCE", 1);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        GridComposite row = new GridComposite(group, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);
        int cpus = Math.max(1, Runtime.getRuntime().availableProcessors());
        // A default TranscribePrefs reports the thread count Automatic resolves to. It is shown in
        // the hint.
        int auto = new TranscribePrefs().getThreads();
        List<String> threadChoices = new ArrayList<>();
        threadChoices.add(i18nOr("TRANSCRIBE_AUTOMATIC", "Automatic"));
        for (int i = 1; i <= cpus; i++) threadChoices.add(String.valueOf(i));
        transcribeThreads = GridComposite.newCombo(row, "TRANSCRIBE_THREADS", threadChoices, null, null);
        Label threadHint = new Label(row, SWT.NONE);
        // Say the count Automatic actually picks
        String hint = Translate.instance.getTranslation("TRANSCRIBE_THREADS_HINT", "").replace("{0}", String.valueOf(cpus));
        // Without AVX2 the Automatic count is given in the warning below instead, so the hint does
        // not repeat it.
        if (!Directories.cpuLacksAVX2())
            hint += " " + i18nOr("TRANSCRIBE_THREADS_AUTO", "Automatic uses {0}.").replace("{0}", String.valueOf(auto));
        threadHint.setText(hint);

        GridComposite chaptersRow = new GridComposite(group, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);
        List<String> chapterChoices = new ArrayList<>();
        // Chapters run from 1 to 16, so an entry's index is its value minus one, both when
        // populated and when fetched.
        for (int i = 1; i <= 16; i++) chapterChoices.add(String.valueOf(i));
        concurrentChapters = GridComposite.newCombo(chaptersRow, "TRANSCRIBE_CONCURRENT_CHAPTERS", chapterChoices, null, null);
        concurrentChapters.setToolTipText(i18nOr("TRANSCRIBE_CONCURRENT_CHAPTERS_TIP", "Each one is its own copy of whisper and loads the speech model again (large models are about 3 GB each). They share the processor and GPU, so more is not always faster."));
        Label chaptersHint = new Label(chaptersRow, SWT.NONE);
        chaptersHint.setText(i18nOr("TRANSCRIBE_CONCURRENT_CHAPTERS_HINT", "Optimize for Speed finds the best value."));

        // The warning appears only on processors without AVX2, in dark red and wrapped to
        // HINT_WIDTH.
        if (Directories.cpuLacksAVX2()) {
            // Explain why transcription is slow on this computer.
            Label warning = new Label(group, SWT.WRAP);
            warning.setText(i18nOr("TRANSCRIBE_NO_AVX2_WARNING",
                    "This computer's processor has no AVX2. Transcribing is about three times slower than usual, and a long book can take longer than the book itself. Automatic uses {0} threads here to make up some of it.")
                    .replace("{0}", String.valueOf(new TranscribePrefs().getThreads())));
            warning.setForeground(warning.getDisplay().getSystemColor(SWT.COLOR_DARK_RED));
            GridData wd = new GridData(GridData.FILL_HORIZONTAL);
            wd.widthHint = HINT_WIDTH;
            warning.setLayoutData(wd);
        }
        skipSilence = newCheck(group, "SKIP_SILENCE");
    }

    /** Extra whisper arguments, only offered in expert mode. */
    private void createTranscribeExpertGroup(GridComposite c) {
        // Outside expert mode extraArgs stays null, and populateTranscribe and fetchTranscribe
        // skip it.
        if (!originalPrefs.expert) return;
        Group group = c.newGroup("GROUP_TRANSCRIBE_EXPERT", 1);
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        GridComposite row = new GridComposite(group, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        extraArgs = GridComposite.newTextPair(row, "EXTRA_ARGS");
        extraArgs.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        Label hint = new Label(group, SWT.WRAP);
        hint.setText(i18nOr("EXTRA_ARGS_HINT", "Passed to whisper unchanged. Wrong values stop transcription."));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = HINT_WIDTH;
        hint.setLayoutData(gd);
    }

    private void createTranscribeDefaultsGroup(GridComposite c) {
        GridComposite row = new GridComposite(c, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        // Two-column row holding the Use Recommended and Optimize buttons, with a hint below.
        GridComposite buttons = new GridComposite(row, SWT.NONE, 2, false, GridData.HORIZONTAL_ALIGN_BEGINNING);
        Button reset = GridComposite.newButton(buttons, SWT.PUSH, "USE_RECOMMENDED");
        reset.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                boolean ok = MessageBoxFactory.showGeneralYesNo(getShell(), "USE_RECOMMENDED", i18nOr("USE_RECOMMENDED_CONFIRM", "Put every transcription setting back to the recommended value?"));
                if (!ok) return;
                // After confirmation, recommended values go into the working copy only, using the
                // book list (empty when there is no library instance), and the widgets are
                // refilled. Nothing is saved until OK.
                TranscribeDefaults.applyTo(tprefs(), (Audible.instance == null) ? Collections.emptyList() : Audible.instance.getBooks());
                populateTranscribe();
            }
        });
        Button optimize = GridComposite.newButton(buttons, SWT.PUSH, "OPTIMIZE_TRANSCRIBE");
        optimize.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                optimizeTranscribe();
            }
        });

        Label hint = new Label(row, SWT.WRAP);
        hint.setText(i18nOr("USE_RECOMMENDED_HINT", "The settings most people should transcribe with. The model folder is left alone."));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        gd.widthHint = HINT_WIDTH;
        hint.setLayoutData(gd);
    }

    /**
     * Benchmark a short sample and set the number of concurrent chapters this
     * computer is fastest with.
     */
    private void optimizeTranscribe() {
        String title = i18nOr("OPTIMIZE_TRANSCRIBE_TITLE", "Optimize for Speed");
        // Benchmark with the settings currently shown in the dialog
        String err = fetchTranscribe();
        if (!err.isEmpty()) {
            MessageBoxFactory.showError(getShell(), title, err);
            return;
        }
        TranscribePrefs p = tprefs();
        // A model file is required, and the benchmark refuses to run while the transcription queue
        // has work, since that work would share the processor.
        if (Models.getModelFile(p) == null) {
            MessageBoxFactory.showError(getShell(), title, i18nOr("OPTIMIZE_TRANSCRIBE_NO_MODEL", "Download a speech model first."));
            return;
        }
        // A running transcription would skew the measurements.
        if (AudibleQueues.instance != null && AudibleQueues.instance.transcribeQueue.size() > 0) {
            MessageBoxFactory.showError(getShell(), title, i18nOr("OPTIMIZE_TRANSCRIBE_BUSY", "Wait for the running transcription to finish, then try again."));
            return;
        }
        if (!MessageBoxFactory.showGeneralYesNo(getShell(), title, i18nOr("OPTIMIZE_TRANSCRIBE_CONFIRM", "This transcribes a short sample several times with the selected model, to find how many chapters this computer should transcribe at once.\n\nIt takes a few minutes and keeps the computer busy. Continue?")))
            return;

        // A one-element array carries the result out of the lambda, which can only capture
        // effectively final variables.
        final TranscribeOptimize.Result[] result = {null};
        try {
            ProgressDialog.doProgressTask("OPTIMIZE_TRANSCRIBE_TASK", task -> result[0] = TranscribeOptimize.optimize(p, task, new TranscribeOptimize.Options()));
        } catch (Exception ex) {
            MessageBoxFactory.showError(getShell(), title, String.valueOf(ex.getMessage()));
            return;
        }
        TranscribeOptimize.Result r = result[0];
        // A cancelled run, a missing result or a dialog closed meanwhile ends silently.
        if (r == null || r.canceled || concurrentChapters.isDisposed()) return;
        if (!r.error.isEmpty() || r.suggested <= 0) {
            MessageBoxFactory.showError(getShell(), title, r.error);
            return;
        }
        // A suggestion of 3 selects index 2, the entry "3". Only the combo changes; the value is
        // stored on OK.
        concurrentChapters.select(r.suggested - 1);
        // Several chapters show the count and the speedup; a single chapter shows the
        // one-at-a-time message.
        String body = (r.suggested > 1) ? String.format(i18nOr("OPTIMIZE_TRANSCRIBE_DONE", "This computer is fastest with %d chapters at once: about %.1f times as fast as one at a time.\n\nThe setting was changed. Choose OK in Preferences to keep it."), r.suggested, r.speedup) : i18nOr("OPTIMIZE_TRANSCRIBE_DONE_ONE", "This computer is fastest with one chapter at a time. More at once did not help.");
        MessageBoxFactory.showInformation(getShell(), title, body);
    }

    /** Translation of key, or the fallback text when no translation exists. */
    private String i18nOr(String key, String fallback) {
        // Unlike i18n, a missing key falls back to the given text.
        return Translate.instance.getTranslation(key, fallback);
    }

    private void populateTranscribe() {
        // A null modelCombo means the transcription tab was never built, so there is nothing to
        // fill.
        if (modelCombo == null) return;
        TranscribePrefs p = tprefs();
        refreshModels();
        java.util.List<String> chosen = p.getFormats();
        for (Button b : formatChecks) b.setSelection(chosen.contains(((Format) b.getData()).name()));
        wordTimings.setSelection(p.wordTimings);
        overwriteTranscript.setSelection(p.overwrite);
        // A language not in the list selects index 0, From the book.
        int langIndex = languageChoices.indexOf(p.language);
        transcribeLanguage.select(langIndex >= 0 ? langIndex : 0);
        translateEnglish.setSelection(p.translate);
        // The stored thread count is clamped to the entries present. With 12 threads on an
        // 8-processor computer there are 9 entries, so index 8, "8", is chosen.
        transcribeThreads.select(Math.max(0, Math.min(p.threads, transcribeThreads.getItemCount() - 1)));
        concurrentChapters.select(p.getConcurrentChapters() - 1);
        skipSilence.setSelection(p.vad);
        if (extraArgs != null) extraArgs.setText(p.extraArgs);

    }

    /**
     * @return empty when stored, else a message for the user
     */
    private String fetchTranscribe() {
        if (modelCombo == null) return "";
        TranscribePrefs p = tprefs();
        // Empty means the default folder.
        if (modelDirPref != null) {
            String dir = modelDirPref.getPath();
            // The default model folder is stored as "" so it follows the default rather than a
            // fixed path.
            p.modelDir = dir.equals(Directories.getModelDir().getAbsolutePath()) ? "" : dir;
        }
        int m = modelCombo.getSelectionIndex();
        // With no valid selection the previous model is kept.
        if (m >= 0 && m < modelChoices.size()) p.model = modelChoices.get(m);
        java.util.List<String> chosen = new java.util.ArrayList<>();
        for (Button b : formatChecks) if (b.getSelection()) chosen.add(((Format) b.getData()).name());
        // At least one transcript format must be ticked. Otherwise the stored formats are left
        // unchanged.
        if (chosen.isEmpty()) return i18nOr("NO_TRANSCRIPT_FORMAT", "Choose at least one transcript format.");

        p.setFormats(chosen);
        p.wordTimings = wordTimings.getSelection();
        p.overwrite = overwriteTranscript.getSelection();
        int li = transcribeLanguage.getSelectionIndex();
        if (li >= 0 && li < languageChoices.size()) p.language = languageChoices.get(li);
        p.translate = translateEnglish.getSelection();
        // Index 0 is Automatic, stored as 0
        p.threads = Math.max(0, transcribeThreads.getSelectionIndex());
        // The index goes back to a chapter count, so index 0 stores 1.
        p.concurrentChapters = Math.max(0, concurrentChapters.getSelectionIndex()) + 1;
        p.vad = skipSilence.getSelection();
        if (extraArgs != null) {
            String args = extraArgs.getText().trim();
            // Reject arguments that cannot be parsed
            if (!args.isEmpty()) {
                try {
                    // The arguments are parsed only to check them. Text that cannot be split is
                    // rejected with the text shown, and the stored value stays the same.
                    SimpleProcess.argsToList(args);
                } catch (Exception e) {
                    return i18nOr("EXTRA_ARGS_BAD", "The extra arguments cannot be read") + ":\n" + args;
                }
            }
            p.extraArgs = args;
        }
        return "";
    }

    //endregion

    private void createConcurrentGroup(GridComposite c) {
        // Each spinner runs from 1 to its queue's maximum number of concurrent jobs.
        Group group = c.newGroup("CONCURRENT_JOBS", 2);
        group.setToolTipText(i18n("TIP_CONCURRENT_JOBS"));
        group.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));

        new Label(group, SWT.NONE).setText(i18n("LABEL_CONCURRENT_DOWNLOADS"));
        downloadsSpinner = new Spinner(group, SWT.BORDER);
        // Tie the spinner to its label for screen readers
        GridComposite.setAccessibleName(downloadsSpinner, i18n("LABEL_CONCURRENT_DOWNLOADS"));
        downloadsSpinner.setMinimum(1);
        downloadsSpinner.setMaximum(AudibleQueues.instance.downloadQueue.getMaxConcurrentJobs());

        new Label(group, SWT.NONE).setText(i18n("LABEL_CONCURRENT_CONVERSIONS"));
        conversionsSpinner = new Spinner(group, SWT.BORDER);
        GridComposite.setAccessibleName(conversionsSpinner, i18n("LABEL_CONCURRENT_CONVERSIONS"));
        conversionsSpinner.setMinimum(1);
        conversionsSpinner.setMaximum(AudibleQueues.instance.convertQueue.getMaxConcurrentJobs());

    }

    enum SplitMode {
        ON_DEMAND, AUTOMATIC;
    }

    enum SplitKind {
        NONE, CHAPTER, TIME;
    }

    private void createSplitGroup(GridComposite c) {
        Group group = c.newGroup("Split Books", 2);

        group.setToolTipText(i18n("TIP_SPLIT_BOOKS"));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gridData);

        splitMode = GridComposite.newCombo(group, "SPLIT_MODE", SplitMode.values(), SplitMode.ON_DEMAND);
        splitKind = GridComposite.newCombo(group, "SPLIT_KIND", SplitKind.values(), SplitKind.NONE);

    }

    String cmd(HELPERS h) {
        // Reads the saved command for a helper, by ordinal in the same order as fetch(). Null
        // becomes "".
        String c = "";
        switch (h.ordinal()) {
            case 0:
                c = originalPrefs.playFileCmd;
                break;
            case 1:
                c = originalPrefs.browseWebCmd;
                break;
            case 2:
                c = originalPrefs.browseFileCmd;
                break;
            case 3:
                c = originalPrefs.transcribeCmd;
                break;

        }
        if (c == null) c = "";
        return c;
    }

    void updateExternalPlayerCheck() {
        // The audio helper command is enabled only with an external player, and the speed field
        // only with the built-in one.
        boolean selected = externalPlayerCheck.getSelection();
        helpers[HELPERS.AUDIO.ordinal()].setEnabled(selected);
        if (speedText != null) speedText.setEnabled(!selected);
    }

    GridComposite createExternalPlayerCheck(Composite parent) {
        // Two-column row whose check box spans both columns. Its initial state is the inverse of
        // player_enabled.
        GridComposite c = new GridComposite(parent, SWT.NONE, 2, false, 0);

        externalPlayerCheck = GridComposite.newButton(c, SWT.CHECK, "EXTERNAL_PLAYER");
        GridData gd = new GridData();
        gd.horizontalSpan = 2;
        externalPlayerCheck.setLayoutData(gd);
        externalPlayerCheck.setSelection(!originalPrefs.player_enabled);
        externalPlayerCheck.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                updateExternalPlayerCheck();
            }
        });
        return c;
    }

    void createHelper(HELPERS h, Composite c) {
        // The audio helper gets the external player row above it, spanning the group's three
        // columns.
        if (h == HELPERS.AUDIO) {
            GridComposite playerPrefs = createExternalPlayerCheck(c);
            playerPrefs.gridData.horizontalSpan = 3;
        }

        GridComposite.newImageButton(c, "images/pencil.png", h.tip(), () -> {
            // Builds the help text for the pencil button, listing the placeholders this helper
            // supports: %u for all but transcribe, %f for all, %d for transcribe and file, %t for
            // transcribe, %s and %m for audio, %e for file. A platform-specific example follows.
            String s = Translate.instance.getTranslation((h == HELPERS.TRANSCRIBE) ? "TRANSCRIBE_HELPER_BODY" : "HELPER_BODY");
            String nl = "\n";
            if (h != HELPERS.TRANSCRIBE) {
                s += (nl + "%u=" + Translate.instance.getTranslation("URL"));
            }
            s += (nl + "%f=" + Translate.instance.getTranslation("FILE_PATH"));
            if (h == HELPERS.TRANSCRIBE) {
                s += (nl + "%d=" + Translate.instance.getTranslation("DIR_OR_PARENT_PATH"));
                s += (nl + "%t=" + Translate.instance.getTranslation("LABEL_TITLE"));
            }
            if (h == HELPERS.AUDIO) {
                s += (nl + "%s=" + Translate.instance.getTranslation("START_TIME_SECONDS"));
                s += (nl + "%m=" + Translate.instance.getTranslation("START_TIME_MILLISECONDS"));
            }
            if (h == HELPERS.FILE) {
                s += (nl + "%e=" + Translate.instance.getTranslation("DIR_OR_PARENT_URL"));
                s += (nl + "%d=" + Translate.instance.getTranslation("DIR_OR_PARENT_PATH"));
            }
            if (h == HELPERS.TRANSCRIBE) {
                s += "\n" + Translate.instance.getTranslation("EXAMPLE") + ": ";
                if (Platform.isWindows()) {
                    s += ("\"C:\\Program Files\\Buzz\\buzz.exe\" add --task transcribe --srt %f");
                } else if (Platform.isMac()) {
                    s += ("/Applications/Buzz.app/Contents/MacOS/Buzz add --task transcribe --srt %f");
                } else {
                    s += ("buzz add --task transcribe --srt %f");
                }
            } else {
                s += Translate.instance.getTranslation("START_TIME_NOTE");
                s += "\n" + Translate.instance.getTranslation("EXAMPLE") + ": ";
                if (Platform.isLinux()) {
                    s += (": xdg-open %u");
                }
                if (Platform.isMac()) {
                    s += ("/Applications/VLC.app/Contents/MacOS/VLC %f --start-time=%s");
                }
                if (Platform.isWindows()) {
                    s += ("\"C:\\Program Files\\VideoLAN\\VLC\\vlc.exe\" %f --start-time=%s");
                }
            }
            s += "\n";

            String text = helpers[h.ordinal()].getText();
            // A null result means the user cancelled and the label keeps its text. Otherwise the
            // label holds the new command, which fetch() reads on OK.
            String newText = GetTextDialog.getText(getShell(), h.title(), s, text, 512);
            if (newText != null) {
                helpers[h.ordinal()].setText(newText);
            }
        });

        // Label key built from the helper's name, such as HELPER_AUDIO.
        GridComposite.newLabel(c, SWT.NONE, "HELPER_" + h.name().toUpperCase());

        helpers[h.ordinal()] = new Label(c, SWT.NONE);
        helpers[h.ordinal()].setText(cmd(h));
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        helpers[h.ordinal()].setLayoutData(gd);
        // Called only after the audio helper label exists, because updateExternalPlayerCheck
        // enables that label.
        if (h == HELPERS.AUDIO)
            updateExternalPlayerCheck();

    }

    private void createHelperGroup(GridComposite c) {
        // Three columns per helper: edit button, name, command. The transcribe helper is skipped
        // here.
        Group group = c.newGroup("HELPERS", 3);
        GridData gd = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gd);

        for (HELPERS h : HELPERS.values()) {
            if (h == HELPERS.TRANSCRIBE) continue;
            createHelper(h, group);
        }
    }

    private void createFormatGroup(GridComposite c) {
        Group group = c.newGroup("GROUP_OUTPUT_FORMAT", 2);

        group.setToolTipText(i18n("TIP_OUTPUT_FORMAT"));
        GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
        group.setLayoutData(gridData);

        GridComposite fc = new GridComposite(group, 0, 2, false, GridData.FILL_BOTH);

        int index = 0;
        // One radio per allowed format. M4A is offered only while the library still has M4A files
        // or it is the stored format, so formats can end with a null slot.
        for (FileType d : FileTypeUtils.allowedFormats) {
            if (d == FileType.M4A) {
                int count = audible.bookFiles.getMediaFileCount(FileType.M4A);
                if (count == 0) {
                    if (!originalPrefs.format.equalsIgnoreCase("m4a")) {
                        continue; // No M4A files remaining.
                    }
                }
            }
            formats[index] = fc.newButton(SWT.RADIO, d.name());
            formats[index].setData(d);
            // Every radio reports to this dialog's widgetSelected, which enables or disables the
            // MP3 controls.
            formats[index].addSelectionListener(this);

            if (d == FileType.MP3) {
                GridComposite combo = new GridComposite(fc, 0, 4, false, GridData.FILL_BOTH);
                Label l = combo.newLabel("ENCODING_INFO_MP3");

                l.setFont(FontShop.instance.tableFont());
                quality = combo.newCombo();
                // Placeholder text until populate() calls populateQuality with the stored quality.
                quality.add("--------");
                l.setToolTipText(i18n("TIP_MP3_QUALITY"));
                quality.setToolTipText(i18n("TIP_MP3_QUALITY"));
                GridComposite.setAccessibleName(quality, l, i18n("TIP_MP3_QUALITY"));
                vbrCheck = combo.newCheck("VBR");
                vbrCheck.addSelectionListener(new SelectionAdapter() {
                    @Override
                    public void widgetSelected(SelectionEvent e) {
                        // Ticking VBR switches the list between VBR and CBR rates, keeping the
                        // selected position.
                        populateQuality(vbrCheck.getSelection());
                    }
                });

            } else {
                Label l = null;
                if (d == FileType.M4B) {
                    l = fc.newLabel("ENCODING_INFO_M4B");
                } else if (d == FileType.M4A) {
                    l = fc.newLabel("ENCODING_INFO_M4A");
                } else {
                    l = fc.newLabel("");
                    assert (false);
                }

                l.setFont(FontShop.instance.tableFont());
            }
            index++;
        }
    }

    /**
     * Fill the quality combo with the VBR or the CBR encodings, keeping the
     * previously selected index.
     */
    private void populateQuality(boolean vbr) {
        // The index, not the text, is kept. Index 3 of the CBR list therefore becomes index 3 of
        // the VBR list when VBR is ticked. The checkbox is set too, so populate() can sync both
        // from the stored quality.
        int saved = quality.getSelectionIndex();
        vbrCheck.setSelection(vbr);
        quality.removeAll();
        for (IQuality q : vbr ? MP3Qualities.instance.vbrRates() : MP3Qualities.instance.cbrRates()) {
            quality.add(q.displayString());
        }
        if (saved >= 0) quality.select(saved);
    }

    @Override
    protected Control createDialogArea(Composite parent) {
        // Four tabs in fixed order. addTab records each key, which screenshotSelectTab indexes by.
        tabFolder = new org.eclipse.swt.widgets.TabFolder(parent, SWT.NONE);
        tabFolder.setLayoutData(new GridData(GridData.FILL_BOTH));

        GridComposite general = new GridComposite(tabFolder, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        general.setMargins(5);
        createFormatGroup(general);
        createAutomationGroup(general);
        // Language, color theme, font and accessibility all change how something looks
        Group lt = general.newGroup("LANGUAGE_AND_THEME", 1);
        createLanguageSelect(lt);
        createThemeSelect(lt);
        createFontSelect(lt);
        createAccessibility(lt);
        addTab(tabFolder, "TAB_GENERAL", general);

        GridComposite webServer = new GridComposite(tabFolder, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        webServer.setMargins(5);
        createWebServerGroup(webServer);
        // The status panel is built here, before the deferred populate() calls
        // refreshWebUserTable, so it already exists to receive the pending users.
        webServerStatus = new WebServerStatus(webServer, originalPrefs);
        addTab(tabFolder, "TAB_WEB_SERVER", webServer);

        GridComposite transcribe = new GridComposite(tabFolder, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        transcribe.setMargins(5);
        createTranscribeModelGroup(transcribe);
        createTranscriptGroup(transcribe);
        createTranscribeLanguageGroup(transcribe);
        createTranscribePerformanceGroup(transcribe);
        createTranscribeExpertGroup(transcribe);
        createTranscribeDefaultsGroup(transcribe);
        addTab(tabFolder, "TAB_TRANSCRIBE", transcribe);

        GridComposite advanced = new GridComposite(tabFolder, SWT.NONE, 1, false, GridData.FILL_HORIZONTAL);
        advanced.setMargins(5);
        createHelperGroup(advanced);
        createConcurrentGroup(advanced);
        addTab(tabFolder, "TAB_ADVANCED", advanced);

        // The general tab is shown first.
        tabFolder.setSelection(0);

        getShell().setText(Translate.instance.getTranslation("TITLE_PREFERENCES"));
        return null;
    }

    private void addTab(org.eclipse.swt.widgets.TabFolder folder, String key, Control body) {
        // The key is recorded in the same order as the TabItem, so a tabKeys index matches the tab
        // index.
        tabKeys.add(key);
        org.eclipse.swt.widgets.TabItem item = new org.eclipse.swt.widgets.TabItem(folder, SWT.NONE);
        item.setText(i18n(key));
        item.setControl(body);
    }

    // Populate language.
    private void createLanguageSelect(Composite p) {

        GridComposite c = new GridComposite(p, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);

        Image i = PaintShop.getImage("/images/i18n.png");
        c.newImage(i);
        language = c.newCombo("Language");

        // Don't automatically sort
        languageItems.clear();

        // Each supported language is added unless it is the keys pseudo-language in a production
        // build that does not already use it. languageItems stays aligned with the combo entries.
        for (Translate.SupportedLanguages s : Translate.SupportedLanguages.values()) {
            if (s == Translate.SupportedLanguages.keys) {
                // Hidden in production builds unless already selected.
                if (Version.isProd && !("keys".equals(originalPrefs.language))) continue;
            }
            languageItems.add(s);
            language.add(Translate.instance.getDisplayName(s));
        }
        language.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                super.widgetSelected(e);
                // The selection is applied at once so the user sees it. fetch() later asks about
                // the restart, and Cancel reverts it.
                Translate.instance.setLanguage(selectedLanguage());
            }
        });
    }

    private Translate.SupportedLanguages selectedLanguage() {
        // Without a valid selection the original language is returned, which fetch() treats as no
        // change.
        int i = language.getSelectionIndex();
        if (i >= 0 && i < languageItems.size()) return languageItems.get(i);
        return origLang;
    }

    private void nextTheme(boolean reverse) {
        int cur = theme.getSelectionIndex();
        // Steps one theme forward or back and wraps: with five themes, back from index 0 goes to 4
        // and forward from 4 goes to 0. The new theme is applied live.
        int next = cur + (reverse ? -1 : 1);
        if (next < 0)
            next = Theme.instance.getThemeNames().size() - 1;
        if (next >= Theme.instance.getThemeNames().size())
            next = 0;

        theme.select(next);
        String name = theme.getText();

        Theme.instance.setTheme(name);

    }

    private void createPrevNext(GridComposite c, boolean reverse) {
        // The "<" button steps back and ">" steps forward, both through nextTheme.
        Button b = c.newButton(reverse ? "<" : ">");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                nextTheme(reverse);
            }
        });
        b.setToolTipText("");

    }

    private void createThemeSelect(Composite p) {

        // Row with an image, the labelled theme combo, the back and forward buttons, and a palette
        // preview.
        GridComposite c = new GridComposite(p, SWT.NONE, 6, false, GridData.FILL_HORIZONTAL);

        Image i = PaintShop.getImage("/images/theme.png");
        c.newImage(i);

        theme = c.newCombo("LABEL_COLOR_SCHEME");

        createPrevNext(c, true);
        createPrevNext(c, false);

        for (String n : Theme.instance.getThemeNames()) {
            theme.add(n);
        }
        theme.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                // The palette preview appears on the first combo choice and is redrawn before the
                // theme is applied live.
                palette.setVisible(true);
                palette.redraw();
                Theme.instance.setTheme(theme.getText());
            }
        });
        // The palette's cell size is larger on high-density displays.
        palette = new ThemePalette(c, 0, PaintShop.prefer2x() ? 30 : 20, 5);
        palette.setVisible(false);

    }

    private void selectCustomFont() {
        // The chooser previews each pick live through this listener.
        SelectFontDialog.FontChanged listener = (FontInfo font) -> FontShop.instance.setGlobalFont(font);

        SelectFontDialog fd = new SelectFontDialog(getShell(), fontInfo, listener);
        int i = fd.open();
        switch (i) {
            case Window.OK:
                // OK keeps the chosen font as the working copy and applies it. fetch() stores it
                // unless it is the default font.
                fontInfo = fd.getResults();

                assert (fontInfo != null);
                log.info("Got Font:" + fontInfo);
                FontShop.instance.setGlobalFont(fontInfo);
                break;
            case Window.CANCEL:
                log.info("Canceled custom font:" + i);

                // Cancel resets the working copy and the global font to the ones in effect when
                // Preferences opened, undoing any live preview.
                fontInfo = new FontInfo(origFontInfo);
                FontShop.instance.setGlobalFont(origFontInfo); // restore original font on cancel.
                break;

            default:
                break;
        }
    }

    private void createFontSelect(Composite p) {

        // Row with an icon, the FONTS label and the button that opens the font chooser.
        GridComposite c = new GridComposite(p, SWT.NONE, 3, false, GridData.FILL_HORIZONTAL);

        Image i = PaintShop.getImage("/images/fonts.png");
        c.newImage(i);
        c.newLabel(1, "FONTS");

        Button b = c.newButton("SET_FONT");
        b.addSelectionListener(new SelectionAdapter() {
            @Override
            public void widgetSelected(SelectionEvent e) {
                selectCustomFont();
            }
        });
    }

    private void createAccessibility(Composite p) {

        // Two check boxes side by side, filled by populate() and read by fetch().
        GridComposite c = new GridComposite(p, SWT.NONE, 2, false, GridData.FILL_HORIZONTAL);
        accessibility = c.newCheck("ACCESSIBILITY");
        soundEffects = c.newCheck("SOUND_EFFECTS");

    }

    @Override
    protected Control createContents(Composite parent) {
        Control c = super.createContents(parent);
        // Filling is deferred through SWTAsync so it runs after JFace has built all contents and
        // buttons. The shell is then packed to fit controls whose size changed, and only then is
        // it reported ready for a screenshot.
        SWTAsync.runLater(() -> {
            populate();
            update();
            // Update may resize MP3 group (Combo). Pack again to resize dialog.
            getShell().pack();
            Screenshot.ready(Screenshot.Target.preferences, getShell());
        }, 1);
        return c;
    }

    private void update() {
        // The MP3 quality combo and VBR box are enabled only while the format in slot 0 is
        // selected.
        boolean isMP3 = formats[0].getSelection();

        quality.setEnabled(isMP3);
        vbrCheck.setEnabled(isMP3);

    }

    @Override
    public void widgetSelected(SelectionEvent selectionEvent) {
        // Any format radio change re-runs update() to enable or disable the MP3 controls.
        update();
    }

    @Override
    public void widgetDefaultSelected(SelectionEvent selectionEvent) {
    }
}
