package org.jallavex.webserver;

import org.jallavex.webserver.auth.AuthService;

/** What the routes of a running server share: its configuration and its sign-in. */
public class ServerContext {
    public final ServerConfig config;
    public final AuthService auth;

    public ServerContext(ServerConfig config) {
        this.config = config;
        this.auth = new AuthService(config);
    }
}
