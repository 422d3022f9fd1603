/*
 * Tests how JobProgressManager, added as a listener of a ThreadedQueue of books, keeps its list of
 * job statuses. Each BookQueue job acts on the prefix of its book's key. The test thread and the
 * worker share two latches: progressed opens once a job has reported 50 of 200, and release lets a
 * job finish. Tests wait on progressed before reading the status list, and drain the queue within
 * LIMIT before checking its final state. They cover a finished job staying listed until the next
 * one starts, a failure staying as an error, and a cancel removing its entry.
 */
package org.jallavex.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.jallavex.books.Book;
import org.jallavex.books.BookElement;
import org.jallavex.progress.NullProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.JobProgress;
import org.jallavex.util.queues.ThreadedQueue;
import org.junit.jupiter.api.Test;

/** How the job panel's statuses follow the jobs of a book queue. */
class JobProgressManagerTest {
    /**
     * Upper bound for each drain, so a job that never finishes fails the test instead of hanging
     * it.
     */
    static final Duration LIMIT = Duration.ofSeconds(20);

    /**
     * JUnit makes a new test instance for each test method, so each test gets fresh latches. A
     * latch stays open once counted down, so later jobs in the same test run through without
     * waiting.
     */
    final CountDownLatch release = new CountDownLatch(1);
    final CountDownLatch progressed = new CountDownLatch(1);

    /** "run" reports 50 of 200 and waits; "fail" throws; "cancel" waits for quitJob. */
    class BookQueue extends ThreadedQueue<Book> {
        BookQueue() {
            super(2);
        }

        @Override
        public IQueueJob createJob(Book b) {
            // The key prefix picks the behaviour: "fail" throws at once, "cancel" waits and then
            // throws TaskCanceledException, and anything else waits and then ends normally.
            String kind = b.getKey();
            return new IQueueJob() {
                // This JobProgress links the job's reports to the queue and the book. Reporting 50
                // of 200 gives the 25% the tests check.
                final JobProgress<Book> p = new JobProgress<>(BookQueue.this, this, b);

                @Override
                public void processJob() throws Exception {
                    // A failing job throws before reporting anything, so it never counts down
                    // progressed.
                    if (kind.startsWith("fail")) throw new IOException("no space");
                    p.setTask("Converting " + kind);
                    p.setMaximum(200);
                    p.setSelection(50);
                    progressed.countDown();
                    // Waits at most ten seconds. If never released, the job throws, so the test
                    // fails instead of hanging.
                    if (!release.await(10, TimeUnit.SECONDS)) throw new IOException("not released");
                    if (kind.startsWith("cancel")) throw new TaskCanceledException();
                }

                @Override
                public void quitJob() {
                    // Cancelling is expected to call quitJob, which opens release so the waiting
                    // cancel job can go on and throw TaskCanceledException.
                    release.countDown();
                }
            };
        }
    }

    /**
     * Sets the key directly through BookElement.key; createJob reads it back with getKey.
     */
    static Book book(String key) {
        Book b = new Book();
        b.set(BookElement.key, key);
        return b;
    }

    @Test
    void runningJobShowsProgressThenStaysDoneUntilTheNextJobStarts() throws Exception {
        JobProgressManager m = new JobProgressManager();
        BookQueue q = new BookQueue();
        q.addListener(m);

        Book a = book("run-a");
        q.add(a);
        // Waiting here means the job has already set its task and reached 50 of 200 before the
        // status is read.
        assertTrue(progressed.await(10, TimeUnit.SECONDS));
        List<JobStatus> list = m.getJobStatusList();
        assertEquals(1, list.size());
        assertSame(a, list.get(0).book);
        assertEquals(25.0, list.get(0).getPercent(), 0.001);
        JobsStatus st = m.getStatus();
        assertEquals(1, st.jobInProgress);
        // The status text is the task followed by the percentage to two decimals: "Converting
        // run-a" and 25.00%.
        assertEquals("Converting run-a 25.00%", st.text);

        // After release and drain, the finished job stays listed as done at 100%, and the overall
        // status shows no job running and empty text.
        release.countDown();
        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask()));
        JobStatus done = m.getJobStatusList().get(0);
        assertTrue(done.done);
        assertEquals(100.0, done.getPercent(), 0.001);
        assertEquals(0, m.getStatus().jobInProgress);
        assertEquals("", m.getStatus().text);

        // the next job clears the finished one away; a failure stays listed as an error
        Book f = book("fail-b");
        // fail-b throws straight away, so the drain ends without waiting on the already-open
        // latch. Its status must replace the finished run-a entry.
        q.add(f);
        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask()));
        list = m.getJobStatusList();
        assertEquals(1, list.size());
        assertSame(f, list.get(0).book);
        assertTrue(list.get(0).error);
        assertFalse(list.get(0).done);
    }

    @Test
    void canceledJobLeavesTheList() throws Exception {
        JobProgressManager m = new JobProgressManager();
        List<List<JobStatus>> updates = new java.util.concurrent.CopyOnWriteArrayList<>();
        // Records every list sent to listeners. A CopyOnWriteArrayList is used because updates may
        // arrive from the queue's worker thread.
        m.addListener(new JobProgressListener() {
            @Override
            public void updateJobProgress(List<JobStatus> list) {
                updates.add(list);
            }
        });
        BookQueue q = new BookQueue();
        q.addListener(m);

        q.add(book("cancel-c"));
        assertTrue(progressed.await(10, TimeUnit.SECONDS));
        assertEquals(1, m.getJobStatusList().size());

        // The cancel must end the waiting job, and its entry must leave the list rather than stay
        // as an error.
        q.cancelAll("test");
        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask()));
        assertTrue(m.getJobStatusList().isEmpty());
        assertEquals(0, m.getStatus().jobInProgress);
        // The last list sent to listeners must be the empty one.
        assertTrue(updates.get(updates.size() - 1).isEmpty(), "listeners were sent the emptied list");
    }
}
