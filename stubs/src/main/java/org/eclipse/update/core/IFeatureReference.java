/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;

/** A feature of a site. */
public interface IFeatureReference {
	VersionedIdentifier getVersionedIdentifier() throws CoreException;

	/** The feature's label. */
	String getName();

	IFeature getFeature(IProgressMonitor monitor) throws CoreException;
}
