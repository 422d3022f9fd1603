/*
 * Drives the shared connection state through several connected and error counts. It checks the
 * resulting hint and style, and that listeners are told only when something changes.
 */
package org.jallavex.audible;

import static org.junit.jupiter.api.Assertions.*;

import java.util.concurrent.atomic.AtomicInteger;

import org.jallavex.audible.AudibleConnectionState.ConnectionHint;
import org.jallavex.desktop.swt.layout.Style;
import org.junit.jupiter.api.Test;

class AudibleConnectionStateTest {

    @Test
    void countsDecideHintStyleAndNotifications() {
        // This is a single shared instance, so the finally block puts it back at zero counts for
        // other tests.
        AudibleConnectionState s = AudibleConnectionState.instance;
        AtomicInteger calls = new AtomicInteger();
        s.addListener(new ConnectionListener() {
            public void connectionChanged() {
                calls.incrementAndGet();
            }

            public void audiblePageVisited(IHtmlPage page) {
            }
        });
        try {
            // Whether this first call notifies depends on the state earlier tests left behind.
            // That is why counting starts from base, taken after it.
            s.setConnected(0, 0);
            int base = calls.get();
            assertFalse(s.isConnected());
            assertEquals(ConnectionHint.HINT_NOT_CONNECTED, s.getConnectionHint());
            assertEquals(Style.interactive, s.getStyle());

            // Going from no accounts to two connected ones is the first counted change: base + 1.
            s.setConnected(2, 0);
            assertTrue(s.isConnected());
            assertEquals(ConnectionHint.HINT_CONNECTED, s.getConnectionHint());
            assertEquals(Style.success, s.getStyle());

            s.setConnected(2, 0); // unchanged: no notification
            assertEquals(base + 1, calls.get());

            // One error is enough to set the error hint and style, and the change is counted as
            // base + 2.
            s.setConnected(1, 1); // an error wins over a working account
            assertTrue(s.isConnected());
            assertEquals(ConnectionHint.HINT_CONNECT_ERRORS, s.getConnectionHint());
            assertEquals(Style.error, s.getStyle());
            assertEquals(base + 2, calls.get());
            // toJSON reports the error count that was passed in.
            assertEquals(1, s.toJSON().getInt("errors"));
        } finally {
            s.setConnected(0, 0);
        }
    }
}
