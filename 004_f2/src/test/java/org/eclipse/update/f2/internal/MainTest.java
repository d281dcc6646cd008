/*
 * Runs Main as a command line through F2Sites.f2 and checks its exit code and output. The second
 * test drives Win32ElevationCaller end to end: a shell script named update.exe takes the place of
 * the launcher, so the elevation handshake runs without Windows.
 */
package org.eclipse.update.f2.internal;

import static org.eclipse.update.f2.internal.F2Sites.f2;
import static org.eclipse.update.f2.internal.F2Sites.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.eclipse.update.f2.internal.F2Sites.Result;
import org.eclipse.update.f2.internal.update.UpdateContext;
import org.eclipse.update.f2.internal.update.win32.elev.Win32ElevationCaller;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The usage, and the Windows elevation handshake through Main. */
class MainTest {

	@TempDir
	File tmp;

	@Test
	void printsUsageWithoutCommandAndNamesAnUnknownOption() throws Exception {
		Result r = f2();
		// Main exits with -1 without a command, and the OS keeps only the low 8 bits, so the code
		// seen is 255.
		assertEquals(-1 & 0xFF, r.exit);
		assertTrue(r.output.startsWith("Usage:"), r::toString);

		r = f2("-create", "-bogus");
		assertNotEquals(0, r.exit);
		// The message names the option without its leading dash.
		assertTrue(r.output.contains("unknown argument 'bogus'"), r::toString);
	}

	@Test
	void elevationTargetCommitsTheContextTheCallerWrote() throws Exception {
		File temp = new File(tmp, "temp");
		File install = new File(tmp, "install");
		install.mkdirs();
		// The arguments after the file are pairs of entry name and content, so the zip holds a
		// folder entry, app.exe inside it, and a second app.exe at the top level.
		zip(new File(temp, "app_1.0.0.zip"), "app_1.0.0/", "", "app_1.0.0/app.exe", "exe", "app.exe", "exe");
		// stands in for the launcher that Windows would start elevated: it runs Main with the -vmargs
		File exeDir = new File(tmp, "ex/app_1.0.0");
		exeDir.mkdirs();
		File updateExe = new File(exeDir, "update.exe");
		// The script drops its first argument with shift. Every remaining argument goes before
		// -cp, so the caller must pass only JVM options, and Main gets no program arguments of its
		// own.
		Files.writeString(updateExe.toPath(), "#!/bin/sh\nshift\nexec '" + F2Sites.javaExe() + "' \"$@\" -cp '"
			+ System.getProperty("java.class.path") + "' " + Main.class.getName() + "\n");
		updateExe.setExecutable(true);

		// With no installed version and app_1.0.0 as the target, the caller commits the zip from
		// temp, its unpacked folder and the top-level app.exe.
		new Win32ElevationCaller().call(new UpdateContext("app", install, null, temp, "app_1.0.0"), exeDir);
		assertTrue(new File(install, "app_1.0.0.zip").exists());
		assertTrue(new File(install, "app_1.0.0/app.exe").exists());
		assertTrue(new File(install, "app.exe").exists());

		File emptyTemp = new File(tmp, "empty");
		emptyTemp.mkdirs();
		// The empty temp folder has no app_1.1.0.zip, so the failure in the other process comes
		// back to the caller as an IOException with that message.
		IOException e = assertThrows(IOException.class,
			() -> new Win32ElevationCaller().call(new UpdateContext("app", install, "app_1.0.0", emptyTemp, "app_1.1.0"), exeDir));
		assertTrue(e.getMessage().contains("app_1.1.0.zip does not exist"), e::getMessage);
	}
}
