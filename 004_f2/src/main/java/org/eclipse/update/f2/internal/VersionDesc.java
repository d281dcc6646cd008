package org.eclipse.update.f2.internal;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A full version of the site: its zip "app_1.2.0.zip" (or the folder "app_1.2.0") with the size,
 * CRC and content hash of the zip.
 */
public class VersionDesc {

	private static final Pattern NAME_PATTERN = Pattern.compile("(.+?)_([0-9]+\\.[0-9]+\\.[0-9]+(\\..*)?)");

	private final String m_fileName;
	private final String m_version;
	private final Version3Q m_version3Q;
	private final long m_size;
	private final long m_crc;
	private final long m_contentHash;

	public VersionDesc(String fileName, long size, long crc, long contentHash) {
		m_fileName = fileName;
		m_version = fileName.endsWith(".zip") ? fileName.substring(0, fileName.length() - 4) : fileName;
		Matcher m = NAME_PATTERN.matcher(m_version);
		if (!m.matches()) {
			throw new IllegalArgumentException("version name must be like app_1.2.0: " + fileName);
		}
		m_version3Q = new Version3Q(m.group(2));
		m_size = size;
		m_crc = crc;
		m_contentHash = contentHash;
	}

	public String getFileName() {
		return m_fileName;
	}

	/** The name without ".zip", e.g. "app_1.2.0". */
	public String getVersion() {
		return m_version;
	}

	public Version3Q getVersion3Q() {
		return m_version3Q;
	}

	public long getSize() {
		return m_size;
	}

	public long getCrc() {
		return m_crc;
	}

	public long getContentHash() {
		return m_contentHash;
	}
}
