/*
 * Keeps the saved Audible credentials in a list and in credentials.json in the META directory,
 * keyed by device serial, with an "active_device" entry naming the last saved one. load reads that
 * file into the list. save(Credentials) inserts new credentials, drops entries with the same
 * device serial or the same user and region, sorts, and writes the file; delete removes one entry
 * and rewrites. The lookup methods first apply the current library's account filter through
 * findLibraryCredential and skip credentials in error. updateState pushes counts of good and bad
 * active credentials to AudibleConnectionState after loading, saving and deleting.
 */
package org.jallavex.audible.api;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Shell;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.AudibleRegion;
import org.jallavex.Directories;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.AudibleConnectionState;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.manager.dialogs.ManageAccountsDialog;
import org.jallavex.desktop.swt.manager.login.LoginGUI;
import org.jallavex.library.LibraryRecord;

public enum AccountManager {
	instance;


	public static final Log log = LogFactory.getLog(AccountManager.class);
	/**
	 * Used only as the list's initial capacity.
	 */
	int MAX_ACCOUNTS = 5;
	int activeIndex = 0;
	ArrayList<Credentials> list = new ArrayList<Credentials>(MAX_ACCOUNTS);
	String activeKey = ""; // device serial of the active credentials
	/**
	 * JSON key for the active device serial, stored beside the per-device entries.
	 */
	final String active_device = "active_device";

	/**
	 * Searches a snapshot and returns null when no serial matches.
	 */
	public Credentials findByDeviceSerial(String name) {
		for (Credentials c : getCredentials()) {
			if (c.getDeviceSerialNumber().equals(name)) {
				return c;
			}
		}
		return null;
	}

	public boolean hasAnyAccounts() {
		return !list.isEmpty();
	}

	/**
	 * Returns null when no filter applies (no Audible instance, no library record, ALL_ACCOUNTS,
	 * or no match), an empty list for NO_ACCOUNTS, or a single credential. An exact
	 * "userId:nickname" match is tried before a looser check that the filter contains the user id.
	 */
	public List<Credentials> findLibraryCredential() {
		if (Audible.instance == null) return null;
		LibraryRecord r = Audible.instance.libraryRecord();
		if (r == null) return null;

		String filter = r.getAccounts(); // account filter of the library
		if (filter.equals(LibraryRecord.NO_ACCOUNTS)) {
			return List.of();
		}
		if (filter.equals(LibraryRecord.ALL_ACCOUNTS)) return null;

		for (Credentials c : list) {
			if (c.isActive() && !c.isError()) {
				if (filter.equals(c.getUserId() + ":" + c.getNickName())) {
					return List.of(c);
				}
			}

		}
		for (Credentials c : list) {
			if (c.isActive() && !c.isError()) {
				if (filter.contains(c.getUserId())) {
					return List.of(c);
				}
			}
		}
		log.warn("No account found for " + filter + ". Check Manage Libraries and Manage Accounts.");
		return null;
	}

	/**
	 * Without a library filter, returns active credentials not in error, keeping only the first
	 * per user id and region in list order.
	 */
	public List<Credentials> getActiveCredentials() {
		List<Credentials> out = findLibraryCredential();
		if (out != null) return out;

		out = new ArrayList<>();

		HashSet<String> users = new HashSet<>();
		for (Credentials c : list) {
			if (!c.isError() && c.isActive()) {
				String key = c.getUserId() + "_" + c.getRegion().name();
				if (!users.contains(key)) {
					out.add(c);
					users.add(key);
				} else {
					// don't allow duplicate accounts
					log.info("Skipping duplicate account!  " + c);
				}
			}
		}

		return out;
	}

	/**
	 * Returns the first active credential in error whose user also has another credential that is
	 * neither expired nor in error; otherwise null.
	 */
	public Credentials getFirstErrorOrExpired() {
		List<Credentials> all = getCredentials();
		for (Credentials c : getCredentials()) {
			if (!c.isActive()) continue;
			if (!c.isError()) continue;

			for (Credentials d : all) {
				if (c == d) continue;
				if (d.getUserId().equals(c.getUserId())) {
					if (!d.isExpired() && !d.isError()) {
						return c; // found other credentials for the same user that aren't expired or in error
					}
				}
			}
		}
		return null;
	}

