package org.eclipse.update.f2.internal.update.win32.elev;

import java.io.File;
import java.util.Properties;

import org.eclipse.update.f2.BasicUserAgent;
import org.eclipse.update.f2.internal.update.UpdateContext;
import org.eclipse.update.f2.internal.update.win32.Win32UpdateCommitter;
import org.eclipse.update.f2.internal.util.LogUtility;

/**
 * The elevated side of Win32ElevationCaller: Main runs it when started with -Dwinelev=(file).
 */
public final class Win32ElevationTarget {

	private Win32ElevationTarget() {
		// prevent instancing
	}

	/**
	 * Commits the update described in the file and records there its success or its error.
	 */
	public static void mainDelegate(String fileName) throws Exception {
		File file = new File(fileName);
		Properties p = Win32ElevationCaller.load(file);
		UpdateContext ctx = new UpdateContext(
			p.getProperty("appName"),
			new File(p.getProperty("installRootDir")),
			p.getProperty("oldVersion"),
			new File(p.getProperty("tempDir")),
			p.getProperty("newVersion"));
		try {
			new Win32UpdateCommitter(new BasicUserAgent(null), ctx).commit();
			p.setProperty(Win32ElevationCaller.RESULT, Win32ElevationCaller.SUCCESS);
		} catch (Throwable t) {
			LogUtility.error("Elevated commit failed", t);
			p.setProperty(Win32ElevationCaller.RESULT, String.valueOf(t));
		}
		Win32ElevationCaller.store(p, file);
	}
}
