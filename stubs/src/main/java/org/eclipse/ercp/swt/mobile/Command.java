/*
 * Stand-in for the Command of the mobile widget extension, which desktop SWT does not have.
 * On the desktop a command is an item of the "Commands" menu of its shell's menu bar, shown only
 * while its control is visible and enabled while the command is; choosing the item sends a
 * Selection event whose widget is the command.
 */
package org.eclipse.ercp.swt.mobile;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class Command extends Widget {

	/** The text of the menu bar entry that holds the commands. */
	public static final String MENU_TEXT = "Commands";

	private final Control control;
	private String text = "";
	private String longLabel;
	private boolean enabled = true;
	private MenuItem item;

	/**
	 * @param control the control the command belongs to
	 * @param type the kind of command (not used on the desktop)
	 * @param priority its priority (not used on the desktop)
	 */
	public Command(Control control, int type, int priority) {
		super(control, SWT.NONE);
		this.control = control;
		control.addListener(SWT.Show, e -> show());
		control.addListener(SWT.Hide, e -> hide());
		control.addListener(SWT.Dispose, e -> dispose());
		addListener(SWT.Dispose, e -> hide());
		if (control.getVisible()) {
			show();
		}
	}

	@Override
	protected void checkSubclass() {
		// a widget of its own, outside the SWT package
	}

	public void setText(String text) {
		checkWidget();
		this.text = text;
		update();
	}

	public void setLongLabel(String longLabel) {
		checkWidget();
		this.longLabel = longLabel;
		update();
	}

	public void setEnabled(boolean enabled) {
		checkWidget();
		this.enabled = enabled;
		update();
	}

	public void addSelectionListener(SelectionListener listener) {
		addTypedListener(listener, SWT.Selection, SWT.DefaultSelection);
	}

	private void show() {
		Shell shell = control.getShell();
		if (item == null && !shell.isDisposed()) {
			// the resize in commandsMenu lays the screen out, which may show this command before
			// it returns
			Menu menu = commandsMenu(shell);
			if (item == null) {
				item = new MenuItem(menu, SWT.PUSH);
				item.addListener(SWT.Selection, e -> {
					if (!isDisposed()) {
						notifyListeners(SWT.Selection, new Event());
					}
				});
			}
		}
		update();
	}

	private void update() {
		if (item != null) {
			item.setText(text);
			item.setToolTipText(longLabel);
			item.setEnabled(enabled);
		}
	}

	/**
	 * Removes the menu item once the current event is handled, as it may be the item being chosen.
	 */
	private void hide() {
		MenuItem gone = item;
		item = null;
		if (gone != null && !gone.isDisposed()) {
			gone.getDisplay().asyncExec(() -> remove(gone));
		}
	}

	private static void remove(MenuItem gone) {
		if (gone.isDisposed()) {
			return;
		}
		Menu menu = gone.getParent();
		gone.dispose();
		if (menu.getItemCount() == 0) {
			Menu bar = menu.getParentMenu();
			menu.getParentItem().dispose();
			menu.dispose();
			if (bar.getItemCount() == 0) {
				bar.dispose();
			}
		}
	}

	private static Menu commandsMenu(Shell shell) {
		Menu bar = shell.getMenuBar();
		if (bar == null) {
			bar = new Menu(shell, SWT.BAR);
			shell.setMenuBar(bar);
		}
		for (MenuItem i : bar.getItems()) {
			if (MENU_TEXT.equals(i.getText()) && i.getMenu() != null) {
				return i.getMenu();
			}
		}
		MenuItem cascade = new MenuItem(bar, SWT.CASCADE);
		cascade.setText(MENU_TEXT);
		Menu menu = new Menu(shell, SWT.DROP_DOWN);
		cascade.setMenu(menu);
		// GTK moves the controls below a new menu bar entry only at its next layout, and a GC
		// made on them before that would draw too high: a resize lays the shell out now
		Point size = shell.getSize();
		shell.setSize(size.x, size.y + 1);
		shell.setSize(size);
		return menu;
	}
}
