package org.jallavex.desktop.swt.gui.cache;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Coalesces frequent update requests into one run. The first update() schedules the runnable to
 * run delay milliseconds later, on a background thread; further update() calls before that run
 * starts are absorbed by it. A call made while the runnable is running schedules one more run, so
 * the last change is never missed. Runs of one cache never overlap.
 */
public class RunnableCache {
    private static final Log LOG = LogFactory.getLog(RunnableCache.class);

    private static final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(2, r -> {
        Thread t = new Thread(r, "RunnableCache");
        t.setDaemon(true);
        return t;
    });

    final int delay;
    final Runnable runnable;
    final String name;
    private final AtomicBoolean pending = new AtomicBoolean(false);

    public RunnableCache(int delay, Runnable runnable, String name) {
        this.delay = delay;
        this.runnable = runnable;
        this.name = name;
    }

    /**
     * Asks for a run; returns at once.
     */
    public void update() {
        if (pending.compareAndSet(false, true)) {
            scheduler.schedule(this::fire, delay, TimeUnit.MILLISECONDS);
        }
    }

    private void fire() {
        // Cleared before running, so an update() during the run schedules the next one.
        pending.set(false);
        // Runs of one cache never overlap.
        synchronized (this) {
            try {
                execute(runnable);
            } catch (Throwable th) {
                LOG.error("Error running " + name, th);
            }
        }
    }

    /**
     * Runs the work; called on the scheduler thread.
     */
    protected void execute(Runnable r) {
        r.run();
    }

    @Override
    public String toString() {
        return name;
    }
}
