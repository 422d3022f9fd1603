/*
 * Converts product JSON from the Audible API into Book records for a given region. parseBooks
 * accepts either an "items" array or an object keyed by asin, and hands each product to parseBook.
 * parseBook copies the fields listed in the static key-to-element map through addElemToBook, then
 * derives titles, runtime, rating, genre, series, links, podcast flags and listening state. The
 * single enum instance gathers every non-null key it sees into knownKeys and each mapped key
 * missing from a product into unusedKeys, and inspect reports both. A product that fails
 * Book.checkBook yields null.
 */
package org.jallavex.audible.api;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;
import org.jallavex.AudibleRegion;
import org.jallavex.books.Book;
import org.jallavex.books.BookElement;

/**
 * Single-instance enum, so the key-tracking collections and the date formatter are shared by every
 * caller.
 */
public enum APIToBook {
	instance;


	public static final Log logger = LogFactory.getLog(APIToBook.class);
	static final HashMap<String, BookElement> nameElemMap;
	/**
	 * The trailing Z is quoted, so it is matched as literal text rather than read as a zone, and
	 * parsed times use the formatter's default zone.
	 */
	SimpleDateFormat purchaseDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");

	/**
	 * Reads rating.overall_distribution and leaves the book untouched when either object is
	 * absent; a missing average gives NaN from optDouble and a missing count gives 0.
	 */
	public void setRating(Book b, JSONObject j) {
		JSONObject rating = j.optJSONObject("rating");
		if (rating != null) {
			JSONObject oa = rating.optJSONObject("overall_distribution");
			if (oa != null) {
				b.setRating_average(oa.optDouble("average_rating"));
				b.setRating_count(oa.optInt("num_ratings"));
			}
		}
	}

	/**
	 * Mapped keys that were absent from at least one parsed product; entries are only ever added,
	 * never cleared.
	 */
	HashSet<String> unusedKeys = new HashSet<>();
	/**
	 * TreeMap keeps keys sorted for the report and holds the last non-null value seen for each
	 * key.
	 */
	Map<String, Object> knownKeys = new TreeMap<>();

	static {
		// parseBook walks this map, so adding an entry here routes the key through addElemToBook,
		// whose switch decides how the value is stored.
		nameElemMap = new HashMap();
		nameElemMap.put("asin", BookElement.asin);
		nameElemMap.put("authors", BookElement.author);
		nameElemMap.put("format_type", BookElement.abridged);
		nameElemMap.put("sku", BookElement.product_id);
		nameElemMap.put("title", BookElement.title_short);
		nameElemMap.put("release_date", BookElement.release_date);
		nameElemMap.put("purchase_date", BookElement.purchase_date);
		nameElemMap.put("language", BookElement.language);
		nameElemMap.put("merchandising_summary", BookElement.description);
		nameElemMap.put("publisher_summary", BookElement.summary);
		nameElemMap.put("narrators", BookElement.narrated_by);
		nameElemMap.put("pdf_url", BookElement.pdf_url);
		nameElemMap.put("publisher_name", BookElement.publisher);
		nameElemMap.put("download_link", BookElement.download_link);
		nameElemMap.put("is_ayce", BookElement.ayce);
	}

	/**
	 * Skips values whose text form is "null", which covers JSONObject.NULL; a later value for a
	 * key overwrites the earlier one.
	 */
	public void trackKeys(JSONObject o) {
		for (String k : o.keySet()) {
			Object v = o.get(k);
			if (v == null || "null".equals("" + v)) continue;
			knownKeys.put(k, v);
		}
	}

	/**
	 * Each entry prints as key=value in sorted key order.
	 */
	public String knownKeys() {
		String out = "Known Keys:\n";
		for (Map.Entry<String, Object> e : knownKeys.entrySet()) {
			out += e.toString() + "\n";
		}
		return out;

	}

