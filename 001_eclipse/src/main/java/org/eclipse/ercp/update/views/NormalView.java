package org.eclipse.ercp.update.views;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.core.SiteManager;

/**
 * The application manager's view: it shows one screen at a time in its parent, each screen by
 * its index (0 tasks, 9 update, 10 manage, 11 properties, 12 uninstall), and holds what the screens hand over to each other.
 */
public class NormalView {

	Composite parent;

	/** The kinds of input, window manager, OS and runtime of the device; 0 on the desktop */
	int inputType;
	int wmType;
	int osType;
	int runtimeType;

	boolean enableRestartCommand = true;
	String RuntimeName = "the runtime"; //$NON-NLS-1$

	/** The font on S60 phones (osType 3) */
	Font fontOnS60;

	/** The feature handed over to the next screen */
	Vector availableFeatures = new Vector();

	/** The feature references of the configured sites */
	Vector installedFeatures = new Vector();

	/** The VersionedIdentifiers of the features uninstalled since the start */
	Vector deletedFeatures = new Vector();

	final Map<Integer, AbsScreen> screens = new HashMap<Integer, AbsScreen>();
	private final StackLayout stack = new StackLayout();

	public NormalView(Composite parent) {
		this.parent = parent;
		parent.setLayout(stack);
		screens.put(0, new TasksScreen(this));
		screens.put(9, new UpdateScreen(this));
		screens.put(10, new ManageScreen(this));
		screens.put(11, new PropertiesScreen(this));
		screens.put(12, new UninstallScreen(this));
	}

	/**
	 * Shows a screen, created the first time; with refresh (and the first time) it is filled
	 * with current data.
	 */
	public void showScreen(int index, boolean refresh) {
		AbsScreen screen = screens.get(index);
		if (screen.screen == null) {
			screen.createScreen();
			refresh = true;
		}
		if (refresh) {
			readInstalledFeatures();
			screen.refresh();
		}
		stack.topControl = screen.screen;
		screen.setVisible(true);
		screen.action();
		parent.layout();
	}

	private void readInstalledFeatures() {
		installedFeatures.removeAllElements();
		try {
			for (IConfiguredSite site : SiteManager.getLocalSite().getCurrentConfiguration().getConfiguredSites()) {
				installedFeatures.addAll(Arrays.asList(site.getFeatureReferences()));
			}
		} catch (CoreException e) {
			e.printStackTrace();
		}
	}
}
