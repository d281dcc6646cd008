/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.configuration;

import java.io.File;

import org.eclipse.core.runtime.CoreException;

/** The configured site folders. */
public interface IInstallConfiguration {
	IConfiguredSite[] getConfiguredSites();

	IConfiguredSite createConfiguredSite(File directory) throws CoreException;

	void addConfiguredSite(IConfiguredSite site);
}
