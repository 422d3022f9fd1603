/*
 * Picks the release entry for the running platform from a version JSON and uses it to download an
 * installer or to start an in-process update. The constructor selects the entry under "platforms"
 * by platform name on Windows and macOS. On Linux it uses the packaging name for deb or rpm and
 * the "sh" entry otherwise. latest stays null if no entry exists or the lookup throws. getFile,
 * getURL and download read "file", "size" and the top-level "download_dir", so they need a
 * non-null latest, which canUpgrade checks first.
 */
package org.jallavex.desktop.swt.manager;

import com.install4j.api.launcher.ApplicationLauncher;

import java.io.File;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.gui.progress.ProgressDialog;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.util.HTTPUtil;
import org.jallavex.util.Platform;
import org.jallavex.util.PlatformPackaging;

public class Upgrade {
    final JSONObject version;
    final Platform platform;
    final PlatformPackaging platformPackaging;
    final JSONObject latest;

    public Upgrade(JSONObject v) {
        version = v;


        platform = Platform.getPlatform();
        platformPackaging = PlatformPackaging.determine();

        JSONObject l = null;
        try {
            JSONObject platforms = version.getJSONObject("platforms");
            switch (platform) {
                case win:
                case win_aarch64:
                case mac:
                    l = platforms.optJSONObject(platform.name());
                    break;
                case linux:
                case linux_aarch64:

                    if (platformPackaging == PlatformPackaging.deb || platformPackaging == PlatformPackaging.rpm)
                        l = platforms.optJSONObject(platformPackaging.name());
                    else l = platforms.optJSONObject("sh");
                    break;
            }


        } catch (Throwable e) {

        }
        latest = l;

    }

    /**
     * Reads "file" from the selected entry; throws if latest lacks it.
     */
    public String getFilename() {
        return latest.getString("file");
    }
    /**
     * Accepts only a bare file name and throws for an empty name, for . or .., or for any name
     * with a path part. For example, "x/setup.exe" reduces to "setup.exe", which differs from the
     * input and is rejected. Valid names resolve inside the temp directory.
     */
    public File getFile() {
        String fn = getFilename();
        String name = new File(fn).getName();
        if (name.isEmpty() || !name.equals(fn) || name.equals(".") || name.equals(".."))
            throw new IllegalArgumentException("Invalid file name: " + fn);
        File file = new File(Directories.getTmpDir(), name);
        return file;
    }
/**
 * Deletes any leftover file and fails if it cannot. It then downloads with progress in a dialog
 * and compares the byte length with the entry's "size", throwing on a mismatch. Only a downloaded
 * file of the expected size is stored in Directories.dontClean.
 */
public void download() throws  Exception
    {
        File file = getFile();
        if (file.exists() && !file.delete()) throw new RuntimeException("Unable to delete " + file.getAbsolutePath());
        String url = getURL();

        ProgressDialog.doProgressTask("STATE_DOWNLOADING", (task) -> {

            task.setTask(Translate.instance.getTranslation("LABEL_DOWNLOADING") + " " + file.getAbsolutePath());

            HTTPUtil.downloadWithProgress(url,file,task);

            if (file.length() != latest.getLong("size")) {
                throw new RuntimeException("File size mismatch. " + file.getAbsolutePath() + " expected " + latest.getLong("size") + " got " + file.length());
            }
            Directories.dontClean = file;
        });
    }

    /**
     * Adds a slash to download_dir only when one is missing; for example, "dir/releases" and
     * "app.sh" give "dir/releases/app.sh".
     */
    public String getURL() {

        String fn = latest.getString("file");
        String download_dir = version.getString("download_dir");
        if (!download_dir.endsWith("/")) download_dir = download_dir + "/";
        String url = download_dir + fn;
        return url;
    }

    /**
     * Returns false when no entry was found. Otherwise it returns true only for docker or sh
     * packaging, and every other packaging gives false.
     */
    public boolean canUpgrade () {
        if (latest == null) return  false;
        if (platformPackaging == PlatformPackaging.docker) return true;
        if (platformPackaging != PlatformPackaging.sh) return false;
        if (platform == Platform.win || platformPackaging == PlatformPackaging.sh) return true;
        return false;
    }

    private static final Log log = LogFactory.getLog(Upgrade.class);

    /**
     * Runs the in-process launcher with a callback that only logs its exit and shutdown events;
     * the window mode ends up as FRAME.
     */
    public void upgradeAppLauncher() {

        log.info("Starting upgradeLauncher");
        ApplicationLauncher.Callback callback = new ApplicationLauncher.Callback() {
            public void exited (int exitValue) {
                log.info("Upgrade exited with value: " + exitValue);
            }
            public void prepareShutdown () {
                log.info( "Upgrade prepareShutdown");
            }
        };

        ApplicationLauncher.WindowMode mode = ApplicationLauncher.WindowMode.DIALOG;

        mode = ApplicationLauncher.WindowMode.FRAME;
        ApplicationLauncher.launchApplicationInProcess("506", null, callback, mode, null);
    }
    /**
     * Blocks the calling thread until the installer exits; failures to start it or to wait for it
     * are logged rather than thrown.
     */
    public static void runInstaller(File installerExecutable) {
        // Create a ProcessBuilder to execute the installer
        ProcessBuilder pb = new ProcessBuilder(installerExecutable.getAbsolutePath());

        // Redirect the standard output and error streams
        pb.inheritIO();  // This will make the output appear in the Java console

        try {
            // Start the installer
            Process process = pb.start();

            // Wait for the installer to complete
            int exitCode = process.waitFor();
            log.info("Installer exited with code: " + exitCode);
        } catch (Exception e) {
            log.error("Error running installer: " + e.getMessage(), e);
        }
    }

    /**
     * Only starts the in-process launcher, with no download first.
     */
    public void test () throws  Exception {

        upgradeAppLauncher();

    }
}
