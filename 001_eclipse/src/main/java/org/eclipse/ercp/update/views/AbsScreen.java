package org.eclipse.ercp.update.views;

import org.eclipse.ercp.update.UIMessages;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Widget;

/**
 * A screen of the NormalView: a composite of the view with an optional title, the screen's
 * widgets and a Back button. The screen listens to the selections of its own widgets.
 */
public abstract class AbsScreen implements SelectionListener {

	/** The view showing this screen */
	protected NormalView view;

	/** The screen's composite, in a one-column grid */
	protected Composite screen;

	/** The Back button */
	protected ScreenButton backButton;

	public AbsScreen(NormalView view) {
		this.view = view;
	}

	/**
	 * Creates the screen's composite, with the title on top when there is one.
	 */
	protected void init(String title) {
		screen = new Composite(view.parent, SWT.NONE);
		screen.setLayout(new GridLayout());
		if (title != null) {
			Label label = new Label(screen, SWT.NONE);
			label.setText(title);
			label.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		}
	}

	/** Adds a horizontal line across the screen. */
	protected void separator() {
		Label line = new Label(screen, SWT.SEPARATOR | SWT.HORIZONTAL);
		line.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	/**
	 * @param back 1 for a Back button
	 * @param others further buttons, which these screens do not ask for
	 */
	protected void setButtons(int back, int... others) {
		if (back == 1) {
			Button button = new Button(screen, SWT.PUSH);
			button.setText(UIMessages.Back);
			button.setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_END));
			button.addSelectionListener(this);
			backButton = new ScreenButton(button);
		}
	}

	public void setVisible(boolean visible) {
		screen.setVisible(visible);
	}

	/** Creates the screen's widgets. */
	protected abstract void createScreen();

	/** Fills the screen with current data. */
	protected abstract void refresh();

	/** Runs when the screen is shown. */
	protected abstract void action();

	protected abstract void setDefaultFocus();

	public void widgetDefaultSelected(SelectionEvent e) {
	}

	/** A button of a screen: the widget its selection events come from. */
	public static class ScreenButton {
		public final Widget widget;

		ScreenButton(Widget widget) {
			this.widget = widget;
		}
	}
}
