package org.jallavex.webserver.auth;

import java.util.Locale;

/** A user of the web server, kept in the preferences: a name, a role and a password hash. */
public class WebUser {
    private String name;
    /** The role's name, e.g. "ADMIN"; see {@link #roleOrDefault()}. */
    public String role;
    /** The password's hash from {@link PasswordHash}, or "" when no password is set. */
    public String hash = "";

    public WebUser(String name, AuthService.Role role, String password) {
        this.name = normalize(name);
        this.role = role.name();
        if (password != null && !password.isEmpty()) setPassword(password);
    }

    /** User names are compared without surrounding spaces and without case. */
    public static String normalize(String name) {
        return name == null ? "" : name.trim().toLowerCase(Locale.ROOT);
    }

    public String name() {
        return name;
    }

    /** The role; an unknown or missing one counts as the least: a listener. */
    public AuthService.Role roleOrDefault() {
        for (AuthService.Role r : AuthService.Role.values()) {
            if (r.name().equalsIgnoreCase(role)) return r;
        }
        return AuthService.Role.LISTENER;
    }

    public boolean isAdmin() {
        return roleOrDefault() == AuthService.Role.ADMIN;
    }

    public boolean hasPassword() {
        return hash != null && !hash.isEmpty();
    }

    public void setPassword(String password) {
        hash = PasswordHash.hash(password);
    }

    public WebUser copy() {
        WebUser u = new WebUser(name, roleOrDefault(), null);
        u.role = role;
        u.hash = hash;
        return u;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof WebUser u && name.equals(u.name) && String.valueOf(role).equals(String.valueOf(u.role))
                && String.valueOf(hash).equals(String.valueOf(u.hash));
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
