package org.jallavex.desktop.swt.gui.cache;

import org.jallavex.desktop.swt.gui.SWTAsync;

/**
 * A RunnableCache whose runnable updates widgets: each coalesced run happens on the display
 * thread, and the scheduler waits for it, so runs never overlap.
 */
public class GUICache extends RunnableCache {

    public GUICache(int delay, Runnable runnable, String name) {
        super(delay, runnable, name);
    }

    @Override
    protected void execute(Runnable r) {
        SWTAsync.block(r);
    }
}
