package org.jallavex.webserver;

import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.webserver.auth.WebUser;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** What the web server runs with: where it listens, its users, and what it serves. */
public class ServerConfig {
    public String host = "127.0.0.1";
    public int port = 8000;
    public List<WebUser> users = new ArrayList<>();
    public String libraryName = "";
    /** The folder of the web pages, served under {@link #guiPath}; null for none. */
    public File webDirectory;
    /** The user's own versions of the web pages, served before the shipped ones; null for none. */
    public File customDirectory;
    public String guiPath = "/";

    /** The configuration the preferences ask for; a blank host means this computer only. */
    public static ServerConfig from(Prefs prefs) {
        ServerConfig c = new ServerConfig();
        String h = prefs.webServerHost == null ? "" : prefs.webServerHost.trim();
        c.host = h.isEmpty() ? "127.0.0.1" : h;
        c.port = prefs.webServerPort > 0 ? prefs.webServerPort : 8000;
        if (prefs.webUsers != null)
            for (WebUser u : prefs.webUsers) if (u != null) c.users.add(u.copy());
        return c;
    }

    /** Whether an admin can sign in: some admin has a password. */
    public boolean adminReachable() {
        for (WebUser u : users) {
            if (u != null && u.isAdmin() && u.hasPassword()) return true;
        }
        return false;
    }

    /** "" when the server can start with this configuration, else what is wrong. */
    public String validate() {
        if (port < 1 || port > 65535) return Translate.instance.getString("WEB_SERVER_ERROR_PORT");
        if (host == null || host.isBlank()) return Translate.instance.getString("WEB_SERVER_ERROR_HOST");
        Set<String> names = new HashSet<>();
        for (WebUser u : users) {
            if (u == null || u.name().isEmpty()) return Translate.instance.getString("WEB_USER_ERROR_NAME");
            if (!names.add(u.name())) return Translate.instance.format("WEB_USER_ERROR_DUPLICATE", u.name());
            if (!u.hasPassword()) return Translate.instance.format("WEB_USER_ERROR_PASSWORD", u.name());
        }
        if (!adminReachable()) return Translate.instance.getString("WEB_SERVER_ERROR_NO_ADMIN");
        return "";
    }
}
