/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.tee.execution.manager;

import java.io.IOException;

/**
 * Runs test projects and tells its listeners how they go.
 */
public interface TeeManager {
	TestProjectItem createProject(String location) throws IOException;

	void execute(TestProjectItem project);

	void addListener(TestEventListener listener);

	void removeListener(TestEventListener listener);
}
