/*
 * Removes the handed-over feature from the configured site that holds it and returns the text to
 * show.
 */
package org.eclipse.ercp.update.views;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ercp.update.UIMessages;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;

/**
 * Uninstalls the handed-over feature from its configured site.
 */
public class UninstallScreen extends ResultScreen {

	public UninstallScreen(NormalView view) {
		super(view, UIMessages.Uninstall);
	}

	protected String run(IFeature feature) {
		String version = feature.getVersionedIdentifier().getVersion();
		try {
			siteOf(feature).remove(feature, null);
		} catch (CoreException e) {
			// siteOf throws when no configured site lists the feature, so that case also ends up
			// here.
			return NLS.bind(UIMessages.UninstallFailed, new Object[] { feature.getLabel(), version, e.getMessage() });
		}
		// Reached only after a successful remove, so a failed uninstall is never recorded as
		// deleted.
		view.deletedFeatures.add(feature.getVersionedIdentifier());
		return NLS.bind(UIMessages.Uninstalled, feature.getLabel(), version);
	}
}
