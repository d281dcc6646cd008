/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.configuration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.update.core.IFeature;
import org.eclipse.update.core.IFeatureReference;
import org.eclipse.update.core.ISite;
import org.eclipse.update.core.IVerificationListener;

/** A site folder of the configuration. */
public interface IConfiguredSite {
	ISite getSite();

	/** OK when the folder can be written. */
	IStatus verifyUpdatableStatus();

	/** Its features that are not disabled. */
	IFeatureReference[] getConfiguredFeatures();

	/** All its features. */
	IFeatureReference[] getFeatureReferences();

	/** Copies the feature's folder into this site. */
	IFeatureReference install(IFeature feature, IVerificationListener verificationListener, IProgressMonitor monitor) throws CoreException;

	/** Deletes the feature's folder from this site. */
	void remove(IFeature feature, IProgressMonitor monitor) throws CoreException;
}
