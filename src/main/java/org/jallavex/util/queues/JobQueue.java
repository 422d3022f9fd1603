package org.jallavex.util.queues;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jallavex.progress.IProgressTask;

/**
 * A queue whose items are ready-made jobs, e.g. the chapters of one book. The jobs given to the
 * constructor start when drain is called, so listeners added before then see every job.
 *
 * @param <T> the job type
 */
public class JobQueue<T extends IQueueJob> extends ThreadedQueue<T> {
    private final List<T> pending;

    public JobQueue(int concurrentJobs, Collection<? extends T> jobs) {
        super(concurrentJobs);
        pending = new ArrayList<>(jobs);
    }

    /** The item is its own job. */
    @Override
    public IQueueJob createJob(T job) {
        return job;
    }

    /** Starts the jobs not yet started, then waits for all of them (see ThreadedQueue.drain). */
    @Override
    public void drain(IProgressTask task) {
        List<T> toAdd;
        synchronized (pending) {
            toAdd = new ArrayList<>(pending);
            pending.clear();
        }
        addAll(toAdd);
        super.drain(task);
    }
}
