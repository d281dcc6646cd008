/*
 * Runs the commit of a Windows update in another process started from the new version's
 * update.exe. call stores the UpdateContext as properties in winelev.properties of the temp folder
 * and passes that file as -Dwinelev. It then waits for the process to end and reads the file back,
 * where Win32ElevationTarget has set the result key.
 */
package org.eclipse.update.f2.internal.update.win32.elev;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.update.f2.internal.update.UpdateContext;
import org.eclipse.update.f2.internal.util.LogUtility;

/**
 * Hands the commit of an update to the new version's update.exe, which Windows starts with admin
 * elevation (UAC). The context travels in a file of the temp folder, where Win32ElevationTarget
 * records its result.
 */
public class Win32ElevationCaller {

	static final String CONTEXT_FILE = "winelev.properties";
	static final String RESULT = "result";
	static final String SUCCESS = "success";

	public void call(UpdateContext ctx, File newVersionDir) throws Exception {
		File file = new File(ctx.getTempDir(), CONTEXT_FILE);
		Properties p = new Properties();
		p.setProperty("appName", ctx.getAppName());
		p.setProperty("installRootDir", ctx.getInstallRootDir().getAbsolutePath());
		// oldVersion is left out when null, so the target's getProperty gives null again.
		if (ctx.getOldVersion() != null) {
			p.setProperty("oldVersion", ctx.getOldVersion());
		}
		p.setProperty("tempDir", ctx.getTempDir().getAbsolutePath());
		p.setProperty("newVersion", ctx.getNewVersion());
		store(p, file);

		String exe = new File(newVersionDir, "update.exe").getAbsolutePath();
		LogUtility.info("Starting " + exe);
		int exit = new ProcessBuilder(exe, "-vmargs", "-Dwinelev=" + file.getAbsolutePath()).inheritIO().start().waitFor();

		// Success comes from the result key written back into the file, not from the exit code,
		// which only goes into the message. A missing key reads as null and fails.
		String result = load(file).getProperty(RESULT);
		if (!SUCCESS.equals(result)) {
			throw new IOException("elevated update failed (exit code " + exit + "): " + result);
		}
	}

	static Properties load(File file) throws IOException {
		Properties p = new Properties();
		try (InputStream in = new FileInputStream(file)) {
			p.load(in);
		}
		return p;
	}

	static void store(Properties p, File file) throws IOException {
		try (OutputStream out = new FileOutputStream(file)) {
			p.store(out, null);
		}
	}
}
