/*
 * Chooses where a URL is shown: an external system browser through ExternalBrowser, or an internal
 * DesktopBrowser that is created on first use. useExternal makes that choice from the
 * oa_internal_browser environment property, the browser preference and the static
 * internalBrowserFailure flag. showBrowserFailure sets that flag the first time an SWT browser
 * window fails to build. Report and text helpers write HTML to the temp directory and pass the
 * file URI through browse. inspect gathers the same inputs as JSON.
 */
package org.jallavex.desktop.swt.manager.browser;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.Directories;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.ExternalBrowser;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.gui.Reveal;
import org.jallavex.desktop.swt.layout.Theme;
import org.jallavex.desktop.swt.manager.AudibleGUI;
import org.jallavex.desktop.swt.manager.Version;
import org.jallavex.desktop.swt.manager.browser.swt.SWTBrowserBuilder;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.EnvProps;
import org.jallavex.util.Platform;

public enum BrowserFactory {
    instance;
    private static final boolean EXTERNAL_DEFAULT = true;
    public static boolean ALLOW_INTERNAL_DESKTOP_BROWSER = false;
    private static final String external = "external", internal = "internal";
    public static final Log logger = LogFactory.getLog(BrowserFactory.class);
    private final boolean externalBrowser = true;
    /**
     * Set by showBrowserFailure and never cleared here. It limits the error dialog to one showing
     * and makes browse send URLs outside. useExternal also consults it, but only when
     * oa_internal_browser is true.
     */
    private static boolean internalBrowserFailure = false;
    private final boolean purchaseExternal = true;

    String[] webkitEnvs = new String[]{"WEBKIT_DISABLE_COMPOSITING_MODE", "WEBKIT_FORCE_SOFTWARE_RENDERING", "WEBKIT_DISABLE_DMABUF_RENDERER"};

    public IPhoneBrowser createIPhoneBrowser(IBrowserListener l) {
        return new IPhoneBrowser(l);
    }

    private DesktopBrowser createDesktopBrowser() {
        return new DesktopBrowser(new DesktopBrowserListener());
    }


    /**
     * Points the iPhone browser manager at a fixed site, then opens the same URI in the system
     * default browser through java.awt.Desktop, which throws when the platform has no desktop
     * support.
     */
    public String browserTest() throws IOException, URISyntaxException {
        URI uri = new URI("https://audible.com");

        IPhoneBrowser.instance.setURL(uri.toString());
        Desktop desk = Desktop.getDesktop();
        desk.browse(uri);
        return uri.toString();
    }

    /**
     * On any failure the preference is reset to external and showBrowserFailure is called. Because
     * that method always throws, the wrapped error reaches the caller instead of the null return.
     */
    public IBrowser createBrowserShell(BrowserManager mgr, String url, AudibleRegion region, IProgressTask task) {
        initBrowsers(task);

        try {
            return SWTBrowserBuilder.instance.create(mgr, url, region, task);
        } catch (Throwable throwable) {
            setExternalBrowser(AudibleGUI.instance.prefs, true);
            showBrowserFailure(throwable);
            return null;
        }
    }
    /**
     * Logs the failure and builds a message with a cleaned error code and platform install hints.
     * The dialog is shown only the first time, but the cause is rethrown wrapped in a
     * RuntimeException on every call.
     */
    public static void showBrowserFailure(Throwable th) {
        logger.error("Create browser failed", th);

        String err = "An error occurred opening an internal web browser. " +
                "\n\n" +
                "This means your system is not compatible with JallaVex,\n" +
                "until or unless additional software dependencies are installed.\n\n" +
                "Unfortunately, JallaVex is not compatible with all platforms. \n" +
                "Usually googling the error code below with 'SWT Browser' will lead\n" +
                "to solutions for the same issue you're seeing.\n";

        String m = "";
        // With a null throwable, string concatenation yields the text null instead of throwing.
        if (th != null && th.getMessage() != null) m += th.getMessage();
        else m += th + "";

        // Strips SWT noise from the error code. For example, "No more handles [x]" becomes " [x]",
        // then "  x ", and trims to "x".
        m = m.replace("No more handles", "");
        m = m.replace("[", " ");
        m = m.replace("]", " ");
        err += "\n\nError code:\n" + m.trim();

        if (Platform.isLinux()) {
            err += "\n" +
                    "** You need to install: libwebkit2gtk-4.1-0 libwebkit2gtk-4.1-dev **" + "\n";
            err += "sudo apt install libwebkit2gtk-4.1-0 libwebkit2gtk-4.1-dev" + "\n\n";
        }

        if (Platform.isWindows()) {
            err += "** You _may_ need to install  **" + "\n\n";
        }

        logger.info(err);

        if (!internalBrowserFailure) {
            internalBrowserFailure = true;  // don't show internalBrowserFailure again.
            MessageBoxFactory.showError(null, "Error opening internal web browser", err);
        }
        RuntimeException wrapper = new RuntimeException(th);
        throw wrapper;
    }

    /**
     * Adds each of the two singleton managers whose window exists and is not closed. The list is
     * empty when neither is open.
     */
    public Collection<BrowserManager> getOpenBrowsers() {
        ArrayList<BrowserManager> list = new ArrayList<>();
        if (IPhoneBrowser.instance != null && IPhoneBrowser.instance.has()) {
            list.add(IPhoneBrowser.instance);
        }

        if (DesktopBrowser.instance != null && DesktopBrowser.instance.has()) {
            list.add(DesktopBrowser.instance);
        }

        return list;
    }

