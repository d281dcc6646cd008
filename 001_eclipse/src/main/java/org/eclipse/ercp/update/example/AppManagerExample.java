package org.eclipse.ercp.update.example;

import java.io.File;

import org.eclipse.core.internal.runtime.InternalPlatform;
import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.eclipse.ercp.update.UIMessages;
import org.eclipse.ercp.update.views.NormalView;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.PlatformUI;
import org.eclipse.update.internal.scheduler.ScheduledSiteInitialize;

/**
 * This example does the host's part, which in the runtime the workbench does: it boots the OSGi
 * framework with an instance location (-data folder) so that the core runtime answers, runs the
 * start-up hook as the workbench runs an IStartup, opens a window with NormalView on its first
 * screen and runs the workbench's event loop until the workbench is closed. It exits with the
 * eworkbench.returnCode property (0 when unset). The installation comes from the local-site file
 * that the system property update.localsite names.
 * <p>
 * Arguments: -data (folder)
 */
public final class AppManagerExample {

	private AppManagerExample() {
	}

	public static void main(String[] args) throws Exception {
		startPlatform(args);
		int code = run(new Display());
		EclipseStarter.shutdown();
		System.exit(code);
	}

	/**
	 * Boots the framework with the command line and starts the core runtime's platform in it.
	 * The framework keeps its configuration in the .configuration folder of the data folder.
	 */
	public static void startPlatform(String[] args) throws Exception {
		for (int i = 0; i + 1 < args.length; i++) {
			if ("-data".equals(args[i])) { //$NON-NLS-1$
				System.setProperty("osgi.configuration.area", new File(args[i + 1], ".configuration").toURI().toString()); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}
		InternalPlatform.getDefault().start(EclipseStarter.startup(args, null));
	}

	/**
	 * Runs the start-up hook, then the manage screen until the workbench is closed.
	 *
	 * @return the eworkbench.returnCode property, 0 when unset
	 */
	public static int run(Display display) {
		new ScheduledSiteInitialize().earlyStartup();
		Shell shell = new Shell(display);
		shell.setText(UIMessages.AppsFeatures);
		shell.setSize(480, 420);
		shell.addListener(SWT.Close, e -> PlatformUI.getWorkbench().close());
		NormalView view = new NormalView(shell);
		view.showScreen(0, true);
		shell.open();
		PlatformUI.createAndRunWorkbench(display);
		if (!shell.isDisposed()) {
			shell.dispose();
		}
		Object code = System.getProperties().get("eworkbench.returnCode"); //$NON-NLS-1$
		return code == null ? 0 : Integer.parseInt(code.toString());
	}
}
