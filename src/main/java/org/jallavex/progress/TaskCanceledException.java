package org.jallavex.progress;

/**
 * Thrown when the user (or a queue) cancels a running task. Code that catches it treats the work
 * as stopped on purpose, not as failed. Unchecked, so a cancel passes through callbacks and
 * lambdas that declare no exceptions.
 */
public class TaskCanceledException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public TaskCanceledException() {
        super("canceled");
    }
}
