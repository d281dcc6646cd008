/*
 * Turns a per-platform site directory of full-version zips into a consistent set of versions,
 * delta zips between each pair of neighbouring versions, and an f2.txt descriptor. The constructor
 * resolves the site directory, application name and temp directory from the option map. create()
 * empties the temp directory, runs createInternal and removes the temp directory again even on
 * failure. createInternal renames malformed zips to .err, lets the subclass complete each
 * full-version zip, checks files against f2.txt, prunes the oldest versions, deletes stale deltas,
 * builds and self-tests missing deltas, and rewrites f2.txt when anything changed.
 */
package org.eclipse.update.f2.internal.create;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.internal.DeltaDesc;
import org.eclipse.update.f2.internal.SiteDesc;
import org.eclipse.update.f2.internal.Version3Q;
import org.eclipse.update.f2.internal.VersionDesc;
import org.eclipse.update.f2.internal.update.ZipDeltaUpdater;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.LogUtility;

/**
 * Contains the core functions to inspect the current sitedirectory,
 * process and verify the zips. 
 * <p/>
 * Subclasses implement how a full-version zip is auto-completed.
 *
 */
public abstract class AbstractCreateProcessor implements ICreateProcessor {

	/**
	 * Site root plus OS plus an optional arch subfolder, e.g. root "/site", OS "win32", arch "x86"
	 * gives /site/win32/x86, and without arch /site/win32.
	 */
	protected final File m_siteDir;
	protected final String m_appName;
	/**
	 * Defaults to "_tmp" inside the site directory; create() and createInternal pass it to
	 * FileUtility.rmdir, so it must not point at content that has to survive a run.
	 */
	private final File m_tmpDir;
	private Map<F2Parameter, String> m_optionMap;

	public AbstractCreateProcessor(Map<F2Parameter, String> argMap) {
		
		// A null argument map becomes an empty map, so the lookups below can call get on it
		// directly.
		m_optionMap = argMap != null ? argMap : new HashMap<F2Parameter, String>(); 

		File siteRoot = new File(m_optionMap.get(F2Parameter.SiteDirectory));
		String os = m_optionMap.get(F2Parameter.OS);
		String arch = m_optionMap.get(F2Parameter.Arch);
		m_siteDir = new File(siteRoot, os + (arch != null ? "/" + arch : "" ));		

		m_appName = m_optionMap.get(F2Parameter.Name);
		String tmpArg = m_optionMap.get(F2Parameter.TempDirectory);
		m_tmpDir = tmpArg != null ? new File(tmpArg) : new File(m_siteDir, "_tmp");
		
		if(!m_siteDir.exists())
			throw new IllegalArgumentException("site directory does not exist: " + m_siteDir);
		if(m_appName == null)
			throw new IllegalArgumentException("name is null");
	}

	protected final Map<F2Parameter, String> getOptionMap() {
		return m_optionMap;
	}

	protected final File getTmpDir() {
		return m_tmpDir;
	}

	@Override
	public final void create() throws Exception {
		try {
			// Clears leftovers of an earlier run before the temp directory is recreated; the
			// finally block repeats the cleanup when createInternal throws.
			FileUtility.rmdir(getTmpDir());
			getTmpDir().mkdirs();
			createInternal();
		}
		finally {
			FileUtility.rmdir(getTmpDir());
		}
	}

