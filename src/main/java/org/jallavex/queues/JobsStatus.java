package org.jallavex.queues;

/**
 * A snapshot of the running jobs: how many there are and one line of text per job.
 */
public class JobsStatus {
    public final int jobInProgress;
    /** e.g. "Downloading Book A 12.50%", one line per running job; empty when none runs */
    public final String text;

    JobsStatus(int jobInProgress, String text) {
        this.jobInProgress = jobInProgress;
        this.text = text;
    }
}
