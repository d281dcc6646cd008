/*
 * Completes a full-version Windows zip so that it can be started from its root and, when Windows
 * User Account Control support is on, updated from its version folder.
 * autoCompleteFullVersionZipStructure scans the zip and decides what is missing. Only if something
 * is missing does it rewrite the whole archive into a sibling ".tmp" file, which then replaces the
 * original. Root <app>.ini files come from createRootAppIni, which prefixes the inner ini's
 * relative paths with the version folder and adds the launcher, startup jar and VM options found
 * in the zip. The version folder's update.ini comes from createInnerUpdateIni, which points at the
 * F2 jar and java runtime relative to that folder.
 */
package org.eclipse.update.f2.internal.create.win32;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.internal.create.AbstractCreateProcessor;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.LogUtility;
import org.eclipse.update.f2.internal.util.PathUtility;

public class Win32CreateProcessor extends AbstractCreateProcessor {

	/**
	 * Both patterns are case-insensitive and capture the whole entry path in group 1; for example
	 * "app-1.0/jre/bin/client/jvm.dll" matches with group 1 equal to the full string, while a path
	 * with no "jre" folder before "bin" does not match.
	 */
	private static final Pattern JVM_DLL_PATH_PATTERN = Pattern.compile("((.*/)?jre.*/bin/client/jvm.dll)", Pattern.CASE_INSENSITIVE);
	private static final Pattern JAVAW_EXE_PATH_PATTERN = Pattern.compile("((.*/)?jre.*/bin/javaw.exe)", Pattern.CASE_INSENSITIVE);

	public Win32CreateProcessor(Map<F2Parameter, String> optionMap) {
		super(optionMap);
	}

