package org.jallavex.queues;

import java.util.List;

/**
 * Told by the JobProgressManager how the jobs of the program's queues are doing. Calls come from
 * worker threads; implement only what is shown.
 */
public interface JobProgressListener {

    /** The set of jobs shown changed (a job started, or a canceled one left). */
    default void updateJobProgress(List<JobStatus> list) {
    }

    /** One job's text or position changed, or it finished. */
    default void jobStatusProgress(JobStatus j) {
    }

    /** The summary of all running jobs changed, as text for a screen reader. */
    default void accessibilityUpdate(JobsStatus jobs) {
    }
}
