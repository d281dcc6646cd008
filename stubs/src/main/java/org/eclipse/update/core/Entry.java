/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

import java.net.URL;

/** An import, a plug-in entry or a text of a feature manifest. */
class Entry implements IImport, IPluginEntry, IURLEntry {

	private final VersionedIdentifier id;
	private final String annotation;
	private final URL url;

	Entry(VersionedIdentifier id, String annotation, URL url) {
		this.id = id;
		this.annotation = annotation;
		this.url = url;
	}

	public VersionedIdentifier getVersionedIdentifier() {
		return id;
	}

	public String getAnnotation() {
		return annotation;
	}

	public URL getURL() {
		return url;
	}
}
