/*
 * Starts one embedded Felix framework for the whole class and installs and starts every bundle in
 * the run folder's bundle directory. Each test then uses a remote admin or delegate through a
 * service found by class name and methods invoked by reflection. Standard output is copied into
 * the shared printed buffer. Several tests take a mark of its size before an action and then poll
 * the text written since that mark for expected lines. All tests share the framework and its
 * state, so each removes what it adds and restarts any bundle it stops.
 */
package com.zalnoren.tools.iagent.ext.rpc.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Dictionary;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.apache.felix.framework.FrameworkFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.framework.launch.Framework;

/**
 * Runs the bundles of the run folder (target/run/bundle) in an embedded Felix and calls the remote
 * admins that the Activator registers, by reflection, as the remote agent or the Gogo shell does.
 */
class RemoteAdminsTest {
	private static final String SERVER_ADMIN = "com.zalnoren.tools.iagent.ext.remoteconfig.rpc.RemoteServerAdmin";
	private static final String APP_ADMIN = "com.zalnoren.tools.iagent.ext.rpc.RemoteMPRMAppAdmin";
	private static final String TEE_ADMIN = "com.zalnoren.tools.iagent.ext.rpc.RemoteTEEAdmin";
	private static final String VM_ADMIN = "com.zalnoren.tools.iagent.ext.rpc.RemoteVMAdmin";
	private static final String SW_ADMIN = "com.zalnoren.tools.iagent.ext.rpc.RemoteSoftwareAdmin";
	private static final String EVENT_ADMIN = "com.zalnoren.tools.iagent.ext.rpc.RemoteEventAdmin";
	private static final String CONFIG_ADMIN = "com.zalnoren.mbs.services.iagent.rpc.RemoteConfigAdmin";
	private static final String BUNDLE_DELEGATE = "com.zalnoren.tools.iagent.rpc.spi.BundleManagerDelegate";
	private static final String DP_DELEGATE = "com.zalnoren.tools.iagent.rpc.spi.DeploymentManagerDelegate";
	private static final String BUNDLE_TYPE = "application/vnd.osgi.bundle";

	/**
	 * Receives everything written to System.out after setup, from test and framework threads
	 * alike, so reads and writes synchronize on it. Its size serves as the mark for since and
	 * awaitLine.
	 */
	private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
	private static Framework framework;
	private static BundleContext context;

	@BeforeAll
	static void startFramework() throws Exception {
		final PrintStream console = System.out;
		// The replacement stream passes each byte to the original console and also appends it to
		// printed. Autoflush is on so printed lines reach the console promptly.
		System.setOut(new PrintStream(new OutputStream() {
			public void write(int b) {
				console.write(b);
				synchronized (printed) {
					printed.write(b);
				}
			}
		}, true));
		// Set before any bundle starts, so the server admin reads the device id that
		// deviceIdComesFromTheSystemProperty expects.
		System.setProperty("syncml.dm.device.devid", "device-42");
		// The run.dir system property must be set. The framework cache goes beside that folder, in
		// test-cache.
		File run = new File(System.getProperty("run.dir"));
		Map<String, String> config = new HashMap<>();
		config.put("org.osgi.framework.storage", new File(run.getParentFile(), "test-cache").getPath());
		// onFirstInit clears the cache when the framework first initializes, so bundles from an
		// earlier run are not reloaded.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		config.put("org.osgi.framework.system.packages.extra", "sun.misc,sun.nio.ch");
		// Port 0 lets the HTTP service take any free port.
		config.put("org.osgi.service.http.port", "0");
		framework = new FrameworkFactory().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		List<Bundle> bundles = new ArrayList<>();
		for (File jar : new File(run, "bundle").listFiles()) {
			if (!jar.getName().contains("gogo.shell")) {
				bundles.add(context.installBundle(jar.toURI().toString()));
			}
		}
		// All bundles are installed before any is started, so each start can resolve against every
		// installed bundle whatever the file order.
		for (Bundle b : bundles) {
			b.start();
		}
	}

