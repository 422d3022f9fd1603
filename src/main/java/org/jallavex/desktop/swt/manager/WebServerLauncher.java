package org.jallavex.desktop.swt.manager;

import io.javalin.Javalin;
import io.javalin.http.staticfiles.Location;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Audible;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.webserver.RequestLog;
import org.jallavex.webserver.ServerConfig;
import org.jallavex.webserver.ServerContext;
import org.jallavex.webserver.oa.AdminRoutes;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Runs the program's web server (Javalin) as the preferences ask: started, stopped and restarted on
 * a background thread, with a status that listeners follow.
 */
public class WebServerLauncher {
    private static final Log log = LogFactory.getLog(WebServerLauncher.class);

    public enum Status {Stopped, Starting, Running, Error}

    private static final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private static final Object lock = new Object();
    private static volatile Status status = Status.Stopped;
    private static volatile String lastError = "";
    private static Javalin server;

    public static void addStatusListener(Runnable r) {
        listeners.add(r);
    }

    public static void removeStatusListener(Runnable r) {
        listeners.remove(r);
    }

    public static Status getStatus() {
        return status;
    }

    public static boolean isRunning() {
        return status == Status.Running;
    }

    public static String getLastError() {
        return lastError;
    }

    /** Stops a running server and, when the preferences enable it, starts it again with them; in the background. */
    public static void restart() {
        Prefs prefs = AudibleGUI.instance == null ? null : AudibleGUI.instance.prefs;
        Thread t = new Thread(() -> restart(prefs), "WebServer");
        t.setDaemon(true);
        t.start();
    }

    /** Stops the server, e.g. when the program quits. */
    public static void stop() {
        synchronized (lock) {
            if (server != null) {
                server.stop();
                server = null;
                log.info("web server stopped");
            }
            setStatus(Status.Stopped, "");
        }
    }

    static void restart(Prefs prefs) {
        synchronized (lock) {
            stop();
            if (prefs == null) return;
            DockerSetup.apply(prefs);
            if (!prefs.webServerEnabled) return;
            ServerConfig config = ServerConfig.from(prefs);
            if (Audible.instance != null)
                config.libraryName = new File(Audible.instance.libraryRecord().getLibrary_path()).getName();
            config.webDirectory = Directories.getWebTemplateDirectory();
            if (prefs.webCustomEnabled) config.customDirectory = Directories.getWebCustomDirectory();
            String gui = DockerSetup.guiPath();
            config.guiPath = gui.isEmpty() ? "/" : gui;
            String problem = config.validate();
            if (!problem.isEmpty()) {
                setStatus(Status.Error, problem);
                return;
            }
            setStatus(Status.Starting, "");
            try {
                server = start(config);
                log.info("web server running at " + config.host + ":" + server.port());
                setStatus(Status.Running, "");
            } catch (Exception e) {
                log.error("web server failed to start on " + config.host + ":" + config.port, e);
                server = null;
                setStatus(Status.Error, e.getMessage() == null ? e.toString() : e.getMessage());
            }
        }
    }

    /** A server for this configuration, listening; the admin calls need an admin's credentials. */
    static Javalin start(ServerConfig config) {
        ServerContext ctx = new ServerContext(config);
        Javalin app = Javalin.create(cfg -> {
            cfg.showJavalinBanner = false;
            cfg.requestLogger.http(RequestLog::http);
            for (File dir : new File[]{config.customDirectory, config.webDirectory}) {
                if (dir == null || !dir.isDirectory()) continue;
                cfg.staticFiles.add(sf -> {
                    sf.hostedPath = config.guiPath;
                    sf.directory = dir.getAbsolutePath();
                    sf.location = Location.EXTERNAL;
                });
            }
        });
        app.exception(Exception.class, RequestLog::exception);
        app.beforeMatched("/admin/api/*", ctx.auth::requireAdmin);
        new AdminRoutes(ctx).register(app);
        return app.start(config.host, config.port);
    }

    private static void setStatus(Status s, String error) {
        status = s;
        lastError = error;
        for (Runnable r : listeners) {
            try {
                r.run();
            } catch (Exception e) {
                log.error("web server status listener", e);
            }
        }
    }
}
