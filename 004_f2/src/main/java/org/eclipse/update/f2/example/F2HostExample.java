package org.eclipse.update.f2.example;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.eclipse.update.f2.F2Updater;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * This example does the host's part, which in a real application its launcher does: it boots
 * the OSGi framework from the served bundles with the f2 plug-in installed and started, the
 * running application's version folder as install area and the f2 settings as framework
 * properties, then calls F2Updater.update() through the plug-in and prints the result.
 * <p>
 * Arguments: (bundles folder) (f2 jar) (install folder)/(app)_(version) (site url) (app name)
 */
public final class F2HostExample {

	private F2HostExample() {
		// prevent instancing
	}

	public static void main(String[] args) throws Exception {
		Framework framework = boot(new File(args[0]), new File(args[1]), new File(args[2]), args[3], args[4]);
		try {
			Object result = updater(framework).getMethod("update").invoke(null);
			System.out.println(((Enum<?>) result).name() + ": " + result);
		} finally {
			stop(framework);
		}
	}

	/**
	 * Starts the framework with every bundle of the folder (the framework's own jar aside) and
	 * the f2 plug-in.
	 */
	public static Framework boot(File bundles, File f2Jar, File versionDir, String url, String name) throws Exception {
		Map<String, String> config = new HashMap<String, String>();
		config.put("osgi.install.area", versionDir.toURI().toString());
		config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("f2host").toString());
		config.put("f2.url", url);
		config.put("f2.name", name);
		Framework framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		List<Bundle> installed = new ArrayList<Bundle>();
		for (File jar : bundles.listFiles()) {
			if (!jar.getName().startsWith("org.eclipse.osgi-")) {
				installed.add(framework.getBundleContext().installBundle(jar.toURI().toString()));
			}
		}
		installed.add(framework.getBundleContext().installBundle(f2Jar.toURI().toString()));
		for (Bundle b : installed) {
			b.start();
		}
		return framework;
	}

	/**
	 * @return F2Updater as the f2 plug-in has loaded it
	 */
	public static Class<?> updater(Framework framework) throws ClassNotFoundException {
		for (Bundle b : framework.getBundleContext().getBundles()) {
			if (F2Updater.PLUGIN_ID.equals(b.getSymbolicName())) {
				return b.loadClass(F2Updater.class.getName());
			}
		}
		throw new ClassNotFoundException(F2Updater.PLUGIN_ID + " is not installed");
	}

	public static void stop(Framework framework) throws Exception {
		File storage = new File(framework.getBundleContext().getProperty(Constants.FRAMEWORK_STORAGE));
		framework.stop();
		framework.waitForStop(10000);
		FileUtility.rmdir(storage);
	}
}
