package org.jallavex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The text rules of StringTools, TimeToSeconds and Util.
 */
class TextFormatTest {

    @Test
    void wrapBreaksAtSpacesKeepsNewlinesAndCutsLongWords() {
        assertEquals("aaa bbb\nccc", StringTools.wrap("aaa bbb ccc", 8));
        assertEquals("one\ntwo three\nfour", StringTools.wrap("one\ntwo three four", 9));
        assertEquals("abcde\nfghij\nk", StringTools.wrap("abcdefghijk", 5));
        assertEquals("short", StringTools.wrap("short", 100));
    }

    @Test
    void secondsToHHMMSS() {
        assertEquals("00:00:00", TimeToSeconds.secondsToHHMMSS(0));
        assertEquals("01:02:03", TimeToSeconds.secondsToHHMMSS(3723));
        assertEquals("100:00:59", TimeToSeconds.secondsToHHMMSS(360059));
    }

    @Test
    void utilDurationsSizesExtensionsAndUrlArgs() {
        assertEquals("01:02:03.500", Util.instance.timeString(3_723_500, true, true));
        assertEquals("1:02:03", Util.instance.timeString(3_723_500, false, false));
        assertEquals("2:05", Util.instance.timeString(125_000, false, false));
        assertEquals("1 day, 2 hours, 1 second", Util.instance.timeStringLong((86400 + 7200 + 1) * 1000L));

        assertEquals("512 bytes", Util.instance.byteCountToString(512));
        assertEquals("1.5 KB", Util.instance.byteCountToString(1536));

        assertEquals(".M4B", Util.getExtensionWithDot("/a.b/Book.M4B"));
        assertEquals(".jpg", Util.getExtensionWithDot("https://x.example/c/captcha.jpg?t=1.2"));
        assertEquals("", Util.getExtensionWithDot("/a.b/README"));

        Map<String, String> args = Util.urlGetArgs("https://x.example/dl?asin=B01&title=A%20B+C&flag#frag");
        assertEquals(Map.of("asin", "B01", "title", "A B C", "flag", ""), args);
        assertEquals(Map.of(), Util.urlGetArgs("https://x.example/dl"));

        assertEquals("a\nb & c", Util.stripHTML("<p>a</p><p>b <b>&amp;</b> c</p>"));
        assertEquals("ab\tc", Util.cleanXML("a\u0001b\tc\u0000"));
    }
}
