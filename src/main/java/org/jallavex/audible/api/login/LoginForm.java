/*
 * Holds one parsed sign-in page: the step kind, how and where to submit it, the fields to send,
 * and any error, choices or captcha URL found on it.
 */
package org.jallavex.audible.api.login;

import java.util.ArrayList;

import org.apache.http.message.BasicNameValuePair;
import org.jallavex.audible.api.Params;

public class LoginForm {
    public final LoginInteractionKind kind;

    String method;  // get or post
    String url;
    Params params = new Params();
    public String err;
    public ArrayList<BasicNameValuePair> choices = null;
    public String captcha_url = "";

    public LoginForm(LoginInteractionKind kind) {
        this.kind = kind;
    }

    @Override
    public String toString() {
        // Line breaks from inspect become commas so the form logs on one line.
        String list = "{" + params.inspect().replace("\n", ",") + "}";
        return "form:" + kind + " " + method + ":" + url + " params=" + params.size() + " " + list;
    }
}
