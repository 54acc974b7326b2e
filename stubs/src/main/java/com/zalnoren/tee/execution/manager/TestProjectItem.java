/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

import java.util.HashMap;
import java.util.Map;

/**
 * A test project: its file, its test cases and the configuration it runs with.
 */
public class TestProjectItem {
	private final String location;
	private final TestCaseItem[] testCases;
	private Map configuration = new HashMap();

	public TestProjectItem(String location, TestCaseItem[] testCases) {
		this.location = location;
		this.testCases = testCases;
	}

	public String getLocation() { return location; }
	public TestCaseItem[] getTestCases() { return testCases; }
	public Map getConfiguration() { return configuration; }
	public void setConfiguration(Map configuration) { this.configuration = configuration; }
}
