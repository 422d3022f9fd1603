/*
 * Tests HtmlToStyle, which turns a small HTML snippet into plain text plus SWT StyleRanges. Links
 * become underlined ranges whose URL can be looked up by text offset. The tests cover bold,
 * italic, line breaks, paragraphs, list items, entities, comments and stray "<" characters.
 */
package org.jallavex.desktop.swt.util.shop;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyleRange;
import org.junit.jupiter.api.Test;

class HtmlToStyleTest {

    @Test
    void textStylesAndLinks() {
        // Tags are removed, "&amp;" becomes "&" and "<br>" becomes a newline.
        HtmlToStyle h = new HtmlToStyle("a <b>bold</b> <a href='cmd://Sync_Quick'>sync</a> &amp; <i>more</i><br>line");
        String text = h.getText();
        assertEquals("a bold sync & more\nline", text);

        // The ranges cover the whole text in order, none empty, so the parts join back to it.
        StringBuilder joined = new StringBuilder();
        // Holds where the next range must begin, so a gap or overlap between ranges fails at once.
        int next = 0;
        for (StyleRange r : h.styles) {
            assertEquals(next, r.start);
            assertTrue(r.length > 0);
            joined.append(h.getText(r));
            next = r.start + r.length;
        }
        assertEquals(text, joined.toString());

        StyleRange bold = rangeAt(h, text.indexOf("bold"));
        assertEquals(SWT.BOLD, bold.fontStyle);
        assertEquals("bold", h.getText(bold));
        assertEquals(SWT.ITALIC, rangeAt(h, text.indexOf("more")).fontStyle);

        int link = text.indexOf("sync");
        // "sync" covers offsets link to link+3; link+4 is the space after it, where getURL returns
        // "" just as it does outside any link.
        assertEquals("cmd://Sync_Quick", h.getURL(link));
        assertEquals("cmd://Sync_Quick", h.getURL(link + 3));
        assertEquals("", h.getURL(link + 4));
        assertEquals("", h.getURL(0));
        assertTrue(rangeAt(h, link).underline);
    }

    @Test
    void blocksEntitiesAndStrayMarkup() {
        HtmlToStyle h = new HtmlToStyle("<!doctype html><p>One</p><!-- note --><ul><li>x &lt; y</li><li>&#65;&#x42;</li></ul><span>z</span> 1 < 2 &bogus;");
        assertEquals("One\n\u2022 x < y\n\u2022 AB\nz 1 < 2 &bogus;", h.getText());

        HtmlToStyle quoted = new HtmlToStyle("<a href=\"https://example.org/a?b=1&amp;c=2\">go</a>");
        // Entities inside an href are decoded too, so "&amp;" in the URL becomes "&".
        assertEquals("https://example.org/a?b=1&c=2", quoted.getURL(0));
        // One link over the whole text "go" yields a single range.
        assertEquals(1, quoted.styleArray().length);
        assertEquals("", new HtmlToStyle(null).getText());
    }

    private static StyleRange rangeAt(HtmlToStyle h, int offset) {
        for (StyleRange r : h.styles) {
            if (offset >= r.start && offset < r.start + r.length) return r;
        }
        throw new AssertionError("no range at " + offset);
    }
}
