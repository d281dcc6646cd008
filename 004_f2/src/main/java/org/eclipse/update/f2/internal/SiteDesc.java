package org.eclipse.update.f2.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The f2.txt of a site: one line a version ("version", file name, size, CRC, content hash) and
 * one line a delta ("delta", file name, size, CRC), tab separated.
 */
public class SiteDesc {

	private final List<VersionDesc> m_versions;
	private final List<DeltaDesc> m_deltas;

	public SiteDesc(Collection<VersionDesc> versions, Collection<DeltaDesc> deltas) {
		m_versions = new ArrayList<VersionDesc>(versions);
		m_deltas = new ArrayList<DeltaDesc>(deltas);
	}

	public List<VersionDesc> getVersionList() {
		return m_versions;
	}

	public List<DeltaDesc> getDeltaList() {
		return m_deltas;
	}

	/**
	 * @param limit null, or the only version that may be taken
	 * @return the newest version, or the limit if it is listed; null if there is none
	 */
	public String getLatestVersion(String limit) {
		VersionDesc latest = null;
		for (VersionDesc v : m_versions) {
			if (limit != null ? v.getVersion().equals(limit) : latest == null || v.getVersion3Q().compareTo(latest.getVersion3Q()) > 0) {
				latest = v;
			}
		}
		return latest != null ? latest.getVersion() : null;
	}

	public String getContent() {
		StringBuilder buf = new StringBuilder();
		for (VersionDesc v : m_versions) {
			buf.append("version\t" + v.getFileName() + "\t" + v.getSize() + "\t" + v.getCrc() + "\t" + v.getContentHash() + "\n");
		}
		for (DeltaDesc d : m_deltas) {
			buf.append("delta\t" + d.getFileName() + "\t" + d.getSize() + "\t" + d.getCrc() + "\n");
		}
		return buf.toString();
	}

	public static SiteDesc parse(String content) {
		List<VersionDesc> versions = new ArrayList<VersionDesc>();
		List<DeltaDesc> deltas = new ArrayList<DeltaDesc>();
		for (String line : content.split("[\\r\\n]+")) {
			String[] f = line.split("\t");
			if ("version".equals(f[0]) && f.length == 5) {
				versions.add(new VersionDesc(f[1], Long.parseLong(f[2]), Long.parseLong(f[3]), Long.parseLong(f[4])));
			} else if ("delta".equals(f[0]) && f.length == 4) {
				deltas.add(new DeltaDesc(f[1], Long.parseLong(f[2]), Long.parseLong(f[3])));
			} else if (line.trim().length() > 0) {
				throw new IllegalArgumentException("bad f2.txt line: " + line);
			}
		}
		return new SiteDesc(versions, deltas);
	}
}