	public enum CredState {OK, ERROR, DUPLICATE}

	/**
	 * List.copyOf gives an unmodifiable snapshot, so callers can iterate while the list changes.
	 */
	public List<Credentials> getCredentials() {
		return List.copyOf(list);
	}

	/**
	 * Matches on user id and region; returns the user id when no credential matches, and "" for a
	 * null book or an empty user.
	 */
	public String getNickname(Book b) {

		if (b == null) return "";
		String user = b.getUserId();
		if (user.isEmpty()) return "";
		for (Credentials c : getCredentials()) {
			if (c.getUserId().equals(user) && c.getRegion() == b.getRegion()) {
				return c.getNickName();
			}
		}
		return user;
	}


	/**
	 * When nothing matches and the book has no user id, the first usable active credential is
	 * returned instead.
	 */
	public Credentials getCredentials(Book b) {
		String user = b.getUserId();
		AudibleRegion r = b.getRegion();
		Credentials c = findByUserId(user, r);
		if (c == null && user.isEmpty()) {
			// search active credentials until we find a usable one
			for (Credentials d : AccountManager.instance.getActiveCredentials()) {
				if (d.isActive() && !d.isError()) {
					return d;
				}
			}
		}

		// null if no credentials match the user and region
		return c;
	}

	/**
	 * Find credentials matching user_id and region
	 */
	public Credentials findByUserId(String user_id, AudibleRegion r) {

		// A null result means no library filter applies, so every stored credential is searched.
		List<Credentials> accounts = findLibraryCredential();
		if (accounts == null) {
			accounts = getCredentials();
		}

		for (Credentials c : accounts) {
			if (c.getUserId().equals(user_id) && c.getRegion() == r) {
				if (!c.isError()) {
					return c;
				}
			}
		}
		return null;
	}

	public boolean canNewAccount() {
		return true;
	}

	public void newAccount(Shell s) {
		AccountManager.instance.connectGUI(s);
	}

	/**
	 * The device serial identifies a credential both as its JSON key and when checking for
	 * duplicates.
	 */
	private String getKey(Credentials creds) {
		return creds.getDeviceSerialNumber();
	}

	private File prefsFile() {
		return Directories.META.getFile("credentials.json");
	}

	private void removeDuplicates() {

	}

	/**
	 * New credentials go first, and any old entry with the same serial is dropped. So is one for
	 * the same user and region on another device: with A(user1, US, dev1) and B(user1, UK, dev2),
	 * saving C(user1, US, dev3) keeps C and B. Errors are logged, not thrown.
	 */
	public void save(Credentials creds) {
		try {
			assert (creds != null);

			assert (!creds.isError());

			String key = getKey(creds);

			synchronized (list) {
				ArrayList<Credentials> l = new ArrayList<>();
				l.add(creds);

				// find duplicates, remove anything but new creds.
				for (Credentials c : list) {
					if (key.equals(getKey(c))) {
						continue; // skip over duplicate
					}
					if (creds.getUserId().equals(c.getUserId())) {

						if (creds.getRegion() == c.getRegion()) {
							if (!c.getDeviceSerialNumber().equals(creds.getDeviceSerialNumber())) {
								// same user and region on another device: drop the old one
								log.info("removing duplicate creds: " + c + " with new " + creds);
								continue;
							}
						}
					}
					l.add(c);
				}
				list.clear();
				list.addAll(l);
				Collections.sort(list);
				activeKey = key;
				if (!creds.isError()) {
					if (!list.contains(creds)) {
						log.error("Expected");
						list.add(creds);
					}
				}
				save();
			}
			updateState();
		} catch (Throwable th) {
			log.error("Error saving credentials", th);
		}

	}

	/**
	 * Skipped when the directories are read-only. The file is read back after writing, and if it
	 * comes back empty the previous contents are restored.
	 */
	public void save() throws IOException {

		if (Directories.getReadOnly()) return;
		JSONObject out = new JSONObject();

		for (Credentials c : list) {
			out.put(getKey(c), c.creds);
		}

		out.put(active_device, activeKey);

		File file = prefsFile();
		String json = out.toString(1); // easier to read with indent
		if (json.isEmpty()) {
			throw new IOException("Empty JSON");
		}
		String bak = "";

		if (file.exists()) {
			bak = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		}

		FileUtils.writeStringToFile(file, json, StandardCharsets.UTF_8);
		String check = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
		if (check.isEmpty()) {
			log.error("Error saving credentials. Empty file.");
			if (!bak.isEmpty()) {
				FileUtils.writeStringToFile(file, bak, StandardCharsets.UTF_8);
			}
		}

		updateState();
	}

