package org.eclipse.ercp.swt.samples.eswtdemo;

import org.eclipse.ercp.swt.samples.eswtdemo.Calendar.CalendarShowCase;
import org.eclipse.ercp.swt.samples.eswtdemo.Menu.MenuShowCase;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * The demo window: it lists the showcases by name; choosing one (double click or Enter) shows it
 * in the window, and leaving it brings the list back. Closing the window ends the program.
 */
public class EswtDemo {

	final Shell shell;
	final List list;
	final ShowCase[] showCases = { new MenuShowCase(), new CalendarShowCase() };
	private final StackLayout stack = new StackLayout();

	public EswtDemo(Display display) {
		shell = new Shell(display);
		shell.setText(Messages.getString("EswtDemo.title")); //$NON-NLS-1$
		shell.setSize(480, 400);
		shell.setLayout(stack);
		list = new List(shell, SWT.SINGLE | SWT.V_SCROLL);
		for (ShowCase showCase : showCases) {
			list.add(showCase.getName());
		}
		list.addListener(SWT.DefaultSelection, e -> open(showCases[list.getSelectionIndex()]));
		stack.topControl = list;
	}

	void open(ShowCase showCase) {
		showCase.create(shell);
		showCase.getComposite().addListener(SWT.Dispose, e -> {
			// when the window closes, the list is disposed first
			if (!list.isDisposed()) {
				stack.topControl = list;
				shell.layout();
				list.setFocus();
			}
		});
		stack.topControl = showCase.getComposite();
		shell.layout();
		showCase.show();
		showCase.setFocus();
	}

	public static void main(String[] args) {
		Display display = new Display();
		EswtDemo demo = new EswtDemo(display);
		demo.shell.open();
		while (!demo.shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		display.dispose();
	}
}
