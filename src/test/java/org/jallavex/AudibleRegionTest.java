/*
 * Checks how AudibleRegion picks its hosts from system properties and how regions are parsed from
 * text and taken from books. Each test's properties are cleared afterwards.
 */
package org.jallavex;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

/** Region hosts come from settings when given, and regions are read from text and books. */
class AudibleRegionTest {

    /**
     * System properties are global to the JVM, so they are cleared to keep them from changing
     * other tests' hosts.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("OA_AUDIBLE_API");
        System.clearProperty("OA_AUDIBLE_API_UK");
        System.clearProperty("OA_AUDIBLE_HOST");
    }

    @Test
    void hostsFollowTheSettings() {
        // With no properties set, each region uses its own public hosts.
        assertEquals("https://api.audible.co.uk", AudibleRegion.UK.getAudibleAPI());
        assertEquals("https://www.audible.co.uk", AudibleRegion.UK.getBaseURL());
        assertEquals("amazon.co.jp", AudibleRegion.JP.getAmazonHost());

        // The region's own setting wins over the setting for all regions.
        System.setProperty("OA_AUDIBLE_API", "http://127.0.0.1:8001");
        System.setProperty("OA_AUDIBLE_API_UK", "http://127.0.0.1:8002");
        assertEquals("http://127.0.0.1:8002", AudibleRegion.UK.getAudibleAPI());
        // US has no property of its own, so it takes the one for all regions.
        assertEquals("http://127.0.0.1:8001", AudibleRegion.US.getAudibleAPI());

        System.setProperty("OA_AUDIBLE_HOST", "localhost");
        assertEquals("https://www.localhost", AudibleRegion.DE.getBaseURL());
    }

    @Test
    void regionsFromTextAndBooks() {
        assertEquals(AudibleRegion.UK, AudibleRegion.fromText("uk"));
        assertEquals(AudibleRegion.UK, AudibleRegion.fromText("GB"));
        assertEquals(AudibleRegion.AU, AudibleRegion.fromText("audible.com.au"));
        // Null text falls back to US.
        assertEquals(AudibleRegion.US, AudibleRegion.fromText(null));

        Book b = new Book();
        // A new book with no link or region counts as US. An audible.de info link makes it DE, and
        // an explicit region value (JP) wins over the link.
        assertEquals(AudibleRegion.US, b.getRegion());
        b.setInfoLink("https://www.audible.de/pd/B0001");
        assertEquals(AudibleRegion.DE, b.getRegion());
        b.set(BookElement.region, "JP");
        assertEquals(AudibleRegion.JP, b.getRegion());
    }
}
