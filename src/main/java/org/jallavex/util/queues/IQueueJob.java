package org.jallavex.util.queues;

/**
 * One unit of work run by a ThreadedQueue on one of its worker threads.
 */
public interface IQueueJob {

    /**
     * Does the work. Returning normally completes the job; throwing fails it (a
     * TaskCanceledException marks it canceled rather than failed).
     */
    void processJob() throws Exception;

    /**
     * Asks a running job to stop as soon as it can. Called from another thread while processJob
     * runs. Jobs that only check their progress task for a cancel need nothing more.
     */
    default void quitJob() {
    }

    /** Jobs without an order of their own compare as equal. */
    default int compareTo(Object o) {
        return 0;
    }
}
