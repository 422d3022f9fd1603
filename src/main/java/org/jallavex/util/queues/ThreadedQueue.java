package org.jallavex.util.queues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.progress.IProgressTask;
import org.jallavex.progress.TaskCanceledException;

/**
 * A queue of items whose jobs run on worker threads, at most getConcurrentJobs() at a time and in
 * the order the items were added. Each item is in one of three places: waiting, in a job, or
 * (after its job failed) in the error list until it is added again.
 *
 * Subclasses turn an item into a job (createJob), may refuse items (canAdd) and hear about their
 * own jobs by overriding jobCompleted/jobError, calling super so the registered listeners are told
 * too.
 *
 * @param <T> the item type, e.g. Book
 */
public abstract class ThreadedQueue<T> implements IQueueListener<T> {
    private static final Log LOG = LogFactory.getLog(ThreadedQueue.class);

    private final int maxConcurrentJobs;
    private final Object lock = new Object();
    /** items waiting for a worker, oldest first */
    private final LinkedList<T> waiting = new LinkedList<>();
    /** items in a job; the job is null while it is being created */
    private final LinkedHashMap<T, IQueueJob> running = new LinkedHashMap<>();
    /** items whose running job was canceled */
    private final Set<T> canceled = new HashSet<>();
    /** items whose last job failed, with the failure */
    private final LinkedHashMap<T, Throwable> errors = new LinkedHashMap<>();
    private final List<IQueueListener<T>> listeners = new CopyOnWriteArrayList<>();
    private int workers = 0;
    /** jobs finished since the queue was made, for drain's count */
    private int finished = 0;
    private volatile boolean quit = false;
    private volatile boolean verbose = false;
    private volatile String drainTaskString = "";

    protected ThreadedQueue(int maxConcurrentJobs) {
        this.maxConcurrentJobs = Math.max(1, maxConcurrentJobs);
    }

    /**
     * The job that processes the item; null when the item can no longer be processed (it is then
     * dropped without a job).
     */
    public abstract IQueueJob createJob(T item);

    /**
     * Empty when the item may be added, otherwise the reason it can't. Subclasses add their own
     * checks and end with this one.
     */
    public String canAdd(T item) {
        if (item == null) return "no item";
        if (quit) return "queue has quit";
        synchronized (lock) {
            if (waiting.contains(item)) return "already queued";
            if (running.containsKey(item)) return "already in progress";
        }
        return "";
    }

    /**
     * Queues the item if canAdd accepts it, clearing any earlier error for it, and starts a worker
     * when one is free.
     */
    public boolean add(T item) {
        String why = canAdd(item);
        if (!why.isEmpty()) {
            if (verbose) LOG.info(getName() + ": not adding " + item + ": " + why);
            return false;
        }
        synchronized (lock) {
            // canAdd ran outside the lock, so another thread may have added the item since.
            if (quit || waiting.contains(item) || running.containsKey(item)) return false;
            waiting.add(item);
            errors.remove(item);
            startWorkers();
            lock.notifyAll();
        }
        if (verbose) LOG.info(getName() + ": added " + item);
        return true;
    }

    /**
     * Adds each item that canAdd accepts.
     *
     * @return the items that were added
     */
    public Collection<T> addAll(Collection<T> items) {
        List<T> added = new ArrayList<>();
        for (T item : items) {
            if (add(item)) added.add(item);
        }
        return added;
    }

    /** Waiting or in a job. */
    public boolean contains(T item) {
        synchronized (lock) {
            return waiting.contains(item) || running.containsKey(item);
        }
    }

    /** Waiting for a worker (not yet in a job). */
    public boolean isQueued(T item) {
        synchronized (lock) {
            return waiting.contains(item);
        }
    }

    /** In a job right now. */
    public boolean inJob(T item) {
        synchronized (lock) {
            return running.containsKey(item);
        }
    }

    /** The failure of the item's last job, or null when it did not fail. */
    public Throwable hasError(T item) {
        synchronized (lock) {
            return errors.get(item);
        }
    }

    /** The items whose last job failed, oldest failure first. */
    public Collection<T> getErrors() {
        synchronized (lock) {
            return new ArrayList<>(errors.keySet());
        }
    }

