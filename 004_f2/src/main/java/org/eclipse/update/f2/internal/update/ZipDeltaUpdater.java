/*
 * Builds a new zip from an old zip and a delta zip, after reading tab-separated rename mappings
 * from the delta's rename-map.txt entry. Each old entry is looked up in the delta under its
 * renamed path. If the delta has no entry there, the old entry is copied. A "!deleted!" comment
 * drops the entry. A "!delta-archive!" comment extracts both nested archives to temporary files
 * and merges them recursively. Any other delta entry replaces the old one. Delta entries with no
 * old counterpart are appended afterwards. The nesting depth and the rename map are shared across
 * the recursion, and map keys are full paths that include the nested-archive prefix.
 */
package org.eclipse.update.f2.internal.update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.IStreamingListener;
import org.eclipse.update.f2.internal.util.PathUtility;

public class ZipDeltaUpdater {
	/**
	 * Nesting depth, 0 for the outermost archive; it picks the compression level and decides
	 * whether rename-map.txt is skipped.
	 */
	private int m_currentProcessLevel;
	/**
	 * Maps full old paths to full new paths; a later put for the same old path replaces the
	 * earlier one.
	 */
	private Map<String, String> m_renameMap = new HashMap<String, String>();
	private File m_tempDir;
	
	public ZipDeltaUpdater() {}

	/**
	 * The rename map is read before the old archive is opened; processImpl closes both ZipFiles in
	 * its own finally, and the closes here cover failures before it runs.
	 */
	public void process(File fOld, File fDelta, File fOut, File tmpDir, IStreamingListener listener) throws Exception {
		m_tempDir = tmpDir;
		m_currentProcessLevel = 0;
		ZipFile zDelta = new ZipFile(fDelta);
		try {
			readRenameMappings(zDelta);
			ZipFile zOld = new ZipFile(fOld);
			try {
				processImpl(null, "", zOld, zDelta, fOut, listener);
			} finally {
				zOld.close();
			}
		} finally {
			zDelta.close();
		}
	}
	
	public				
	void addRenameMapping(String oldPath, String newPath) {
		m_renameMap.put(oldPath, newPath);
	}
	
	protected
	void readRenameMappings(ZipFile fDelta) throws IOException {
		// The delta must contain rename-map.txt, otherwise ze is null and the next line cannot
		// read its size.
		ZipEntry ze = fDelta.getEntry("rename-map.txt");
		
		// Splitting on runs of CR/LF drops blank lines, so "a\tb\r\n\r\nc\td" gives two lines.
		String[] ss = new String(FileUtility.readContent(ze.getSize(), fDelta.getInputStream(ze), true), "UTF-8").split("[\\n\\r]+");	
		
		for (String line : ss) {
			if (line.length() > 0 && !line.startsWith("#")) {
				// Only the first tab splits the line; a non-comment line must contain a tab or
				// pair[1] does not exist.
				String[] pair = line.split("[\\t]", 2);
				m_renameMap.put(pair[0], pair[1]);
			}
		}
	}