	/**
	 * A file without active_device is rejected with a warning. State is refreshed whether or not
	 * loading succeeded.
	 */
	public void load() {
		File file = prefsFile();
		try {

			if (file.exists()) {
				String s = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
				JSONObject j = new JSONObject(s);

				if (!j.has(active_device)) {
					throw new Exception("No active device in credentials.");
				}

				synchronized (list) {
					list.clear();
					for (String k : j.keySet()) {
						if (k.equals(active_device)) {
							activeKey = j.getString(k);
							continue;
						}
						JSONObject cj = j.getJSONObject(k);
						Credentials c = new Credentials(cj);
						list.add(c);
					}
				}
			}
		} catch (Throwable th) {
			log.warn("unable to load preferences " + file.getAbsolutePath(), th);
		}

		updateState();
	}

	/**
	 * Clears the active key when it named the removed credentials, and rewrites the file even when
	 * nothing was removed.
	 */
	public void delete(Credentials creds) throws IOException {
		int ch = list.indexOf(creds);
		log.info("removing " + creds + " from " + list + " at " + ch);
		String key = getKey(creds);
		if (key.equals(activeKey)) {
			activeKey = "";
		}
		boolean o = list.remove(creds);
		if (!o) {
			log.warn("Unable to remove creds from " + list.size());
		}
		save();
	}


	// known invalid device serial number
	void check() {
		String bad_device_serial = "E3B0C44298FC1C149AFBF4C8996FB92427AE41E4";
		for (Credentials c : getCredentials()) {
			if (bad_device_serial.equals(c.getDeviceSerialNumber())) {
			}
		}
	}

	public void connectGUI(Shell shell) {
		if (list.size() == 0) {
			// no accounts yet, so log in
			LoginGUI.connectToAudibleAPI();
		} else {
			manageGUI(shell);
		}
	}

	/**
	 * Only acts when an API exists for the credentials: the device is unregistered first, then the
	 * entry is deleted.
	 */
	public void logoutAndDeleteCredentials(Credentials credentials) {
		API api = APIManager.instance.getAPI(credentials);
		if (api != null) {
			APIManager.instance.unregisterDevice(credentials);
			try {
				delete(credentials);
			} catch (IOException e) {
				log.error("Error saving", e);
				MessageBoxFactory.showError(null, e);
			}
		}
	}


	public void manageGUI(Shell shell) {
		ManageAccountsDialog.open(shell);
	}

	/**
	 * Inactive credentials are not counted.
	 */
	public void updateState() {
		int good = 0;
		int bad = 0;

		for (Credentials c : getCredentials()) {
			if (!c.isActive()) continue;
			if (c.isError()) bad++;
			else good++;
		}
		AudibleConnectionState.instance.setConnected(good, bad);
	}

	public boolean isDuplicate(Credentials c) {
		return getCredState(c) == CredState.DUPLICATE;
	}

	/**
	 * DUPLICATE means another credential for the same user and region, not in error, expires
	 * later. With expiry times 100 and 200, the 100 one is DUPLICATE; equal times leave both OK.
	 */
	public CredState getCredState(Credentials c) {
		if (c.isError()) return CredState.ERROR;
		ArrayList<Credentials> list = new ArrayList<>();
		for (Credentials d : getCredentials()) {
			if (c.getUserId().equals(d.getUserId())) {
				if (c.getRegion().equals(d.getRegion())) {
					list.add(d);
				}
			}
		}

		// is duplicate if there is another newer one.
		if (list.size() > 1) {
			long expireTime = c.getExpirationTime();
			for (Credentials d : list) {
				if (c != d) {
					if (!d.isError()) {
						if (d.getExpirationTime() > expireTime) {
							return CredState.DUPLICATE;
						}
					}
				}
			}
		}
		return CredState.OK;
	}
}