	/**
	 * Order follows HashSet iteration, not insertion.
	 */
	public String unknownKeys() {
		String out = "Unused Keys:\n";
		for (String e : unusedKeys) {
			out += e + "\n";
		}
		return out;

	}

	/**
	 * Same as the three-argument form with a fresh Book, so it can also return null.
	 */
	public Book parseBook(JSONObject o, AudibleRegion r) {
		Book b = new Book();
		return parseBook(o, b, r);
	}

	/**
	 * Returns the "500" entry of product_images, or "" when that entry or the object itself is
	 * missing.
	 */
	private String getBestImage(JSONObject j) {

		JSONObject images = j.optJSONObject("product_images");
		if (images != null) {
			if (images.has("500")) {
				return images.getString("500");
			} else {
				ArrayList<String> biggest = new ArrayList<>();
				logger.info("TODO: no 500x500 image.. ");
			}
		}
		return "";
	}

	/**
	 * Order matters: mapped fields and the derived ones must all be set before checkBook.
	 * Everything after the check is applied only to books that pass it.
	 */
	public Book parseBook(JSONObject o, Book b, AudibleRegion r) {

		trackKeys(o);
		b.set(BookElement.region, r.name());

		for (String k : nameElemMap.keySet()) {
			if (o.has(k)) {
				BookElement elem = nameElemMap.get(k);
				addElemToBook(o, k, elem, b);
			} else {
				unusedKeys.add(k);
			}
		}
		// optString yields "" when sku_lite is also missing, so the book can still end up without
		// a product id; that case is only logged.
		if (!b.hasProductID()) {
			b.setProductId(o.optString("sku_lite"));
		}
		if (!b.hasProductID()) {
			logger.info("no sku:" + o.toString(1));
		}
		// Converts minutes to seconds, e.g. 95 becomes 5700; zero or a missing value leaves the
		// duration unset.
		int mins = o.optInt("runtime_length_min", 0);
		if (mins > 0) {
			b.setDurationSeconds(mins * 60);
		}
		setRating(b, o);

		// A title "Dune" with subtitle "Part One" gives the full title "Dune - Part One"; with no
		// title the subtitle stands alone.
		String subtitle = o.optString("subtitle");
		String title = o.optString("title");

		b.setShortTitle(title);

		if (!subtitle.isEmpty()) {
			if (!title.isEmpty()) {
				title += " - ";
			}
			title += subtitle;
			b.setFullTitle(title);
		} else {
			b.setFullTitle(title);
		}

		String genre = determineGenre(o);
		b.setGenre(genre);
		determineSeries(o, b);

		// The info link is the region base URL plus "/pd/" plus the asin taken from the mapped
		// fields.
		String l = r.getBaseURL() + "/pd/" + b.getAsin();
		b.setInfoLink(l);

		// A non-empty message means the book is rejected: the caller gets null and the image,
		// author link and podcast data are never set.
		String err = b.checkBook();
		if (!err.isEmpty()) {
			logger.error("checkBook error: " + err + ", inspect:" + o);
			return null;
		}

		b.set(BookElement.image_url, getBestImage(o));

		// Add first author link.
		JSONArray authors = o.optJSONArray("authors");
		// Only the first author is linked. The name is URL-encoded as UTF-8, so "A B" becomes
		// "A+B", and both name and asin must be non-empty.
		if (authors != null && authors.length() > 0) {
			JSONObject a = authors.getJSONObject(0);
			String name = a.optString("name", "");
			String asin = a.optString("asin", "");
			if (!name.isEmpty() && !asin.isEmpty()) {
				String link = r.getBaseURL() + "/author/" + URLEncoder.encode(name, StandardCharsets.UTF_8) + "/" + asin;
				b.set(BookElement.author_link, link);
			}
		}


		String cdt = o.optString("content_delivery_type");

		if (!cdt.isEmpty()) {
		}

		// For a podcast series, episode_count goes into series_sequence. The first ten characters
		// of new_episode_added_date replace release_date, but only for values ending in Z.
		if ("PodcastParent".equals(cdt)) {
			b.setPodcastParent(true);
			// save number of podcasts in series_sequence

			int eps = o.optInt("episode_count", 0);
			if (eps > 0) {
				b.set(BookElement.series_sequence, "" + eps);
			}

			String last = o.optString("new_episode_added_date");
			if (!last.isEmpty() && last.endsWith("Z")) {
				last = last.substring(0, 10);
				b.set(BookElement.release_date, last);
			}
		}

		if ("Periodical".equals(cdt)) {
			b.setPeriodical(true);
		}
		String origin_type = o.optString("origin_type");

		String content_type = o.optString("content_type");
		// For a podcast episode, episode_number overrides any series sequence set by
		// determineSeries, and "Podcast" becomes the genre when none was found.
		if ("Podcast".equalsIgnoreCase(content_type)) {
			b.setPodcast(true);
			int episode_number = o.optInt("episode_number", 0);
			if (episode_number != 0) {
				b.set(BookElement.series_sequence, "" + episode_number);
			}

			if (!b.has(BookElement.genre)) {
				b.setGenre("Podcast");
			}

			JSONArray relationships = o.optJSONArray("relationships");
			assert relationships != null;
			if (relationships != null) {

				for (int x = 0; x < relationships.length(); x++) {
					JSONObject rel = relationships.getJSONObject(x);
					// The parent relationship's title and url replace the series values; a url
					// starting with "/" is made absolute with the region base URL.
					if ("PodcastParent".equals(rel.optString("content_delivery_type"))) {
						b.set(BookElement.series_name, rel.optString("title"));
						String url = rel.optString("url");
						if (!url.isEmpty()) {
							if (url.startsWith("/")) {
								url = r.getBaseURL() + url;
							}
							b.set(BookElement.series_link, url);
						}
					}
				}
			}
		}

		JSONObject listeningStatus = o.optJSONObject("listening_status");
		if (listeningStatus != null) {
			// The finished flag is set only when the key is present, so the Book's own default
			// stays otherwise.
			if (listeningStatus.has("is_finished")) {
				b.setFinished(listeningStatus.optBoolean("is_finished"));
			}
		}

		// Mark ayce books that are no longer consumable.
		if (o.optBoolean("is_ayce")) {
			JSONObject customer_rights = o.optJSONObject("customer_rights");
			if (customer_rights != null) {
				// is_consumable defaults to true, so only an explicit false marks the book. It is
				// still returned, flagged through info_link_error.
				if (customer_rights.optBoolean("is_consumable", true) == false) {
					logger.info("skipping book with is_consumable false:" + b + " " + customer_rights);
					b.set(BookElement.info_link_error, "no longer consumable");
				}
			}
		}

		return b;
	}

