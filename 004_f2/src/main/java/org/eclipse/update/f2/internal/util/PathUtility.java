package org.eclipse.update.f2.internal.util;

import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;

import org.eclipse.update.f2.internal.Version3Q;

/**
 * Paths inside full-version zips, where every folder ends with a '/'.
 */
public final class PathUtility {

	/** The f2 plug-in jar inside a version folder; group 1 is the whole path. */
	public static final Pattern F2_JAR_PATH_PATTERN = Pattern.compile("([^/]+/plugins/org\\.eclipse\\.update\\.f2_[^/]+\\.jar)");

	/** The launcher jar; group 1 is the whole path. */
	public static final Pattern LAUNCHER_JAR_PATH_PATTERN = Pattern.compile("((.*/)?plugins/org\\.eclipse\\.equinox\\.launcher_[^/]+\\.jar)", Pattern.CASE_INSENSITIVE);

	/** The launcher library folder or any entry inside it; group 1 is the whole path of the library. */
	public static final Pattern LAUNCHER_LIBRARY_PATH_PATTERN = Pattern.compile("((.*/)?plugins/org\\.eclipse\\.equinox\\.launcher\\.[^/]+)(/.*)?", Pattern.CASE_INSENSITIVE);

	/** The _1.2.3(.qualifier) of a last path segment, before an optional archive extension. */
	private static final Pattern SEGMENT_VERSION_PATTERN = Pattern.compile("_[0-9]+\\.[0-9]+\\.[0-9]+(\\.[^/]*?)??(?=(\\.jar|\\.zip)?/?$)");

	private PathUtility() {
		// prevent instancing
	}

	/**
	 * "a/b/c" gives "a/" and "b/c"; a path without '/' gives itself and "".
	 */
	public static String[] splitFirstPart(String path) {
		int i = path.indexOf('/');
		if (i < 0) {
			return new String[] { path, "" };
		}
		return new String[] { path.substring(0, i + 1), path.substring(i + 1) };
	}

	/**
	 * "a/b/c" gives "a/b/" and "c", "a/b/" gives "a/" and "b/", "a" gives "" and "a".
	 */
	public static String[] splitLastPart(String path) {
		int end = path.endsWith("/") ? path.length() - 1 : path.length();
		int i = end > 0 ? path.lastIndexOf('/', end - 1) : -1;
		return new String[] { path.substring(0, i + 1), path.substring(i + 1) };
	}

	public static boolean isArchiveEntry(ZipEntry entry) {
		String name = entry.getName().toLowerCase();
		return !entry.isDirectory() && (name.endsWith(".jar") || name.endsWith(".zip"));
	}

	/**
	 * "plugins/a_1.2.3.v1.jar" gives "plugins/a.jar"; a last segment without a version gives null.
	 */
	public static String getPathWithoutVersion(String path) {
		String[] parts = splitLastPart(path);
		Matcher m = SEGMENT_VERSION_PATTERN.matcher(parts[1]);
		if (!m.find()) {
			return null;
		}
		return parts[0] + parts[1].substring(0, m.start()) + parts[1].substring(m.end());
	}

	/**
	 * True for "<appName>_<Version3Q>", e.g. "app_1.2.0".
	 */
	public static boolean isValidF2DirectoryName(String name, String appName) {
		if (!name.startsWith(appName + "_")) {
			return false;
		}
		try {
			new Version3Q(name.substring(appName.length() + 1));
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}
}
