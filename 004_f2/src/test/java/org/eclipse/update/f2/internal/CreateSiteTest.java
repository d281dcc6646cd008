/*
 * Tests site creation by running the f2 command line in a separate JVM through F2Sites, then
 * checking the zips and the f2.txt descriptor it leaves. Each test builds its zips in a JUnit temp
 * folder. siteDesc parses f2.txt of a site folder, and names and deltaNames turn its version and
 * delta lists into file names to compare.
 */
package org.eclipse.update.f2.internal;

import static org.eclipse.update.f2.internal.F2Sites.create;
import static org.eclipse.update.f2.internal.F2Sites.read;
import static org.eclipse.update.f2.internal.F2Sites.siteDir;
import static org.eclipse.update.f2.internal.F2Sites.snapshot;
import static org.eclipse.update.f2.internal.F2Sites.versionZip;
import static org.eclipse.update.f2.internal.F2Sites.zip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.eclipse.update.f2.internal.F2Sites.Result;
import org.eclipse.update.f2.internal.update.ZipDeltaUpdater;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** -create through the command line. */
class CreateSiteTest {

	@TempDir
	File root;

	private SiteDesc siteDesc(File site) throws Exception {
		return SiteDesc.parse(read(new File(site, "f2.txt")));
	}

	private static List<String> names(SiteDesc desc) {
		return desc.getVersionList().stream().map(VersionDesc::getFileName).collect(Collectors.toList());
	}

	private static List<String> deltaNames(SiteDesc desc) {
		return desc.getDeltaList().stream().map(DeltaDesc::getFileName).collect(Collectors.toList());
	}

	@Test
	void createsSiteOfVersionsAndVerifiedDeltasThenLeavesItAlone() throws Exception {
		File site = siteDir(root);
		versionZip(site, "1.0.0");
		versionZip(site, "1.1.0");
		versionZip(site, "1.10.0");

		Result r = create(root);
		assertEquals(0, r.exit, r::toString);
		SiteDesc desc = siteDesc(site);
		assertEquals(List.of("app_1.0.0.zip", "app_1.1.0.zip", "app_1.10.0.zip"), names(desc));
		// Deltas are made only between neighbouring versions and are named delta$<old zip
		// base>$<new zip base>.zip.
		assertEquals(List.of("delta$app_1.0.0$app_1.1.0.zip", "delta$app_1.1.0$app_1.10.0.zip"), deltaNames(desc));
		for (VersionDesc v : desc.getVersionList()) {
			File f = new File(site, v.getFileName());
			// The size, CRC and content hash recorded in f2.txt must match the zip on disk.
			assertTrue(FileUtility.isMatchingSizeAndCrc(f, v.getSize(), v.getCrc()));
			assertEquals(FileUtility.archiveHash(f), v.getContentHash());
		}
		File rebuilt = new File(root, "rebuilt.zip");
		new ZipDeltaUpdater().process(new File(site, "app_1.0.0.zip"), new File(site, "delta$app_1.0.0$app_1.1.0.zip"), rebuilt, root, null);
		// Applying the first delta to 1.0.0 must rebuild the content of 1.1.0. archiveHash
		// compares entries, so compression and times may differ.
		assertEquals(FileUtility.archiveHash(new File(site, "app_1.1.0.zip")), FileUtility.archiveHash(rebuilt));
		// Every version holds the same 60000 random bytes, so this bound holds only if the delta
		// leaves the unchanged data.bin out.
		assertTrue(new File(site, "delta$app_1.0.0$app_1.1.0.zip").length() < new File(site, "app_1.1.0.zip").length() / 10);

		var before = snapshot(site);
		r = create(root);
		assertEquals(0, r.exit, r::toString);
		// A second run over an unchanged site must leave every file's size and modification time
		// as they were.
		assertEquals(before, snapshot(site));
	}

	@Test
	void renamesBadZipsToErrAndKeepsTheNewestVersions() throws Exception {
		File site = siteDir(root);
		versionZip(site, "1.0.0");
		versionZip(site, "1.1.0");
		versionZip(site, "1.2.0");
		// There are three bad zips: one with another app's name, one whose folder does not match
		// the zip name, and one whose version part is not a version.
		zip(new File(site, "other_1.0.0.zip"), "other_1.0.0/", "");
		zip(new File(site, "app_2.0.0.zip"), "wrong/", "", "wrong/a", "a");
		zip(new File(site, "app_latest.zip"), "app_latest/", "");
		assertEquals(0, create(root).exit);
		for (String bad : new String[] { "other_1.0.0.zip", "app_2.0.0.zip", "app_latest.zip" }) {
			// Each bad zip is renamed with a .err suffix rather than deleted.
			assertTrue(new File(site, bad + ".err").exists(), bad);
			assertFalse(new File(site, bad).exists(), bad);
		}
		// The three good versions still give two deltas.
		assertEquals(2, siteDesc(site).getDeltaList().size());

		// -versionsToKeep 2 drops the oldest version, along with its zip and the delta leading
		// from it.
		Result r = create(root, "-versionsToKeep", "2");
		assertEquals(0, r.exit, r::toString);
		SiteDesc desc = siteDesc(site);
		assertEquals(List.of("app_1.1.0.zip", "app_1.2.0.zip"), names(desc));
		assertEquals(List.of("delta$app_1.1.0$app_1.2.0.zip"), deltaNames(desc));
		assertFalse(new File(site, "app_1.0.0.zip").exists());
		assertFalse(new File(site, "delta$app_1.0.0$app_1.1.0.zip").exists());
	}

