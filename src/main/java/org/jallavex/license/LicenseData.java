/*
 * Wraps a JSON object holding one license record, with typed getters and setters keyed by Field.
 * validate checks the required and typed fields first, and checks the license code's checksum only
 * when those all pass.
 */
package org.jallavex.license;

import java.util.Date;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

// contains all of the information contained in database record about license, backed by JSON.

public class LicenseData {
	/**
	 * The constructor stores the caller's object, so every set also changes the JSONObject that
	 * was passed in.
	 */
	final JSONObject j;

	/*
	 * We allow up to 10 accounts.
	 */

	int ACCOUNT_MAX = 10;
	/**
	 * set and setDate assert this is false.
	 */
	boolean locked = false;

	public LicenseData() {
		this(new JSONObject());
	}

	public LicenseData(JSONObject in) {
		j = in;
	}

	public String getString(Field f) {
		return j.optString(f.name());
	}

	public void setDate(Field f, long ms) {
		assert(!locked);
		j.put(f.name(), ms);
	}

	public Date getDate(Field f) {
		// optLong yields 0 for a missing or unreadable value, so a stored 0 is reported the same
		// as no date.
		long l = j.optLong(f.name());
		if (l != 0)
			return new Date(l);
		else
			return null;
	}

	public boolean has(Field f) {
		return j.has(f.name());
	}

	public String validate() {
		// Collects every problem into one message instead of stopping at the first.
		String out = "";
		for (Field f : Field.values()) {
			if (!has(f) && f.required())
				out += " Missing required field:" + f;
			if (f == Field.account_list) {
				// account_list must always be a JSON array; if it is absent, the record fails even
				// though the field is not marked required.
				JSONArray arr = j.optJSONArray(f.name());
				if (arr == null)
					out += " no has_list";
			} else {
				if (has(f)) {
					if (f.isDate()) {
						Date d = getDate(f);
						if (d == null)
							out += " date failed:" + f;
					} else {
						String x = getString(f);
						if (x == null || x.isEmpty())
							out += f + " failed, ";
					}
				}
			}
		}

		out = out.trim();

		if (out.isEmpty())
			out = Code.validate(getString(Field.license));

		// Prints the whole record with a stack trace for diagnosis but does not throw.
		if (!out.isEmpty()) new Exception("license validate failed:" + out + " " + j.toString(1)).printStackTrace();

		return out;
	}

	public String getLicenseCode() {
		return getString(Field.license);
	}

	public JSONArray getAccountArray() {
		JSONArray arr = j.optJSONArray(Field.account_list.name());
		if (arr == null)
			arr = new JSONArray();

		return arr;
	}

	public HashSet<String> getHashSet(JSONArray arr) {
		HashSet<String> set = new HashSet<>();
		if (arr != null) {
			for (int x = 0; x < arr.length(); x++)
				set.add(arr.getString(x));
		}
		return set;
	}

	public HashSet<String> getHashSet() {
		return getHashSet(getAccountArray());
	}

	public void set(Field f, Object value) {
		assert(!locked);

		// A null is stored as an empty string, which validate then reports as failed for a
		// non-date field.
		if (value == null)
			value = "";

		if (f == Field.account_list) {
			assert(value instanceof JSONArray);
		}
		j.put(f.name(), value);
	}

	public JSONObject getJson() {
		return j;
	}

	@Override
	public String toString() {
		return j.toString(1);
	}

	public void setSource(Source s) {
		set(Field.source, s.name());
	}

	public Source getSource() {
		return Source.fromString(getString(Field.source));
	}

	public void setState(State k) {
		set(Field.state, k.name());
	}

	/**
	 * Reads the value as text, so a numeric JSON value or a numeric string both parse; for example
	 * "abc" prints a trace and returns def.
	 */
	public int getInt(Field f, int def) {
		String s = getString(f);
		if (!s.isEmpty()) {
			try {
				return Integer.parseInt(s);
			} catch (Throwable th) {
				th.printStackTrace();
			}
		}
		return def;
	}

	public String getName() {
		return getString(Field.name);

	}
}
