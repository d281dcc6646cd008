/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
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

	/**
	 * This stub ignores the monitor and the verification listener and only copies files, unlike
	 * the update manager, which reports progress to the monitor and asks the listener to verify
	 * the feature.
	 */
	public IFeatureReference install(IFeature feature, IVerificationListener verificationListener, IProgressMonitor monitor) throws CoreException {
		Path from = ((Feature) feature).folder.toPath();
		Path to = new File(dir, "features/" + from.getFileName()).toPath();
		try (Stream<Path> files = Files.walk(from)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Files.copy(p, to.resolve(from.relativize(p).toString()));
			}
		} catch (IOException e) {
			throw SiteManager.error("cannot install " + feature.getVersionedIdentifier() + " in " + dir, e);
		}
		return Feature.read(to.resolve("feature.xml").toFile());
	}

	public void remove(IFeature feature, IProgressMonitor monitor) throws CoreException {
		try (Stream<Path> files = Files.walk(((Feature) feature).folder.toPath())) {
			for (Path p : (Iterable<Path>) files.sorted(Comparator.reverseOrder())::iterator) {
				Files.delete(p);
			}
		} catch (IOException e) {
			throw SiteManager.error("cannot remove " + feature.getVersionedIdentifier() + " from " + dir, e);
		}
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
