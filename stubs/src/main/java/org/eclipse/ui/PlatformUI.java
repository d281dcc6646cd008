/*
 * Stand-in for the workbench of the host runtime (org.eclipse.ui), which is not rebuilt here.
 */
package org.eclipse.ui;

import org.eclipse.swt.widgets.Display;

/** The workbench that a host runs with createAndRunWorkbench. */
public final class PlatformUI {

	private static IWorkbench workbench;

	private PlatformUI() {
	}

	public static IWorkbench getWorkbench() {
		if (workbench == null) {
			throw new IllegalStateException("no workbench is running");
		}
		return workbench;
	}

	/**
	 * Runs the event loop of the display until the workbench is closed.
	 */
	public static void createAndRunWorkbench(Display display) {
		boolean[] closed = { false };
		workbench = () -> {
			closed[0] = true;
			display.wake();
			return true;
		};
		try {
			while (!closed[0]) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		} finally {
			workbench = null;
		}
	}
}
