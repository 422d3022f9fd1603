package org.jallavex.util.queues;

/**
 * Told about the jobs a ThreadedQueue runs. Every call comes from the worker thread that ran the
 * job; implement only the events of interest.
 *
 * @param <T> the queue's item type
 */
public interface IQueueListener<T> {

    /** A job for the item was created and is about to run. */
    default void jobStarted(ThreadedQueue<T> queue, IQueueJob job, T item) {
    }

    /** The job reported progress through its JobProgress. */
    default void jobProgress(ThreadedQueue<T> queue, IQueueJob job, T item, JobProgress<T> progress) {
    }

    /** The job finished without an exception. */
    default void jobCompleted(ThreadedQueue<T> queue, IQueueJob job, T item) {
    }

    /**
     * The job threw. A cancel comes here too, usually as a TaskCanceledException; only real
     * failures are kept as the item's error (see ThreadedQueue.hasError).
     */
    default void jobError(ThreadedQueue<T> queue, IQueueJob job, T item, Throwable th) {
    }
}
