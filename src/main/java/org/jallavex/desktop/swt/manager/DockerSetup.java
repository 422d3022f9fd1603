package org.jallavex.desktop.swt.manager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.Directories;
import org.jallavex.desktop.swt.prefs.Prefs;
import org.jallavex.util.EnvProps;
import org.jallavex.util.PlatformPackaging;
import org.jallavex.webserver.auth.AuthService;
import org.jallavex.webserver.auth.PasswordHash;
import org.jallavex.webserver.auth.WebUser;

/**
 * Setup for the Docker packaging, read from the environment:
 * <ul>
 *   <li>{@code OA_WEB_PORT} enables the web server on 127.0.0.1 at that port.</li>
 *   <li>{@code OA_GUI_PATH} gives the path the GUI is served under.</li>
 *   <li>A web admin is named by {@code OA_ADMIN_USER} (default "admin") with the
 *       secret taken from {@code OA_ADMIN_PASSWORD} or the file named by
 *       {@code OA_ADMIN_PASSWORD_FILE}. When neither is set and no admin exists,
 *       a random secret is generated and written to {@code admin-password.txt}
 *       in the meta directory with mode 0600.</li>
 * </ul>
 * The settings are applied once per run, and saved when they changed.
 */
public class DockerSetup {
	
	private static final Log log = LogFactory.getLog(DockerSetup.class);
	
	static final String PASSWORD_FILE_NAME = "admin-password.txt";
	
	/** the admin name used when {@code OA_ADMIN_USER} is not set */
	static final String DEFAULT_ADMIN = "admin";
	
	/**
	 * Set before any work and guarded by the synchronized apply, so a second call in the same run
	 * does nothing, even if the first one failed.
	 */
	private static boolean applied;
	
	/** true when running as the Docker packaging */
	public static boolean isDocker() {
		return PlatformPackaging.get() == PlatformPackaging.docker;
	}
	
	/**
	 * The GUI path from {@code OA_GUI_PATH}, or "" when not running in Docker or
	 * the value is not a single-slash absolute path.
	 */
	public static String guiPath() {
		if (!isDocker())
			return "";
		
		String path = EnvProps.get("OA_GUI_PATH").trim();
		// "/oa" is kept, while "//oa", "oa" and blank give "".
		return (path.startsWith("/") && !path.startsWith("//")) ? path : "";
	}
	
	/**
	 * Applies the environment to the prefs once per run, and saves them if
	 * anything changed.
	 */
	public static synchronized void apply(Prefs prefs) {
		if (applied || prefs == null || !isDocker())
			return;
		applied = true;
		
		// |= does not short-circuit, so applyAdmin runs even when applyServer already reported a
		// change.
		boolean changed = false;
		changed |= applyServer(prefs);
		changed |= applyAdmin(prefs);
		if (!changed)
			return;
		
		try {
			// A failed save is only logged. The prefs in memory keep the new values for this run.
			Directories.savePrefs(prefs);
		} catch (IOException e) {
			log.error("could not save Docker web server settings", e);
		}
	}
	
	private static boolean applyServer(Prefs prefs) {
		String text = EnvProps.get("OA_WEB_PORT").trim();
		if (text.isEmpty())
			return false;
		
		int port;
		try {
			port = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			log.error("OA_WEB_PORT is not a port number: " + text);
			// A value that is not a number leaves the server prefs untouched.
			return false;
		}
		
		// The change is worked out before assigning, so matching prefs do not cause a save. The
		// host is always forced to 127.0.0.1.
		boolean changed = !prefs.webServerEnabled || prefs.webServerPort != port
				|| !"127.0.0.1".equals(prefs.webServerHost);
		prefs.webServerEnabled = true;
		prefs.webServerHost = "127.0.0.1";
		prefs.webServerPort = port;
		if (changed)
			log.info("Docker: web server on 127.0.0.1:" + port);
		return changed;
	}
	
