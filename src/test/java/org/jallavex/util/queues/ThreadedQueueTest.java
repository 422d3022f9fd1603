/*
 * Tests ThreadedQueue and JobQueue through small subclasses whose createJob returns a job for each
 * added item. Worker threads run those jobs, and drain waits until the queue is empty. The tests
 * cover the worker limit and duplicate adds, errors kept per item and sent to listeners, cancelAll
 * and a canceled drain task stopping a running job, and ChapterPlan's queue halting after one
 * failure. Every blocking drain runs under a 20-second preemptive timeout, so a hang fails the
 * test instead of stalling the build.
 */
package org.jallavex.util.queues;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jallavex.progress.NullProgressTask;
import org.jallavex.progress.TaskCanceledException;
import org.jallavex.transcribe.ChapterPlan;
import org.junit.jupiter.api.Test;

/** Worker threads, limits, errors and cancels of ThreadedQueue / JobQueue. */
class ThreadedQueueTest {
    static final Duration LIMIT = Duration.ofSeconds(20);

    /** A job whose work is a lambda. */
    interface Work {
        void run(String item) throws Exception;
    }

    /** Runs the work of each item; counts runs per item. */
    static class TestQueue extends ThreadedQueue<String> {
        final Work work;
        /**
         * Jobs run on several worker threads at once, hence a concurrent map of atomic counters.
         */
        final Map<String, AtomicInteger> runs = new ConcurrentHashMap<>();

        TestQueue(int n, Work work) {
            super(n);
            this.work = work;
        }

        @Override
        public IQueueJob createJob(String item) {
            return () -> {
                // The run is counted before the work, so a job that throws still counts.
                runs.computeIfAbsent(item, k -> new AtomicInteger()).incrementAndGet();
                work.run(item);
            };
        }

        int runs(String item) {
            AtomicInteger n = runs.get(item);
            return n == null ? 0 : n.get();
        }
    }

