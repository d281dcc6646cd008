/*
 * Runs an update inside a running Eclipse platform: update builds one option map, fills in missing
 * directories and a user agent, then hands both to the processor from UpdateProcessorFactory.
 * Options are layered so later sources win: platform OS and arch first, then the f2.* framework
 * properties read by parseOptions, then the caller's map. parseOptions reads the BundleContext
 * that start saves and stop clears, so update needs the plug-in to be active.
 */
package org.eclipse.update.f2;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Plugin;
import org.eclipse.update.f2.internal.update.UpdateProcessorFactory;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.LogUtility;
import org.eclipse.update.f2.internal.util.PathUtility;
import org.osgi.framework.BundleContext;

public class F2Updater extends Plugin
{
	public static final String PLUGIN_ID = "org.eclipse.update.f2";
	/**
	 * Static so the static entry points can reach the framework; it is null before start and after
	 * stop.
	 */
	private static BundleContext bundleContext;

	public void start(BundleContext context) throws Exception
	{
		super.start(context);
		bundleContext = context;
	}

	public void stop(BundleContext context) throws Exception
	{
		bundleContext = null;
		super.stop(context);
	}

	public static UpdateResult update()
	{
		return update(null, null, null);
	}

	public static UpdateResult update(UpdateStrategy strategy, Map<F2Parameter, String> optionMap, IUserAgent ua)
	{
		return update(strategy, optionMap, ua, null);
	}
	
	/**
	 * A null strategy means DoUpdate, and a null ua yields an EclipseUserAgent built on monitor,
	 * or on a NullProgressMonitor if that is null too. Returns UpdateFailed without calling any
	 * processor if no temp directory can be made.
	 */
	public static UpdateResult update(UpdateStrategy strategy, Map<F2Parameter, String> optionMap, IUserAgent ua, IProgressMonitor monitor)
	{
		if (strategy == null)
			strategy = UpdateStrategy.DoUpdate;
		
		// start with command line/config.ini option map
		Map<F2Parameter,String> completeMap = new HashMap<F2Parameter, String>();
		completeMap.put(F2Parameter.OS, Platform.getOS());
		completeMap.put(F2Parameter.Arch, Platform.getOSArch());
		// Coming after the platform values, this lets f2.os and f2.arch properties override them,
		// and the caller's map below overrides both.
		completeMap.putAll(parseOptions());
		
		if (optionMap != null)
			completeMap.putAll(optionMap);
		
		// fill in install directory if not set
		if (!completeMap.containsKey(F2Parameter.InstallDirectory))
		{
			File installDir = getInstallDir(completeMap.get(F2Parameter.Name));
			completeMap.put(F2Parameter.InstallDirectory, installDir.getAbsolutePath());
		}
		
		// fill in application running directory
		try
		{
			// Overwrites any value the caller supplied; if the install location cannot be read,
			// the map keeps whatever value it already held.
			completeMap.put(F2Parameter.ApplicationRunningDirectory, Platform.getInstallLocation().getURL().getPath());
		}
		catch (Exception e)
		{
			// running directory is optional
		}
		
		// fill in temp directory if not set
		if (completeMap.get(F2Parameter.TempDirectory) == null)
		{
			try
			{
				completeMap.put(F2Parameter.TempDirectory, FileUtility.createTempDir("oeuf2", "").getAbsolutePath());
			}
			catch (Throwable t)
			{
				LogUtility.error("Create temp directory", t);
				return UpdateResult.UpdateFailed;
			}
		}
		
		// create default Eclipse user agent if necessary
		if (ua == null)
		{
			if (monitor == null)
				monitor = new NullProgressMonitor();
			ua = new EclipseUserAgent(monitor, completeMap);
		}

		// get and execute update processor
		return UpdateProcessorFactory.getProcessor(ua, completeMap).update(strategy);
	}

	public static BundleContext getContext()
	{
		return bundleContext;
	}
	
	/**
	 * Looks up "f2." plus each key, such as f2.versionsToKeep; a property that is blank after
	 * trimming is stored with a null value, so the key is present but unset. Needs a started
	 * plug-in, since the context is null otherwise.
	 */
	public static Map<F2Parameter,String> parseOptions()
	{
		BundleContext ctx = getContext();
		HashMap<F2Parameter,String> argMap = new HashMap<F2Parameter, String>();
		for (F2Parameter key : F2Parameter.values())
		{
			String value = ctx.getProperty("f2." + key.getKey());
			if (value != null)
				argMap.put(key, value.trim().length() == 0 ? null : value);
		}
		return argMap;
	}
	
	/**
	 * Starts from the platform install location. If a sibling "<dir>.zip" exists, or the folder
	 * name passes PathUtility.isValidF2DirectoryName for appName, the parent folder is used
	 * instead: /apps/myapp with /apps/myapp.zip present gives /apps. Otherwise, or if the folder
	 * does not exist, the location is returned unchanged.
	 */
	private static File getInstallDir(String appName)
	{
		File installDir = new File(Platform.getInstallLocation().getURL().getPath());
		if (installDir.exists())
		{
			if (new File(installDir.getParentFile(), installDir.getName() + ".zip").exists())
			{
				// this is a F2 client application directory!
				installDir = installDir.getParentFile();
			}
			else if (PathUtility.isValidF2DirectoryName(installDir.getName(), appName))
			{
				// this is a F2 client application data directory
				installDir = installDir.getParentFile();
			}
			else
				LogUtility.info("Installation directory does not conform to expected F2 application structure. Legacy application?");
		}
		return installDir;
	}
}
