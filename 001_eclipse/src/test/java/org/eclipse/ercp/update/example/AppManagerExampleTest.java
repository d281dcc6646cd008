/*
 * Boots the platform once for the whole class, with a temporary data folder. It then checks the
 * host example's start-up hook and its restart command. Both tests share the started platform and
 * the local-site system property, so each test first copies the sample installation to reset that
 * property.
 */
package org.eclipse.ercp.update.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.ercp.update.views.Installation;
import org.eclipse.swt.widgets.Display;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.internal.scheduler.ScheduledSiteInitialize;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host example's start-up hook and restart, in a started platform. */
class AppManagerExampleTest {

	@TempDir
	static File data;

	/**
	 * A fresh folder for each test, so each sample copy starts clean.
	 */
	@TempDir
	File tmp;

	@BeforeAll
	static void startPlatform() throws Exception {
		AppManagerExample.startPlatform(new String[] { "-data", data.getPath() });
	}

	@AfterAll
	static void stopPlatform() throws Exception {
		// The property is JVM-wide; removing it keeps the restart test's code from reaching later
		// test classes.
		System.getProperties().remove("eworkbench.returnCode");
		EclipseStarter.shutdown();
	}

	/** How often the local-site file, read anew from a copy, configures the target folder. */
	private int sitesOf(File localSite, File target) throws Exception {
		// A new file name for each call, so the local site read below comes from this new file.
		File copy = File.createTempFile("localsite", ".txt", localSite.getParentFile());
		Files.copy(localSite.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
		System.setProperty(SiteManager.LOCAL_SITE_PROPERTY, copy.getPath());
		int count = 0;
		for (IConfiguredSite site : SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites()) {
			// Compares folder paths, so the count is the number of configured sites pointing at
			// the target.
			count += new File(site.getSite().getURL().getPath()).equals(target) ? 1 : 0;
		}
		return count;
	}

	@Test
	void startupHookAddsTheTargetSiteOnce() throws Exception {
		// The target folder lies under the instance location set by -data.
		File target = new File(Platform.getLocation() + "/applications/eclipse");
		File localSite = Installation.copySample(new File(tmp, "a"));
		new ScheduledSiteInitialize().earlyStartup();
		assertTrue(target.isDirectory());
		// One run of the hook creates the folder and configures it exactly once, with no restart
		// needed.
		assertEquals(1, sitesOf(localSite, target));
		assertFalse(ScheduledSiteInitialize.isRestartNeeded());

		// Runs the hook again on the local-site file it left set, which must not add the target a
		// second time.
		new ScheduledSiteInitialize().earlyStartup();
		File again = new File(System.getProperty(SiteManager.LOCAL_SITE_PROPERTY));
		assertEquals(1, sitesOf(again, target));

		// a target site that already holds a configured feature asks for a restart
		File feature = new File(target, "features/org.example.chat_0.9.0");
		feature.mkdirs();
		Files.copy(new File("../stubs/sample/apps/features/org.example.chat_0.9.0/feature.xml").toPath(), new File(feature, "feature.xml").toPath());
		// A new sample copy resets the local-site file, while the target folder keeps the feature
		// just copied into it.
		Installation.copySample(new File(tmp, "b"));
		new ScheduledSiteInitialize().earlyStartup();
		assertTrue(ScheduledSiteInitialize.isRestartNeeded());
	}

	@Test
	void restartAnsweredYesClosesTheWorkbenchWithReturnCodeOne() throws Exception {
		Installation.copySample(tmp);
		Display display = Display.getDefault();
		// The timer fires after run has entered the event loop, once the window exists. The Yes
		// answer is scheduled before the restart command is chosen, because choosing opens a modal
		// message box that blocks until it is answered.
		display.timerExec(500, () -> {
			Installation.openTask(display.getShells()[0]);
			Installation.answerLater(500, true);
			Installation.choose(Installation.command(display.getShells()[0], "Restart the runtime"));
		});
		// Answering Yes closes the workbench and sets eworkbench.returnCode, which run returns.
		assertEquals(1, AppManagerExample.run(display));
	}
}