	@AfterAll
	static void stopFramework() throws Exception {
		framework.stop();
		// Waits at most 10 seconds for the stop to finish.
		framework.waitForStop(10000);
	}

	@Test
	void startBindsEveryAdminAndStopUnregistersThem() throws Exception {
		// Nine services in all. The six in fromHost must disappear when the host stubs bundle
		// stops, while VM_ADMIN stays; stopping the tested bundle itself must remove all nine.
		String[] all = {SERVER_ADMIN, APP_ADMIN, TEE_ADMIN, VM_ADMIN, SW_ADMIN, EVENT_ADMIN, CONFIG_ADMIN, BUNDLE_DELEGATE, DP_DELEGATE};
		String[] fromHost = {SERVER_ADMIN, APP_ADMIN, TEE_ADMIN, SW_ADMIN, BUNDLE_DELEGATE, DP_DELEGATE};
		awaitServices(all);
		Bundle host = bundle("com.zalnoren.host.stubs");
		host.stop();
		for (String name : fromHost) {
			assertNull(ref(name), name);
		}
		assertNotNull(ref(VM_ADMIN));
		// Each restart is followed by awaitServices, because the services come back asynchronously
		// and later tests need them.
		host.start();
		awaitServices(all);

		Bundle product = bundle("com.zalnoren.tools.iagent.ext.rpc");
		product.stop();
		for (String name : all) {
			assertNull(ref(name), name);
		}
		product.start();
		awaitServices(all);
	}

	@Test
	void dmServersAreAddedUpdatedAndRemovedWithEvents() throws Exception {
		Object admin = service(SERVER_ADMIN);
		// The mark is taken before addServer, so the event printed by another thread is found even
		// if it arrives before polling starts.
		int mark = printed.size();
		Object id = call(admin, "addServer", server("srv-jobs", "Jobs"));
		// The comma after the id stops an id that is a prefix of a longer one from matching the
		// line.
		awaitLine(mark, "remote_server_event", "server.id=" + id + ",", "type=1");
		assertEquals("Jobs", ((Dictionary) call(admin, "getServer", id)).get("server.name"));
		// The two-argument form is called with the server.id given to addServer rather than the
		// key that addServer returned.
		assertEquals("Jobs", ((Dictionary) call(admin, "getServer", "srv-jobs", true)).get("server.name"));
		assertTrue(Arrays.stream((Dictionary[]) call(admin, "listServers")).anyMatch(d -> id.equals(d.get("$key"))));

		Hashtable<String, Object> update = server("srv-jobs", "Renamed");
		// An update must carry the key returned by addServer under $key.
		update.put("$key", id);
		assertEquals(Boolean.TRUE, call(admin, "updateServer", update));
		awaitLine(mark, "remote_server_event", "server.id=" + id + ",", "type=2");
		assertEquals("Renamed", ((Dictionary) call(admin, "getServer", id)).get("server.name"));

		assertEquals(Boolean.TRUE, call(admin, "removeServer", id));
		awaitLine(mark, "remote_server_event", "server.id=" + id + ",", "type=4");
		assertNull(call(admin, "getServer", id));
	}

	@Test
	void dmServerErrors() throws Exception {
		Object admin = service(SERVER_ADMIN);
		// An unknown server gives -30001 and a duplicate server.id gives -30003. An update for an
		// unknown key returns FALSE rather than an Error.
		assertError(call(admin, "removeServer", "no-such-server"), -30001);
		assertError(call(admin, "connect", "no-such-server"), -30001);
		Hashtable<String, Object> unknown = server("srv-unknown", "Unknown");
		unknown.put("$key", "no-such-server");
		assertEquals(Boolean.FALSE, call(admin, "updateServer", unknown));
		Object id = call(admin, "addServer", server("srv-twice", "Twice"));
		assertError(call(admin, "addServer", server("srv-twice", "Again")), -30003);
		// Removes the server so that no state is left for other tests.
		call(admin, "removeServer", id);
	}

