package org.eclipse.ercp.update.views;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.swt.SWT;
import org.eclipse.swt.internal.gtk.GTK;
import org.eclipse.swt.internal.gtk.OS;
import org.eclipse.swt.internal.gtk3.GTK3;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.update.core.SiteManager;

/** Test helpers: a copy of the sample installation, and the screens driven as a user does. */
public final class Installation {

	private Installation() {
	}

	/** Copies stubs/sample into dir and makes its local-site file the current one. */
	public static File copySample(File dir) throws IOException {
		Path from = new File("../stubs/sample").toPath();
		try (Stream<Path> paths = Files.walk(from)) {
			for (Path p : (Iterable<Path>) paths::iterator) {
				Files.copy(p, dir.toPath().resolve(from.relativize(p).toString()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		File localSite = new File(dir, "localsite.txt");
		System.setProperty(SiteManager.LOCAL_SITE_PROPERTY, localSite.getPath());
		return localSite;
	}

	/** A window with the view, as the host example opens it, on the manage screen. */
	public static NormalView openView() {
		Shell shell = new Shell(Display.getDefault());
		shell.setSize(480, 420);
		NormalView view = new NormalView(shell);
		view.showScreen(0, true);
		shell.open();
		openTask(shell);
		return view;
	}

	/** Opens the first task of the view's first screen, as a double click does. */
	public static void openTask(Shell shell) {
		org.eclipse.swt.widgets.List tasks = find(shell, org.eclipse.swt.widgets.List.class).get(0);
		tasks.setSelection(0);
		tasks.notifyListeners(SWT.DefaultSelection, new Event());
	}

	public static Composite screen(NormalView view, int index) {
		return view.screens.get(index).screen;
	}

	/** The controls of a kind below a composite, in order. */
	public static <T extends Control> List<T> find(Composite parent, Class<T> type) {
		List<T> found = new ArrayList<T>();
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c)) {
				found.add(type.cast(c));
			}
			if (c instanceof Composite) {
				found.addAll(find((Composite) c, type));
			}
		}
		return found;
	}

	/** The command with this text in the window's menu bar, or null. */
	public static MenuItem command(Shell shell, String text) {
		for (MenuItem item : commands(shell)) {
			if (text.equals(item.getText())) {
				return item;
			}
		}
		return null;
	}

	/** The commands in the window's menu bar. */
	public static List<MenuItem> commands(Shell shell) {
		List<MenuItem> items = new ArrayList<MenuItem>();
		Menu bar = shell.getMenuBar();
		for (MenuItem cascade : bar == null ? new MenuItem[0] : bar.getItems()) {
			items.addAll(Arrays.asList(cascade.getMenu().getItems()));
		}
		return items;
	}

	/** Chooses the Back button of a screen. */
	public static void back(NormalView view, int screen) {
		select((Button) view.screens.get(screen).backButton.widget);
		spin(20);
	}

	public static void select(Control widget) {
		widget.notifyListeners(SWT.Selection, new Event());
	}

	public static void choose(MenuItem item) {
		item.notifyListeners(SWT.Selection, new Event());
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

	/**
	 * Answers the message box that will be open after the delay, as a click on its button: the
	 * left one is (No), the right one (Yes), and one alone spans the width (OK).
	 */
	public static void answerLater(int delay, boolean right) {
		Display display = Display.getDefault();
		display.timerExec(delay, () -> {
			long list = GTK.gtk_window_list_toplevels();
			for (long l = list; l != 0; l = OS.g_list_next(l)) {
				long window = OS.g_list_data(l);
				if (GTK.gtk_window_get_modal(window) && GTK.gtk_widget_get_visible(window)) {
					int[] x = new int[1], y = new int[1], width = new int[1], height = new int[1];
					GTK3.gtk_window_get_position(window, x, y);
					GTK3.gtk_window_get_size(window, width, height);
					click(display, x[0] + width[0] * (right ? 3 : 1) / 4, y[0] + height[0] - 12);
				}
			}
			OS.g_list_free(list);
		});
	}

	private static void click(Display display, int x, int y) {
		Event e = new Event();
		e.type = SWT.MouseMove;
		e.x = x;
		e.y = y;
		display.post(e);
		e.type = SWT.MouseDown;
		e.button = 1;
		display.post(e);
		e.type = SWT.MouseUp;
		display.post(e);
	}
}
