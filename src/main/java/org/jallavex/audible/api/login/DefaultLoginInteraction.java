package org.jallavex.audible.api.login;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.http.message.BasicNameValuePair;
import org.jallavex.AudibleRegion;

/**
 * Asks the user for each sign-in step on the console (standard input and output), for running a
 * sign-in without the desktop interface. End of input cancels.
 */
public class DefaultLoginInteraction implements LoginInteraction {
    private final BufferedReader in;
    private final PrintStream out;

    public DefaultLoginInteraction() {
        this(new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8)), System.out);
    }

    DefaultLoginInteraction(BufferedReader in, PrintStream out) {
        this.in = in;
        this.out = out;
    }

    private String ask(String prompt) throws IOException {
        out.print(prompt + ": ");
        out.flush();
        String s = in.readLine();
        if (s == null) throw new IOException("end of input");
        return s.trim();
    }

    @Override
    public InputOutputs getInteraction(LoginInteractionKind kind, InputOutputs io) {
        InputOutputs r = new InputOutputs(io);
        try {
            if (!r.getErr().isEmpty()) out.println("Error: " + r.getErr());
            switch (kind) {
                case region -> r.region = AudibleRegion.fromText(ask("Region (e.g. US, UK, DE)"));
                case userpass -> {
                    r.setUser(ask("E-mail or user name"));
                    r.setPassword(ask("Password"));
                }
                case captcha, captcha_only -> {
                    out.println("Captcha image: " + r.captcha_url);
                    if (kind == LoginInteractionKind.captcha) r.setPassword(ask("Password"));
                    r.captcha = ask("Characters shown");
                }
                case otp, cvf -> r.code = ask("Code");
                case choice -> {
                    if (r.choices == null || r.choices.isEmpty()) return null;
                    for (int i = 0; i < r.choices.size(); i++)
                        out.println((i + 1) + ") " + r.choices.get(i).getName());
                    int n = Integer.parseInt(ask("Number"));
                    if (n < 1 || n > r.choices.size()) return null;
                    BasicNameValuePair p = r.choices.get(n - 1);
                    r.choice = p.getValue();
                }
                default -> {
                    // welcome and external browser steps need no input
                }
            }
        } catch (IOException | NumberFormatException e) {
            return null;
        }
        return r;
    }
}
