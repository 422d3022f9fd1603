/*
 * Turns each queued SplitRequest into a SplitAudio job and runs the jobs one at a time on
 * ThreadedQueue.
 */
package org.jallavex.convert;

import org.jallavex.util.queues.IQueueJob;
import org.jallavex.util.queues.ThreadedQueue;

public class SplitQueue extends ThreadedQueue<SplitRequest> {

	public SplitQueue() {
		super(1);// run one at a time
	}

	public IQueueJob createJob(SplitRequest request) {
		return new SplitAudio(request);
	}

	@Override
	public String toString() {
		return "SplitQueue";
	}
}
