/*
 * Callback handed a long byte total, which can stop its caller by throwing TaskCanceledException.
 */
package org.jallavex.util;

import org.jallavex.progress.TaskCanceledException;

public interface ByteReporter {
    void bytesCopied(long total) throws TaskCanceledException;
}
