/*
 * Parses a delta file name split on '$' into the old and new version names and keeps the size and
 * CRC as given, rejecting any other name shape.
 */
package org.eclipse.update.f2.internal;

/**
 * A delta of the site, "delta$app_1.0.0$app_1.1.0.zip", that turns the old version's zip into
 * the new one's.
 */
public class DeltaDesc {

	private final String m_fileName;
	private final String m_oldVersion;
	private final String m_newVersion;
	private final long m_size;
	private final long m_crc;

	public DeltaDesc(String fileName, long size, long crc) {
		// '$' is a regex metacharacter, so it is escaped.
		String[] parts = fileName.split("\\$");
		if (parts.length != 3 || !"delta".equals(parts[0]) || !parts[2].endsWith(".zip")) {
			throw new IllegalArgumentException("delta name must be like delta$app_1.0.0$app_1.1.0.zip: " + fileName);
		}
		m_fileName = fileName;
		m_oldVersion = parts[1];
		// Drops ".zip": "app_1.1.0.zip" gives "app_1.1.0".
		m_newVersion = parts[2].substring(0, parts[2].length() - 4);
		m_size = size;
		m_crc = crc;
	}

	public String getFileName() {
		return m_fileName;
	}

	public String getOldVersion() {
		return m_oldVersion;
	}

	public String getNewVersion() {
		return m_newVersion;
	}

	public long getSize() {
		return m_size;
	}

	public long getCrc() {
		return m_crc;
	}
}
