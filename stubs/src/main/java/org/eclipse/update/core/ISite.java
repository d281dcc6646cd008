/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import java.net.URL;

/** A site folder. */
public interface ISite {
	URL getURL();

	IFeatureReference[] getFeatureReferences();
}
