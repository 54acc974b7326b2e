/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

/**
 * A job's state changed.
 */
public class JobStateEvent extends TestEvent {
	private final Job job;

	public JobStateEvent(Job job) {
		this.job = job;
	}

	public Job getJob() { return job; }
}
