/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.configuration;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;

/** A site folder of the configuration. */
public interface IConfiguredSite {
	ISite getSite();

	/** OK when the folder can be written. */
	IStatus verifyUpdatableStatus();

	/** Its features that are not disabled. */
	IFeatureReference[] getConfiguredFeatures();

	/** All its features. */
	IFeatureReference[] getFeatureReferences();
}
