/*
 * Looks for the highest version with the same identifier among the installed feature references
 * and the update site's references. It installs that version into the feature's configured site
 * only when the update site supplies it. When the highest version is already installed, the screen
 * reports it as up to date.
 */
package org.eclipse.ercp.update.views;

import java.util.Arrays;
import java.util.Vector;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.ercp.update.UIMessages;
import org.eclipse.osgi.util.NLS;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.IURLEntry;
import org.eclipse.update.core.SiteManager;
import org.eclipse.update.core.VersionedIdentifier;
import org.osgi.framework.Version;

/**
 * Looks on the handed-over feature's update site for a newer version of it, and installs the
 * newest one into the feature's configured site.
 */
public class UpdateScreen extends ResultScreen {

	public UpdateScreen(NormalView view) {
		super(view, UIMessages.Update);
	}

	protected String run(IFeature feature) {
		VersionedIdentifier installed = feature.getVersionedIdentifier();
		IURLEntry updateSite = feature.getUpdateSiteEntry();
		try {
			// Without a URL the site is never contacted; the text is the same as for an unreadable
			// site.
			if (updateSite == null || updateSite.getURL() == null) {
				return NLS.bind(UIMessages.UpdateSiteUnreadable, feature.getLabel());
			}
			VersionedIdentifier newest = installed;
			IFeatureReference newer = null;
			// the installed versions come first: one newer than this feature's makes it up to date
			Vector<Object> candidates = new Vector<Object>(view.installedFeatures);
			// Reading the site can throw CoreException, which the catch turns into the
			// unreadable-site text.
			candidates.addAll(Arrays.asList(SiteManager.getSite(updateSite.getURL(), null).getFeatureReferences()));
			for (Object candidate : candidates) {
				VersionedIdentifier id = ((IFeatureReference) candidate).getVersionedIdentifier();
				if (id.getIdentifier().equals(installed.getIdentifier())
						&& Version.parseVersion(id.getVersion()).compareTo(Version.parseVersion(newest.getVersion())) > 0) {
					newest = id;
					// Example: installed 1.0.0 and 1.1.0, with the site offering 1.1.0. The
					// installed 1.1.0 comes first, so newest becomes 1.1.0 and newer null. The
					// site's 1.1.0 is not greater, so the result is "up to date" with 1.1.0.
					newer = view.installedFeatures.contains(candidate) ? null : (IFeatureReference) candidate;
				}
			}
			if (newer == null) {
				return NLS.bind(UIMessages.UpToDate, feature.getLabel(), newest.getVersion());
			}
			siteOf(feature).install(newer.getFeature(null), null, null);
			// An uninstalled version that is installed again no longer counts as deleted.
			view.deletedFeatures.remove(newest);
			return NLS.bind(UIMessages.UpdateInstalled, feature.getLabel(), newest.getVersion());
		} catch (CoreException e) {
			return NLS.bind(UIMessages.UpdateSiteUnreadable, feature.getLabel());
		}
	}
}
