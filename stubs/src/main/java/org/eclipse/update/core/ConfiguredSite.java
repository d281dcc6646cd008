/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.IConfiguredSite;

/** A configured site folder, which is also its site. */
class ConfiguredSite implements IConfiguredSite, ISite {

	private final LocalSite localSite;
	/** The line of the local-site file. */
	final String entry;
	final File dir;

	ConfiguredSite(LocalSite localSite, String entry, File dir) {
		this.localSite = localSite;
		this.entry = entry;
		this.dir = dir;
	}

	public ISite getSite() {
		return this;
	}

	/**
	 * The URL that File.toURL gives, unescaped, as the host of that generation made site URLs.
	 */
	@SuppressWarnings("deprecation")
	public URL getURL() {
		try {
			return dir.toURL();
		} catch (MalformedURLException e) {
			throw new IllegalStateException(e);
		}
	}

	public IStatus verifyUpdatableStatus() {
		return dir.canWrite() ? Status.OK_STATUS : new Status(IStatus.ERROR, SiteManager.ID, dir + " cannot be written");
	}

	public IFeatureReference[] getFeatureReferences() {
		List<IFeatureReference> features = new ArrayList<IFeatureReference>();
		File[] folders = new File(dir, "features").listFiles();
		if (folders != null) {
			Arrays.sort(folders);
			for (File folder : folders) {
				File xml = new File(folder, "feature.xml");
				if (xml.isFile()) {
					try {
						features.add(Feature.read(xml));
					} catch (CoreException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return features.toArray(new IFeatureReference[0]);
	}

	public IFeatureReference[] getConfiguredFeatures() {
		List<IFeatureReference> features = new ArrayList<IFeatureReference>();
		for (IFeatureReference ref : getFeatureReferences()) {
			if (!localSite.isDisabled((Feature) ref)) {
				features.add(ref);
			}
		}
		return features.toArray(new IFeatureReference[0]);
	}
}