	/**
	 * This is the main method implementing the create/update logic. It validates the
	 * full-version zips, removes old versions and stale deltas, creates the missing
	 * delta zips and rewrites f2.txt when something changed.
	 */
	protected void createInternal() throws Exception {

		// --- check if the f2.txt exists, if not create one
		// --- check if the f2.txt is matching with the contents

		boolean changed = false;
		SiteDesc siteDesc;
		siteDesc = readExistingSiteDesc();

		// read, verify, check f2.txt and determine which are valid zips
		HashSet<String> validVersionNames = new HashSet<String>();
		TreeMap<Version3Q, VersionDesc> allVersionDescMap = new TreeMap<Version3Q, VersionDesc>();
		for (File f : m_siteDir.listFiles()) {

			if (f.isDirectory() || !f.getName().endsWith(".zip"))
				continue;

			String fname = f.getName();

			// Names starting with "delta$" are deltas; every other .zip is treated as a full
			// version.
			if (!isDeltaName(fname)) {

				// this is a version
				VersionDesc versionDesc = null;
				try {
					// Size, CRC and hash are zero because only the file name is parsed here; real
					// values are computed only in createF2Txt.
					versionDesc = new VersionDesc(fname, 0, 0, 0);
					// With name "myapp", "myapp_1.2.0.zip" passes and "other_1.2.0.zip" is
					// renamed. Renamed files end in .err and so are skipped by every later scan.
					if (!versionDesc.getVersion().startsWith(m_appName + "_"))
						throw new IllegalArgumentException(
							"version file name must contain the application name as prefix ("
								+ m_appName
								+ ")");
				} catch (Throwable t) {
					LogUtility.warn(t + ". Renaming it to " + fname + ".err", null);
					f.renameTo(new File(m_siteDir, fname + ".err"));
					continue;
				}

				// The root folder must be the version string plus "/", e.g. "myapp_1.2.0/".
				if (!checkFullVersionZipStructure(f, versionDesc.getVersion() + "/")) {
					LogUtility.warn(
						fname
							+ " is not a valid full-version zip"
							+ ", it does not have root folder '"
							+ versionDesc.getVersion()
							+ "'. Renaming it to "
							+ fname
							+ ".err",
						null);
					f.renameTo(new File(m_siteDir, fname + ".err"));
					continue;
				}

				// The subclass hook runs after the structure check and before the integrity check,
				// so integrity is checked on the completed file.
				autoCompleteFullVersionZipStructure(f, versionDesc.getVersion());

				// A version failing the check is still put into allVersionDescMap and keeps taking
				// part in pruning and delta building; only its absence from validVersionNames
				// makes the later pass delete every delta touching it, which then gets rebuilt.
				// Without a readable f2.txt no version is valid.
				if (checkIntegrity(siteDesc, f))
					validVersionNames.add(versionDesc.getVersion());
				else {
					LogUtility.info(
						fname
							+ " is not matching size/crc/content-hash of f2.txt. Invalidating it.");
					changed = true;
				}
				// Sorted ascending by Version3Q; two files whose names yield the same key leave
				// only the one listed later.
				allVersionDescMap.put(versionDesc.getVersion3Q(), versionDesc);
			} else {
				
				// this is a delta zip
				try {
					// Delta names are parsed here only to validate both version prefixes.
					DeltaDesc deltaDesc = new DeltaDesc(fname, 0, 0);
					if (!deltaDesc.getOldVersion().startsWith(m_appName + "_"))
						throw new IllegalArgumentException(
							"delta file name must contain the application name as prefixes ("
								+ m_appName
								+ ")");
					if (!deltaDesc.getNewVersion().startsWith(m_appName + "_"))
						throw new IllegalArgumentException(
							"delta file name must contain the application name as prefixes ("
								+ m_appName
								+ ")");
				} catch (Throwable t) {
					LogUtility.warn(t + ". Renaming it to " + fname + ".err", null);
					f.renameTo(new File(m_siteDir, fname + ".err"));
					continue;
				}
			}
		}

		// if there are more versions than configured to keep --> remove the oldest versions
		String numberOfVersionsToKeepString = getOptionMap().get(F2Parameter.NumberOfVersionsToKeep); 

		// A missing parameter means no pruning; an unparseable value leaves 0 and, like any value
		// below 1, also keeps everything.
		if( numberOfVersionsToKeepString != null) {
			
			int numberOfVersionsToKeep = 0;
			
			try {
				numberOfVersionsToKeep = Integer.parseInt(numberOfVersionsToKeepString);
			} catch (NumberFormatException e) {
				LogUtility.warn("Failed to parse " + F2Parameter.NumberOfVersionsToKeep.name() + " parameter", e);
			}
			
			if (numberOfVersionsToKeep > 0) {
				
				// E.g. 5 versions and a keep count of 3 remove 2, the first two in ascending
				// order.
				int numberOfVersionsToRemove = allVersionDescMap.size() - numberOfVersionsToKeep;
				
				if (numberOfVersionsToRemove > 0) {

					LogUtility.info("keeping " 
						+ numberOfVersionsToKeep 
						+ " out of " 
						+ allVersionDescMap.size() 
						+ " versions, thus removing the " 
						+ numberOfVersionsToRemove 
						+ " oldest ones.");
					
					// now iterate over the list, ordered by version, ascending
					for (
						Iterator<VersionDesc> it = allVersionDescMap.values().iterator(); 
						it.hasNext() && numberOfVersionsToRemove != 0; 
						numberOfVersionsToRemove--) 
					{
						VersionDesc versionDesc = it.next();
						if (!new File(m_siteDir, versionDesc.getFileName()).delete()) {
							LogUtility.warn(
								"failed to remove old application version file "
								+ versionDesc.getFileName(),
								null);
						} else {
							LogUtility.info(
								"successfully removed old application version file "
								+ versionDesc.getFileName());
						}
						// Both removals happen even when deleting the file failed, so no delta is
						// built for the version and deltas touching it are deleted below.
						validVersionNames.remove(versionDesc.getVersion());
						it.remove();
					}
				} else {
					
					LogUtility.info("keeping maximum " 
						+ numberOfVersionsToKeep 
						+ " out of " 
						+ allVersionDescMap.size() 
						+ " versions, thus keeping all."); 
				}
			}
		}

		// delete all deltas that are outdated or reference versions which are no longer valid
		for (File f : m_siteDir.listFiles()) {

			if (f.isDirectory() || !f.getName().endsWith(".zip"))
				continue;

			String fname = f.getName();
			if (!isDeltaName(fname))
				continue;

			// Parsing cannot fail for names that were invalid in the first pass, since those were
			// renamed to .err.
			DeltaDesc deltaDesc = new DeltaDesc(fname, 0, 0);
			// A delta survives only if both its versions are valid and its size and CRC match
			// f2.txt; a deleted delta between neighbouring versions is recreated below.
			if (validVersionNames.contains(deltaDesc.getOldVersion())
				&& validVersionNames.contains(deltaDesc.getNewVersion())) {
				if (!checkIntegrity(siteDesc, f)) {
					LogUtility.info(fname + " is not up to date. Deleting it.");
					f.delete();
				}
			} else {
				LogUtility.info(fname + " is not referring to a valid version. Deleting it.");
				f.delete();

			}
		}

		// no readable f2.txt, so it has to be written
		if (siteDesc == null)
			changed = true;

		// Are all referenced zip files there ?

		if (!changed) {
			// siteDesc is non-null here because a null descriptor already set changed. The
			// labelled block stops at the first listed file that is missing.
			versionsCheck : {
				for (VersionDesc exDesc : siteDesc.getVersionList()) {
					if (!new File(m_siteDir, exDesc.getFileName()).exists()) {
						changed = true;
						break versionsCheck;
					}
				}
			}
		}

		if (!changed) {
			deltasCheck : {
				for (DeltaDesc exDesc : siteDesc.getDeltaList()) {
					if (!new File(m_siteDir, exDesc.getFileName()).exists()) {
						changed = true;
						break deltasCheck;
					}
				}
			}
		}

		// create the missing delta zips
		try {
			// Only neighbours in version order are paired: for 1.0, 1.1 and 1.2 the deltas are 1.0
			// to 1.1 and 1.1 to 1.2, named "delta$<old>$<new>.zip". Existence alone counts as up
			// to date because stale deltas were already deleted.
			ArrayList<VersionDesc> allVersionDescList = new ArrayList<VersionDesc>(allVersionDescMap.values());
			for (int i = 0; i < allVersionDescList.size() - 1; i++) {
				String v1 = allVersionDescList.get(i).getVersion();
				String v2 = allVersionDescList.get(i + 1).getVersion();
				String nameDelta = "delta" + "$" + v1 + "$" + v2;

				// check the delta
				File deltaFile = new File(m_siteDir, nameDelta + ".zip");
				if (deltaFile.exists()) {
					LogUtility.info(nameDelta + " is up-to-date.");
				} else {
					// need to create the delta
					changed = true;
					createDelta(v1, v2, nameDelta);
					// A failed self-test throws, which ends the run before f2.txt is rewritten.
					testDelta(v1, v2, nameDelta);
				}
			}
		} finally {
			FileUtility.rmdir(m_tmpDir);
		}

		// f2.txt is rebuilt from the directory contents, not from the maps built above.
		if (changed) {
			LogUtility.info("Create f2.txt");
			createF2Txt();
		}
		LogUtility.info("Done");
	}