	protected
	void processImpl(ZipEntry referenceEntry, String pathPrefix, ZipFile fOld, ZipFile fDelta, File fOut, IStreamingListener listener) throws Exception {	
		int outEntryCount = 0;
		ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(fOut));
		try {
			// The outermost output favours speed; nested archives, which are stored inside it, use
			// the best compression.
			if (m_currentProcessLevel == 0) zOut.setLevel(Deflater.BEST_SPEED);
			else zOut.setLevel(Deflater.BEST_COMPRESSION);
			
			// TreeMaps make both passes run in entry-name order.
			TreeMap<String, ZipEntry> entryMapOld = new TreeMap<String, ZipEntry>();
			readArchive(fOld, entryMapOld);
			
			TreeMap<String, ZipEntry> entryMapDelta = new TreeMap<String, ZipEntry>();
			readArchive(fDelta, entryMapDelta);
			
			// Names are renamed using the full path and the prefix is then cut off: with prefix
			// "lib/a.jar/" (10 chars) and old name "x.txt", the lookup is "lib/a.jar/x.txt", and a
			// mapping to "lib/a.jar/y.txt" yields "y.txt".
			for (String oldName : new ArrayList<String>(entryMapOld.keySet())) {
				// Check rename map
				String newName = getNewPathFor(pathPrefix + oldName).substring(pathPrefix.length());
				
				ZipEntry zOld = entryMapOld.get(oldName);				
				// The delta is keyed by the renamed path, not the old one.
				ZipEntry zDelta = entryMapDelta.get(newName);
				
				// A rejected name is also removed from the delta map, so the second loop cannot
				// write it.
				if (!acceptUpdateEntry(m_currentProcessLevel, pathPrefix + newName)) {
					entryMapDelta.remove(newName);
					continue;
				}

				if (zDelta == null) {
					// Entry from old package not touched in update
					outEntryCount++;
					// An untouched old entry is copied under its new name; directories carry no
					// data stream.
					writeEntry(newName, zOld, zOld.isDirectory() ? null : fOld.getInputStream(zOld), true, zOut, listener);
					// Removing the name keeps the second loop from writing a duplicate.
					entryMapDelta.remove(newName);
					continue;
				}
				//Entry found in update
				if ("!deleted!".equals(zDelta.getComment())) {
					// Entry deleted
					entryMapDelta.remove(newName);
					// A deleted entry writes nothing: neither the old data nor the marker entry.
					continue;
				}
				
				if ("!delta-archive!".equals(zDelta.getComment())) {
					// Entry is an archive
					File tmpIn1 = File.createTempFile("old", ".zip", m_tempDir);
					File tmpIn2 = File.createTempFile("delta", ".zip", m_tempDir);
					File tmpOut = File.createTempFile("new", ".zip", m_tempDir);
					try {		
						// The depth is raised before recursing and lowered in finally, so the
						// nested level uses best compression and keeps its own rename-map.txt.
						m_currentProcessLevel++;				
						// With prefix "" and newName "lib/a.jar", the nested prefix becomes
						// "lib/a.jar/".
						String subPathPrefix = pathPrefix + newName + (newName.endsWith("/") ? "" : "/");
						FileUtility.streamContent(zOld.getSize(), fOld.getInputStream(zOld), true, new FileOutputStream(tmpIn1), true, null);
						FileUtility.streamContent(zDelta.getSize(), fDelta.getInputStream(zDelta), true, new FileOutputStream(tmpIn2), true, null);
						FileUtility.mkdirs(tmpOut.getParentFile());
						// The recursive call closes both temporary ZipFiles, which lets the
						// finally block delete them.
						processImpl(zDelta, subPathPrefix, new ZipFile(tmpIn1), new ZipFile(tmpIn2), tmpOut, null);
						// The marker is cleared, and the size is set to the merged file's length
						// so writeEntry streams exactly that many bytes.
						zDelta.setComment(null);
						zDelta.setMethod(ZipOutputStream.DEFLATED);
						zDelta.setSize(tmpOut.length());
						
						outEntryCount++;
						writeEntry(newName, zDelta, new FileInputStream(tmpOut), true, zOut, listener);
					} finally {
						m_currentProcessLevel--;
						
						// If a temporary file cannot be deleted now, it is deleted when the JVM
						// exits.
						if (!tmpIn1.delete()) tmpIn1.deleteOnExit();
						if (!tmpIn2.delete()) tmpIn2.deleteOnExit();
						if (!tmpOut.delete()) tmpOut.deleteOnExit();
					}
					entryMapDelta.remove(newName);
					continue;
				} 
				
				//Entry normal checked
				outEntryCount++;
				writeEntry(newName, zDelta, zDelta.isDirectory() ? null : fDelta.getInputStream(zDelta), true, zOut, listener);
				entryMapDelta.remove(newName);
			}
			
			// The entries left here exist only in the delta, and they are written after every old
			// entry.
			for (Iterator<Map.Entry<String, ZipEntry>> it = entryMapDelta.entrySet().iterator(); it.hasNext();) {
				Map.Entry<String, ZipEntry> e = it.next();
				
				String newName = e.getKey();
				ZipEntry zDelta = e.getValue();
				
				if (!acceptUpdateEntry(m_currentProcessLevel, pathPrefix + newName)) {
					it.remove();
					continue;
				}
				
				//Entry normal unchecked
				outEntryCount++;
				writeEntry(newName, zDelta, zDelta.isDirectory() ? null : fDelta.getInputStream(zDelta), true, zOut, listener);
			}
			// A failed write of the central directory fails the update.
			if (outEntryCount > 0) {
				zOut.finish();
			}
		} finally {
			if (outEntryCount > 0) {
				try {
					zOut.finish();
				} catch (Throwable t) {}
			}
			try {
				zOut.close();
			} catch (Throwable t) {}
			// After an error, finish and close failures are swallowed so that the error propagates
			// and both input archives still get closed.
			try {
				fOld.close();
			} catch (Throwable t) {}
			try {
				fDelta.close();
			} catch (Throwable t) {}
		}
	}

	protected
	boolean acceptUpdateEntry(int processLevel, String path) {
		// Only the top-level rename-map.txt is hidden; nested archives keep an entry of that name.
		if (processLevel == 0 && "rename-map.txt".equals(path)) {
			return false;
		}
		return true;
	}

	protected
	String getNewPathFor(String oldPath) {
		String[] oldPathSplit = PathUtility.splitLastPart(oldPath);
		if (oldPathSplit[0].length() > 0) {
			String newBasePath = getNewPathFor(oldPathSplit[0]);
			String newPath = m_renameMap.get(newBasePath + oldPathSplit[1]);
			if (newPath == null) {
				newPath = newBasePath + oldPathSplit[1];
			}
			return newPath;
		} else {
			String newPath = m_renameMap.get(oldPath);
			if (newPath == null) newPath = oldPath;
			return newPath;
		}
	}

	protected
	void readArchive(ZipFile f, Map<String, ZipEntry> entryMap) throws Exception {
		Enumeration<? extends ZipEntry> en = f.entries();
		while (en.hasMoreElements()) {
			ZipEntry ze = en.nextElement();
			// If a name appears twice, the later entry wins.
			entryMap.put(ze.getName(), ze);
		}
	}

	protected
	void writeEntry(String newName, ZipEntry srcEntry, InputStream in, boolean closeInputStream, ZipOutputStream dst, IStreamingListener listener) throws IOException {
		// A renamed entry gets a fresh ZipEntry that copies the source metadata.
		if (!srcEntry.getName().equals(newName)) {
			ZipEntry r = new ZipEntry(newName);
			r.setComment(srcEntry.getComment());
			r.setCrc(srcEntry.getCrc());
			r.setExtra(srcEntry.getExtra());
			r.setMethod(srcEntry.getMethod());
			r.setSize(srcEntry.getSize());
			r.setTime(srcEntry.getTime());
			srcEntry = r;
		}
		// Without this, ZipOutputStream would check the source's compressed size against the newly
		// deflated output and fail if they differ.
		srcEntry.setCompressedSize(-1);
		// Marker comments never reach the output archive.
		if ("!deleted!".equals(srcEntry.getComment()) || "!delta-archive!".equals(srcEntry.getComment())) srcEntry.setComment(null);
		dst.putNextEntry(srcEntry);
		// Exactly getSize bytes are copied, so the size must be correct; a null stream writes an
		// entry with no data.
		if (in != null) FileUtility.streamContent(srcEntry.getSize(), in, closeInputStream, dst, false, listener);
		dst.closeEntry();
	}

}
