/*
 * Step kinds carried by LoginForm and passed to the interaction callback.
 */
package org.jallavex.audible.api.login;

public enum LoginInteractionKind {
    welcome,
    region,
    userpass,
    captcha,
    captcha_only,
    cvf,
    otp,

    choice,
    ex_request,
    ex_response


}