	private static boolean applyAdmin(Prefs prefs) {
		if (prefs.webUsers == null)
			prefs.webUsers = new ArrayList<>();
		
		String name = WebUser.normalize(EnvProps.get("OA_ADMIN_USER"));
		// A name that is empty after normalizing falls back to "admin".
		if (name.isEmpty())
			name = DEFAULT_ADMIN;
		
		String password = environmentPassword();
		if (password.isEmpty()) {
			// nothing to apply, keep an admin that already exists. Otherwise
			// generate a fresh secret
			if (hasAdmin(prefs.webUsers))
				return false;
			password = randomPassword();
			// The file is written before the user is added. If the write fails, the user is still
			// created with this secret.
			writePasswordFile(name, password);
		} else {
			// a secret from the environment supersedes any generated one
			deleteStalePasswordFile();
		}
		
		WebUser user = find(prefs.webUsers, name);
		if (user == null) {
			prefs.webUsers.add(new WebUser(name, AuthService.Role.ADMIN, password));
			log.info("Docker: created web admin " + name);
			return true;
		}
		
		// the named user already exists, the environment corrects its role
		// and its secret
		boolean changed = false;
		if (!user.isAdmin()) {
			user.role = AuthService.Role.ADMIN.name();
			changed = true;
		}
		// Verifying first avoids rehashing, and avoids a save when the secret already matches.
		if (!PasswordHash.verify(password, user.hash)) {
			user.setPassword(password);
			changed = true;
		}
		if (changed)
			log.info("Docker: web admin " + name + " set from the environment");
		return changed;
	}
	
	/**
	 * The environment secret, from {@code OA_ADMIN_PASSWORD} or the file
	 * named by {@code OA_ADMIN_PASSWORD_FILE}, or "" when neither gives one.
	 */
	private static String environmentPassword() {
		String password = EnvProps.get("OA_ADMIN_PASSWORD");
		if (!password.isEmpty())
			return password;
		
		String path = EnvProps.get("OA_ADMIN_PASSWORD_FILE").trim();
		if (path.isEmpty())
			return "";
		
		try {
			// a trailing newline is how files usually end, not part of the secret
			return Files.readString(new File(path).toPath(), StandardCharsets.UTF_8).strip();
		} catch (IOException e) {
			log.error("cannot read OA_ADMIN_PASSWORD_FILE " + path, e);
			return "";
		}
	}
	
	/** an admin that has a password set */
	private static boolean hasAdmin(List<WebUser> users) {
		for (WebUser u : users) {
			if (u != null && u.isAdmin() && u.hasPassword())
				return true;
		}
		return false;
	}
	
	private static WebUser find(List<WebUser> users, String name) {
		for (WebUser u : users) {
			if (u != null && name.equals(u.name()))
				return u;
		}
		return null;
	}
	
	/** 18 random bytes, URL-safe Base64 without padding */
	private static String randomPassword() {
		// 18 bytes is 144 bits. That is a multiple of 3 bytes, so Base64 gives exactly 24
		// characters with no padding to drop.
		byte[] bytes = new byte[18];
		new SecureRandom().nextBytes(bytes);
		return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
	}
	
	private static void deleteStalePasswordFile() {
		File file = Directories.META.getFile(PASSWORD_FILE_NAME);
		// Only a successful delete is logged.
		if (file.exists() && file.delete())
			log.info("Docker: OA_ADMIN_PASSWORD is set, removed " + file);
	}
	
	/** writes the generated secret to a file with mode 0600 instead of the log */
	private static void writePasswordFile(String name, String password) {
		File file = Directories.META.getFile(PASSWORD_FILE_NAME);
		String text = "JallaVex web admin, generated on first start.\n"
				+ "user: " + name + "\n"
				+ "password: " + password + "\n"
				+ "Set OA_ADMIN_PASSWORD to choose your own. Delete this file once you have noted it.\n";
		try {
			// writeString creates the file or truncates an existing one.
			Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
			Files.setPosixFilePermissions(file.toPath(), PosixFilePermissions.fromString("rw-------"));
			log.warn("Docker: no OA_ADMIN_PASSWORD set. Generated a web admin password, see " + file);
		} catch (IOException | UnsupportedOperationException e) {
			// the secret itself is not logged
			log.error("could not write " + file + ". Set OA_ADMIN_PASSWORD to sign in", e);
		}
	}
}
