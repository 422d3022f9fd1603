package org.jallavex.desktop.swt.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.swt.widgets.Display;

/**
 * Runs work on the SWT display thread. Subclass it with a name and a task() body, or pass a
 * Runnable to the static helpers:
 * <ul>
 * <li>run: now when already on the display thread, otherwise queued (asyncExec).</li>
 * <li>runLater / queueRun: always queued, optionally after a delay.</li>
 * <li>block / blockGet: run on the display thread and wait for the end (syncExec).</li>
 * </ul>
 * Queued work that throws is logged, so one failing update does not break the event loop. Display
 * work slower than SLOW_MS is counted per name for the diagnostics report (inspectTimeStats).
 */
public abstract class SWTAsync implements Runnable {
    private static final Log LOG = LogFactory.getLog(SWTAsync.class);

    /**
     * Display work that takes at least this long is recorded in the time stats.
     */
    static final long SLOW_MS = 100;

    private static final Map<String, TimeStat> timeStats = new LinkedHashMap<>();

    final String name;

    public SWTAsync(String name) {
        this.name = name;
    }

    /**
     * The work, run on the display thread.
     */
    public abstract void task();

    /**
     * Runs task() now on the current thread, timing it. Exceptions are not caught here: block
     * passes them to the caller, the queued variants log them.
     */
    @Override
    public void run() {
        timed(name, this::task);
    }

    @Override
    public String toString() {
        return "SWTAsync(" + name + ")";
    }

    /**
     * The display that GUI work goes to: the application's, else the current thread's, else SWT's
     * default display.
     */
    static Display display() {
        Display d = GUI.display;
        if (d != null && !d.isDisposed())
            return d;
        d = Display.getCurrent();
        if (d != null)
            return d;
        return Display.getDefault();
    }

    public static boolean inDisplayThread() {
        return Display.getCurrent() != null;
    }

    /**
     * Logs an error with the call stack when called off the display thread.
     */
    public static void assertGUI() {
        if (!inDisplayThread()) {
            LOG.error("Expected to run in the GUI thread, but running in " + Thread.currentThread().getName(), new IllegalStateException("not in GUI thread"));
            assert false : "not in GUI thread";
        }
    }

    /**
     * Logs an error with the call stack when called on the display thread (for slow work that
     * would freeze the window).
     */
    public static void assertNot() {
        if (inDisplayThread()) {
            LOG.error("Expected to run outside the GUI thread", new IllegalStateException("in GUI thread"));
            assert false : "in GUI thread";
        }
    }

    /**
     * Runs r now when on the display thread, otherwise queues it.
     */
    public static void run(Runnable r) {
        if (inDisplayThread()) {
            logged(r);
        } else {
            queue(r);
        }
    }

    /**
     * Always queues r, so it runs after the events already pending.
     */
    public static void runLater(Runnable r) {
        queue(r);
    }

    /**
     * Runs r on the display thread after ms milliseconds.
     */
    public static void runLater(Runnable r, int ms) {
        Display d = display();
        if (d.isDisposed()) {
            LOG.warn("display disposed, skipping " + r);
            return;
        }
        Runnable timer = () -> {
            if (!d.isDisposed())
                d.timerExec(ms, () -> logged(r));
        };
        // timerExec may only be called on the display thread.
        if (inDisplayThread())
            timer.run();
        else
            d.asyncExec(timer);
    }

    /**
     * Always queues the task behind the pending events.
     */
    public static void queueRun(SWTAsync task) {
        queue(task);
    }

    /**
     * Runs r on the display thread and waits for it to end. Exceptions reach the caller.
     */
    public static void block(Runnable r) {
        if (inDisplayThread()) {
            r.run();
            return;
        }
        Display d = display();
        if (d.isDisposed()) {
            LOG.warn("display disposed, skipping " + r);
            return;
        }
        AtomicReference<RuntimeException> err = new AtomicReference<>();
        d.syncExec(() -> {
            try {
                r.run();
            } catch (RuntimeException e) {
                err.set(e);
            }
        });
        if (err.get() != null)
            throw err.get();
    }