    @Test
    void runsJobsOnWorkersAtMostConcurrentAtOnceAndDrainWaits() {
        // now is the number of jobs running at this moment and max the highest seen; with two
        // workers and 50 ms jobs the test expects max to reach exactly 2.
        AtomicInteger now = new AtomicInteger(), max = new AtomicInteger();
        Thread test = Thread.currentThread();
        List<Thread> threads = java.util.Collections.synchronizedList(new ArrayList<>());
        TestQueue q = new TestQueue(2, item -> {
            threads.add(Thread.currentThread());
            max.accumulateAndGet(now.incrementAndGet(), Math::max);
            Thread.sleep(50);
            now.decrementAndGet();
        });
        for (int i = 0; i < 6; i++) assertTrue(q.add("item" + i));
        // item5 was just added and is still in the queue, so the duplicate is refused.
        assertFalse(q.add("item5"), "an item already in the queue is not added again");

        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask()));

        assertEquals(0, q.size());
        for (int i = 0; i < 6; i++) assertEquals(1, q.runs("item" + i));
        assertEquals(2, max.get());
        // Jobs run on the queue's own threads, never on the calling thread, drain included.
        assertFalse(threads.contains(test));
    }

    @Test
    void failureIsKeptAsErrorUntilReaddedButCancelIsNot() {
        AtomicInteger badRuns = new AtomicInteger();
        List<String> errorEvents = new ArrayList<>();
        TestQueue q = new TestQueue(1, item -> {
            // Only the first run of "bad" throws, so the retry below succeeds.
            if (item.equals("bad") && badRuns.incrementAndGet() == 1) throw new IOException("broken");
            if (item.equals("stop")) throw new TaskCanceledException();
        });
        q.addListener(new IQueueListener<String>() {
            @Override
            public void jobError(ThreadedQueue<String> queue, IQueueJob job, String item, Throwable th) {
                // The listener is called from a worker thread, so the list is locked.
                synchronized (errorEvents) {
                    errorEvents.add(item);
                }
            }
        });
        q.add("bad");
        q.add("stop");
        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask()));

        assertInstanceOf(IOException.class, q.hasError("bad"));
        assertEquals(List.of("bad"), new ArrayList<>(q.getErrors()));
        assertNull(q.hasError("stop"));
        // The listener hears of both failures, but only the IOException is kept as an error; the
        // TaskCanceledException leaves none.
        assertEquals(List.of("bad", "stop"), errorEvents);

        // adding the item again clears its error, and this time it works
        assertTrue(q.add("bad"));
        assertNull(q.hasError("bad"));
        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask()));
        assertNull(q.hasError("bad"));
        // Two runs: the failed one and the retry.
        assertEquals(2, q.runs("bad"));
    }

    @Test
    void cancelAllDropsWaitingItemsAndQuitsRunningJob() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch quitCalled = new CountDownLatch(1);
        ThreadedQueue<String> q = new ThreadedQueue<String>(1) {
            @Override
            public IQueueJob createJob(String item) {
                return new IQueueJob() {
                    @Override
                    public void processJob() throws Exception {
                        if (!item.equals("a")) throw new AssertionError("only a may run");
                        started.countDown();
                        // Waits up to 10 s for cancelAll to call quitJob, then ends the way a
                        // canceled job does.
                        if (!quitCalled.await(10, TimeUnit.SECONDS)) throw new IOException("never quit");
                        throw new TaskCanceledException();
                    }

                    @Override
                    public void quitJob() {
                        quitCalled.countDown();
                    }
                };
            }
        };
        q.add("a");
        q.add("b");
        q.add("c");
        // With one worker, b and c wait while a runs.
        assertTrue(started.await(10, TimeUnit.SECONDS));
        assertTrue(q.inJob("a"));
        assertTrue(q.isQueued("b"));

        // cancelAll empties the waiting items and calls quitJob on the running job; drain then
        // waits for a to end.
        q.cancelAll("test");
        assertEquals(0, q.queueSize());
        assertFalse(q.contains("b"));
        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask()));
        assertEquals(0, q.size());
        // a ended with a TaskCanceledException, which is not kept as an error.
        assertTrue(q.getErrors().isEmpty());
    }

    @Test
    void canceledDrainTaskCancelsJobsThroughTheirProgress() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        ThreadedQueue<String> q = new ThreadedQueue<String>(1) {
            @Override
            public IQueueJob createJob(String item) {
                // JobProgress needs the job itself, which the lambda cannot refer to, so a
                // one-cell array holds it and is filled before the job can run.
                IQueueJob[] self = new IQueueJob[1];
                ThreadedQueue<String> queue = this;
                self[0] = () -> {
                    JobProgress<String> p = new JobProgress<>(queue, self[0], item);
                    started.countDown();
                    while (true) {
                        // The loop ends only when throwCanceled throws, which the canceled drain
                        // task below must bring about.
                        p.throwCanceled();
                        Thread.sleep(10);
                    }
                };
                return self[0];
            }
        };
        q.add("endless");
        assertTrue(started.await(10, TimeUnit.SECONDS));
        // The drain task reports canceled from the start, yet drain must return within the limit
        // with the queue empty.
        assertTimeoutPreemptively(LIMIT, () -> q.drain(new NullProgressTask() {
            @Override
            public boolean wasCanceled() {
                return true;
            }
        }));
        assertEquals(0, q.size());
        // As with cancelAll, a cancel leaves no error.
        assertNull(q.hasError("endless"));
    }

    /** ChapterPlan.run: chapter jobs start at drain, and one real failure stops the rest. */
    @Test
    void failedChapterStopsTheRemainingJobs() {
        List<String> ran = java.util.Collections.synchronizedList(new ArrayList<>());
        List<IQueueJob> jobs = new ArrayList<>();
        for (String name : List.of("one", "two", "three")) {
            jobs.add(new IQueueJob() {
                @Override
                public void processJob() throws Exception {
                    ran.add(name);
                    if (name.equals("one")) throw new IOException("chapter failed");
                }
            });
        }
        // One worker; ChapterPlan.queue holds the jobs until run drains them.
        JobQueue<IQueueJob> q = ChapterPlan.queue(1, jobs);
        assertEquals(0, q.size(), "nothing starts before drain");

        assertTimeoutPreemptively(LIMIT, () -> ChapterPlan.run(q, () -> false));

        // With one worker the jobs run in order, and the IOException from "one" quits the queue,
        // so "two" and "three" never run.
        assertEquals(List.of("one"), ran);
        assertTrue(q.wasQuit());
        assertEquals(0, q.size());
    }
}
