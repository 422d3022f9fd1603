/*
 * Routes URL requests either to the system's external browser or to an internal desktop browser
 * shell. The choice depends on environment overrides, the saved browser preference and a
 * process-wide failure flag. Callers use browse, or write HTML or text to a temp file and browse
 * its file URI; purchase and upgrade links go straight to the external browser. If creating the
 * internal browser fails, the preference is reset, the error is shown once by dialog, and the
 * failure is recorded so later requests go external.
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
import org.jallavex.desktop.swt.manager.browser.swt.SWTBrowserBuilder;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.progress.IProgressTask;
import org.jallavex.util.EnvProps;
import org.jallavex.util.Platform;

public enum BrowserFactory
{
    instance;
    // default for the browser preference: use the external browser
    private static final boolean EXTERNAL_DEFAULT = true;
    public static boolean ALLOW_INTERNAL_DESKTOP_BROWSER = false;

    private static final String external = "external";
    private static final String internal = "internal";

    public static final Log logger = LogFactory.getLog(BrowserFactory.class);
    private final boolean externalBrowser = true;

    public IPhoneBrowser createIPhoneBrowser(IBrowserListener l)
    {
        return new IPhoneBrowser(l);
    }

    private DesktopBrowser createDesktopBrowser()
    {
        return new DesktopBrowser(new DesktopBrowserListener());
    }

    /**
     * Loads a fixed test URL into the current iPhone browser and opens the same URI through AWT
     * Desktop, which throws where desktop browsing is unsupported; returns the URL string.
     */
    public String browserTest() throws IOException, URISyntaxException
    {
        URI uri = new URI("https://audible.com");
        IPhoneBrowser.instance.setURL(uri.toString());

        Desktop desk = Desktop.getDesktop();

        desk.browse(uri);
        return uri.toString();
    }

    public IBrowser createBrowserShell(BrowserManager mgr, String url, AudibleRegion region, IProgressTask task)
    {
        initBrowsers(task);

        try
        {
            return SWTBrowserBuilder.instance.create(mgr, url, region, task);
        } catch (Throwable t)
        {
            // Store the external default before reporting, so the saved preference no longer asks
            // for the internal browser.
            setExternalBrowser(AudibleGUI.instance.prefs, EXTERNAL_DEFAULT);

            showBrowserFailure(t);
            return null;
        }
    }

    /**
     * Set by the first failure report; it limits the error dialog to once per run and makes
     * useExternal choose the external browser afterwards.
     */
    static private boolean internalBrowserFailure = false;

    /**
     * Logs the error and builds a user message from the throwable's message, or its string form
     * when the message is null. The dialog appears only on the first call, and every call rethrows
     * the throwable wrapped in a RuntimeException.
     */
    public static void showBrowserFailure(Throwable th)
    {
        logger.error("Create browser failed", th);
        String err = "An error occurred opening an internal web browser. \n\n" +
                "This means your system is not compatible with JallaVex,\n" +
                "until or unless additional software dependencies are installed.\n\n" +
                "Unfortunately, JallaVex is not compatible with all platforms. \n" +
                "Usually googling the error code below with 'SWT Browser' will lead\n" +
                "to solutions for the same issue you're seeing.\n";

        String m = "";
        if (th != null && th.getMessage() != null)
            m += th.getMessage();
        else
            m += "" + th;

        // Strip the handle text and brackets so the code reads as plain words; for example "[No
        // more handles]" becomes "[]", then two spaces, then trims to empty.
        m = m.replace("No more handles", "");
        m = m.replace("[", " ");
        m = m.replace("]", " ");

        err += "\n\nError code:\n" + m.trim();

        if (Platform.isLinux())
        {
            err += "** You _may_ need to install one or more of the following: libswt-webkit-gtk-4-jni libnss3-dev **\n\n";
        }

        if (Platform.isWindows())
        {
            err += "** You _may_ need to install  **\n\n";
        }

        logger.info(err);

        if (!internalBrowserFailure)
        {
            internalBrowserFailure = true;
            MessageBoxFactory.showError(null, "Error opening internal web browser", err);
        }

        RuntimeException wrapper = new RuntimeException(th); // for detailed stack trace in error report.
        throw wrapper; // we still failed to open the internal browser.
    }

    /**
     * Collects the static singleton browsers that are non-null and whose has() reports true; the
     * list is empty when neither qualifies.
     */
    public Collection<BrowserManager> getOpenBrowsers()
    {
        ArrayList<BrowserManager> list = new ArrayList<>();

        if (IPhoneBrowser.instance != null && IPhoneBrowser.instance.has())
            list.add(IPhoneBrowser.instance);

        if (DesktopBrowser.instance != null && DesktopBrowser.instance.has())
            list.add(DesktopBrowser.instance);

        return list;
    }

    /**
     * Diagnostic snapshot of browser settings; the BROWSE check is guarded by isDesktopSupported
     * so getDesktop is not called where it would throw.
     */
    public JSONObject inspect() {
        JSONObject o = new JSONObject();
        o.put("externalBrowserMode", ExternalBrowser.instance.externalBrowserMode());
        o.put("browseWebCmd", Directories.getPrefs().browseWebCmd);
        o.put("Desktop.isDesktopSupported", Desktop.isDesktopSupported());
        o.put("Desktop.Action.BROWSE", Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE));
        o.put("externalBrowser", EXTERNAL_DEFAULT);

        o.put("oa_chromium", EnvProps.get("oa_chromium"));
        o.put("oa_internal_browser", EnvProps.get("oa_internal_browser"));
        o.put("swtBrowserType", SWTBrowserBuilder.instance.swtBrowserType);
        o.put("swtBrowserStyle", SWTBrowserBuilder.instance.swtBrowserStyle);
        if(Platform.isLinux()) {
            o.put("which_xdg", Reveal.which("xdg-open"));
        }

        return o;
    }

    public void initBrowsers(IProgressTask task)
    {
    }

    public void quit()
    {

    }

    DesktopBrowser desktopBrowser = null;

    /**
     * "external" gives true and "internal" gives false; any other value, including the empty
     * string that setExternalBrowser writes, gives EXTERNAL_DEFAULT.
     */
    public boolean getExternalBrowser(Prefs prefs)
    {
        String browser = prefs.browser;
        assert browser != null;

        if (external.equals(browser))
            return true;
        if (internal.equals(browser))
            return false;
        return EXTERNAL_DEFAULT;
    }

    /**
     * Only a non-default choice is saved by name; with the default true, passing false stores
     * "internal" and passing true stores "".
     */
    public void setExternalBrowser(Prefs prefs, boolean e)
    {
        if (e == EXTERNAL_DEFAULT)
            prefs.browser = ""; // default
        else
            prefs.browser = e ? external : internal;
    }

    /**
     * Checks run in a fixed order. The oa_internal_browser environment setting wins either way,
     * then an external preference with an external browser available, then a recorded internal
     * failure, then the ie engine on a payment URL. Otherwise the desktop browser is created on
     * first need and the internal path is used.
     */
    private boolean useExternal(String uri)
    {
        // fast exit for debug.
        if ("true".equals(EnvProps.get("oa_internal_browser")))
            return false; // development default.

        // for testing.
        if ("false".equals(EnvProps.get("oa_internal_browser")))
            return true; // default.

        if (getExternalBrowser(AudibleGUI.instance.prefs) && ExternalBrowser.instance.hasExternalBrowser())
            return true;

        if (internalBrowserFailure)
            return true; // We failed to open once. This may get pop-up dialog spam.

        if (uri != null && uri.contains("fastspring") && "ie".equals(SWTBrowserBuilder.instance.swtBrowserType))
            return true;

        if (desktopBrowser == null)
            desktopBrowser = createDesktopBrowser();

        return desktopBrowser == null;
    }

    public void browse(String uri)
    {
        logger.info("Browse to URL: " + uri);

        if (useExternal(uri))
        {
            ExternalBrowser.instance.browse(uri);
        } else
        {
            // The null check covers the environment-forced internal path, which returns before any
            // desktop browser is created.
            if (desktopBrowser != null) desktopBrowser.setURL(uri);
            // A recorded failure reaches this branch only through that forced path, so the page is
            // also opened externally.
            if (internalBrowserFailure)
            {
                ExternalBrowser.instance.browse(uri);
            }
        }
    }

    /**
     * Writes the text as UTF-8 to the named temp-directory file, replacing earlier content, then
     * browses its file URI; write errors propagate as IOException.
     */
    public void displayHTMLInBrowser(String text, String filename) throws IOException
    {
        File f = new File(Directories.getTmpDir(), filename);
        FileUtils.writeStringToFile(f, text, StandardCharsets.UTF_8);
        URI u = f.toURI();
        browse(u.toString());
    }

    public void displayTextInBrowser(String s, String filename) throws IOException
    {
        String text = "<pre>" + s + "</pre>";
        displayHTMLInBrowser(text, filename);
    }

    /**
     * Wraps the text in a themed HTML page, saves it as filename plus ".html" in the temp
     * directory and browses it; any failure is logged, not thrown.
     */
    public void reportToBrowser(String str, String filename)
    {
        String html = String.format("<!doctype html><head><meta charset=\"UTF-8\"></head>\n<html  style=\"%s\"><body><pre>%s</pre></body>", Theme.instance.getHTMLCSS(false), str);

        File f = Directories.TMP.getFile(filename + ".html");
        String url = f.toPath().toUri().toString();

        try
        {
            FileUtils.writeStringToFile(f, html, StandardCharsets.UTF_8);
            instance.browse(url);

        } catch (Throwable th)
        {
            logger.error("Error opening local browser file: " + f.getAbsolutePath() + " url=" + url, th);
        }
    }

    /**
     * Purchase and upgrade pages bypass useExternal and always open in the external browser.
     */
    public void browsePurchase(String u)
    {
        ExternalBrowser.instance.browse(u);
    }

    private final boolean purchaseExternal = true;

    public void purchase()
    {
        browsePurchase(AppLicense.instance.getPurchaseLink());
    }

    public void upgrade()
    {
        browsePurchase(AppLicense.instance.getUpgradeLink());
    }

}
