/*
 * Wraps a license as a JSON object with two required keys, the data object under DATA and its hash
 * under HASH, and reads them back by key. The state comes from the data's state field unless
 * updateState or invalidate has set an in-memory override, which then wins on every getState call.
 */
package org.jallavex.license;

import org.json.JSONObject;

public class License implements ILicense {


    public static final String DATA = "license_data";
    public static final String HASH = "license_hash";
    public static final String ERROR = "error";
    public static final String SUCCESS = "success";
    final JSONObject json;

    public static String keyToHash(String key) {

        // Java's String.hashCode as unpadded uppercase hex: "a" hashes to 97, giving "61";
        // negative hashes print as eight hex digits.
        return Integer.toHexString(key.hashCode()).toUpperCase();
    }

    private State updatedState = null;

    public License(JSONObject d, String h) {
        json = new JSONObject();
        json.put(DATA, d);
        json.put(HASH, h);
    }

    public License(JSONObject j) throws Exception {
        // Objects missing either key are rejected with an exception naming the missing key.
        if (!j.has(DATA)) {
            invalidate();
            throw new Exception("required:" + DATA);
        }
        if (!j.has(HASH)) {
            invalidate();
            throw new Exception("required:" + HASH);
        }
        json = j;
    }


    public License(String json) throws Exception {

        this(new JSONObject(json));
    }

    public LicenseData data() {
        return new LicenseData(getData());
    }

    public JSONObject getData() {
        JSONObject o = json.getJSONObject(DATA);

        return o;
    }

    public String getHash() {
        return json.getString(HASH);
    }

    public String toString() {
        return json.toString(1);
    }

    public JSONObject getJson() {
        return json;
    }


    public void invalidate() {
        updateState(State.invalid);
    }

    public State updateState(State s) {
        updatedState = s;
        return s;
    }

    public State getState() {
        if (updatedState != null) return updatedState;
        return State.fromString(data().getString(Field.state));
    }

    public JSONObject getLicenseWithHashJSON() {
        // Serializing and reparsing gives an independent copy, unlike getJson, which returns the
        // live object.
        return new JSONObject(json.toString());
    }


}
