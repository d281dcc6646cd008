/*
 * Tests the updater of the packaged F2 plug-in as it runs inside an OSGi framework, against an
 * install folder that holds app_1.0.0 while its site also serves app_1.1.0. Each test gets a fresh
 * setup: it builds the site with the create processor, installs 1.0.0 with the in-process update
 * processor, and then boots the framework through F2HostExample. The updater class comes from
 * inside the framework, so the tests reach it only by reflection. They load any parameter types
 * through that class's loader and compare results by enum name. The framework is stopped after
 * each test.
 */
package org.eclipse.update.f2.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.update.f2.BasicUserAgent;
import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.UpdateResult;
import org.eclipse.update.f2.UpdateStrategy;
import org.eclipse.update.f2.example.F2HostExample;
import org.eclipse.update.f2.internal.create.CreateProcessorFactory;
import org.eclipse.update.f2.internal.update.UpdateProcessorFactory;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.osgi.framework.launch.Framework;

/**
 * F2Updater.update in its OSGi host, booted from the packaged plug-in and the served bundles as
 * F2HostExample does, for an install folder one version behind its site.
 */
class F2UpdaterIT {

	/**
	 * JUnit gives each test its own empty folder, so no test sees another's site or install.
	 */
	@TempDir
	File tmp;

	File install;
	Framework framework;
	Class<?> updater;

	@BeforeEach
	void bootOnAFolderOneVersionBehind() throws Exception {
		File root = new File(tmp, "site");
		// the architecture as the platform names it
		String arch = System.getProperty("os.arch").equals("amd64") ? "x86_64" : System.getProperty("os.arch");
		// The version zips go into the linux/<arch> folder under root, the folder that the
		// SiteDirectory, OS and Arch options below point at.
		File site = new File(root, "linux/" + arch);
		// Two versions make the site one ahead once 1.0.0 is installed.
		F2Sites.versionZip(site, "1.0.0");
		F2Sites.versionZip(site, "1.1.0");
		install = new File(tmp, "install");
		install.mkdirs();
		Map<F2Parameter, String> options = new HashMap<F2Parameter, String>();
		options.put(F2Parameter.SiteDirectory, root.getPath());
		options.put(F2Parameter.OS, "linux");
		options.put(F2Parameter.Arch, arch);
		options.put(F2Parameter.Name, "app");
		// The create processor runs over the site before any update reads it.
		CreateProcessorFactory.getProcessor(options).create();
		String url = "file:" + root.getPath();
		options.put(F2Parameter.SiteUrl, url);
		options.put(F2Parameter.InstallDirectory, install.getPath());
		// LimitedVersion stops this update at app_1.0.0, which leaves the folder one version
		// behind the site.
		options.put(F2Parameter.LimitedVersion, "app_1.0.0");
		// The setup update is asserted, so a broken setup fails here and not later inside a test.
		assertEquals(UpdateResult.UpdateSuccessful, UpdateProcessorFactory.getProcessor(new BasicUserAgent(options), options).update(UpdateStrategy.DoUpdate));

		// The bundle folder and the plug-in jar come from the f2.bundles and f2.jar system
		// properties. The running installation is the app_1.0.0 folder, with the same site URL and
		// app name.
		framework = F2HostExample.boot(new File(System.getProperty("f2.bundles")), new File(System.getProperty("f2.jar")), new File(install, "app_1.0.0"), url, "app");
		// This is the updater class as the framework's class loader sees it, not the test's own
		// copy.
		updater = F2HostExample.updater(framework);
	}

	@AfterEach
	void stop() throws Exception {
		F2HostExample.stop(framework);
	}

	private String update() throws Exception {
		// The no-argument update takes its settings from the framework. The result is compared by
		// name because its enum class belongs to the plug-in's loader, not to the test's
		// UpdateResult.
		return ((Enum<?>) updater.getMethod("update").invoke(null)).name();
	}

	private List<String> files() {
		// File.list returns names in no fixed order, so sorting makes the before and after lists
		// comparable.
		List<String> names = new ArrayList<String>(List.of(install.list()));
		names.sort(null);
		return names;
	}

	@Test
	void updateWithFrameworkPropertiesInstallsTheNewestVersion() throws Exception {
		assertEquals("UpdateSuccessful", update());
		assertTrue(new File(install, "app_1.1.0.zip").exists());
		assertTrue(new File(install, "app_1.1.0/version.txt").exists());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Test
	void checkForUpdateChangesNothingAndReportsProgress() throws Exception {
		ClassLoader plugin = updater.getClassLoader();
		// The strategy and monitor types must be loaded through the plug-in's loader, or getMethod
		// below would not match the plug-in's signature.
		Class<?> strategy = plugin.loadClass(UpdateStrategy.class.getName());
		Class<?> monitorType = plugin.loadClass("org.eclipse.core.runtime.IProgressMonitor");
		List<String> calls = new ArrayList<String>();
		int[] worked = { 0 };
		// The dynamic proxy records each monitor call by name and adds up the worked amounts. It
		// answers false to boolean methods such as a cancel check, so the update never sees a
		// cancel, and null to the rest.
		Object monitor = Proxy.newProxyInstance(monitorType.getClassLoader(), new Class<?>[] { monitorType }, (proxy, method, args) -> {
			calls.add(method.getName());
			if (method.getName().equals("worked")) {
				worked[0] += (Integer) args[0];
			}
			return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
		});
		List<String> before = files();

		// CheckForUpdate is called with null options and a null user agent.
		Object result = updater.getMethod("update", strategy, Map.class, plugin.loadClass(IUserAgent.class.getName()), monitorType)
			.invoke(null, Enum.valueOf((Class) strategy, "CheckForUpdate"), null, null, monitor);
		// The site has 1.1.0, so a check on the 1.0.0 folder reports UpdateRequired, and the
		// unchanged file list shows that a check downloads nothing.
		assertEquals("UpdateRequired", ((Enum<?>) result).name());
		assertEquals(before, files());
		assertEquals("beginTask", calls.get(0));
		assertTrue(calls.contains("subTask"), calls::toString);
		// All worked calls together must add up to exactly 1000.
		assertEquals(1000, worked[0]);
	}

	@Test
	void secondUpdateHasNothingToDo() throws Exception {
		// The first update brings the folder to 1.1.0, so the second one finds nothing newer and
		// must not touch any file.
		update();
		List<String> updated = files();
		assertEquals("NothingToDo", update());
		assertEquals(updated, files());
	}
}
