/*
 * Limits how many distinct user accounts can be added to the app license, asking the user or
 * refusing once the count gets high. checkLicenseForUserId finds a book's user id, keeps only its
 * last eight characters and returns at once if the license already holds them. For a new id it
 * calls checkForTooManyAccounts, which reads the current and maximum account counts from
 * AppLicense and passes them to alert. The id is added to the license only if that check returns
 * without throwing. The ignore set and the two shown-once flags live in the enum singleton, so
 * they last until the app restarts.
 */
package org.jallavex.convert;

import java.io.IOException;
import java.util.HashSet;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.audible.APIManager;
import org.jallavex.audible.api.API;
import org.jallavex.books.Book;
import org.jallavex.desktop.license.AppLicense;
import org.jallavex.desktop.swt.gui.MessageBoxFactory;
import org.jallavex.desktop.swt.i8n.Translate;
import org.jallavex.desktop.swt.manager.AudibleGUI;

public enum PersonalUseCheck {
	instance;
	/**
	 * Translation keys: getTranslation looks them up as they are, and format also fills in the two
	 * numbers passed to it.
	 */
	String USAGE_WARN_TITLE = "USAGE_WARN_TITLE";
	String USAGE_WARN_BODY = "USAGE_WARN_BODY";
	String USAGE_EXCEED_TITLE = "USAGE_EXCEED_TITLE";
	String USAGE_EXCEED_BODY = "USAGE_EXCEED_BODY";

	private static final Log log = LogFactory.getLog(PersonalUseCheck.class);
	/**
	 * Truncated ids the user declined; checkForTooManyAccounts rejects these at once, before any
	 * license lookup.
	 */
	private final HashSet<String> ignoreHash = new HashSet<>();
	private boolean exceedWarningShown = false;// only show this once.
	private boolean userSaidNoMore = false;// only show this once.

	/**
	 * Renders the exceed and warn messages with sample numbers (10/10 and 10/6), logs them and
	 * returns them.
	 */
	public String test() {
		String etitle = Translate.instance.getTranslation(USAGE_EXCEED_TITLE);
		String ebody = Translate.instance.format(USAGE_EXCEED_BODY, 10, 10);
		String wtitle = Translate.instance.getTranslation(USAGE_WARN_TITLE);
		String wbody = Translate.instance.format(USAGE_WARN_BODY, 10, 6);

		String out = etitle + "\n" + ebody + "\n" + wtitle + "\n" + wbody;
		log.info(out);
		return out;
	}

	/**
	 * Signals refusal by throwing IOException. warn is max / 2 in integer division, so a max of 5
	 * gives 2, and a count of zero returns before alert is reached.
	 */
	public synchronized void checkForTooManyAccounts(String hash) throws IOException {
		if (ignoreHash.contains(hash)) {
			throw new IOException("Skipping conversion. Hash already ignored.");
		}

		int count = AppLicense.instance.getAudibleAccountCount();
		int max = AppLicense.instance.getAudibleAccountMax();
		int warn = max / 2;// warn @ half.
		if (count == 0) {
			return;
		}

		alert(hash, count, max, warn, false);
	}

	/**
	 * Returns the last eight characters of the user id, e.g. "abcdefghijkl" gives "efghijkl". Ids
	 * shorter than 10 characters are rejected, and a book with no id falls back to any API that
	 * serves it.
	 */
	public synchronized String checkLicenseForUserId(Book b) throws Exception {
		String uid;
		if (b == null)
			throw new Exception("Book is null");

		uid = b.getUserId();
		if (uid.isEmpty()) {
			API api = APIManager.instance.anyAPI(b);
			if (api != null) {
				uid = api.getUserId();
			} else {
				throw new Exception("No user ID or API available for book " + b);
			}
		}

		// throw exception if invalid user ID.
		if (uid.length() < 10)
			throw new Exception("Invalid user id for book " + b);

		String truncated = uid.substring(uid.length() - 8);
		assert (truncated.length() == 8);

		// A known id skips the account check, so books from existing accounts keep converting
		// after the limit is reached.
		if (AppLicense.instance.licenseContainsTruncatedUserID(truncated)) {// seen before
			return truncated;
		}

		log.info( "Checking account for book " + b + " user +" + uid + " truncated " + truncated);



		// we haven't seen this user id.  do we have a license for it?

		PersonalUseCheck.instance.checkForTooManyAccounts(truncated);

		// Reached only if the check did not throw, so a refused account never enters the license.
		AppLicense.instance.addUserAccountToLicense(truncated);

		return truncated;
	}