	private boolean isDeltaName(String fname) {
		return fname.startsWith("delta$");
	}

	/**
	 * Returns null when f2.txt is missing or cannot be parsed; null makes every checkIntegrity
	 * call false and forces a rewrite of f2.txt.
	 */
	private SiteDesc readExistingSiteDesc() {
		File f = new File(m_siteDir, "f2.txt");

		if (f.exists()) {
			try {
				return SiteDesc.parse(
					new String(
						FileUtility.readContent(f.length(), new FileInputStream(f), true),
						"UTF-8"));
			} catch (Throwable t) {
				LogUtility.info("Failed reading existing " + f.getName() + ": " + t);
				return null;
			}
		} else
			return null;
	}

	/**
	 * Verifies the structure of the input zip: every folder entry must lie below the
	 * topLevelFolder. */
	protected boolean checkFullVersionZipStructure(File f, String topLevelFolder) throws IOException {
		// Only directory entries are checked against the root folder; file entries are not looked
		// at.
		ZipFile zipFile = new ZipFile(f);
		try {
			for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) {
				ZipEntry entry = entries.nextElement();

				if (entry.isDirectory()) {
					String path = entry.getName();
					if (!path.startsWith(topLevelFolder))
						return false;
				}
			}
			return true;
		} finally {
			zipFile.close();
		}
	}

	/**
	 * Called once for each full-version zip whose name and structure checks passed, with its
	 * version string, before its integrity is checked.
	 */
	protected abstract void autoCompleteFullVersionZipStructure(File f, String version)
		throws IOException;

	/**
	 * A listed version must match size, CRC and content hash; a listed delta only size and CRC; a
	 * file not listed in f2.txt fails.
	 */
	private boolean checkIntegrity(SiteDesc siteDesc, File f) throws IOException {
		if (siteDesc == null)
			return false;

		for (VersionDesc versionDesc : siteDesc.getVersionList()) {
			if (versionDesc.getFileName().equals(f.getName())) {
				if (FileUtility.isMatchingSizeAndCrc(f, versionDesc.getSize(), versionDesc.getCrc())
					&& FileUtility.archiveHash(f) == versionDesc.getContentHash())
					return true;
				return false;
			}
		}

		for (DeltaDesc deltaDesc : siteDesc.getDeltaList()) {
			if (deltaDesc.getFileName().equals(f.getName())) {
				return FileUtility.isMatchingSizeAndCrc(f, deltaDesc.getSize(), deltaDesc.getCrc());
			}
		}
		return false;
	}

	private void createDelta(String nameOld, String nameNew, String nameDelta) throws Exception {
		LogUtility.info("Create delta from " + nameOld + " to " + nameNew);
		File fOld = new File(m_siteDir, nameOld + ".zip");
		File fNew = new File(m_siteDir, nameNew + ".zip");
		File fOut = new File(m_siteDir, nameDelta + ".zip");

		ZipDeltaBuilder builder = new ZipDeltaBuilder(1, 0);
		// Each full-version zip has its own version-named root folder, so the old root is mapped
		// onto the new one before the two zips are compared.
		builder.addRenameMapping(nameOld + "/", nameNew + "/");
		// process returns true when the zips are equal; two distinct versions giving equal content
		// is treated as an error and aborts the run.
		boolean equal = builder.process(fOld, fNew, fOut, m_tmpDir);
		if (equal) {
			throw new IllegalStateException("delta files should never be equal!");
		}
	}

	private void createF2Txt() throws Exception {
		// Versions are ordered by Version3Q and deltas by file name, so the descriptor content
		// depends only on the files present.
		TreeMap<Version3Q, VersionDesc> versions = new TreeMap<Version3Q, VersionDesc>();
		TreeMap<String, DeltaDesc> deltas = new TreeMap<String, DeltaDesc>();

		for (File f : m_siteDir.listFiles()) {
			if (!f.getName().endsWith(".zip")) {
				continue;
			}

			if (isDeltaName(f.getName())) {
				// Unlike the zero values used when scanning, the real length and CRC are computed
				// here for each zip.
				DeltaDesc desc = new DeltaDesc(f.getName(), f.length(), FileUtility.crc32(f));
				deltas.put(f.getName(), desc);
			} else {
				VersionDesc desc =
					new VersionDesc(
						f.getName(),
						f.length(),
						FileUtility.crc32(f),
						FileUtility.archiveHash(f));
				versions.put(desc.getVersion3Q(), desc);
			}
		}

		String content = new SiteDesc(versions.values(), deltas.values()).getContent();

		FileUtility.writeContent(
			new FileOutputStream(new File(m_siteDir, "f2.txt")),
			true,
			content.getBytes("UTF-8"),
			null);
	}

	private void testDelta(String nameOld, String nameNew, String nameDelta) throws Exception {
		LogUtility.info("TEST: verify delta " + nameDelta);

		// The test output is written into the site directory as "test-update-<old>-<new>.zip" and
		// deleted once the comparison passes.
		String nameNewUpdated = "test-update-" + nameOld + "-" + nameNew;

		// Applies the new delta to the old zip with the updater, then compares the result with the
		// real new zip.
		testUpdate(nameOld, nameDelta, nameNewUpdated);
		testCompare(nameNew, nameNewUpdated);

		// cleanup the produced zip, because basically unused
		new File(m_siteDir, nameNewUpdated + ".zip").delete();
	}

	private void testUpdate(String nameOld, String nameDelta, String nameNew) throws Exception {
		LogUtility.info("TEST: simulating update from " + nameOld + " to " + nameNew);
		File fOld = new File(m_siteDir, nameOld + ".zip");
		File fDelta = new File(m_siteDir, nameDelta + ".zip");
		File fOut = new File(m_siteDir, nameNew + ".zip");

		ZipDeltaUpdater updater = new ZipDeltaUpdater();
		updater.process(fOld, fDelta, fOut, m_tmpDir, null);
	}

	private void testCompare(String nameNew, String nameNewUpdated) throws Exception {
		LogUtility.info("TEST: comparing zip hashes");
		File f1 = new File(m_siteDir, nameNew + ".zip");
		File f2 = new File(m_siteDir, nameNewUpdated + ".zip");
		// Comparing whole-archive hashes first keeps the usual case cheap; the entry-by-entry
		// comparison runs only on a mismatch, to log the differing names before throwing.
		long hash1 = FileUtility.archiveHash(new FileInputStream(f1), true);
		long hash2 = FileUtility.archiveHash(new FileInputStream(f2), true);
		if (hash1 == hash2) {
			LogUtility.info("TEST: OK");
		} else {
			Set<String> diff =
				FileUtility.archiveCompare(
					new FileInputStream(f1),
					true,
					new FileInputStream(f2),
					true);

			StringBuilder buf = new StringBuilder();
			for (String s : diff) {
				buf.append(" " + s + "\n");
			}
			LogUtility.info("TEST: FAILED\n" + buf);
			throw new Exception(
				"archives " + nameNew + " and " + nameNewUpdated + " are not equal");
		}
	}
}
