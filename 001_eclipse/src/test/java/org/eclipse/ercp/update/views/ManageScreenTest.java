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
	List features;

	@BeforeEach
	void open() throws Exception {
		Installation.copySample(tmp);
		view = Installation.openView();
		shell = view.parent.getShell();
		features = find(screen(view, 10), List.class).get(0);
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	private void choose(String item) {
		features.setSelection(features.indexOf(item));
		Installation.select(features);
	}

	private boolean enabled(String command) {
		return command(shell, command).getEnabled();
	}

	@Test
	void listsTheFeaturesAndEnablesTheCommandsOfTheChosenOne() {
		assertArrayEquals(new String[] { "Chat (0.9.0)", "Core Library (1.2.0)", "Text Editor (1.0.0)", "Image Viewer (2.0.0)" }, features.getItems());
		assertEquals(0, features.getSelectionIndex());

		choose("Text Editor (1.0.0)");
		assertEquals("A small text editor with syntax colouring.", find(screen(view, 10), Text.class).get(0).getText());
		assertTrue(enabled(UIMessages.Properties));
		assertTrue(enabled(UIMessages.Update));
		assertTrue(enabled(UIMessages.Uninstall));

		choose("Image Viewer (2.0.0)");
		assertTrue(enabled(UIMessages.Properties));
		assertFalse(enabled(UIMessages.Update));
		assertTrue(enabled(UIMessages.Uninstall));
		assertTrue(find(screen(view, 10), Text.class).get(0).getText().startsWith("Shows pictures."));
	}
}
