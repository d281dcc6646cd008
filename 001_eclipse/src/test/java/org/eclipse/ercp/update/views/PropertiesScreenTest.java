/*
 * Opens the properties screen from the manage screen's Properties command for one sample feature
 * at a time. The test reads each section by choosing it in the screen's sorted section list and
 * then reading the screen's first Text. It checks the section texts, the enabled, unhappy and
 * disabled statuses, and that Back returns to the manage screen.
 */
package org.eclipse.ercp.update.views;

import static org.eclipse.ercp.update.views.Installation.command;
import static org.eclipse.ercp.update.views.Installation.find;
import static org.eclipse.ercp.update.views.Installation.screen;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.ercp.swt.mobile.SortedList;
import org.eclipse.ercp.update.UIMessages;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The properties screen, opened from the manage screen's Properties command. */
class PropertiesScreenTest {

	@TempDir
	File tmp;

	NormalView view;
	Shell shell;

	@BeforeEach
	void open() throws Exception {
		Installation.copySample(tmp);
		view = Installation.openView();
		shell = view.parent.getShell();
	}

	@AfterEach
	void close() {
		shell.dispose();
	}

	/** Opens the properties of a feature of the manage list. */
	private void properties(String feature) {
		List features = find(screen(view, 10), List.class).get(0);
		features.setSelection(features.indexOf(feature));
		Installation.select(features);
		// Spinning lets the screen switch and layout finish before the widgets are looked up.
		Installation.choose(command(shell, UIMessages.Properties));
		Installation.spin(20);
	}

	private String section(String name) {
		// The choice goes by the section's visible name; the Selection event then fills the Text
		// with that section.
		SortedList sections = find(screen(view, 11), SortedList.class).get(0);
		sections.select(name);
		Installation.select(sections);
		return find(screen(view, 11), Text.class).get(0).getText();
	}

	@Test
	void showsEachSectionOfTheFeatureAndGoesBack() {
		properties("Core Library (1.2.0)");
		assertFalse(screen(view, 10).isVisible());
		assertTrue(screen(view, 11).isVisible());
		// Label 0 is the screen's title; label 1 holds the feature's name.
		assertEquals("Core Library", find(screen(view, 11), Label.class).get(1).getText());
		assertEquals("Copyright (c) 2026 Example Tools.", find(screen(view, 11), Text.class).get(0).getText());
		assertEquals("Sample license: use it as you like.", section(UIMessages.License));
		assertEquals("org.example.core (1.2.0)\norg.example.core.io (1.2.0)\n", section(UIMessages.IncludedPlugins));
		// Every feature that requires Core Library is listed, one per line, each followed by a
		// newline.
		assertEquals("Text Editor (1.0.0)\nImage Viewer (2.0.0)\n", section(UIMessages.RequiredBy));
		assertEquals(UIMessages.StatusHappy, section(UIMessages.Status));
		String general = section(UIMessages.GeneralInfo);
		for (String line : new String[] { "Name: Core Library", "Identifier: org.example.core", "Version: 1.2.0", "Provider: Example Tools",
			"Size: 390", "Operating system: linux", "CPU architecture: x86_64", "Windowing system: gtk", "Languages: en",
			"   The library that the other sample applications build on." }) {
			// Each line must end in a newline; the description follows indented by three spaces.
			assertTrue(general.contains(line + "\n"), line + " in\n" + general);
		}
		assertEquals(UIMessages.Copyright, find(screen(view, 11), SortedList.class).get(0).getItem(0));

		Installation.back(view, 11);
		assertTrue(screen(view, 10).isVisible());
		assertFalse(screen(view, 11).isVisible());

		properties("Chat (0.9.0)");
		assertEquals(UIMessages.StatusUnhappy, section(UIMessages.Status));
		// A feature that no other feature requires gives an empty section.
		assertEquals("", section(UIMessages.RequiredBy));
		Installation.back(view, 11);
		properties("Image Viewer (2.0.0)");
		assertEquals(UIMessages.StatusDisabled, section(UIMessages.Status));
	}
}
