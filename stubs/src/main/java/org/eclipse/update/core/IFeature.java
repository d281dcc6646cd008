/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

/** A feature, as its feature.xml describes it. */
public interface IFeature {
	VersionedIdentifier getVersionedIdentifier();

	String getLabel();

	String getProvider();

	/** The sum of the install sizes of its plug-ins. */
	long getInstallSize();

	String getOS();

	String getOSArch();

	String getWS();

	String getNL();

	IURLEntry getDescription();

	IURLEntry getCopyright();

	IURLEntry getLicense();

	/** The update site, from url/update in feature.xml; null when there is none. */
	IURLEntry getUpdateSiteEntry();

	IImport[] getImports();

	IPluginEntry[] getPluginEntries();
}