	/**
	 * Runs alert against a max of 10 and a warn of 5 for counts 0, 1, 5, 10 and 15, so each branch
	 * shows its dialog.
	 */
	public void testDialogs() throws IOException {

		test1(0);
		test1(1);
		test1(5);
		test1(10);
		test1(15);

	}

	public void test1(int count) {
		// Reset on each call so the exceed dialog appears every time instead of only once.
		exceedWarningShown = false;
		String out = "";
		try {
			// The timestamp serves as the hash, so each run gets its own ignore entry, and test is
			// false, so real dialogs open.
			out = alert("" + System.currentTimeMillis(), count, 10, 5, false);
		} catch (IOException e) {
			out += "\n" + e;
		}
		log.info(out);

	}

	boolean countZeroShown = false;

	/**
	 * Checks run in this order: -1 means license details are unknown and throws, 0 shows a notice,
	 * below warn returns "" silently, at or above max refuses, and otherwise asks. With max 10 and
	 * warn 5, a count of 3 returns "", 7 asks yes/no, and 10 throws.
	 */
	private String alert(String hash, int count, int max, int warn, boolean test) throws IOException {

		if (count == -1) {
			throw new IOException("Valid License required for this operation. Unable to determine license details.");
		}

		String out = "count=" + count + " max=" + max + " warn=" + warn;


		if (count == 0) {
			String title = Translate.instance.format("USAGE_NOTICE_TITLE", count, max);
			String body = Translate.instance.formatPlural(warn, "USAGE_NOTICE_BODY", warn);

			if (test) {
				out += title + "\n" + body;
				return out;
			}

			if (!countZeroShown) {
				MessageBoxFactory.showInformation(AudibleGUI.instance.getShell(), title, body);
			}
			return out;
		}


		if (count < warn) {
			return "";
		}


		// The error dialog opens once, but the IOException is thrown on every call, so later files
		// for that account fail quietly.
		if (count >= max) {

			// this will be called for every batch file converted, which is a waste.
			// only show this warning once.
			if (!exceedWarningShown) {
				String title = Translate.instance.format(USAGE_EXCEED_TITLE, count, max);
				String body = Translate.instance.format(USAGE_EXCEED_BODY, max, count);

				if (test) {
					out += title + "\n" + body;
					return out;
				}
				MessageBoxFactory.showError(AudibleGUI.instance.getShell(), title, body);
				exceedWarningShown = true;
			}
			throw new IOException("Count exceeded");
		}

		if (count >= warn) {

			// After one "no", every later account at warn level is refused without a dialog until
			// the app restarts.
			if (userSaidNoMore) {
				throw new IOException(
						"User said no to additional accounts. Restart app to get yes/no dialog up again.");
			}
			String title = Translate.instance.format(USAGE_WARN_TITLE, count, max);
			String body = Translate.instance.format(USAGE_WARN_BODY, max, count);// need something better than this.
			boolean doConvert = MessageBoxFactory.showGeneralYesNo(AudibleGUI.instance.getShell(), title, body);


			if (test) {
				out += title + "\n" + body;
				return out;
			}

			// Declining records the hash and sets userSaidNoMore, so both this id and later new
			// ones are refused.
			if (!doConvert) {

				ignoreHash.add(hash);
				userSaidNoMore = true;
				throw new IOException("User opts to not convert this account");
			}
			out += title + "\n" + body;
		}

		return out;

	}
}
