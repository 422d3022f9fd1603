package org.jallavex.audible.api.login;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.jallavex.AudibleRegion;

/**
 * What a sign-in needs from the user and what it shows back: region, account kind, user name and
 * password, answers to captcha / code / choice steps; and from the service the device serial, the
 * sign-in metadata, a captcha image, choices and the last error.
 */
public class InputOutputs {
    /**
     * Never null; US until a region is chosen.
     */
    public AudibleRegion region = AudibleRegion.US;
    /**
     * True: sign in with a service account (user name), false: with an Amazon account; null: not
     * chosen yet (then an e-mail address as user name means Amazon).
     */
    public Boolean legacy = null;
    public boolean externalBrowser = false;
    public String deviceSerial = "";

    String user = "";
    String password = "";
    /**
     * The typed captcha text, the one-time or verification code, and the value of the chosen
     * option, for the step that asks for it.
     */
    public String captcha = "";
    public String code = "";
    public String choice = "";

    /**
     * Filled by the sign-in flow for the user interface.
     */
    public String metadata = null;
    public String captcha_url = "";
    public ArrayList<BasicNameValuePair> choices = null;
    public String err = "";

    public InputOutputs() {
    }

    /**
     * A copy of in (a null in gives the defaults).
     */
    public InputOutputs(InputOutputs in) {
        if (in == null) return;
        region = in.region;
        legacy = in.legacy;
        externalBrowser = in.externalBrowser;
        deviceSerial = in.deviceSerial;
        user = in.user;
        password = in.password;
        captcha = in.captcha;
        code = in.code;
        choice = in.choice;
        metadata = in.metadata;
        captcha_url = in.captcha_url;
        choices = in.choices == null ? null : new ArrayList<>(in.choices);
        err = in.err;
    }

    public AudibleRegion getRegion() {
        return region;
    }

    /**
     * False while not chosen.
     */
    public boolean getLegacy() {
        return legacy != null && legacy;
    }

    public String getUser() {
        return user == null ? "" : user;
    }

    public void setUser(String user) {
        this.user = user == null ? "" : user.trim();
    }

    public String getPassword() {
        return password == null ? "" : password;
    }

    public void setPassword(String password) {
        this.password = password == null ? "" : password;
    }

    public String getErr() {
        return err == null ? "" : err;
    }

    /**
     * For logs: never shows the password or codes.
     */
    @Override
    public String toString() {
        return "io:" + region + " legacy=" + legacy + " ext=" + externalBrowser + " serial=" + deviceSerial + " user=" + getUser()
                + " password=" + (getPassword().isEmpty() ? "" : "***") + " err=" + getErr();
    }
}
