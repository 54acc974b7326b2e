/* Stand-in for the host platform: written from what the project calls, not the real product. */
package com.zalnoren.host.stubs;

import com.zalnoren.tee.execution.manager.Job;
import com.zalnoren.tee.execution.manager.JobStateEvent;
import com.zalnoren.tee.execution.manager.TeeManager;
import com.zalnoren.tee.execution.manager.TestCaseItem;
import com.zalnoren.tee.execution.manager.TestEventListener;
import com.zalnoren.tee.execution.manager.TestProjectItem;
import com.zalnoren.tee.execution.manager.TestResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Test execution. A project file is a properties file naming its test cases as testcase.N (and
 * testcase.N.config for a case's own configuration file). A test case file is a properties file
 * of expected configuration values: it passes when the configuration the project runs with, over
 * the case's own, holds each of them. The results go to the project file's name plus ".result".
 */
final class HostTeeManager implements TeeManager {
	private final List listeners = new CopyOnWriteArrayList();

	public TestProjectItem createProject(String location) throws IOException {
		Properties project = load(location);
		File dir = new File(location).getAbsoluteFile().getParentFile();
		List cases = new ArrayList();
		for (int n = 1; project.getProperty("testcase." + n) != null; n++) {
			String config = project.getProperty("testcase." + n + ".config");
			cases.add(new TestCaseItem(new File(dir, project.getProperty("testcase." + n)).getPath(),
					config == null ? null : new File(dir, config).getPath()));
		}
		return new TestProjectItem(location, (TestCaseItem[]) cases.toArray(new TestCaseItem[0]));
	}

	/** Runs the cases in turn, telling the listeners after each and when the job finished. */
	public void execute(TestProjectItem project) {
		File resultFile = new File(project.getLocation() + ".result");
		int status = TestResult.SKIPPED;
		try (Writer out = new FileWriter(resultFile)) {
			TestCaseItem[] cases = project.getTestCases();
			for (int i = 0; i < cases.length; i++) {
				int caseStatus = run(cases[i], project.getConfiguration());
				status = Math.max(status, caseStatus);
				out.write(cases[i].getLocation() + ": " + caseStatus + "\n");
				fire(new Job(project, Job.RUNNING, new TestResult(status, null)));
			}
		} catch (IOException e) {
			status = TestResult.ERROR;
		}
		fire(new Job(project, Job.FINISHED, new TestResult(status, resultFile.getPath())));
	}

	public void addListener(TestEventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(TestEventListener listener) {
		listeners.remove(listener);
	}

	private static int run(TestCaseItem testCase, Map configuration) {
		try {
			Properties expected = load(testCase.getLocation());
			if (expected.isEmpty()) {
				return TestResult.SKIPPED;
			}
			Map actual = new HashMap();
			if (testCase.getExternalConfig() != null) {
				actual.putAll(load(testCase.getExternalConfig()));
			}
			actual.putAll(configuration);
			for (Map.Entry e : expected.entrySet()) {
				if (!e.getValue().equals(String.valueOf(actual.get(e.getKey())))) {
					return TestResult.FAILED;
				}
			}
			return TestResult.PASSED;
		} catch (IOException e) {
			return TestResult.ERROR;
		}
	}

	private void fire(Job job) {
		for (Object l : listeners) {
			((TestEventListener) l).handleEvent(new JobStateEvent(job));
		}
	}

	private static Properties load(String location) throws IOException {
		Properties props = new Properties();
		try (InputStream in = new FileInputStream(location)) {
			props.load(in);
		}
		return props;
	}
}
