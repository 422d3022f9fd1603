package org.jallavex.audible.api.login;

import java.util.ArrayList;
import java.util.Locale;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.message.BasicNameValuePair;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Reads a sign-in page into the form to fill in (what kind of step it is, where it goes, its
 * fields, any error, captcha image and choices), and fills a form with the user's answers.
 */
public class LoginParser {
    private static final Log LOG = LogFactory.getLog(LoginParser.class);
    public static final LoginParser instance = new LoginParser();

    /**
     * The step a page asks for, or null when it has no form to fill in (e.g. the last redirect).
     * Kinds, in order: a one-time-password form (field otpCode) is otp; a form with radio options
     * is choice; a verification-code form (field code, or an action with /cvf/) is cvf; a form with a
     * password field is userpass, or captcha when it also asks for captcha text (field guess); a
     * form with only captcha text is captcha_only.
     */
    public LoginForm parseDocument(Document d) {
        if (d == null) return null;
        for (Element form : d.select("form")) {
            LoginInteractionKind kind = kindOf(form);
            if (kind == null) continue;

            LoginForm f = new LoginForm(kind);
            String action = form.absUrl("action");
            if (action.isEmpty()) action = form.attr("action");
            if (action.isEmpty()) action = d.location();
            f.url = action;
            String m = form.attr("method").toLowerCase(Locale.ROOT);
            f.method = m.isEmpty() ? "get" : m;

            for (Element in : form.select("input[name]")) {
                String type = in.attr("type").toLowerCase(Locale.ROOT);
                if ((type.equals("radio") || type.equals("checkbox")) && !in.hasAttr("checked")) continue;
                if (type.equals("submit") || type.equals("image")) continue;
                f.params.put(in.attr("name"), in.attr("value"));
            }
            if (kind == LoginInteractionKind.choice) f.choices = choices(form);
            f.err = errorText(d);
            Element img = d.selectFirst("img#auth-captcha-image, img[src*=captcha], img[src*=Captcha]");
            if (img != null) f.captcha_url = img.absUrl("src").isEmpty() ? img.attr("src") : img.absUrl("src");
            LOG.info("parsed " + f);
            return f;
        }
        return null;
    }

    static LoginInteractionKind kindOf(Element form) {
        boolean otp = !form.select("input[name=otpCode]").isEmpty();
        boolean radio = !form.select("input[type=radio]").isEmpty();
        boolean code = !form.select("input[name=code]").isEmpty() || form.attr("action").contains("/cvf/");
        boolean password = !form.select("input[type=password], input[name=password]").isEmpty();
        boolean guess = !form.select("input[name=guess], input[name=cvf_captcha_input]").isEmpty();

        if (otp) return LoginInteractionKind.otp;
        if (radio) return LoginInteractionKind.choice;
        if (password) return guess ? LoginInteractionKind.captcha : LoginInteractionKind.userpass;
        if (guess) return LoginInteractionKind.captcha_only;
        if (code) return LoginInteractionKind.cvf;
        return null;
    }

    /**
     * One entry per radio option: the option's label as name, "field=value" as value.
     */
    static ArrayList<BasicNameValuePair> choices(Element form) {
        ArrayList<BasicNameValuePair> out = new ArrayList<>();
        for (Element r : form.select("input[type=radio]")) {
            String label = "";
            String id = r.id();
            if (!id.isEmpty()) {
                Element l = form.selectFirst("label[for=" + id + "]");
                if (l != null) label = l.text();
            }
            if (label.isEmpty() && r.parent() != null) label = r.parent().text();
            if (label.isEmpty()) label = r.attr("value");
            out.add(new BasicNameValuePair(label.trim(), r.attr("name") + "=" + r.attr("value")));
        }
        return out;
    }

    static String errorText(Document d) {
        Elements e = d.select("#auth-error-message-box .a-alert-content, #auth-warning-message-box .a-alert-content, .a-alert-error .a-alert-content, #message_error, #message_warning");
        StringBuilder sb = new StringBuilder();
        for (Element x : e) {
            String t = x.text().trim();
            if (t.isEmpty() || sb.indexOf(t) >= 0) continue;
            if (sb.length() > 0) sb.append('\n');
            sb.append(t);
        }
        return sb.toString();
    }

    /**
     * Puts the user's answers into the form's fields: user name (email) and password for userpass
     * and captcha, captcha text (guess) for captcha steps, the code (otpCode or code) for otp and
     * cvf, the chosen option for choice; the sign-in metadata (metadata1) whenever known. Returns
     * null when the step's answer is missing.
     */
    public LoginForm takeInteraction(LoginForm form, InputOutputs io) {
        if (form == null || io == null) return null;
        switch (form.kind) {
            case userpass, captcha -> {
                if (io.getUser().isEmpty() || io.getPassword().isEmpty()) return null;
                form.params.put("email", io.getUser());
                form.params.put("password", io.getPassword());
                if (form.kind == LoginInteractionKind.captcha) {
                    if (io.captcha.isEmpty()) return null;
                    form.params.put("guess", io.captcha);
                    form.params.put("use_image_captcha", "true");
                }
            }
            case captcha_only -> {
                if (io.captcha.isEmpty()) return null;
                String field = form.params.containsKey("cvf_captcha_input") ? "cvf_captcha_input" : "guess";
                form.params.put(field, io.captcha);
            }
            case otp -> {
                if (io.code.isEmpty()) return null;
                form.params.put("otpCode", io.code);
            }
            case cvf -> {
                if (io.code.isEmpty()) return null;
                form.params.put("code", io.code);
            }
            case choice -> {
                int eq = io.choice.indexOf('=');
                if (eq <= 0) return null;
                form.params.put(io.choice.substring(0, eq), io.choice.substring(eq + 1));
            }
            default -> {
            }
        }
        if (io.metadata != null && !io.metadata.isEmpty())
            form.params.put("metadata1", io.metadata);
        return form;
    }
}
