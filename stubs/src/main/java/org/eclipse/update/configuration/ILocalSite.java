/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.configuration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.update.core.IFeature;

/** The installation: its configuration, saved to the local-site file. */
public interface ILocalSite {
	IInstallConfiguration getCurrentConfiguration();

	void save() throws CoreException;

	/**
	 * @return code -1 for a disabled feature, 0 when every plug-in it imports is included by an
	 *         enabled feature, 1 (unhappy) otherwise
	 */
	IStatus getFeatureStatus(IFeature feature) throws CoreException;
}