	/**
	 * Every relationship of type "series" is applied in array order, so with several series the
	 * last non-empty title, url and sequence win. The url is stored as given.
	 */
	private void determineSeries(JSONObject o, Book b) {
		JSONArray relationships = o.optJSONArray("relationships");
		if (relationships != null) {
			if (relationships.length() > 0) {
				for (int x = 0; x < relationships.length(); x++) {
					JSONObject r = relationships.optJSONObject(x);
					if (r != null) {
						if ("series".equals(r.optString("relationship_type"))) {
							String title = r.optString("title");
							String url = r.optString("url");

							if (!url.isEmpty()) {
								b.set(BookElement.series_link, url);
							}
							if (!title.isEmpty()) {
								b.set(BookElement.series_name, title);
							}
							String sequence = r.optString("sequence", "");
							if (!sequence.isEmpty()) {
								b.set(BookElement.series_sequence, sequence);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Joins the rung names of the first "Genres" ladder that yields text with ":", e.g. Fiction
	 * then Fantasy gives "Fiction:Fantasy"; returns "" when no such ladder exists.
	 */
	private String determineGenre(JSONObject o) {

		String out = "";
		JSONArray category_ladders = o.optJSONArray("category_ladders");
		if (category_ladders != null) {
			for (int x = 0; x < category_ladders.length(); x++) {
				JSONObject ladder = category_ladders.getJSONObject(x);
				if ("Genres".equals(ladder.optString("root"))) {

					JSONArray items = ladder.optJSONArray("ladder");
					if (items != null) {

						for (int y = 0; y < items.length(); y++) {
							JSONObject rung = items.getJSONObject(y);
							if (!out.isEmpty()) {
								out += ":";
							}
							out += rung.optString("name");
						}
						if (!out.isEmpty()) {
							return out;
						}
					}
				}
			}
		}

		return out;
	}

	/**
	 * Joins non-empty "name" fields with ", " and returns "" for a null or empty array.
	 */
	private String getNameList(JSONArray a) {
		String val = "";

		if (a != null) {
			for (int x = 0; x < a.length(); x++) {
				JSONObject item = a.getJSONObject(x);
				String n = item.optString("name");
				if (!n.isEmpty()) {
					if (!val.isEmpty()) {
						val += ", ";
					}
					val += n;
				}
			}
		}
		return val;
	}

	private void addElemToBook(JSONObject o, String k, BookElement bookElement, Book b) {
		String val = "";
		Object obj = o.get(k);

		// JSONObject.NULL equals null, so JSON nulls leave the element unset.
		if (obj.equals(null)) return;

		switch (bookElement) {

			case author:
			case narrated_by:
				val = getNameList(o.optJSONArray(k));
				break;

			// Keeps only the first ten characters, the date part; a value of ten characters or
			// fewer becomes "" and nothing is stored.
			case purchase_date:
				val = o.getString(k);
				if (val.length() > 10) {
					val = val.substring(0, 10);
				} else {
					assert false;
					val = "";
				}
				break;

			case abridged:
				String format_type = obj.toString();
				// Stores a boolean: true for "abridged" and false for "unabridged".
				// "original_recording" and unknown values leave the element unset.
				switch (format_type) {
					case "abridged":
						b.set(bookElement, true);
						break;
					case "unabridged":
						b.set(bookElement, false);
						break;
					case "original_recording":
						// no info on if it is abridged or not
						break;
					default:
						logger.info("neither abridged or unabridged:" + format_type);
				}
				break;

			case image_url:
				// currently handled elsewhere..
				break;
			case ayce:
				// Returns early because the boolean is stored directly, skipping the string store
				// below.
				Boolean ayce = (Boolean) obj;
				b.set(BookElement.ayce, ayce.booleanValue()); // boolean values are handled differently
				return;
			default:
				if (obj != null)
					val = obj.toString();
				break;
		}

		if (!val.isEmpty()) {
			b.set(bookElement, val);
		}
	}

	public String inspect() {
		return knownKeys() + "\n" + unknownKeys();
	}

	/**
	 * Both response shapes feed parseBook, and each result, including null, is added to the set.
	 */
	public void parseBooks(HashSet<Book> books, JSONObject json, AudibleRegion r) {

		if (json.has("items")) {
			JSONArray items = json.getJSONArray("items");
			for (int x = 0; x < items.length(); x++) {
				JSONObject j = items.getJSONObject(x);
				instance.trackKeys(j);
				Book b = instance.parseBook(j, r);
				books.add(b);
			}
		} else {
			// each entry is keyed by its asin
			for (String asin : json.keySet()) {
				JSONObject j = json.getJSONObject(asin);
				instance.trackKeys(j);
				Book b = instance.parseBook(j, r);
				books.add(b);
			}
		}
	}

	/**
	 * Returns epoch milliseconds. On a parse failure it prints the trace, fails the assertion when
	 * assertions are enabled, and otherwise returns 0.
	 */
	public long parseDate(String dateString) {
		try {
			return purchaseDate.parse(dateString).getTime();
		} catch (ParseException e) {
			e.printStackTrace();
			assert false;
			return 0;
		}
	}
}