	/**
	 * Adds root application content.
	 * 
	 * @param f
	 *            the zip file to which the full version content is added
	 * @param versionFolderName
	 *            the name of the version folder inside the zip file
	 * @throws IOException
	 */
	@Override
	protected void autoCompleteFullVersionZipStructure(File f, String versionFolderName) throws IOException {

		LogUtility.info("verifying content of " + f.getName());

		ZipFile z = new ZipFile(f);
		File t = new File(f.getAbsolutePath() + ".tmp");
		try {
			// Matches only two-segment paths, so "app-1.0/myapp.exe" yields group 1 "app-1.0" and
			// group 2 "myapp", while deeper paths such as "app-1.0/jre/bin/javaw.exe" are not
			// counted as applications.
			Pattern innerAppFilePattern = Pattern.compile("([^/]+)/([^/]+)\\.exe");

			boolean containsF2Plugin = false;
			HashSet<String> exeNames = new HashSet<String>();
			HashSet<String> rootEntryNames = new HashSet<String>();

			for (Enumeration<? extends ZipEntry> entries = z.entries(); entries.hasMoreElements();) {
				ZipEntry ze = entries.nextElement();
				String path = ze.getName();

				if (!path.contains("/")) {
					rootEntryNames.add(path);
				}

				if (PathUtility.F2_JAR_PATH_PATTERN.matcher(path).matches()) {
					containsF2Plugin = true;
				}

				Matcher m = innerAppFilePattern.matcher(path);
				if (m.matches()) {
					if (m.group(1).equals(versionFolderName)) {
						exeNames.add(m.group(2));
					}
				}
			}

			// update.exe sits in the version folder too but is the updater, not an application, so
			// it must not get a root copy or count toward the check below.
			exeNames.remove("update");

			if (exeNames.size() == 0) {
				throw new IOException("zip must contain at least one application exe");
			}

			// whether or not the new configuration related to
			// Windows User Account Control (UAC)
			String uacOption = getOptionMap().get(F2Parameter.WindowsUAC);
			// An explicit option decides alone: "true" turns it on and any other value turns it
			// off; without the option it follows whether an F2 jar is in the zip.
			boolean useUAC = (uacOption != null) ? "true".equals(uacOption) : containsF2Plugin;

			boolean complete = true;

			String innerUpdateExePath = versionFolderName + "/update.exe";
			String innerUpdateIniPath = versionFolderName + "/update.ini";

			if (useUAC) {

				if (z.getEntry(innerUpdateExePath) == null) {
					complete = false;
				}

				if (z.getEntry(innerUpdateIniPath) == null) {
					complete = false;
				}
			}

			// Leaves at the first application lacking either its root exe or its root ini, since
			// one gap is enough to force the rewrite.
			allPresent: {
				for (String exeName : exeNames) {
					if (!rootEntryNames.contains(exeName + ".exe")) {
						complete = false;
						break allPresent;
					}
					if (!rootEntryNames.contains(exeName + ".ini")) {
						complete = false;
						break allPresent;
					}
				}
			}

			// A complete zip is left untouched; the finally still closes it and the temp file is
			// never created.
			if (complete) {
				return;
			}

			ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(t));
			zOut.setLevel(Deflater.BEST_COMPRESSION);
			try {
				// copy all existing entries
				for (Enumeration<? extends ZipEntry> outEntries = z.entries(); outEntries.hasMoreElements();) {
					ZipEntry e = outEntries.nextElement();
					// Fresh entries keep only the name, so the copied data is recompressed at the
					// stream's level rather than keeping the source method or time.
					zOut.putNextEntry(new ZipEntry(e.getName()));
					if (!e.isDirectory()) {
						FileUtility.streamContent(e.getSize(), z.getInputStream(e), true, zOut, false, null);
					}
					zOut.closeEntry();
				}

				// Add <exe> where <exe>.exe is missing:
				for (String exeName : exeNames) {
					String rootPath = exeName + ".exe";
					if (z.getEntry(rootPath) == null) {
						LogUtility.info(" adding " + rootPath);
						// Never null here: each name in exeNames came from an existing
						// versionFolderName/<name>.exe entry.
						ZipEntry innerExe = z.getEntry(versionFolderName + "/" + exeName + ".exe");
						zOut.putNextEntry(new ZipEntry(rootPath));
						FileUtility.streamContent(innerExe.getSize(), z.getInputStream(innerExe), true, zOut, false, null);
						zOut.closeEntry();
					}
				}

				// Add <exe>.ini where <exe>.ini is missing:
				for (String exeName : exeNames) {
					String rootPath = exeName + ".ini";
					if (z.getEntry(rootPath) == null) {
						LogUtility.info(" adding " + rootPath);
						// May be null when the version folder has no matching ini;
						// createRootAppIni then builds the arguments from the zip alone.
						ZipEntry innerIni = z.getEntry(versionFolderName + "/" + exeName + ".ini");

						zOut.putNextEntry(new ZipEntry(rootPath));
						{
							byte[] innerIniContent = null;
							if (innerIni != null) {
								innerIniContent = FileUtility.readContent(innerIni.getSize(), z.getInputStream(innerIni), true);
							}

							byte[] data = createRootAppIni(z, versionFolderName, innerIniContent);
							zOut.write(data);
						}
						zOut.closeEntry();
					}
				}

				// Windows User Account Control (UAC)
				if (useUAC) {
					if (z.getEntry(innerUpdateExePath) == null) {
						LogUtility.info(" adding " + innerUpdateExePath);

						// exeNames is non-empty after the earlier check, but as a HashSet it has
						// no set order, so with several applications any one of their exe files
						// may be copied as update.exe.
						ZipEntry innerExe = z.getEntry(versionFolderName + "/" + exeNames.iterator().next() + ".exe");
						zOut.putNextEntry(new ZipEntry(innerUpdateExePath));
						FileUtility.streamContent(innerExe.getSize(), z.getInputStream(innerExe), true, zOut, false, null);
						zOut.closeEntry();
					}

					if (z.getEntry(innerUpdateIniPath) == null) {
						LogUtility.info(" adding " + innerUpdateIniPath);

						ZipEntry innerIni = z.getEntry(versionFolderName + "/" + exeNames.iterator().next() + ".ini");
						zOut.putNextEntry(new ZipEntry(innerUpdateIniPath));
						{
							byte[] innerIniContent = null;
							if (innerIni != null) {
								innerIniContent = FileUtility.readContent(innerIni.getSize(), z.getInputStream(innerIni), true);
							}
							byte[] data = createInnerUpdateIni(z, innerIniContent);
							zOut.write(data);
						}
						zOut.closeEntry();
					}

				}

			} finally {
				zOut.close();
			}
		} finally {
			z.close();
		}
		// Reached only after a rewrite, because the complete case returns earlier; the original
		// zip is replaced by the temp file.
		f.delete();
		t.renameTo(f);
	}

	/**
	 * The inner ini is split on whitespace into tokens, each written back on its own line. For
	 * each pattern the last matching zip entry wins, and jvm.dll is preferred over javaw.exe for
	 * -vm. Missing options are inserted at the front, so they end up ordered --launcher.library,
	 * -startup, -vm before the inner ini's own tokens. Each of the three must be present or
	 * discoverable, otherwise an IOException names the zip.
	 */
	protected byte[] createRootAppIni(ZipFile z, String versionFolderName, byte[] innerIni) throws IOException {

		String startupJar = null;
		String vmExe = null;
		String vmDll = null;
		String launcherLibrary = null;
		List<String> args = new ArrayList<String>();

		if (innerIni != null) {
			args.addAll(Arrays.asList(new String(innerIni, "UTF-8").split("\\s+")));
		}

		for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
			ZipEntry ze = en.nextElement();
			Matcher m;
			if ((m = JVM_DLL_PATH_PATTERN.matcher(ze.getName())).matches()) {
				vmDll = m.group(1);
			} else if ((m = JAVAW_EXE_PATH_PATTERN.matcher(ze.getName())).matches()) {
				vmExe = m.group(1);
			} else if ((m = PathUtility.LAUNCHER_JAR_PATH_PATTERN.matcher(ze.getName())).matches()) {
				startupJar = m.group(1);
			} else if ((m = PathUtility.LAUNCHER_LIBRARY_PATH_PATTERN.matcher(ze.getName())).matches()) {
				launcherLibrary = m.group(1);
			}
		}

		// Adds the versionFolderName to relative entries in the ini file and in the arguments that are relative paths
		for (int i = 0; i < args.size(); i++) {
			String s = args.get(i);

			if ("--launcher.library".equals(s) || "-startup".equals(s) || "-vm".equals(s)) {
				// Skips to the option's value and prefixes it; with version folder "app-1.0" on
				// Windows, "plugins/launcher.jar" becomes "app-1.0\plugins/launcher.jar".
				i++;
				args.set(i, versionFolderName + File.separator + args.get(i));
			} else if (s != null && s.startsWith("-Djava.util.logging.config.file=")) {
				String newVal = null;
				String[] parts = s.split("=", 2);
				// The split limit of 2 keeps any later "=" inside the path.
				if (parts.length > 1) {
					newVal = parts[0] + "=" + versionFolderName + File.separator + parts[1];
					args.set(i, newVal);
				}
			} else if (s != null && s.startsWith("-Dlog4j.configuration=file:")) {
				String newVal = null;
				// Splitting at the first ":" separates "-Dlog4j.configuration=file" from the path,
				// so "file:log4j.xml" becomes "file:app-1.0\log4j.xml" on Windows.
				String[] parts = s.split(":", 2);
				if (parts.length > 1) {
					newVal = parts[0] + ":" + versionFolderName + File.separator + parts[1];
					args.set(i, newVal);
				}
			}
		}

		if (!args.contains("-vm")) {
			if (vmDll != null || vmExe != null) {
				// Inserted values are full zip entry paths and are added after the prefixing loop,
				// so they are not prefixed a second time.
				args.add(0, "-vm");
				args.add(1, (vmDll != null) ? vmDll : vmExe);
			} else {
				throw new IOException("could not find a jre in " + z.getName());
			}
		}

		if (!args.contains("-startup")) {
			if (startupJar != null) {
				args.add(0, "-startup");
				args.add(1, startupJar);
			} else {
				throw new IOException("could not find a startup jar in " + z.getName());
			}
		}

		if (!args.contains("--launcher.library")) {
			if (launcherLibrary != null) {
				args.add(0, "--launcher.library");
				args.add(1, launcherLibrary);
			} else {
				throw new IOException("could not find a launcher.library in " + z.getName());
			}
		}

		StringBuilder buf = new StringBuilder();
		for (String s : args) {
			buf.append(s);
			buf.append("\n");
		}

		// trim drops the newline left after the last token.
		String rootIniContent = buf.toString().trim();
		return rootIniContent.getBytes("UTF-8");
	}

	/**
	 * Paths are made relative to the version folder by dropping their first segment, so
	 * "app-1.0/jre/bin/javaw.exe" becomes "jre/bin/javaw.exe". A missing runtime only warns and
	 * leaves -vm out, but a missing F2 jar fails.
	 */
	protected byte[] createInnerUpdateIni(ZipFile z, byte[] innerIni) throws IOException {

		String startupJar = null;
		String vmExe = null;

		List<String> args = new ArrayList<String>();

		if (innerIni != null) {
			args.addAll(Arrays.asList(new String(innerIni, "UTF-8").split("\\s+")));
		}

		for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
			ZipEntry ze = en.nextElement();
			Matcher m;

			if ((m = PathUtility.F2_JAR_PATH_PATTERN.matcher(ze.getName())).matches()) {
				// Index 1 keeps the path after the first segment, so it is relative to the folder
				// holding update.ini. The first F2 jar found is kept.
				if (startupJar == null) {
					startupJar = PathUtility.splitFirstPart(m.group(1))[1];
				}
			} else if ((m = JAVAW_EXE_PATH_PATTERN.matcher(ze.getName())).matches()) {
				// Unlike the F2 jar, the last javaw.exe match wins.
				vmExe = PathUtility.splitFirstPart(m.group(1))[1];
			}
		}

		if (vmExe == null) {
			LogUtility.warn("There is no java runtime folder in " + z.getName(), null);
		}

		// Without an F2 jar, update.exe has nothing to start.
		if (startupJar == null) {
			throw new IOException("could not find an f2 plugin jar in " + z.getName());
		}

		// -vm
		if (vmExe != null) {
			if (!args.contains("-vm")) {
				// "XXX" only reserves the value slot; the loop below overwrites it, as it does any
				// value the inner ini already gave.
				args.add(0, "-vm");
				args.add(1, "XXX");
			}
		}

		// -startup
		if (!args.contains("-startup")) {
			args.add(0, "-startup");
			args.add(1, "XXX");
		}

		// store the actual paths behind the options
		for (int i = 0; i < args.size(); i++) {
			String s = args.get(i);
			if ("-startup".equals(s)) {
				i++;
				args.set(i, startupJar);
			} else if ("-vm".equals(s) && vmExe != null) {
				i++;
				args.set(i, vmExe);
			}
		}

		StringBuilder buf = new StringBuilder();
		for (String s : args) {
			buf.append(s);
			buf.append("\n");
		}

		String updateIniContent = buf.toString().trim();
		return updateIniContent.getBytes("UTF-8");
	}
}
