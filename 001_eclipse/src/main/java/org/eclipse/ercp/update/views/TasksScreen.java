/*
 * Shows the view's first screen, which lists a single task that opens the manage screen. A single
 * click only selects the entry. A default selection (double click or Enter) on row 0 hides this
 * screen and asks the view for screen 10 with refreshed data.
 */
package org.eclipse.ercp.update.views;

import org.eclipse.ercp.update.UIMessages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.List;

/**
 * The view's first screen: its tasks. Choosing one (double click or Enter) opens its screen.
 */
public class TasksScreen extends AbsScreen {

	private List tasks;

	public TasksScreen(NormalView view) {
		super(view);
	}

	protected void createScreen() {
		init(UIMessages.Tasks);
		tasks = new List(screen, SWT.V_SCROLL);
		tasks.setLayoutData(new GridData(GridData.FILL_BOTH));
		tasks.add(UIMessages.ManageApplications);
		tasks.addSelectionListener(this);
		screen.layout();
	}

	protected void refresh() {
	}

	protected void action() {
		setDefaultFocus();
	}

	protected void setDefaultFocus() {
		tasks.setFocus();
		// Keeps a row selected, so that Enter on a fresh screen already chooses the first task.
		if (tasks.getSelectionIndex() < 0) {
			tasks.select(0);
		}
	}

	public void widgetSelected(SelectionEvent e) {
	}

	public void widgetDefaultSelected(SelectionEvent e) {
		// Only row 0 exists; any other index, such as -1 with nothing selected, is ignored.
		if (tasks.getSelectionIndex() == 0) {
			setVisible(false);
			view.showScreen(10, true);
		}
	}
}