    /** Items waiting plus items in a job. */
    public int size() {
        synchronized (lock) {
            return waiting.size() + running.size();
        }
    }

    /** Items not yet finished: waiting or in a job. */
    public int itemsRemaining() {
        return size();
    }

    /** Items waiting for a worker. */
    public int queueSize() {
        synchronized (lock) {
            return waiting.size();
        }
    }

    /** Jobs running now. */
    public int jobsInProgress() {
        synchronized (lock) {
            return running.size();
        }
    }

    /** The most jobs this queue may ever run at once. */
    public int getMaxConcurrentJobs() {
        return maxConcurrentJobs;
    }

    /**
     * How many jobs run at once. Subclasses may lower it (from a setting); the queue keeps it
     * between 1 and getMaxConcurrentJobs().
     */
    public int getConcurrentJobs() {
        return maxConcurrentJobs;
    }

    public String getName() {
        return toString();
    }

    /** The class name; an anonymous subclass goes by the class it extends. */
    @Override
    public String toString() {
        Class<?> c = getClass();
        while (c.isAnonymousClass()) c = c.getSuperclass();
        return c.getSimpleName();
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /** The text drain shows as its task while it waits. */
    public void setDrainTaskString(String s) {
        drainTaskString = s == null ? "" : s;
    }

    public void addListener(IQueueListener<T> l) {
        listeners.add(l);
    }

    public void removeListener(IQueueListener<T> l) {
        listeners.remove(l);
    }

    /**
     * Drops every waiting item and asks each running job to stop (quitJob). Canceled jobs are not
     * recorded as errors.
     */
    public void cancelAll(String why) {
        List<IQueueJob> toQuit = new ArrayList<>();
        int dropped;
        synchronized (lock) {
            dropped = waiting.size();
            waiting.clear();
            for (Map.Entry<T, IQueueJob> e : running.entrySet()) {
                // A job still being created is quit once it exists (see runItem).
                if (canceled.add(e.getKey()) && e.getValue() != null) toQuit.add(e.getValue());
            }
            lock.notifyAll();
        }
        if (dropped > 0 || !toQuit.isEmpty())
            LOG.info(getName() + ": canceling " + dropped + " waiting and " + toQuit.size() + " running job(s): " + why);
        for (IQueueJob job : toQuit) quitJob(job);
    }

    /**
     * Stops the queue for good: no job starts after this, and items can no longer be added.
     * Running jobs go on until they end or are canceled.
     */
    public void quit() {
        quit = true;
        synchronized (lock) {
            lock.notifyAll();
        }
    }

    public boolean wasQuit() {
        return quit;
    }

    /**
     * Blocks until every waiting item has been processed and every job has ended (after a quit,
     * until the running jobs have ended). The task shows how many are done; when it is canceled,
     * all jobs are canceled and drain waits for the running ones to stop.
     */
    public void drain(IProgressTask task) {
        if (!drainTaskString.isEmpty()) task.setTask(drainTaskString, "");
        boolean canceledByTask = false;
        int start;
        synchronized (lock) {
            start = finished;
        }
        String last = null;
        while (true) {
            int done, remaining;
            synchronized (lock) {
                remaining = running.size() + (quit ? 0 : waiting.size());
                done = finished - start;
            }
            if (remaining == 0) break;

            if (!canceledByTask && task.wasCanceled()) {
                canceledByTask = true;
                cancelAll("drain canceled");
            }

            String shown = done + " / " + (done + remaining);
            if (!shown.equals(last)) {
                last = shown;
                task.setMinimum(0);
                task.setMaximum(done + remaining);
                task.setSelection(done);
                task.setSubTask(shown);
            }

            synchronized (lock) {
                try {
                    // Woken when a job ends; the timeout bounds how late a cancel is seen.
                    lock.wait(200);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    cancelAll("drain interrupted");
                    return;
                }
            }
        }
    }

    // ---- listener events: the queue is its own first listener -----------------------------

    @Override
    public void jobStarted(ThreadedQueue<T> queue, IQueueJob job, T item) {
        if (verbose) LOG.info(getName() + ": started " + job);
        for (IQueueListener<T> l : listeners) l.jobStarted(queue, job, item);
    }

    @Override
    public void jobProgress(ThreadedQueue<T> queue, IQueueJob job, T item, JobProgress<T> progress) {
        for (IQueueListener<T> l : listeners) l.jobProgress(queue, job, item, progress);
    }

    @Override
    public void jobCompleted(ThreadedQueue<T> queue, IQueueJob job, T item) {
        if (verbose) LOG.info(getName() + ": completed " + job);
        for (IQueueListener<T> l : listeners) l.jobCompleted(queue, job, item);
    }

    @Override
    public void jobError(ThreadedQueue<T> queue, IQueueJob job, T item, Throwable th) {
        if (th instanceof TaskCanceledException || isCanceled(item))
            LOG.info(getName() + ": canceled " + job);
        else
            LOG.error(getName() + ": failed " + job, th);
        for (IQueueListener<T> l : listeners) l.jobError(queue, job, item, th);
    }

    // ---- package helpers used by JobProgress ------------------------------------------------

    /** The queue quit or canceled the item's job. */
    boolean isCanceled(T item) {
        if (quit) return true;
        synchronized (lock) {
            return canceled.contains(item);
        }
    }

    void fireJobProgress(IQueueJob job, T item, JobProgress<T> progress) {
        try {
            jobProgress(this, job, item, progress);
        } catch (Throwable th) {
            LOG.error(getName() + ": progress listener failed", th);
        }
    }

    // ---- workers ----------------------------------------------------------------------------

    /** Called with the lock held. Starts workers until every waiting item has one or the limit is reached. */
    private void startWorkers() {
        int limit = concurrencyLimit();
        while (!quit && workers < limit && workers - running.size() < waiting.size()) {
            workers++;
            Thread t = new Thread(this::workerLoop, getName() + " worker");
            t.setDaemon(true);
            t.start();
        }
    }

    private int concurrencyLimit() {
        return Math.max(1, Math.min(getConcurrentJobs(), maxConcurrentJobs));
    }

    private void workerLoop() {
        while (true) {
            T item;
            synchronized (lock) {
                if (quit || waiting.isEmpty() || running.size() >= concurrencyLimit()) {
                    workers--;
                    lock.notifyAll();
                    return;
                }
                item = waiting.removeFirst();
                running.put(item, null);
            }
            runItem(item);
        }
    }

    private void runItem(T item) {
        IQueueJob job = null;
        Throwable failure = null;
        try {
            job = createJob(item);
            if (job == null) {
                LOG.warn(getName() + ": no job for " + item + ", dropped");
            } else {
                boolean canceledEarly;
                synchronized (lock) {
                    running.put(item, job);
                    canceledEarly = canceled.contains(item) || quit;
                }
                // Canceled while the job was being created: it never starts.
                if (canceledEarly) throw new TaskCanceledException();
                final IQueueJob started = job;
                notifySafely(() -> jobStarted(this, started, item));
                job.processJob();
            }
        } catch (Throwable th) {
            failure = th;
        }

        final IQueueJob j = job;
        if (failure == null) {
            if (j != null) notifySafely(() -> jobCompleted(this, j, item));
        } else {
            final Throwable th = failure;
            synchronized (lock) {
                // A cancel, asked for or reported by the job, is not an error of the item.
                boolean cancel = th instanceof TaskCanceledException || canceled.contains(item) || quit;
                if (!cancel) errors.put(item, th);
            }
            notifySafely(() -> jobError(this, j, item, th));
        }

        // The item leaves the queue only after the handlers ran, so drain returns once their
        // work (e.g. adding the new files to the library) is done too.
        synchronized (lock) {
            running.remove(item);
            canceled.remove(item);
            finished++;
            startWorkers();
            lock.notifyAll();
        }
    }

    private void notifySafely(Runnable r) {
        try {
            r.run();
        } catch (Throwable th) {
            LOG.error(getName() + ": job event handler failed", th);
        }
    }

    private void quitJob(IQueueJob job) {
        try {
            job.quitJob();
        } catch (Throwable th) {
            LOG.error(getName() + ": quitJob failed for " + job, th);
        }
    }
}
