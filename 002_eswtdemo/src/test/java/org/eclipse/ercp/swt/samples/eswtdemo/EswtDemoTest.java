/*
 * Tests the start list and the round trip through both showcases: opening each hides the list,
 * leaving Menu by its Exit command or Calendar by Escape shows the list again, and closing the
 * driver disposes the window.
 */
package org.eclipse.ercp.swt.samples.eswtdemo;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.ercp.swt.mobile.Command;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.junit.jupiter.api.Test;

/** The start: the list of showcases, opening one and leaving it. */
class EswtDemoTest {

	@Test
	void listsShowcasesAndReturnsToTheListWhenOneIsLeft() {
		DemoDriver d = new DemoDriver();
		assertArrayEquals(new String[] { "Menu", "Calendar" }, d.demo.list.getItems());

		ShowCase menu = d.choose("Menu");
		assertFalse(d.listShown());
		assertTrue(menu.getComposite().isVisible());
		d.item(Command.MENU_TEXT, "Exit").notifyListeners(SWT.Selection, new Event());
		DemoDriver.spin(50);
		assertTrue(d.listShown());
		assertTrue(menu.getComposite().isDisposed());
		// Leaving the menu showcase also takes its command menu off the window's menu bar.
		assertTrue(d.item(Command.MENU_TEXT) == null);

		ShowCase calendar = d.choose("Calendar");
		assertFalse(d.listShown());
		// Escape goes to the first Canvas under the showcase's composite, not to the composite
		// itself.
		DemoDriver.key(canvas(calendar.getComposite()), SWT.ESC, SWT.ESC);
		assertTrue(d.listShown());

		d.close();
		assertTrue(d.demo.shell.isDisposed());
	}

	/**
	 * Searches depth first in child order, and returns null when no Canvas lies beneath.
	 */
	private static Canvas canvas(Composite parent) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Canvas) {
				return (Canvas) c;
			}
			if (c instanceof Composite && canvas((Composite) c) != null) {
				return canvas((Composite) c);
			}
		}
		return null;
	}
}
