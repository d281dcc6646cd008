/*
 * Stand-in for the update manager of the host runtime (org.eclipse.update.core), which only reads
 * the installation of a running platform of its own generation. This one works on plain folders:
 * see SiteManager.
 */
package org.eclipse.update.core;

/** An identifier with its version; equal when both are. */
public class VersionedIdentifier {
	private final String id;
	private final String version;

	public VersionedIdentifier(String id, String version) {
		this.id = id;
		this.version = version;
	}

	public String getIdentifier() {
		return id;
	}

	public String getVersion() {
		return version;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof VersionedIdentifier && id.equals(((VersionedIdentifier) o).id) && version.equals(((VersionedIdentifier) o).version);
	}

	@Override
	public int hashCode() {
		return id.hashCode() ^ version.hashCode();
	}

	@Override
	public String toString() {
		return id + "_" + version;
	}
}
