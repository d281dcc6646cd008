package org.eclipse.ercp.swt.samples.eswtdemo;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Widget;

/** Drives the demo window as a user does, for the tests of each showcase. */
public final class DemoDriver {

	public final EswtDemo demo = new EswtDemo(Display.getDefault());

	public DemoDriver() {
		demo.shell.open();
		spin(100);
	}

	/** Chooses a showcase in the list by name, as a double click does. */
	public ShowCase choose(String name) {
		demo.list.setSelection(demo.list.indexOf(name));
		demo.list.notifyListeners(SWT.DefaultSelection, new Event());
		spin(50);
		return demo.showCases[demo.list.indexOf(name)];
	}

	public boolean listShown() {
		return demo.list.isVisible();
	}

	public void close() {
		demo.shell.close();
		spin(50);
	}

	/** Runs the event loop for a while. */
	public static void spin(int millis) {
		Display display = Display.getDefault();
		long end = System.currentTimeMillis() + millis;
		display.timerExec(millis, () -> {
		});
		while (System.currentTimeMillis() < end) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
	}

	/** The item with this text in the menu bar of the demo window, or in one of its menus. */
	public MenuItem item(String... path) {
		Menu menu = demo.shell.getMenuBar();
		MenuItem found = null;
		for (String text : path) {
			found = null;
			if (menu == null) {
				return null;
			}
			for (MenuItem i : menu.getItems()) {
				if (text.equals(i.getText())) {
					found = i;
				}
			}
			if (found == null) {
				return null;
			}
			menu = found.getMenu();
		}
		return found;
	}

	/** Chooses a menu item; a radio or check item is set as a click would set it. */
	public void choose(MenuItem item, boolean selected) {
		if ((item.getStyle() & SWT.RADIO) != 0) {
			for (MenuItem other : item.getParent().getItems()) {
				other.setSelection(false);
			}
		}
		item.setSelection(selected);
		item.notifyListeners(SWT.Selection, new Event());
	}

	public static void key(Widget widget, char character, int keyCode) {
		Event e = new Event();
		e.character = character;
		e.keyCode = keyCode;
		widget.notifyListeners(SWT.KeyDown, e);
	}
}
