/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

/**
 * One run of a test project.
 */
public class Job {
	public static final int RUNNING = 1;
	public static final int FINISHED = 2;
	public static final int CANCELLED = 3;

	private final TestProjectItem project;
	private final int state;
	private final TestResult result;

	public Job(TestProjectItem project, int state, TestResult result) {
		this.project = project;
		this.state = state;
		this.result = result;
	}

	public TestProjectItem getProject() { return project; }
	public int getState() { return state; }
	public TestResult getResult() { return result; }
}
