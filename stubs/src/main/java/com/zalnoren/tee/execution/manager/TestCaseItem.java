/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

/**
 * A test case file of a project, with an optional file of configuration of its own.
 */
public class TestCaseItem {
	private final String location;
	private final String externalConfig;

	public TestCaseItem(String location, String externalConfig) {
		this.location = location;
		this.externalConfig = externalConfig;
	}

	public String getLocation() { return location; }
	public String getExternalConfig() { return externalConfig; }
}
