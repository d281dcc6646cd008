/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.update.configuration.IConfiguredSite;
import org.eclipse.update.configuration.IInstallConfiguration;
import org.eclipse.update.configuration.ILocalSite;

/** The local site of one file, which is also its current configuration. */
class LocalSite implements ILocalSite, IInstallConfiguration {

	private final File file;
	private final List<ConfiguredSite> sites = new ArrayList<ConfiguredSite>();
	private final Set<String> disabled = new HashSet<String>();

	/**
	 * A missing file leaves the site empty, with no configured sites or disabled features, and no
	 * error is raised.
	 */
	LocalSite(File file) throws CoreException {
		this.file = file;
		if (!file.exists()) {
			return;
		}
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				if (line.startsWith("site=")) {
					String entry = line.substring(5);
					File dir = new File(entry);
					sites.add(new ConfiguredSite(this, entry, dir.isAbsolute() ? dir : new File(file.getParentFile(), entry)));
				} else if (line.startsWith("disabled=")) {
					disabled.add(line.substring(9));
				}
			}
		} catch (IOException e) {
			throw SiteManager.error("cannot read " + file, e);
		}
	}

	/**
	 * This stub returns the local site itself, whereas the platform keeps the current
	 * configuration as a separate IInstallConfiguration object.
	 */
	public IInstallConfiguration getCurrentConfiguration() {
		return this;
	}

	public IConfiguredSite[] getConfiguredSites() {
		return sites.toArray(new IConfiguredSite[0]);
	}

	public IConfiguredSite createConfiguredSite(File directory) {
		return new ConfiguredSite(this, directory.getAbsolutePath(), directory.getAbsoluteFile());
	}

	public void addConfiguredSite(IConfiguredSite site) {
		sites.add((ConfiguredSite) site);
	}

	public void save() throws CoreException {
		StringBuilder buf = new StringBuilder();
		for (ConfiguredSite site : sites) {
			buf.append("site=").append(site.entry).append('\n');
		}
		for (String feature : disabled) {
			buf.append("disabled=").append(feature).append('\n');
		}
		try {
			Files.write(file.toPath(), buf.toString().getBytes(StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw SiteManager.error("cannot save " + file, e);
		}
	}

	boolean isDisabled(IFeature feature) {
		return disabled.contains(feature.getVersionedIdentifier().toString());
	}

	public IStatus getFeatureStatus(IFeature feature) {
		if (isDisabled(feature)) {
			return new Status(IStatus.INFO, SiteManager.ID, -1, "disabled", null);
		}
		Set<String> included = new HashSet<String>();
		for (ConfiguredSite site : sites) {
			for (IFeatureReference ref : site.getConfiguredFeatures()) {
				for (IPluginEntry plugin : ((Feature) ref).getPluginEntries()) {
					included.add(plugin.getVersionedIdentifier().getIdentifier());
				}
			}
		}
		// Each import is matched by plug-in id alone, so a plug-in of any version satisfies it.
		for (IImport required : feature.getImports()) {
			if (!included.contains(required.getVersionedIdentifier().getIdentifier())) {
				return new Status(IStatus.ERROR, SiteManager.ID, 1, "requires " + required.getVersionedIdentifier(), null);
			}
		}
		return new Status(IStatus.OK, SiteManager.ID, 0, "happy", null);
	}
}
