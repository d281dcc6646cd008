/*
 * Stand-in for the workbench of the host runtime (org.eclipse.ui), which is not rebuilt here.
 */
package org.eclipse.ui;

/** Run by the workbench early at start-up. */
public interface IStartup {
	void earlyStartup();
}
