package org.jallavex.audible;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.Audible;
import org.jallavex.AudibleRegion;
import org.jallavex.audible.api.API;
import org.jallavex.audible.api.APIToBook;
import org.jallavex.audible.api.AccountManager;
import org.jallavex.audible.api.Credentials;
import org.jallavex.audible.api.Register;
import org.jallavex.books.Book;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.library.LibraryRecord;
import org.jallavex.progress.IProgressTask;

/**
 * Connects the program to the accounts: one API per account registration, device registration
 * after a sign-in and removal at log-out, testing the accounts, library sync per account, and the
 * per-book calls (product info, annotations, PDF link) with the right account.
 */
public class APIManager {
    private static final Log LOG = LogFactory.getLog(APIManager.class);
    public static final APIManager instance = new APIManager();

    // by device serial; rebuilt when the Credentials object of that serial is replaced
    private final ConcurrentHashMap<String, API> apis = new ConcurrentHashMap<>();

    /**
     * The API of an account, or null when c is null or its device key cannot sign.
     */
    public API getAPI(Credentials c) {
        if (c == null) return null;
        String key = c.getDeviceSerialNumber();
        API a = apis.get(key);
        if (a != null && a.credentials == c) return a;
        try {
            a = new API(c);
            apis.put(key, a);
            return a;
        } catch (Throwable th) {
            LOG.error("Unable to create API for " + c, th);
            return null;
        }
    }

    /**
     * An API to look a book up with: the book's own account, else an active account of the book's
     * region, else any active account; null without accounts.
     */
    public API anyAPI(Book b) {
        Credentials c = b != null ? AccountManager.instance.getCredentials(b) : null;
        if (c == null) {
            List<Credentials> active = AccountManager.instance.getActiveCredentials();
            AudibleRegion r = b != null ? b.getRegion() : null;
            for (Credentials d : active) {
                if (d.getRegion() == r) {
                    c = d;
                    break;
                }
            }
            if (c == null && !active.isEmpty()) c = active.get(0);
        }
        return getAPI(c);
    }

    /**
     * True when the book belongs to a user (it has a user id) whose account in the book's region
     * is not connected here.
     */
    public boolean accountMismatch(Book b) {
        if (b == null) return false;
        String uid = b.getUserId();
        if (uid.isEmpty()) return false;
        return AccountManager.instance.findByUserId(uid, b.getRegion()) == null;
    }

    /**
     * The region of the book, or with no book that of the first active account, else US.
     */
    public AudibleRegion getRegion(Book b) {
        if (b != null) return b.getRegion();
        List<Credentials> active = AccountManager.instance.getActiveCredentials();
        return active.isEmpty() ? AudibleRegion.US : active.get(0).getRegion();
    }

    /**
     * The region web site's search for the text; empty for empty text.
     */
    public String getSearchWebLink(AudibleRegion region, String query) {
        if (query == null || query.isBlank()) return "";
        return region.getBaseURL() + "/search?keywords=" + URLEncoder.encode(query.trim(), StandardCharsets.UTF_8);
    }

    /**
     * The catalog product of the book's ASIN (the "product" object), asked first with anyAPI(b),
     * then with the other active accounts of the book's region; null when none has it.
     */
    public JSONObject getBestProductInfo(Book b) {
        if (b == null || !b.hasAsin()) return null;
        API first = anyAPI(b);
        JSONObject p = product(first, b.getAsin());
        if (p != null) return p;
        for (Credentials c : AccountManager.instance.getActiveCredentials()) {
            if (c.getRegion() != b.getRegion()) continue;
            API a = getAPI(c);
            if (a == null || a == first) continue;
            p = product(a, b.getAsin());
            if (p != null) return p;
        }
        return null;
    }

    private JSONObject product(API api, String asin) {
        if (api == null) return null;
        try {
            JSONObject p = api.getProduct(asin).optJSONObject("product");
            if (p != null && !p.isEmpty()) return p;
        } catch (Exception e) {
            LOG.warn("product " + asin + " not found with " + api, e);
        }
        return null;
    }

    /**
     * Fetches the book's annotations with its own account and marks the library for saving.
     */
    public void getAnnotations(Book b) throws Exception {
        API api = getAPI(AccountManager.instance.getCredentials(b));
        if (api == null) throw new Exception("No account for " + b);
        getAnnotations(api, b);
        Audible.instance.setNeedSave();
    }

    public void getAnnotations(API api, Book b) throws Exception {
        if (!b.hasAsin()) throw new Exception("No ASIN for " + b);
        b.setAnnotationJSON(api.getAnnotations(b.getAsin()));
    }

    /**
     * The current address of the book's companion PDF, asked with the book's account.
     */
    public String getPDFLink(Book b) throws Exception {
        API api = getAPI(AccountManager.instance.getCredentials(b));
        if (api == null) throw new Exception("No account for " + b);
        return api.getPDFLink(b.getAsin());
    }

    /**
     * Registers the device of a finished sign-in (see Login.extractCredentialsFromURL) and saves
     * the new account. On failure the error is logged and shown, and false returned.
     */
    public boolean takeLogin(JSONObject login) {
        try {
            Credentials c = new Credentials(Register.register(login));
            if (c.getUserId().isEmpty())
                throw new Exception("The registration did not name the account's user.");
            apis.remove(c.getDeviceSerialNumber());
            AccountManager.instance.save(c);
            LOG.info("registered " + c);
            return true;
        } catch (Throwable th) {
            LOG.error("Unable to register device", th);
            MessageBoxFactory.showError(null, "Login Error", "Unable to register with Audible.\n\n" + th.getMessage());
            return false;
        }
    }

