package org.jallavex.audible.api;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ParamsTest {

    @Test
    void fromURLDecodesQueryIncludingHtmlEscapedSeparators() {
        Params p = Params.fromURL("https://www.example.invalid/ap/maplanding?a=1&amp;openid.oa2.access_token=Atna%7Cx%2By&b&c=x+y#frag");
        assertEquals("1", p.get("a"));
        assertEquals("Atna|x+y", p.get("openid.oa2.access_token"));
        assertEquals("", p.get("b"));
        assertEquals("x y", p.get("c"));
        assertEquals(4, p.size());
        assertTrue(Params.fromURL("https://h/no-query").isEmpty());
    }

    @Test
    void encodesInInsertionOrderAndRoundTrips() {
        Params p = new Params();
        p.put("z", "a b&c");
        p.put("n", 5);
        p.put("l", 12345678901L);
        assertEquals("z=a+b%26c&n=5&l=12345678901", p.urlEncoded());
        assertEquals(p, Params.fromURL("x?" + p.urlEncoded()));
        assertEquals("z=a b&c\nn=5\nl=12345678901\n", p.inspect());
    }
}
