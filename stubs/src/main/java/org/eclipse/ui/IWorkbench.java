/*
 * Stand-in for the workbench of the host runtime (org.eclipse.ui), which is not rebuilt here.
 */
package org.eclipse.ui;

/** The running workbench. */
public interface IWorkbench {
	/** Ends the workbench's event loop. */
	boolean close();
}
