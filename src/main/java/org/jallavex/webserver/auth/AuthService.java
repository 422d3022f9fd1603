package org.jallavex.webserver.auth;

import io.javalin.http.Context;
import io.javalin.http.ForbiddenResponse;
import io.javalin.http.UnauthorizedResponse;
import org.jallavex.webserver.ServerConfig;

/**
 * Signs web requests in with HTTP Basic credentials against the configured users, and lets only
 * admins through to the admin calls.
 */
public class AuthService {
    /** What a user may do: an admin runs the admin calls; a listener only listens. */
    public enum Role {ADMIN, LISTENER}

    private final ServerConfig config;

    public AuthService(ServerConfig config) {
        this.config = config;
    }

    /** The user whose Basic credentials the request carries, or null when there are none or they are wrong. */
    public WebUser authenticate(Context c) {
        var credentials = c.basicAuthCredentials();
        if (credentials == null) return null;
        String name = WebUser.normalize(credentials.getUsername());
        for (WebUser u : config.users) {
            if (u != null && u.name().equals(name) && u.hasPassword() && PasswordHash.verify(credentials.getPassword(), u.hash))
                return u;
        }
        return null;
    }

    /** Before an admin call: 401 without valid credentials, 403 for a user who is no admin. */
    public void requireAdmin(Context c) {
        WebUser u = authenticate(c);
        if (u == null) throw new UnauthorizedResponse("Sign in as an admin");
        if (!u.isAdmin()) throw new ForbiddenResponse("Admin only");
    }
}
