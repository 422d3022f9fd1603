/*
 * Checks that LogWindow.xmlRecordsToText turns the XML records of a log file into one text line
 * per record, plus an indented line for an exception's message.
 */
package org.jallavex.desktop.swt.manager.views;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** The log window turns the XML records of the log file into text lines. */
class LogWindowTest {

    @Test
    void xmlRecordsBecomeLinesAndACutRecordIsSkipped() {
        // The text opens with the end of a record whose start is missing, as when a log is read
        // from the middle; the escaped entities in the first full message must come out as plain
        // characters.
        String xml = "millis>1</millis><message>cut off</message></record>\n"
                + "<record>\n  <date>2026-12-17T06:00:00</date>\n  <millis>0</millis>\n  <logger>org.x.A</logger>\n"
                + "  <level>INFO</level>\n  <message>a &lt;b&gt; &amp; c</message>\n</record>\n"
                + "<record>\n  <millis>0</millis>\n  <logger>org.x.B</logger>\n  <level>SEVERE</level>\n"
                + "  <message>failed</message>\n  <exception>\n    <message>java.io.IOException: disk</message>\n  </exception>\n</record>\n";
        String text = LogWindow.xmlRecordsToText(xml);
        String[] lines = text.split("\n");
        // Two whole records give three lines because the exception's message takes a line of its
        // own, indented by two spaces.
        assertEquals(3, lines.length, text);
        assertTrue(lines[0].endsWith(" INFO org.x.A: a <b> & c"), lines[0]);
        assertTrue(lines[1].endsWith(" SEVERE org.x.B: failed"), lines[1]);
        assertEquals("  java.io.IOException: disk", lines[2]);
        assertFalse(text.contains("cut off"));
    }
}
