/*
 * Fixed identity strings for a mobile app client (user agent, app name, versions, OS version and
 * device model), plus a separate User-Agent for downloads, kept as interface constants that any
 * class can read without an instance.
 */
package org.jallavex.audible.api;

public interface Constants {

    public final static String user_agent = "Mozilla/5.0 (iPhone; CPU iPhone OS 15_0 like Mac OS X) AppleWebKit/605.1.15 (KHTML, like Gecko) Mobile/15E148";
    public final static String app_version = "3.56.2";
    public final static String app_name = "Audible";
    public final static String os_version = "15.0.0";
    public final static String device_model = "iPhone";
    public final static String software_version = "35602678";

    public final static String download_User_Agent = "Audible/671 CFNetwork/1240.0.4 Darwin/20.6.0";

    public final static String device_type = "DEVICE_TYPE_PLACEHOLDER";

}
