/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

/**
 * The outcome of a job: SKIPPED, PASSED, FAILED or ERROR, and the file that details it.
 */
public class TestResult {
	public static final int SKIPPED = 1;
	public static final int PASSED = 2;
	public static final int FAILED = 3;
	public static final int ERROR = 4;

	private final int status;
	private final String location;

	public TestResult(int status, String location) {
		this.status = status;
		this.location = location;
	}

	public int getStatus() { return status; }
	public String getLocation() { return location; }
}
