package org.jallavex.license;

import org.json.JSONObject;

/**
 * A licence: the licence data and the signature ("hash") the licence server made over it.
 */
public interface ILicense {
    JSONObject getData();

    String getHash();
}
