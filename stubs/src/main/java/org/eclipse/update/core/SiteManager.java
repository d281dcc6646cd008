/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.ILocalSite;

/**
 * The local site is read from, and saved to, the plain file that the system property
 * update.localsite names: one line "site=(folder)" a configured site folder (relative to the
 * file's folder, or absolute) and one line "disabled=(id)_(version)" a disabled feature. A site
 * folder holds features/(id)_(version)/feature.xml.
 */
public final class SiteManager {

	public static final String LOCAL_SITE_PROPERTY = "update.localsite";

	static final String ID = "org.eclipse.update.core";

	private static final Map<File, LocalSite> LOCAL_SITES = new HashMap<File, LocalSite>();

	private SiteManager() {
	}

	/**
	 * @return the local site of the file the property names, read once a file
	 */
	public static synchronized ILocalSite getLocalSite() throws CoreException {
		String path = System.getProperty(LOCAL_SITE_PROPERTY);
		if (path == null) {
			throw error("the system property " + LOCAL_SITE_PROPERTY + " names no local-site file", null);
		}
		File file = new File(path).getAbsoluteFile();
		LocalSite site = LOCAL_SITES.get(file);
		if (site == null) {
			site = new LocalSite(file);
			LOCAL_SITES.put(file, site);
		}
		return site;
	}

	/**
	 * @return the site folder of a file: URL
	 */
	public static ISite getSite(URL url, IProgressMonitor monitor) throws CoreException {
		try {
			File dir = new File(url.toURI());
			if (!dir.isDirectory()) {
				throw error(url + " is not a site folder", null);
			}
			return new ConfiguredSite(null, url.toString(), dir);
		} catch (URISyntaxException | IllegalArgumentException e) {
			throw error(url + " is not a site folder", e);
		}
	}

	static CoreException error(String message, Throwable cause) {
		return new CoreException(new Status(IStatus.ERROR, ID, message, cause));
	}
}
