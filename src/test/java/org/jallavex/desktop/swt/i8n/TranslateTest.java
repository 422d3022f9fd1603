/*
 * Exercises Translate on its default English table. It covers choosing the plural form, what comes
 * back for unknown keys and for patterns with too few arguments, and the helpers that build
 * prefixed keys for buttons, labels, tips and commands. It also covers the "keys" language that
 * shows raw keys, parsing language names, and the static word wrapper. Each test makes its own
 * Translate, except the wrap test, which calls the static method.
 */
package org.jallavex.desktop.swt.i8n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class TranslateTest {

    @Test
    void pluralUsesSingularOnlyForOne() {
        Translate t = new Translate();
        // The first argument picks the form and the trailing argument fills it: 1 takes the
        // singular, while 0 and 5 both take the plural pattern.
        assertEquals("1 minute ago", t.formatPlural(1, "TIME_MINUTES_AGO", 1));
        assertEquals("5 minutes ago", t.formatPlural(5, "TIME_MINUTES_AGO", 5));
        assertEquals("0 minutes ago", t.formatPlural(0, "TIME_MINUTES_AGO", 0));
        // No _ONE form: the plain key is used for 1 as well.
        assertEquals(t.format("HINT_STATUS_TO_FORMAT", "mp3", "x"),
                t.formatPlural(1, "HINT_STATUS_TO_FORMAT", "mp3", "x"));
    }

    @Test
    void missingKeysAndBadPatterns() {
        Translate t = new Translate();
        // The one-argument getTranslation falls back to the key itself. The two-argument form
        // returns its second argument, here null. tipName and commandName likewise give null or
        // the fallback they were passed.
        assertEquals("NO_SUCH_KEY", t.getTranslation("NO_SUCH_KEY"));
        assertNull(t.getTranslation("NO_SUCH_KEY", null));
        assertNull(t.tipName("NO_SUCH_KEY"));
        assertEquals("fallback", t.commandName("No_Such", "fallback"));
        // A missing key is its own pattern; too few arguments give the text with the arguments
        // appended instead of an exception.
        assertEquals("Accounts: %s of %s 3", t.format("Accounts: %s of %s", 3));
    }

    @Test
    void nameHelpersBuildPrefixedKeys() {
        Translate t = new Translate();
        // buttonName upper-cases its argument and prefixes "BUTTON_", so "Add_Account" resolves
        // through "BUTTON_ADD_ACCOUNT". Text with no entry, such as "Plain text", comes back
        // unchanged.
        assertEquals(t.getTranslation("BUTTON_ADD_ACCOUNT"), t.buttonName("Add_Account"));
        assertNotEquals("BUTTON_ADD_ACCOUNT", t.buttonName("Add_Account"));
        assertEquals(t.getTranslation("LABEL_NICK_NAME"), t.labelName("nick_name", null));
        assertNull(t.labelName("no_such_label", null));
        assertEquals("Plain text", t.buttonName("Plain text"));
        assertEquals(t.getTranslation("COMMAND_AI_HELP"), t.commandName("AI_Help", "AI_Help"));
    }

    @Test
    void keysLanguageShowsKeysAndNamesParse() {
        Translate t = new Translate();
        // Under the keys language every lookup returns its key, which makes the prefixed key built
        // by buttonName visible.
        t.setLanguage(Translate.SupportedLanguages.keys);
        assertEquals("BUTTON_OK", t.getTranslation("BUTTON_OK"));
        assertEquals("BUTTON_ADD_ACCOUNT", t.buttonName("Add_Account"));
        // An empty or unknown name ("xx") gives en, as does "en_US"; "KEYS" still matches keys
        // despite its case.
        assertEquals(Translate.SupportedLanguages.en, Translate.SupportedLanguages.fromString(""));
        assertEquals(Translate.SupportedLanguages.en, Translate.SupportedLanguages.fromString("en_US"));
        assertEquals(Translate.SupportedLanguages.keys, Translate.SupportedLanguages.fromString("KEYS"));
        assertEquals(Translate.SupportedLanguages.en, Translate.SupportedLanguages.fromString("xx"));
    }

    @Test
    void wrapBreaksAtWordsWithinWidth() {
        // Width 7 fits "aaa bbb" exactly. A word longer than the width ("longword" at 4) gets a
        // line of its own instead of being split. Existing blank lines are kept.
        assertEquals("aaa bbb\nccc", Translate.wrap("aaa bbb ccc", 7));
        assertEquals("a\nlongword\nb", Translate.wrap("a longword b", 4));
        assertEquals("one\n\ntwo", Translate.wrap("one\n\ntwo", 10));
    }
}
