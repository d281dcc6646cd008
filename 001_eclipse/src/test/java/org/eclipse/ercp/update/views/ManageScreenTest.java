/*
 * Drives the manage screen over a fresh copy of the sample installation for each test, as a user
 * would. It selects list entries, chooses menu-bar commands and answers message boxes. The tests
 * check the feature list, which commands are enabled, the result texts of the update and uninstall
 * screens, and the files on disk.
 */
package org.eclipse.ercp.update.views;

import static org.eclipse.ercp.update.views.Installation.command;
import static org.eclipse.ercp.update.views.Installation.find;
import static org.eclipse.ercp.update.views.Installation.screen;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.ercp.update.UIMessages;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The manage screen over the sample installation. */
class ManageScreenTest {

	@TempDir
	File tmp;

	NormalView view;
	Shell shell;
	/**
	 * The feature list of the manage screen, found again for each test because openView builds a
	 * new window.
	 */
	List features;

	@BeforeEach
	void open() throws Exception {
		Installation.copySample(tmp);
		view = Installation.openView();
		shell = view.parent.getShell();
		// openView has already opened the task, so the manage screen is showing.
		features = find(screen(view, 10), List.class).get(0);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private void choose(String item) {
		// Selects by the shown text "Label (version)"; the Selection event then makes the screen
		// react as it does to a click.
		features.setSelection(features.indexOf(item));
		Installation.select(features);
	}

	/** Chooses Update on a feature of the list. */
	private void update(String item) {
		choose(item);
		Installation.choose(command(shell, UIMessages.Update));
	}

	/** Chooses Uninstall on a feature of the list and answers the message box on its right. */
	private void uninstall(String item) {
		choose(item);
		// Scheduled before the command, because the modal message box blocks the choose call until
		// it is answered.
		Installation.answerLater(300, true);
		Installation.choose(command(shell, UIMessages.Uninstall));
	}

	private boolean enabled(String command) {
		return command(shell, command).getEnabled();
	}

	@Test
	void listsTheFeaturesAndEnablesTheCommandsOfTheChosenOne() {
		// The order is the order of the configured sites' feature references; Chat is selected
		// first.
		assertArrayEquals(new String[] { "Chat (0.9.0)", "Core Library (1.2.0)", "Text Editor (1.0.0)", "Image Viewer (2.0.0)" }, features.getItems());
		assertEquals(0, features.getSelectionIndex());

		choose("Text Editor (1.0.0)");
		assertEquals("A small text editor with syntax colouring.", find(screen(view, 10), Text.class).get(0).getText());
		assertTrue(enabled(UIMessages.Properties));
		assertTrue(enabled(UIMessages.Update));
		assertTrue(enabled(UIMessages.Uninstall));

		choose("Image Viewer (2.0.0)");
		assertTrue(enabled(UIMessages.Properties));
		// Image Viewer 2.0.0 gets no enabled Update command.
		assertFalse(enabled(UIMessages.Update));
		assertTrue(enabled(UIMessages.Uninstall));
		assertTrue(find(screen(view, 10), Text.class).get(0).getText().startsWith("Shows pictures."));
	}

	private String result(int screen) {
		assertTrue(screen(view, screen).isVisible());
		// Label 0 is the screen's title; label 1 holds the result text.
		return find(screen(view, screen), Label.class).get(1).getText();
	}

	@Test
	void uninstallsAFeatureOnlyWhenNoOtherNeedsIt() {
		// the notice has one button across its width, which a click on the right hits too
		uninstall("Core Library (1.2.0)");
		assertTrue(screen(view, 10).isVisible());
		// The refusal leaves the feature on disk and keeps the manage screen showing.
		assertTrue(new File(tmp, "apps/features/org.example.core_1.2.0").exists());

		uninstall("Chat (0.9.0)");
		assertEquals("Chat (0.9.0) has been uninstalled.", result(12));
		assertFalse(new File(tmp, "apps/features/org.example.chat_0.9.0").exists());
		Installation.back(view, 12);
		assertTrue(screen(view, 10).isVisible());
		// Back refreshes the manage screen, so the removed feature drops out of the list.
		assertEquals(-1, features.indexOf("Chat (0.9.0)"));
		assertEquals(3, features.getItemCount());

		// once Text Editor, the only enabled feature importing its plug-in, is gone, Core Library may go
		uninstall("Text Editor (1.0.0)");
		Installation.back(view, 12);
		uninstall("Core Library (1.2.0)");
		assertEquals("Core Library (1.2.0) has been uninstalled.", result(12));
	}

	@Test
	void updatesAFeatureFromItsUpdateSite() {
		update("Text Editor (1.0.0)");
		// The update site offers 1.1.0, which is installed next to 1.0.0 in the apps site.
		assertEquals("Text Editor (1.1.0) has been installed. Restart the runtime to use it.", result(9));
		assertTrue(new File(tmp, "apps/features/org.example.editor_1.1.0/feature.xml").exists());
		Installation.back(view, 9);
		assertTrue(features.indexOf("Text Editor (1.1.0)") >= 0);

		update("Core Library (1.2.0)");
		// No higher Core Library version is found, so the installed version is reported.
		assertEquals("Core Library (1.2.0) is up to date.", result(9));
		Installation.back(view, 9);
		update("Chat (0.9.0)");
		// Chat's update site cannot be read, which gives the same text as a missing URL.
		assertEquals("The update site of Chat cannot be read.", result(9));
	}

	@Test
	void updatesAgainAfterTheNewVersionIsInstalledOrUninstalled() {
		update("Text Editor (1.0.0)");
		Installation.back(view, 9);
		// 1.1.0 is now among the installed references, so choosing 1.0.0 again reports 1.1.0 as up
		// to date.
		update("Text Editor (1.0.0)");
		assertEquals("Text Editor (1.1.0) is up to date.", result(9));
		Installation.back(view, 9);

		// After 1.1.0 is uninstalled, the site's 1.1.0 is newer than any installed version again
		// and gets reinstalled.
		uninstall("Text Editor (1.1.0)");
		Installation.back(view, 12);
		update("Text Editor (1.0.0)");
		Installation.back(view, 9);
		assertTrue(features.indexOf("Text Editor (1.1.0)") >= 0);
	}

	@Test
	void showsEachCommandOnceAndOnlyOnTheManageScreen() {
		// Nothing is chosen in the list, so the update runs on the first entry; only the screen
		// switch matters here.
		Installation.choose(command(shell, UIMessages.Update));
		Installation.back(view, 9);
		Installation.choose(command(shell, UIMessages.Properties));
		Installation.spin(20);
		// The properties screen shows no commands in the menu bar.
		assertTrue(Installation.commands(shell).isEmpty());
		Installation.back(view, 11);
		// Properties, Update, Uninstall and the restart command appear once each.
		assertEquals(4, Installation.commands(shell).size());
		for (String text : new String[] { UIMessages.Properties, UIMessages.Update, UIMessages.Uninstall, NLS.bind(UIMessages.RestartWED, view.RuntimeName) }) {
			assertTrue(command(shell, text) != null, text);
		}
		Installation.back(view, 10);
		assertTrue(Installation.commands(shell).isEmpty());
	}

	@Test
	void backShowsTheTasksWhoseTaskOpensTheManageScreenAgain() {
		// Back on the manage screen returns to the tasks screen.
		Installation.back(view, 10);
		assertTrue(screen(view, 0).isVisible());
		assertFalse(screen(view, 10).isVisible());
		Installation.openTask(shell);
		assertTrue(screen(view, 10).isVisible());
		assertFalse(screen(view, 0).isVisible());
	}
}