    /**
     * Removes the account's device registration from the service; a failure is only logged, so
     * the account can still be deleted here.
     */
    public void unregisterDevice(Credentials c) {
        try {
            Register.deregister(c);
        } catch (Throwable th) {
            LOG.warn("Unable to deregister " + c, th);
        }
        apis.remove(c.getDeviceSerialNumber());
    }

    /**
     * Tries every active account: an expired access token is renewed, then a small library request
     * is made. A working account's error is cleared; a failing one gets the error text, or
     * CREDENTIAL_INVALID when its key or token renewal is refused. Then the connection state is
     * updated.
     */
    public void testAll(IProgressTask task) {
        for (Credentials c : AccountManager.instance.getCredentials()) {
            if (task.wasCanceled()) break;
            if (!c.isActive()) continue;
            task.setTask(Translate.instance.getTranslation("TEST_ALL_TITLE"), c.getNickName());
            testAccount(c);
        }
        AccountManager.instance.updateState();
    }

    void testAccount(Credentials c) {
        String invalid = Translate.instance.format("CREDENTIAL_INVALID", c.getNickName());
        if (c.isExpired()) {
            try {
                Register.refreshAccessToken(c);
            } catch (Exception e) {
                LOG.warn("token refresh failed for " + c, e);
                c.setError(invalid);
                return;
            }
        }
        API api = getAPI(c);
        if (api == null) {
            c.setError(invalid);
            return;
        }
        try {
            api.test();
            c.setError("");
        } catch (Exception e) {
            LOG.warn("test failed for " + c, e);
            String m = e.getMessage() == null ? e.toString() : e.getMessage();
            c.setError(isRefused(m) ? invalid : m);
        }
    }

    private static boolean isRefused(String msg) {
        return msg.contains("Unauthorized") || msg.contains("Forbidden");
    }

    /**
     * Reads the library of every active account into the open library, one LibraryScanner per
     * account (podcasts, periodicals and annotations as the library settings allow). A failing
     * account does not stop the others; an account the service refuses is marked with
     * CREDENTIAL_INVALID. The first error is thrown at the end.
     *
     * @param full false reads only what changed since the account's last sync.
     */
    public void syncLibrary(boolean full, IProgressTask task) throws Exception {
        LibraryRecord r = Audible.instance.libraryRecord();
        boolean podcasts = DownloadPermissions.podcastsEnabled() && (r == null || r.enablePodcasts());
        boolean periodicals = r != null && r.enablePeriodicals();
        boolean annotations = r != null && r.enableAnnotations();
        Exception first = null;

        for (Credentials c : AccountManager.instance.getActiveCredentials()) {
            if (task.wasCanceled()) break;
            API api = getAPI(c);
            if (api == null) continue;
            try {
                LibraryResults res = new LibraryScanner(this, api, full, podcasts, periodicals, annotations).library(task);
                LOG.info("sync " + c + ": " + res.books.size() + " books, new=" + res.newBooks + " updated=" + res.updatedBooks);
            } catch (Exception e) {
                LOG.error("sync failed for " + c, e);
                String m = e.getMessage() == null ? "" : e.getMessage();
                if (isRefused(m)) {
                    c.setError(Translate.instance.format("CREDENTIAL_INVALID", c.getNickName()));
                    AccountManager.instance.save();
                }
                if (first == null) first = e;
            }
        }
        if (first != null) throw first;
    }

    /**
     * For bug reports: the accounts (no secrets), the connection state and the keys seen in API
     * replies.
     */
    public JSONObject inspect() {
        JSONObject j = new JSONObject();
        JSONArray accounts = new JSONArray();
        for (Credentials c : AccountManager.instance.getCredentials()) {
            JSONObject a = new JSONObject();
            a.put("region", c.getRegion().name());
            a.put("user", c.getUserIdTruncated());
            a.put("nickname", c.getNickName());
            a.put("device", c.getDeviceName());
            a.put("active", c.isActive());
            a.put("expired", c.isExpired());
            a.put("error", c.getError());
            a.put("last_scan", c.getLastScanDate());
            a.put("api", apis.containsKey(c.getDeviceSerialNumber()));
            accounts.put(a);
        }
        j.put("accounts", accounts);
        j.put("connection", AudibleConnectionState.instance.toJSON());
        j.put("api_keys", APIToBook.instance.inspect());
        return j;
    }

    /**
     * One line for beta reports: account count, how many work, and their regions.
     */
    public String getBetaMessage() {
        List<Credentials> all = AccountManager.instance.getCredentials();
        int errors = 0;
        StringBuilder regions = new StringBuilder();
        for (Credentials c : all) {
            if (c.isError()) errors++;
            if (regions.indexOf(c.getRegion().name()) < 0) {
                if (regions.length() > 0) regions.append(',');
                regions.append(c.getRegion().name());
            }
        }
        return "accounts=" + all.size() + " errors=" + errors + " connected=" + AudibleConnectionState.instance.isConnected() + " regions=" + regions;
    }
}
