package org.jallavex.audible.api.login;

import static org.junit.jupiter.api.Assertions.*;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.junit.jupiter.api.Test;

class LoginParserTest {
    static final String BASE = "https://www.example.invalid/ap/signin";

    private static Document page(String body) {
        return Jsoup.parse("<html><body>" + body + "</body></html>", BASE);
    }

    @Test
    void signInPageGivesUserPassFormThatTakesTheAnswers() {
        Document d = page("<div id='auth-error-message-box'><div class='a-alert-content'>Wrong password</div></div>"
                + "<form name='signIn' method='POST' action='/ap/signin?x=1'>"
                + "<input type='hidden' name='appActionToken' value='tok'><input type='email' name='email'>"
                + "<input type='password' name='password'><input type='checkbox' name='rememberMe' value='true'>"
                + "<input type='submit' name='go' value='Sign in'></form>");
        LoginForm f = LoginParser.instance.parseDocument(d);
        assertEquals(LoginInteractionKind.userpass, f.kind);
        assertEquals("post", f.method);
        assertEquals("https://www.example.invalid/ap/signin?x=1", f.url);
        assertEquals("tok", f.params.get("appActionToken"));
        assertFalse(f.params.containsKey("rememberMe"), "unchecked boxes are not sent");
        assertFalse(f.params.containsKey("go"));
        assertEquals("Wrong password", f.err);

        InputOutputs io = new InputOutputs();
        assertNull(LoginParser.instance.takeInteraction(f, io), "no user name or password yet");
        io.setUser("jo@example.invalid");
        io.setPassword("pw");
        io.metadata = "META";
        LoginForm out = LoginParser.instance.takeInteraction(f, io);
        assertEquals("jo@example.invalid", out.params.get("email"));
        assertEquals("pw", out.params.get("password"));
        assertEquals("META", out.params.get("metadata1"));
    }

    @Test
    void recognisesCaptchaOtpAndChoiceSteps() {
        LoginForm c = LoginParser.instance.parseDocument(page("<img id='auth-captcha-image' src='/captcha/1.jpg'>"
                + "<form method='post' action='/ap/signin'><input type='password' name='password'><input name='guess'></form>"));
        assertEquals(LoginInteractionKind.captcha, c.kind);
        assertEquals("https://www.example.invalid/captcha/1.jpg", c.captcha_url);

        LoginForm otp = LoginParser.instance.parseDocument(page("<form id='auth-mfa-form' method='post' action='/ap/mfa'><input name='otpCode'></form>"));
        assertEquals(LoginInteractionKind.otp, otp.kind);
        InputOutputs io = new InputOutputs();
        io.code = "123456";
        assertEquals("123456", LoginParser.instance.takeInteraction(otp, io).params.get("otpCode"));

        LoginForm ch = LoginParser.instance.parseDocument(page("<form method='post' action='/ap/cvf/request'>"
                + "<input type='radio' id='r1' name='option' value='sms' checked><label for='r1'>Text me</label>"
                + "<input type='radio' id='r2' name='option' value='email'><label for='r2'>E-mail me</label></form>"));
        assertEquals(LoginInteractionKind.choice, ch.kind);
        assertEquals(2, ch.choices.size());
        assertEquals("E-mail me", ch.choices.get(1).getName());
        io.choice = ch.choices.get(1).getValue();
        assertEquals("email", LoginParser.instance.takeInteraction(ch, io).params.get("option"));

        LoginForm cvf = LoginParser.instance.parseDocument(page("<form method='post' action='/ap/cvf/verify'><input name='code'></form>"));
        assertEquals(LoginInteractionKind.cvf, cvf.kind);

        assertNull(LoginParser.instance.parseDocument(page("<p>done</p><form action='/search'><input name='q'></form>")));
    }
}
