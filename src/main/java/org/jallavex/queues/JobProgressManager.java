package org.jallavex.queues;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jallavex.books.Book;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.IQueueListener;
import org.jallavex.util.queues.JobProgress;
import org.jallavex.util.queues.ThreadedQueue;

/**
 * Follows the jobs of the book queues it listens to and keeps one JobStatus per job for the job
 * panel, the status view and the hints.
 *
 * Rules: a started job is listed; its progress updates its status (passed on at most every
 * NOTIFY_INTERVAL_MS per job); a completed job stays listed as done and a failed one as error,
 * until the next job starts and clears the finished ones away; a canceled job (its failure was not
 * kept as an error by the queue) leaves the list at once.
 */
public class JobProgressManager implements IQueueListener<Book> {
    private static final Log LOG = LogFactory.getLog(JobProgressManager.class);
    static final long NOTIFY_INTERVAL_MS = 250;

    private final List<JobProgressListener> listeners = new CopyOnWriteArrayList<>();
    /** shown statuses in start order */
    private final List<JobStatus> list = new ArrayList<>();
    /** the status of each listed job (jobs are compared by identity) */
    private final Map<IQueueJob, JobStatus> byJob = new IdentityHashMap<>();

    public void addListener(JobProgressListener l) {
        listeners.add(l);
    }

    public void removeListener(JobProgressListener l) {
        listeners.remove(l);
    }

    /** A copy of the listed statuses, in start order. */
    public List<JobStatus> getJobStatusList() {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    /** How many listed jobs still run, with one line per running job. */
    public JobsStatus getStatus() {
        int running = 0;
        StringBuilder text = new StringBuilder();
        synchronized (list) {
            for (JobStatus s : list) {
                if (!s.isRunning()) continue;
                running++;
                if (text.length() > 0) text.append("\n");
                text.append(s.line());
            }
        }
        return new JobsStatus(running, text.toString());
    }

    @Override
    public void jobStarted(ThreadedQueue<Book> queue, IQueueJob job, Book item) {
        synchronized (list) {
            list.removeIf(s -> {
                boolean finished = !s.isRunning();
                if (finished) byJob.values().remove(s);
                return finished;
            });
            JobStatus s = new JobStatus(item);
            list.add(s);
            byJob.put(job, s);
        }
        listChanged();
    }

    @Override
    public void jobProgress(ThreadedQueue<Book> queue, IQueueJob job, Book item, JobProgress<Book> progress) {
        JobStatus s;
        synchronized (list) {
            s = byJob.get(job);
            // Progress set up before the job started is not shown.
            if (s == null) return;
            s.label = progress.getTask();
            s.percent = progress.getPercent();
            long now = System.currentTimeMillis();
            if (now - s.lastNotified < NOTIFY_INTERVAL_MS) return;
            s.lastNotified = now;
        }
        statusChanged(s);
    }

    @Override
    public void jobCompleted(ThreadedQueue<Book> queue, IQueueJob job, Book item) {
        JobStatus s;
        synchronized (list) {
            s = byJob.get(job);
            if (s == null) return;
            s.percent = 100;
            s.done = true;
        }
        statusChanged(s);
    }

    @Override
    public void jobError(ThreadedQueue<Book> queue, IQueueJob job, Book item, Throwable th) {
        JobStatus s;
        boolean canceled = queue.hasError(item) == null;
        synchronized (list) {
            s = job == null ? null : byJob.get(job);
            if (s == null) return;
            if (canceled) {
                list.remove(s);
                byJob.remove(job);
            } else {
                s.error = true;
            }
        }
        if (canceled)
            listChanged();
        else
            statusChanged(s);
    }

    private void listChanged() {
        List<JobStatus> copy = getJobStatusList();
        JobsStatus status = getStatus();
        for (JobProgressListener l : listeners) {
            try {
                l.updateJobProgress(copy);
                l.accessibilityUpdate(status);
            } catch (Throwable th) {
                LOG.error("Job progress listener failed: " + l, th);
            }
        }
    }

    private void statusChanged(JobStatus s) {
        JobsStatus status = getStatus();
        for (JobProgressListener l : listeners) {
            try {
                l.jobStatusProgress(s);
                l.accessibilityUpdate(status);
            } catch (Throwable th) {
                LOG.error("Job progress listener failed: " + l, th);
            }
        }
    }
}