	@Test
	void dmConnectionConnectsAndDisconnectsWithEvents() throws Exception {
		Object admin = service(SERVER_ADMIN);
		Object id = call(admin, "addServer", server("srv-conn", "Conn"));
		int mark = printed.size();
		assertEquals(Boolean.TRUE, call(admin, "connect", id));
		awaitLine(mark, "remote_server_event", "server.id=" + id + ",", "type=8");
		assertEquals(id, call(admin, "getCurrentConnectionServer"));

		assertEquals(Boolean.TRUE, call(admin, "disconnect", id));
		awaitLine(mark, "remote_server_event", "server.id=" + id + ",", "type=16");
		assertNull(call(admin, "getCurrentConnectionServer"));
		// A second disconnect of the same server gives -30001, the same code as an unknown server.
		assertError(call(admin, "disconnect", id), -30001);
		call(admin, "removeServer", id);
	}

	@Test
	void deviceIdComesFromTheSystemProperty() throws Exception {
		assertEquals("device-42", call(service(SERVER_ADMIN), "getDeviceId"));
	}

	@Test
	void applicationsAreInstalledListedNamedAndUninstalled() throws Exception {
		Object admin = service(APP_ADMIN);
		Object id = call(admin, "install", new ByteArrayInputStream(jar(manifest("Application-Name", "Demo App"))), Boolean.TRUE);
		assertTrue(Arrays.asList((String[]) call(admin, "getInstalledApplications")).contains(id));
		assertEquals("Demo App", call(admin, "getName", id));
		assertNull(call(admin, "uninstall", id));
		// After uninstall the id is unknown, which gives -10002.
		assertError(call(admin, "getName", id), -10002);
	}

	@Test
	void applicationErrors() throws Exception {
		Object admin = service(APP_ADMIN);
		// A JAR without Application-Name is refused with -10001.
		assertError(call(admin, "install", new ByteArrayInputStream(jar(manifest("Other", "x"))), Boolean.FALSE), -10001);
		assertError(call(admin, "uninstall", "no-such-app"), -10002);
	}

	@Test
	void teeRunsTheSentProjectReportsTheResultAndCleansUp() throws Exception {
		Object admin = service(TEE_ADMIN);
		String[] sent = sendProject(admin);
		String testCase = sent[0], project = sent[1];
		int mark = printed.size();
		// The test case expects mode=fast, so this run passes. execute returns null at once, and
		// the result arrives later as a printed event. Afterwards both sent files must be gone.
		assertNull(call(admin, "execute", project, new Hashtable<>(Map.of("mode", "fast"))));
		awaitLine(mark, "remote_tee_event", "test.result=PASSED");
		assertFalse(new File(project).exists());
		assertFalse(new File(testCase).exists());
	}

	@Test
	void teeReportsAFailedCaseAndAnUnreadableProject() throws Exception {
		Object admin = service(TEE_ADMIN);
		String project = sendProject(admin)[1];
		int mark = printed.size();
		// mode slow does not match the test case's expected mode=fast, so the run reports FAILED.
		// Calling execute again on the same project path then returns -20001.
		call(admin, "execute", project, new Hashtable<>(Map.of("mode", "slow")));
		awaitLine(mark, "remote_tee_event", "test.result=FAILED");
		assertError(call(admin, "execute", project, new Hashtable<>()), -20001);
	}