	@Test
	void completesWindowsZipsWithRootLauncherAndUpdateFiles() throws Exception {
		// Windows sites live in a win32/x86_64 folder below the site root, and -os win32 makes
		// CreateProcessorFactory pick Win32CreateProcessor.
		File site = new File(root, "win32/x86_64");
		String v = "app_1.0.0/";
		// the f2 jar is listed before the JRE: update.ini must still get -vm
		zip(new File(site, "app_1.0.0.zip"), v, "", v + "app.exe", "exe", v + "app.ini", "-vmargs\n-Xmx64m",
			v + "plugins/org.eclipse.update.f2_1.0.0.jar", "f2",
			v + "jre/bin/javaw.exe", "java", v + "plugins/org.eclipse.equinox.launcher_1.5.0.jar", "jar",
			v + "plugins/org.eclipse.equinox.launcher.win32.win32.x86_64_1.2.0/eclipse_1.dll", "dll");

		Result r = F2Sites.f2("-create", "-site", root.getPath(), "-os", "win32", "-arch", "x86_64", "-name", "app");
		assertEquals(0, r.exit, r::toString);
		assertFalse(r.output.contains("There is no java runtime folder"), r::toString);
		try (ZipFile z = new ZipFile(new File(site, "app_1.0.0.zip"))) {
			// Creation copies the version folder's app.exe to the zip root.
			assertEquals("exe", new String(z.getInputStream(z.getEntry("app.exe")).readAllBytes()));
			// The root app.ini gains --launcher.library, -startup and -vm lines, with paths
			// prefixed by the version folder, ahead of the original -vmargs lines.
			assertEquals("--launcher.library\napp_1.0.0/plugins/org.eclipse.equinox.launcher.win32.win32.x86_64_1.2.0\n"
				+ "-startup\napp_1.0.0/plugins/org.eclipse.equinox.launcher_1.5.0.jar\n-vm\napp_1.0.0/jre/bin/javaw.exe\n-vmargs\n-Xmx64m",
				new String(z.getInputStream(z.getEntry("app.ini")).readAllBytes()));
			// update.exe is a copy of app.exe. update.ini starts the f2 jar rather than the
			// equinox launcher, uses paths relative to the version folder and keeps the app's
			// -vmargs.
			assertEquals("exe", new String(z.getInputStream(z.getEntry(v + "update.exe")).readAllBytes()));
			assertEquals("-startup\nplugins/org.eclipse.update.f2_1.0.0.jar\n-vm\njre/bin/javaw.exe\n-vmargs\n-Xmx64m",
				new String(z.getInputStream(z.getEntry(v + "update.ini")).readAllBytes()));
		}
		// The site descriptor lists the single version.
		assertEquals(1, siteDesc(site).getVersionList().size());

		String w = "app_1.1.0/";
		zip(new File(site, "app_1.1.0.zip"), w, "", w + "app.exe", "exe", w + "plugins/org.eclipse.equinox.launcher_1.5.0.jar", "jar");
		r = F2Sites.f2("-create", "-site", root.getPath(), "-os", "win32", "-arch", "x86_64", "-name", "app");
		// 1.1.0 has neither a jre folder nor an app.ini, so creation fails and names the missing
		// jre.
		assertNotEquals(0, r.exit);
		assertTrue(r.output.contains("could not find a jre"), r::toString);

		// the app's ini names the VM, the zip holds none: update.ini keeps that VM
		File otherRoot = new File(root, "other");
		File other = new File(otherRoot, "win32/x86_64");
		zip(new File(other, "app_1.0.0.zip"), v, "", v + "app.exe", "exe", v + "app.ini", "-vm\nvm/bin/javaw.exe",
			v + "plugins/org.eclipse.update.f2_1.0.0.jar", "f2", v + "plugins/org.eclipse.equinox.launcher_1.5.0.jar", "jar",
			v + "plugins/org.eclipse.equinox.launcher.win32.win32.x86_64_1.2.0/eclipse_1.dll", "dll");
		r = F2Sites.f2("-create", "-site", otherRoot.getPath(), "-os", "win32", "-arch", "x86_64", "-name", "app");
		assertEquals(0, r.exit, r::toString);
		try (ZipFile z = new ZipFile(new File(other, "app_1.0.0.zip"))) {
			// No -vmargs line follows, because the app's ini had none.
			assertEquals("-startup\nplugins/org.eclipse.update.f2_1.0.0.jar\n-vm\nvm/bin/javaw.exe",
				new String(z.getInputStream(z.getEntry(v + "update.ini")).readAllBytes()));
		}

		// UAC asked for, but no f2 jar for update.exe to start
		zip(new File(other, "app_1.0.0.zip"), v, "", v + "app.exe", "exe", v + "jre/bin/javaw.exe", "java",
			v + "plugins/org.eclipse.equinox.launcher_1.5.0.jar", "jar",
			v + "plugins/org.eclipse.equinox.launcher.win32.win32.x86_64_1.2.0/eclipse_1.dll", "dll");
		// -uac true needs the f2 jar that update.exe would start, so a zip without it fails the
		// run.
		r = F2Sites.f2("-create", "-site", otherRoot.getPath(), "-os", "win32", "-arch", "x86_64", "-name", "app", "-uac", "true");
		assertNotEquals(0, r.exit);
		assertTrue(r.output.contains("could not find an f2 plugin jar"), r::toString);
	}
}
