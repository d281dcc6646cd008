/*
 * Command-line entry point: main either acts as the Windows UAC elevation target, builds an update
 * site, runs an update, or prints usage, and each of these branches ends with System.exit.
 * Arguments become a map from F2Parameter to an optional value. That map sets the logging level
 * and is passed straight to the create or update processor factory, with a BasicUserAgent for
 * updates. The update result becomes the process exit code, and any Throwable from a processor
 * propagates out of main.
 */
package org.eclipse.update.f2.internal;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.update.f2.BasicUserAgent;
import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.UpdateResult;
import org.eclipse.update.f2.UpdateStrategy;
import org.eclipse.update.f2.internal.create.CreateProcessorFactory;
import org.eclipse.update.f2.internal.update.IUpdateProcessor;
import org.eclipse.update.f2.internal.update.UpdateProcessorFactory;
import org.eclipse.update.f2.internal.update.win32.elev.Win32ElevationTarget;
import org.eclipse.update.f2.internal.util.LogUtility;

public final class Main
{
	private Main()
	{
		// prevent instancing
	}

	public static void main(String[] args) throws Throwable
	{
		// --- are we running as the UAC elevation target? ---
		String win32Elev = getStringSysProp("winelev");
		if (win32Elev != null)
		{
			Win32ElevationTarget.mainDelegate(win32Elev);
			System.exit(0);
			return;
		}

		// arguments
		Map<F2Parameter, String> argMap = parseArgs(args);
		dumpArgs(argMap);

		// logging
		boolean verbose = argMap.containsKey(F2Parameter.LogVerbose);
		boolean silent = argMap.containsKey(F2Parameter.LogSilent);
		// If both -verbose and -silent are given, verbose wins.
		if (verbose)
			LogUtility.setVerbose();
		else if (silent)
			LogUtility.setSilent();

		// --- create an f2 package ---
		if (argMap.containsKey(F2Parameter.Create))
		{
			commandLineCreate(argMap);
			System.exit(0);
			return;
		}

		// --- do actual update ---
		if (argMap.containsKey(F2Parameter.Update))
		{
			int code = commandLineUpdate(argMap);
			System.exit(code);
			return;
		}

		// --- show usage
		Main.usage();
		// With neither -create nor -update, including an empty command line, usage is printed and
		// the exit code is -1.
		System.exit(-1);
	}

	public static void usage()
	{
		System.out.println("Usage:");
		System.out.println();
		System.out.println("Create an f2 updatesite for an OS.ARCH in a updatesite sub folder");
		System.out.println("  java -jar org.eclipse.update.f2_(version).jar -create -site (updatesite root dir) -os (OS) -arch (ARCH) -name (app-name)");
		System.out.println();
		System.out.println("Update an application folder manually");
		System.out.println("  java -jar org.eclipse.update.f2_(version).jar -update -url (updatesite root url) -os (OS) -arch (ARCH) -name (app-name) -install (app-install-root-folder)");
		System.out.println("  the exit code is 0='nothing to do', 200='update done', 500='error'");
		System.out.println();
		System.out.println("Options for logging:");
		System.out.println("  -verbose for detailed logging");
		System.out.println("  -silent for sparse logging");
		System.out.println();
		System.out.println("Options for HTTP Basic auth:");
		System.out.println("  -http.user username");
		System.out.println("  -http.pass password");
		System.out.println("  the config.ini parameters are 'f2." + F2Parameter.HttpUser.getKey() + "', 'f2." + F2Parameter.HttpPass.getKey() + "'");
		System.out.println();
		System.out.println("Option for Windows 7 UAC (user access control)");
		System.out.println("  -uac true|false");
		System.out.println("  default is true if the client zip contains the f2 plug-in, false otherwise");
		System.out.println("  the config.ini parameter is 'f2." + F2Parameter.WindowsUAC.getKey() + "'");
		System.out.println();
		System.out.println("Option to only update up to a limited version");
		System.out.println("  -version example_1.2.0");
		System.out.println("  the config.ini parameter is 'f2." + F2Parameter.LimitedVersion.getKey() + "'");
		System.out.println();
		System.out.println("Option to enable/disable content hash check on delta updates");
		System.out.println("  -checkhash true");
		System.out.println("  default is true");
		System.out.println("  the config.ini parameter is 'f2." + F2Parameter.CheckContentHash.getKey() + "'");
		System.out.println();
		System.out.println("Option to use specific temp directory");
		System.out.println("  -temp D:/TEMP");
		System.out.println("  the config.ini parameter is 'f2." + F2Parameter.TempDirectory.getKey() + "'");
	}

	/**
	 * Each non-blank token must start with "-" and name an F2Parameter, matched case-insensitively
	 * by parse; unknown names throw IllegalArgumentException out of main. The next token becomes
	 * the value unless it also starts with "-". For example "-create -name app -verbose" gives
	 * create=null, name=app and verbose=null.
	 */
	private static Map<F2Parameter, String> parseArgs(String[] args)
	{
		F2Parameter key;
		String value;
		HashMap<F2Parameter, String> argMap = new HashMap<F2Parameter, String>();
		for (int i = 0; i < args.length; i++)
		{
			String s = args[i].trim();
			if (s.length() == 0)
				continue;
			if (!s.startsWith("-"))
				throw new IllegalArgumentException("Expected a '-' at token '" + s + "'");
			key = F2Parameter.parse(s.substring(1));
			value = null;
			if (i + 1 < args.length)
			{
				// Values are not trimmed, and a value beginning with "-" cannot be given because
				// that token is read as the next key.
				if (!args[i + 1].startsWith("-"))
					value = args[++i];
			}

			// A repeated key overwrites the earlier value.
			argMap.put(key, value);
		}
		return argMap;
	}

	/**
	 * Iterates in HashMap order, not command-line order, printing a bare key for a null value and
	 * key=value otherwise.
	 */
	private static void dumpArgs(Map<F2Parameter, String> argMap)
	{
		if (argMap.size() == 0)
			return;
		System.out.println("Arguments:");
		for (Map.Entry<F2Parameter, String> e : argMap.entrySet())
		{
			if (e.getValue() == null)
				System.out.println(" " + e.getKey().getKey());
			else
				System.out.println(" " + e.getKey().getKey() + "=" + e.getValue());
		}
	}

	/**
	 * Returns null for a missing or blank property, and the trimmed value otherwise.
	 */
	private static String getStringSysProp(String name)
	{
		String p = System.getProperty(name, "").trim();
		if (p.length() == 0)
			return null;
		return p;
	}

	private static void commandLineCreate(Map<F2Parameter, String> argMap) throws Throwable
	{
		CreateProcessorFactory.getProcessor(argMap).create();
	}

	/**
	 * Always runs DoUpdate, then maps the result to an exit code: NothingToDo gives 0,
	 * UnexpectedVersion 404, UpdateSuccessful 200, and UpdateFailed or UpdateRequired 500.
	 */
	private static int commandLineUpdate(Map<F2Parameter, String> argMap) throws Throwable
	{
		BasicUserAgent ua = new BasicUserAgent(argMap);
		IUpdateProcessor processor = UpdateProcessorFactory.getProcessor(ua, argMap);
		UpdateResult result = processor.update(UpdateStrategy.DoUpdate);
		switch (result)
		{
			case NothingToDo:
				return 0;
			case UnexpectedVersion:
				return 404;
			case UpdateSuccessful:
				return 200;
			default:
				return 500;
		}
	}
}