	@Test
	void vmAdminListsReadsWritesAndEnablesAddons() throws Exception {
		// The VM admin works in the process's working directory, so the files are written there.
		File dir = new File("").getAbsoluteFile();
		Files.writeString(new File(dir, "default.prs").toPath(), "base");
		Files.writeString(new File(dir, "addon-a.jar").toPath(), "a");
		File script = new File(dir, "server.sh");
		Files.writeString(script.toPath(), "#!/bin/sh\njava -jar felix.jar\n");
		Object admin = service(VM_ADMIN);
		List<?> names = (List<?>) call(admin, "listConfigurables", (Object) null);
		assertTrue(names.containsAll(List.of("default.prs", "addon-a.jar")), names.toString());
		try (InputStream in = (InputStream) call(admin, "readConfigurable", "default.prs", null)) {
			assertEquals("base", new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		assertNull(call(admin, "writeConfigurable", "addon-b.cfg", text("b"), null));
		assertEquals("b", Files.readString(new File(dir, "addon-b.cfg").toPath()));

		assertNull(call(admin, "setAddonEnabled", "addon-a.jar", true, null));
		assertNull(call(admin, "setAddonEnabled", "addon-b.cfg", true, null));
		// Enabling adds each name to an EXT_FILES line, followed by its export, placed right after
		// the shebang line. Names appear in the order they were enabled.
		assertEquals(List.of("#!/bin/sh", "EXT_FILES=\"addon-a.jar addon-b.cfg\"", "export EXT_FILES", "java -jar felix.jar"),
				Files.readAllLines(script.toPath()));
		assertEquals(Boolean.TRUE, call(admin, "isAddonEnabled", "addon-a.jar", null));
		// Disabling addon-a.jar removes only that name; addon-b.cfg stays enabled.
		assertNull(call(admin, "setAddonEnabled", "addon-a.jar", false, null));
		assertEquals(Boolean.FALSE, call(admin, "isAddonEnabled", "addon-a.jar", null));
		assertEquals(Boolean.TRUE, call(admin, "isAddonEnabled", "addon-b.cfg", null));
	}

	@Test
	void vmAdminRefusesOtherFilesAndReportsUnreadableOnes() throws Exception {
		Object admin = service(VM_ADMIN);
		// Each of these is refused with -1: names that reach outside the directory, a missing
		// file, and an addon name containing a space and a semicolon.
		assertError(call(admin, "readConfigurable", "../pom.xml", null), -1);
		assertError(call(admin, "readConfigurable", "addon/../../pom.xml", null), -1);
		assertError(call(admin, "readConfigurable", "addon-missing", null), -1);
		assertError(call(admin, "setAddonEnabled", "addon x;rm", true, null), -1);
	}

	@Test
	void remoteSoftwareAdminDelegatesToTheSoftwareAdmin() throws Exception {
		Object admin = service(SW_ADMIN);
		assertTrue(Arrays.asList((String[]) call(admin, "getSupportedTypes")).contains(BUNDLE_TYPE));
		// A bundle's component id is its bundle id as a string, taken here from the installed
		// bundle.
		call(admin, "installComponent", BUNDLE_TYPE, new ByteArrayInputStream(bundleJar("test.sw", "1.2.3")), new Hashtable<>());
		String id = String.valueOf(bundle("test.sw").getBundleId());
		assertTrue(Arrays.asList((String[]) call(admin, "getComponentIDs", BUNDLE_TYPE)).contains(id));
		assertEquals("1.2.3", call(admin, "getComponentVersion", BUNDLE_TYPE, id));
		// An installed bundle does not count as enabled until activateComponent has run.
		assertEquals(Boolean.FALSE, call(admin, "isComponentEnabled", BUNDLE_TYPE, id));
		assertNull(call(admin, "activateComponent", BUNDLE_TYPE, id, null));
		assertEquals(Boolean.TRUE, call(admin, "isComponentEnabled", BUNDLE_TYPE, id));
		assertNull(call(admin, "uninstallComponent", BUNDLE_TYPE, id, null));
		assertNull(bundle("test.sw"));
		// After uninstall, and for an unsupported type, the software admin fails, and the failure
		// arrives as an Error with code -6000.
		assertError(call(admin, "getComponentName", BUNDLE_TYPE, id), -6000);
		assertError(call(admin, "getComponentIDs", "text/plain"), -6000);
	}

	@Test
	void bundleDelegateInstallsUpdatesAndUninstalls() throws Exception {
		Object delegate = service(BUNDLE_DELEGATE);
		// install returns the Bundle itself and keeps the location string it was given.
		Bundle b = (Bundle) call(delegate, "install", "remote:demo bundle", new ByteArrayInputStream(bundleJar("test.delegate", "1.0.0")));
		assertEquals("remote:demo bundle", b.getLocation());
		assertNull(call(delegate, "update", b, new ByteArrayInputStream(bundleJar("test.delegate", "2.0.0"))));
		assertEquals("2.0.0", b.getVersion().toString());
		assertNull(call(delegate, "uninstall", b));
		assertEquals(Bundle.UNINSTALLED, b.getState());
		// Uninstalling a bundle that is already uninstalled gives -10000.
		assertError(call(delegate, "uninstall", b), -10000);
	}

	@Test
	void deploymentDelegateInstallsAndUninstallsPackages() throws Exception {
		Object delegate = service(DP_DELEGATE);
		// Builds a deployment package manifest. The main section gives the package name and
		// version, and a named section for the contained bundle gives its symbolic name and
		// version. The JAR then holds that bundle under the same entry name.
		Manifest mf = manifest("DeploymentPackage-SymbolicName", "test.dp");
		mf.getMainAttributes().putValue("DeploymentPackage-Version", "1.0.0");
		Attributes entry = new Attributes();
		entry.putValue("Bundle-SymbolicName", "test.dpbundle");
		entry.putValue("Bundle-Version", "1.0.0");
		mf.getEntries().put("dpbundle.jar", entry);
		Object dp = call(delegate, "installDeploymentPackage", new ByteArrayInputStream(jar(mf, "dpbundle.jar", bundleJar("test.dpbundle", "1.0.0"))));
		assertEquals("test.dp", call(dp, "getName"));
		assertTrue(deploymentPackageNames().contains("test.dp"));
		assertNotNull(bundle("test.dpbundle"));
		// Returns TRUE, after which both the package and its bundle must be gone.
		assertEquals(Boolean.TRUE, call(delegate, "uninstallDeploymentPackage", dp, false));
		assertFalse(deploymentPackageNames().contains("test.dp"));
		assertNull(bundle("test.dpbundle"));
	}

	@Test
	void deploymentDelegateFollowsTheSoftwareTypeEvents() throws Exception {
		awaitServices(DP_DELEGATE);
		// Stopping the deployment admin bundle must remove only the deployment delegate; the
		// bundle delegate stays.
		Bundle da = bundle("org.apache.felix.deploymentadmin");
		da.stop();
		await(() -> ref(DP_DELEGATE) == null, "delegate gone");
		assertNotNull(ref(BUNDLE_DELEGATE));
		da.start();
		awaitServices(DP_DELEGATE);
	}

	@Test
	void remoteConfigAdminReturnsTheMatchingProperties() throws Exception {
		Object cm = service("org.osgi.service.cm.ConfigurationAdmin");
		// Creates or updates the configuration test.remote.pid through ConfigurationAdmin, so the
		// query below has a match.
		call(call(cm, "getConfiguration", "test.remote.pid", null), "update", new Hashtable<>(Map.of("color", "blue")));
		Object admin = service(CONFIG_ADMIN);
		assertEquals("blue", ((Dictionary) call(admin, "getConfigurationProperties", "(service.pid=test.remote.pid)")).get("color"));
		// When no configuration matches, the result is null, not an empty dictionary.
		assertNull(call(admin, "getConfigurationProperties", "(service.pid=no.such.pid)"));
		Exception bad = assertThrows(Exception.class, () -> call(admin, "getConfigurationProperties", "(service.pid="));
		// The class is compared by name because the exception class comes from a framework
		// bundle's loader, not necessarily the test's own copy.
		assertEquals("org.osgi.framework.InvalidSyntaxException", bad.getClass().getName());
	}

	@Test
	void remoteEventAdminForwardsEventsOfRegisteredTopics() throws Exception {
		Object admin = service(EVENT_ADMIN);
		Object eventAdmin = service("org.osgi.service.event.EventAdmin");
		// The Event is built from the class that the event admin bundle sees, so the isInstance
		// check in call matches sendEvent's parameter type.
		Class<?> eventClass = bundle("org.apache.felix.eventadmin").loadClass("org.osgi.service.event.Event");
		Object event = eventClass.getConstructor(String.class, Map.class).newInstance("test/remote/ping", Map.of("n", "7"));
		// The handler topic is a pattern. The printed line must show the pattern, the event's real
		// topic under topic.key, and the property n=7.
		call(admin, "registerEventHandler", "test/remote/*");
		int mark = printed.size();
		call(eventAdmin, "sendEvent", event);
		awaitLine(mark, "EventSynchronizer: test/remote/* ", "topic.key=test/remote/ping", "n=7");

		call(admin, "unregisterEventHandler", "test/remote/*");
		mark = printed.size();
		call(eventAdmin, "sendEvent", event);
		// sendEvent delivers synchronously, so the check runs right after it without polling.
		assertFalse(since(mark).contains("test/remote/ping"));
	}

	@Test
	void webAdminCapabilityFollowsTheWebConsole() throws Exception {
		Bundle console = bundle("org.apache.felix.webconsole");
		int mark = printed.size();
		console.stop();
		// The web admin capability follows the web console bundle: false when it stops, true when
		// it starts.
		awaitLine(mark, "RemoteCapabilitiesManager: remote.web.admin.support=false");
		mark = printed.size();
		console.start();
		awaitLine(mark, "RemoteCapabilitiesManager: remote.web.admin.support=true");
	}

	@Test
	void capabilitiesAreForwardedAgainToAReboundManager() throws Exception {
		awaitServices(CONFIG_ADMIN);
		Bundle host = bundle("com.zalnoren.host.stubs");
		// The interface is loaded from the host stubs bundle, so the proxy implements the same
		// type that the product bundle binds to.
		Class<?> type = host.loadClass("com.zalnoren.tools.iagent.rpc.RemoteCapabilitiesManager");
		List<String> got = Collections.synchronizedList(new ArrayList<>());
		// The proxy records each setCapability call as name=value and returns null from every
		// method.
		Object manager = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (p, m, args) -> {
			if (m.getName().equals("setCapability")) {
				got.add(args[0] + "=" + args[1]);
			}
			return null;
		});
		ServiceRegistration<?> reg = context.registerService(type.getName(), manager, null);
		try {
			// Nothing is recorded while the host's own manager is still bound.
			assertTrue(got.isEmpty());
			host.stop();
			// Once the host is stopped, the proxy is the remaining manager. The remembered
			// capabilities must be sent to it again, config and web admin among them.
			assertTrue(got.contains("remote.config.admin.support=true"), got.toString());
			assertTrue(got.contains("remote.web.admin.support=true"), got.toString());
		} finally {
			// Unregistering the proxy and restarting the host restore the shared framework even
			// when an assertion fails.
			reg.unregister();
			host.start();
		}
	}

	/** Sends a test case that expects mode=fast, then a project of it; returns both paths. */
	private static String[] sendProject(Object teeAdmin) throws Exception {
		String testCase = (String) call(teeAdmin, "sendFile", text("mode=fast\n"), "properties");
		// The project names the test case by its file name only, not its full path.
		String project = (String) call(teeAdmin, "sendFile", text("testcase.1=" + new File(testCase).getName() + "\n"), "tpr");
		return new String[] {testCase, project};
	}

	private static Hashtable<String, Object> server(String serverId, String name) {
		// Builds a complete server dictionary. Passing the same server.id to addServer twice makes
		// the second call fail.
		Hashtable<String, Object> d = new Hashtable<>();
		d.put("server.id", serverId);
		d.put("server.name", name);
		d.put("server.targetURI", "http://localhost:0/dm");
		d.put("server.username", "user");
		d.put("server.password", "secret");
		d.put("server.serverPass", "server-secret");
		d.put("server.authType", "BASIC");
		return d;
	}

	private static List<String> deploymentPackageNames() throws Exception {
		List<String> names = new ArrayList<>();
		for (Object dp : (Object[]) call(service("org.osgi.service.deploymentadmin.DeploymentAdmin"), "listDeploymentPackages")) {
			names.add((String) call(dp, "getName"));
		}
		return names;
	}

	private static Manifest manifest(String name, String value) {
		Manifest mf = new Manifest();
		mf.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		mf.getMainAttributes().putValue(name, value);
		return mf;
	}

	private static byte[] bundleJar(String symbolicName, String version) throws Exception {
		Manifest mf = manifest("Bundle-SymbolicName", symbolicName);
		mf.getMainAttributes().putValue("Bundle-ManifestVersion", "2");
		mf.getMainAttributes().putValue("Bundle-Version", version);
		return jar(mf);
	}

	/** A JAR of the manifest and the given entries, named and content in turn. */
	private static byte[] jar(Manifest mf, Object... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (JarOutputStream out = new JarOutputStream(bytes, mf)) {
			// The entries alternate between a String entry name and its byte[] content, so their
			// count must be even.
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new JarEntry((String) entries[i]));
				out.write((byte[]) entries[i + 1]);
			}
		}
		return bytes.toByteArray();
	}

	private static InputStream text(String s) {
		return new ByteArrayInputStream(s.getBytes(StandardCharsets.UTF_8));
	}

	private static Bundle bundle(String symbolicName) {
		for (Bundle b : context.getBundles()) {
			if (symbolicName.equals(b.getSymbolicName())) {
				return b;
			}
		}
		return null;
	}

	private static Object service(String name) throws Exception {
		awaitServices(name);
		// Waits until the service is registered, then gets it through the test's context.
		return context.getService(ref(name));
	}

	/** Any registered service of that class: the test's own class path has other copies of the API classes. */
	private static ServiceReference<?> ref(String name) {
		try {
			ServiceReference<?>[] refs = context.getAllServiceReferences(name, null);
			return refs == null ? null : refs[0];
		} catch (org.osgi.framework.InvalidSyntaxException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Calls the public method of that name whose parameters take the arguments. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// Invokes the first public method, declared on the object's class or a supertype, whose
		// name, argument count and argument types all fit. Overloads such as the two
		// updateComponent forms are told apart by argument type.
		for (Method m : target.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length && accepts(m.getParameterTypes(), args)) {
				// Needed because the object's class may not be public, which blocks invoking even
				// its public methods by reflection.
				m.setAccessible(true);
				try {
					return m.invoke(target, args);
				} catch (InvocationTargetException e) {
					// Rethrows the method's own exception, so a test sees, for example,
					// InvalidSyntaxException rather than the reflection wrapper.
					throw (Exception) e.getCause();
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			// Primitive parameter types are swapped for their wrapper types, so a Boolean argument
			// matches a boolean parameter, as in setAddonEnabled with true.
			Class<?> type = types[i].isPrimitive() ? MethodType.methodType(types[i]).wrap().returnType() : types[i];
			// A null argument is accepted for any parameter type.
			if (args[i] != null && !type.isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static void assertError(Object result, int code) throws Exception {
		assertNotNull(result);
		assertEquals("com.zalnoren.tools.iagent.Error", result.getClass().getName(), String.valueOf(result));
		// getCode is read by reflection because the Error class belongs to a bundle's class
		// loader.
		assertEquals(code, call(result, "getCode"));
	}

	private static String since(int mark) {
		synchronized (printed) {
			// Decodes only the bytes written since the mark, as UTF-8.
			return new String(printed.toByteArray(), mark, printed.size() - mark, StandardCharsets.UTF_8);
		}
	}

	/** Waits for a printed line, since the mark, that holds each of the parts. */
	private static void awaitLine(int mark, String... parts) throws Exception {
		// All parts must appear on a single line; parts spread over different lines do not count.
		await(() -> since(mark).lines().anyMatch(l -> Arrays.stream(parts).allMatch(l::contains)), String.join(" & ", parts));
	}

	private static void awaitServices(String... names) throws Exception {
		await(() -> Arrays.stream(names).allMatch(n -> ref(n) != null), String.join(", ", names));
	}

	private static void await(java.util.function.BooleanSupplier condition, String what) throws Exception {
		// Polls up to 100 times at 50 ms, about five seconds in all, then checks once more and
		// fails with the description.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean(), "timed out waiting for " + what);
	}
}