    public JSONObject inspect() {
        JSONObject o = new JSONObject();

        o.put("externalBrowserMode", ExternalBrowser.instance.externalBrowserMode());
        o.put("browseWebCmd", AudibleGUI.instance.getPrefs().browseWebCmd);
        o.put("Desktop.isDesktopSupported", Desktop.isDesktopSupported());
        o.put("Desktop.Action.BROWSE", Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        o.put("externalBrowser", externalBrowser);

        o.put("oa_internal_browser", EnvProps.get("oa_internal_browser"));

        o.put("swtBrowserType", SWTBrowserBuilder.instance.swtBrowserType);
        o.put("swtBrowserStyle", SWTBrowserBuilder.instance.swtBrowserStyle);
        if (Platform.isLinux()) o.put("which_xdg", Reveal.which("xdg-open"));

        for (String e : webkitEnvs) {
            String v = EnvProps.get(e);
            // org.json drops a key whose value is null, so unset variables are stored as the text
            // null to keep them in the snapshot.
            if (v == null) v = "null";
            o.put(e, v);
        }
        return o;
    }

    public void initBrowsers(IProgressTask task) {
    }

    public void quit() {
    }

    DesktopBrowser desktopBrowser = null;

    /**
     * A value of external gives true and internal gives false. Any other value, including the
     * blank string that setExternalBrowser writes, falls back to external.
     */
    public boolean getExternalBrowser(Prefs prefs) {
        String browser = prefs.browser;
        assert browser != null;

        if (external.equals(browser)) return true;
        if (internal.equals(browser)) return false;

        return true; // the default.
    }

    /**
     * Passing true stores a blank string, which getExternalBrowser reads as the external default.
     * Passing false stores the internal value.
     */
    public void setExternalBrowser(Prefs p, boolean e) {
        // blank string indicates setting unknown.
        if (e) p.browser = "";
        else p.browser = e ? external : internal;
    }

    /**
     * oa_internal_browser=false forces external. With it set to true, an earlier internal failure
     * forces external. Otherwise the preference must ask for external and an external browser must
     * be available. Any case that falls through still sends fastspring pages outside when the SWT
     * browser type is ie.
     */
    private boolean useExternal(String uri) {
        if ("false".equals(EnvProps.get("oa_internal_browser"))) return true;

        if ("true".equals(EnvProps.get("oa_internal_browser"))) {
            if (internalBrowserFailure) {
                if (!Version.isProd) {
                    logger.info("internalBrowserFailure, returning external");
                }
                return true;
            }
        } else {
            if (this.getExternalBrowser(AudibleGUI.instance.prefs) && ExternalBrowser.instance.hasExternalBrowser())
                return true;
        }
        if (uri != null && uri.contains("fastspring") && "ie".equals(SWTBrowserBuilder.instance.swtBrowserType)) return true;

        return false;
    }

    /**
     * The internal DesktopBrowser is kept in desktopBrowser and reused by later calls. If an
     * internal failure has been recorded, the URL goes outside even when useExternal chose
     * internal.
     */
    public void browse(String uri) {
        boolean ext = useExternal(uri);
        logger.info("Browse to URL: " + uri + " external browser=" + ext);

        if (ext) {
            ExternalBrowser.instance.browse(uri);
        } else {
            if (desktopBrowser == null) {
                if (Version.isBeta)
                    logger.info("Creating internal browser");
                desktopBrowser = createDesktopBrowser();
            }
            if (desktopBrowser != null && !internalBrowserFailure) {
                desktopBrowser.setURL(uri);
            } else {
                ExternalBrowser.instance.browse(uri);
            }
        }
    }

    /**
     * FileUtils overwrites any earlier file of the same name. The file URI then goes through
     * browse, so the usual external-or-internal choice applies.
     */
    public void displayHTMLInBrowser(String text, String filename) throws IOException {
        File f = new File(Directories.getTmpDir(), filename);
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
        URI u = f.toURI();
        this.browse(u.toString());
    }

    public void displayTextInBrowser(String s, String filename) throws IOException {
        String text = "<pre>" + s + "</pre>";
        displayHTMLInBrowser(text, filename);
    }

    /**
     * Used for reports generated by JallaVex.
     */
    public void reportToBrowser(String str, String filename) {
        String html = String.format("<!doctype html><head><meta charset=\"UTF-8\"></head>\n<html  style=\"%s\"><body><pre>%s</pre></body>", Theme.instance.getHTMLCSS(false), str);
        // A filename of log is written as log.html in the temp directory.
        File f = Directories.TMP.getFile(filename + ".html");
        String url = f.toPath().toUri().toString();
        // Write and browse failures are only logged, so callers get no signal that the report did
        // not open.
        try {
            FileUtils.writeStringToFile(f, html, StandardCharsets.UTF_8);
            instance.browse(url);
        } catch (Throwable th) {
            BrowserFactory.logger.error("Error opening local browser file: " + f.getAbsolutePath() + " url=" + url, th);
        }
    }

    /**
     * Purchase and upgrade links bypass useExternal and always open externally.
     */
    public void browsePurchase(String u) {
        ExternalBrowser.instance.browse(u);
    }

    public void purchase() {
        browsePurchase(AppLicense.instance.getPurchaseLink());
    }

    public void upgrade() {
        browsePurchase(AppLicense.instance.getUpgradeLink());
    }

    /**
     * Unlike browse, this always targets the internal desktop browser, creating it if needed, and
     * ignores the failure flag.
     */
    public void chirp() {
        if (desktopBrowser == null) desktopBrowser = createDesktopBrowser();

        if (desktopBrowser != null) desktopBrowser.setURL("https://chirpbooks.com");
    }
}