    /**
     * Computes a value on the display thread and returns it; an exception of the callable is
     * thrown to the caller.
     */
    public static <T> T blockGet(Callable<T> c) throws Exception {
        if (inDisplayThread())
            return timedCall("blockGet", c);
        Display d = display();
        if (d.isDisposed())
            throw new IllegalStateException("display disposed");
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Throwable> err = new AtomicReference<>();
        d.syncExec(() -> {
            try {
                result.set(timedCall("blockGet", c));
            } catch (Throwable th) {
                err.set(th);
            }
        });
        Throwable th = err.get();
        if (th instanceof Exception e)
            throw e;
        if (th instanceof Error e)
            throw e;
        return result.get();
    }

    /**
     * Like blockGet, but an exception is logged and null returned.
     */
    public static <T> T blockGetQuiet(Callable<T> c) {
        try {
            return blockGet(c);
        } catch (Throwable th) {
            LOG.error("blockGetQuiet", th);
            return null;
        }
    }

    /**
     * Processes the pending events. On the display thread it dispatches until the queue is empty
     * (so a changed widget paints); elsewhere it waits until the display thread has handled the
     * work queued so far.
     */
    public static void flush() {
        if (inDisplayThread()) {
            Display d = Display.getCurrent();
            while (!d.isDisposed() && d.readAndDispatch()) {
                // keep dispatching
            }
        } else {
            block(() -> {
            });
        }
    }

    /**
     * One line per name of slow display work: count, total and longest time. Empty when none was
     * slow.
     */
    public static String inspectTimeStats() {
        List<Map.Entry<String, TimeStat>> list;
        synchronized (timeStats) {
            list = new ArrayList<>();
            for (Map.Entry<String, TimeStat> e : timeStats.entrySet())
                list.add(Map.entry(e.getKey(), e.getValue().copy()));
        }
        list.sort(Comparator.comparingLong((Map.Entry<String, TimeStat> e) -> e.getValue().total).reversed());
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, TimeStat> e : list) {
            TimeStat s = e.getValue();
            sb.append(e.getKey()).append(": count=").append(s.count).append(" total=").append(s.total).append("ms max=").append(s.max).append("ms\n");
        }
        return sb.toString();
    }

    private static void queue(Runnable r) {
        Display d = display();
        if (d.isDisposed()) {
            LOG.warn("display disposed, skipping " + r);
            return;
        }
        d.asyncExec(() -> logged(r));
    }

    /**
     * Runs r, logging instead of throwing, for queued work.
     */
    private static void logged(Runnable r) {
        try {
            if (r instanceof SWTAsync)
                r.run();
            else
                timed(nameOf(r), r);
        } catch (Throwable th) {
            LOG.error("Error in GUI task " + nameOf(r), th);
        }
    }

    private static String nameOf(Runnable r) {
        if (r instanceof SWTAsync a)
            return a.name;
        // Lambdas are named after the class that made them, e.g. "JobStatusPanel".
        String n = r.getClass().getName();
        int lambda = n.indexOf("$$Lambda");
        if (lambda > 0)
            n = n.substring(0, lambda);
        return n.substring(n.lastIndexOf('.') + 1);
    }

    private static void timed(String name, Runnable r) {
        long start = System.currentTimeMillis();
        try {
            r.run();
        } finally {
            record(name, System.currentTimeMillis() - start);
        }
    }

    private static <T> T timedCall(String name, Callable<T> c) throws Exception {
        long start = System.currentTimeMillis();
        try {
            return c.call();
        } finally {
            record(name, System.currentTimeMillis() - start);
        }
    }

    static void record(String name, long ms) {
        if (ms < SLOW_MS)
            return;
        synchronized (timeStats) {
            timeStats.computeIfAbsent(name, k -> new TimeStat()).add(ms);
        }
        if (ms > 1000)
            LOG.info("Slow GUI task " + name + " took " + ms + "ms");
    }

    private static class TimeStat {
        long count, total, max;

        void add(long ms) {
            count++;
            total += ms;
            max = Math.max(max, ms);
        }

        TimeStat copy() {
            TimeStat t = new TimeStat();
            t.count = count;
            t.total = total;
            t.max = max;
            return t;
        }
    }
}
