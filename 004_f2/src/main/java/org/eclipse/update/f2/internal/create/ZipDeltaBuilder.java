package org.eclipse.update.f2.internal.create;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.PathUtility;

/**
 * <p>
 * Class to create "delta" zip files.
 * </p>
 */
public class ZipDeltaBuilder {

	/** the maximum delta processing level */
    private int m_maxDeltaLevel;
    
    /** the maximum level in wich the system tries to detect
     * version renamings in the delta archives 
     */
    private int m_maxRenameLevel;
    
    /** the current processing level */
    private int m_currentProcessLevel;
    
    /** mapping from old to new paths */
    private Map<String, String> m_renameMap;
    
    /** a temporary directory for files of the zib delta builder */
    private File m_tempDir;
    
    /**
     * Creates a ZipDeltaBuilder without nested delta processing or nested rename detection.
     */
    public ZipDeltaBuilder() {
    	// With both limits at 0, only the top-level entries are compared: nested archives are
    	// stored whole, and renames are detected only among top-level entries.
    	this(0, 0);
    }
    
    /**
     * Create a new instance.
     * 
     * @param maxDeltaLevel the maximum depth of delta processing
     * @param maxRenameLevel the maximum depth of file rename detection
     */
    public ZipDeltaBuilder(int maxDeltaLevel, int maxRenameLevel) {
        m_maxDeltaLevel = maxDeltaLevel;
        m_maxRenameLevel = maxRenameLevel;
        m_renameMap = new HashMap<String, String>();
    }

    /**
     * @param fOld the "old" archive file
     * @param fNew the "new" archive file
     * @param fOut the "delta" archive file with reference to "fOld"
     * @param tmpDir a temporary directory where to unpack the old and new
     *        archives for further delta processing
     * @return true if the "old" and the "new" archive are identical,
     *         false otherwise
     * @throws Exception IOException File IO problem
     */
    public boolean process(File fOld, File fNew, File fOut, File tmpDir)
		throws Exception {
    	
    	// Kept in a field because the recursive processImpl calls create their temporary
    	// old/new/delta files here.
    	m_tempDir = tmpDir;
    	
    	// reset to level 0
        m_currentProcessLevel = 0;
        
        // accept processing check
        if (!acceptDeltaProcessing(m_currentProcessLevel)) return true;
        
        // The nested try blocks close zOld even when opening zNew fails. processImpl closes both
        // archives itself as well, so these closes run on archives that are already closed.
        ZipFile zOld = new ZipFile(fOld);
        try {
	        ZipFile zNew = new ZipFile(fNew);
	        try {
		        return processImpl(null, "", zOld, zNew, fOut);
	        } finally {
	        	zNew.close();
	        }
        } finally {
        	zOld.close();
        }
    }
    
    /**
     * Records a path renaming. During delta processing the system
     * can generate such renaming information. Subclasses can call
     * this method to add this information to the renaming set. Call
     * this method before calling 'process'.
     * 
     * @param oldPath the old path
     * @param newPath the new path
     */
    public void addRenameMapping(String oldPath, String newPath) {
    	// A later mapping for the same old path replaces the earlier one.
    	m_renameMap.put(oldPath, newPath);
    }
    
    /**
     * Adds the rename mapping information to the delta archive.
     * Subclasses may override to not use the standard implementation.
     * 
     * @param zOut the delta archive
     * @throws IOException archive problem
     */
    protected void writeRenameMappings(ZipOutputStream zOut) throws IOException {
        // One line per mapping, "old<TAB>new\n", e.g. "lib/a_1.0.jar\tlib/a_1.1.jar\n". Line order
        // follows HashMap iteration and is unspecified. An empty map still produces an empty
        // rename-map.txt entry.
        StringBuilder buf = new StringBuilder();
        for (Map.Entry<String, String> e : m_renameMap.entrySet()) {
        	buf.append(e.getKey());
        	buf.append("\t");
        	buf.append(e.getValue());
        	buf.append("\n");
        }
        ZipEntry ze = new ZipEntry("rename-map.txt");
    	writeEntry(ze.getName(), ze, new ByteArrayInputStream(buf.toString().getBytes("UTF-8")), true, zOut);
    }
    
    /**
     * Internal delta processing. Subclasses can override to add special
     * processing to a delta archive.
     * 
     * @param referenceEntry the entry with the "old" archive copy inside the 
     *        "new" archive entry set or null if on bundle level
     * @param pathPrefix the prefix for path references
     *        (path = pathPrefix + localPath)
     * @param fOld the "old" archive
     * @param fNew the "new" archive
     * @param fOut the "delta" archive
     * @return true if the "new" and the "old" archive are identical
     * @throws Exception archive problem
     */
    protected boolean processImpl(ZipEntry referenceEntry, String pathPrefix, ZipFile fOld, ZipFile fNew, File fOut)
		throws Exception {
    	
        // The delta file is created even when the archives turn out identical. In that case no
        // entry is written and finish() is skipped.
        ZipOutputStream zOut = new ZipOutputStream(new FileOutputStream(fOut));
        int outEntryCount = 0;
        try {
	        zOut.setLevel(Deflater.BEST_COMPRESSION);
	        
	        // read old archive
	        TreeMap<String,ZipEntry> entryMapOld = new TreeMap<String,ZipEntry>();
	        // Keys are entry names. A name that occurs twice keeps the entry read last.
	        readArchive(fOld, entryMapOld);
	        
	        // read new archive
	        TreeMap<String,ZipEntry> entryMapNew = new TreeMap<String,ZipEntry>();
	        readArchive(fNew, entryMapNew);
	        
	        // rename detection
	        if (acceptDetectRenameOperations(m_currentProcessLevel)) {
	        	// Copies of the key sets are passed, so detection cannot alter the maps being
	        	// diffed.
	        	detectRenameMappings(pathPrefix, new TreeSet<String>(entryMapOld.keySet()), new TreeSet<String>(entryMapNew.keySet()));
	        }
	        
	        // The loop iterates over a copy because the finally block removes keys from
	        // entryMapOld while the loop runs.
	        for (String oldName : new ArrayList<String>(entryMapOld.keySet())) { 
    			// calculate the new path
	        	String newName = getNewPathFor(pathPrefix + oldName).substring(pathPrefix.length());
	        	
	        	// get entries in the old and the new archive
	        	ZipEntry zOld = entryMapOld.get(oldName);
	        	ZipEntry zNew = entryMapNew.get(newName);
	            
	        	if (zOld == null || zNew == null) {
	        		// we cannot create delta against missing entries in the other archives
	        		// --> let's take the entry as is from the new archive
	        		continue;
	        	}

    			boolean done = false;
    			
	            // The finally block also runs on each continue. Afterwards, only entries with no
	            // old counterpart remain in entryMapNew.
	            try {
		        	// An unchanged entry is left out of the delta and does not count toward
		        	// outEntryCount.
		        	if (FileUtility.isMatchingSizeAndCrc(zOld, zNew)) {
		            	// content did not change!
			        	continue;
		            }
		            
		            // Only archive entries are diffed recursively, and only while the next level
		            // is still within m_maxDeltaLevel.
		            if (acceptDeltaProcessing(m_currentProcessLevel + 1) && 
		               (PathUtility.isArchiveEntry(zNew) && !FileUtility.isMatchingSizeAndCrc(zOld, zNew))) {
	
		            	// The temporary copies are needed because ZipFile can only open files, not
		            	// entry streams.
		            	File tmpIn1 = File.createTempFile("old", ".zip", m_tempDir);
		            	File tmpIn2 = File.createTempFile("new", ".zip", m_tempDir);
		            	File tmpOut = File.createTempFile("delta", ".zip", m_tempDir);
		            	try {
		            		// process delta
		            		m_currentProcessLevel++;
		            		// Example: "" + "lib/a.jar" -> "lib/a.jar/". A name that already ends
		            		// in "/" gets no second slash.
		            		String subPathPrefix = pathPrefix + newName + ((newName.endsWith("/"))? "" : "/");
		            		FileUtility.streamContent(zOld.getSize(), fOld.getInputStream(zOld), true, new FileOutputStream(tmpIn1), true, null);
		            		FileUtility.streamContent(zNew.getSize(), fNew.getInputStream(zNew), true, new FileOutputStream(tmpIn2), true, null);
				        	FileUtility.mkdirs(tmpOut.getParentFile());
		    	            // The recursive call closes both temporary ZipFiles and its output
		    	            // stream itself.
		    	            boolean equal = processImpl(zNew, subPathPrefix, new ZipFile(tmpIn1), new ZipFile(tmpIn2), tmpOut);
		    	            // If the nested contents are equal, nothing is written for this entry.
		    	            // done is still set, so the entry is not stored whole either.
		    	            if (!equal) {
				        		// store delta, mark in order to reverse processing during install
					            zNew.setComment("!delta-archive!");
					            // DEFLATED avoids STORED, which would need a size and CRC matching
					            // the delta bytes before writing.
					            zNew.setMethod(ZipEntry.DEFLATED);
					            zNew.setSize(tmpOut.length());
					            outEntryCount++;
		    					writeEntry(newName, zNew, new FileInputStream(tmpOut), true, zOut);
		    	            }
		    	            done = true;
		            	} finally {
		            		m_currentProcessLevel--;
		            		// If a delete fails, the file is scheduled for deletion at JVM exit
		            		// instead.
		            		if (!tmpIn1.delete()) tmpIn1.deleteOnExit();
		            		if (!tmpIn2.delete()) tmpIn2.deleteOnExit();
		            		if (!tmpOut.delete()) tmpOut.deleteOnExit();
		            	}
		            }
	
	    			// Reached when nested processing is disabled or the entry is not an archive:
	    			// the full new content is stored.
	    			if (!done) {
	    	            // store entry
						outEntryCount++;
	    	            // Directory entries carry no data, so no stream is opened for them.
	    	            writeEntry(newName, zNew, (zNew.isDirectory()) ? null : fNew.getInputStream(zNew), true, zOut);
	    			}
	            } finally {
	        		// remove entries from hashs
	        		entryMapOld.remove(oldName);
	        		entryMapNew.remove(newName);
	            }
	        }
	        
	        // copy remaining new entries
	        for (Map.Entry<String, ZipEntry> e : entryMapNew.entrySet()) {
	        	String newName = e.getKey();
	        	ZipEntry zNew = e.getValue();
	    	    outEntryCount++;
	            writeEntry(newName, zNew, (zNew.isDirectory()) ? null : fNew.getInputStream(zNew), true, zOut);
	        }
	
	        // handle remaining old entries
	        for (Map.Entry<String, ZipEntry> e : entryMapOld.entrySet()) {
	        	String oldName = e.getKey();
	        	String newName = getNewPathFor(pathPrefix + oldName).substring(pathPrefix.length());
	        	ZipEntry zOld = e.getValue();
	        	// document deleted entry
	        	zOld.setComment("!deleted!");
	            zOld.setCrc(0);
	            zOld.setSize(0);
	    	    outEntryCount++;
	            writeEntry(newName, zOld, (zOld.isDirectory()) ? null : fOld.getInputStream(zOld), true, zOut);
	        }
	
	        // Only the outermost call writes the rename map. Since this entry is counted, a
	        // top-level call that gets here always returns false.
	        if (m_currentProcessLevel == 0) {
	        	// write rename map if we are on the root entry level
        	    outEntryCount++;
	        	writeRenameMappings(zOut);
	        }
	        
	        // A failed write of the central directory fails the delta.
	        if (outEntryCount > 0) {
	        	zOut.finish();
	        }
	        return (outEntryCount == 0);
        } finally {
        	// After an error, errors from finish and close are ignored so the original exception
        	// propagates and both archives still get closed.
        	if (outEntryCount > 0){
	            try { zOut.finish(); } catch (Throwable t) {
            		// ignore
            	}
            }
        	try { zOut.close(); } catch (Throwable t) {
        		// ignore
        	}
        	try { fOld.close(); } catch (Throwable t) {
        		// ignore
        	}
        	try { fNew.close(); } catch (Throwable t) {
        		// ignore
        	}
        }
    }

    /**
     * @param level the level of the delta processing
     * @return true if the system should process deltas of this level, false otherwise 
     */
    protected boolean acceptDeltaProcessing(int level) {
        // processing is restricted by the maximum processing depth
        if (level <= m_maxDeltaLevel) return true;
    	// Example: with a maximum of 1, levels 0 and 1 are accepted and level 2 is refused.
    	return false;
    }

    /**
     * @param level the level of the delta processing
     * @return true if the system should try to detect rename operations for this level, false otherwise 
     */
    protected boolean acceptDetectRenameOperations(int level) {
        // rename detection is restricted by the maximum rename detection depth
        if (level <= m_maxRenameLevel) return true;
    	return false;
    }
    
    /**
     * Converts a local path from the old backup into a corresponding path
     * with respect to the current renaming map.
     * 
     * @param oldPath a path in the old backup
     * @return the corresponding path
     */
    protected String getNewPathFor(String oldPath) {
    	// first: check for the parent path
        String[] oldPathSplit = PathUtility.splitLastPart(oldPath);
        // The parent path is resolved first, so a renamed folder carries its children along. The
        // map lookup then uses the already renamed parent.
        if (oldPathSplit[0].length() > 0) {
        	String newBasePath = getNewPathFor(oldPathSplit[0]);
        	String newPath = m_renameMap.get(newBasePath + oldPathSplit[1]);
        	if (newPath == null) newPath = newBasePath + oldPathSplit[1];
        	return newPath;
        }
        // no parent path. --> just check if there is a mapping for the path itself.
    	String newPath = m_renameMap.get(oldPath);
    	if (newPath == null) newPath = oldPath;
        return newPath;
    }

    /**
     * Computes renaming information on the basis of the entries
     * in a old backup and a new backup. 
     * 
     * @param pathPrefix a path prefix for entry paths in order
     *        to correctly determine absolute paths from relative
     *        paths
     * @param oldPaths the old backup entry names
     * @param newPaths the new backup entry names
     */
    protected void detectRenameMappings(String pathPrefix, TreeSet<String> oldPaths, TreeSet<String> newPaths) {
    	// An empty prefix is allowed for the top level. Any other prefix must end in "/" so that
    	// prefix + name forms a path.
    	if (pathPrefix.length() > 0 && !pathPrefix.endsWith("/")) throw new IllegalArgumentException("pathPrefix must end in /: " + pathPrefix);
    	
    	// *** map for the old backup
    	
    	// create map oldPart (without version) --> old absolute path (relative + pathPrefix)
    	HashMap<String,String> unverToAbsOld = new HashMap<String, String>();
    	for (String oldPath : oldPaths) {
    		// check for rename in a parent folder level
        	String abs = getNewPathFor(pathPrefix + oldPath);
        	// A null result means the path has no version part, and it never takes part in rename
        	// detection.
        	String unver = PathUtility.getPathWithoutVersion(abs);
        	// When two paths share an unversioned form, the one iterated last in sorted order
        	// wins.
        	if (unver != null)
        		unverToAbsOld.put(unver, abs);
    	}
    	
    	// *** map for the new backup
    	
    	// create map newPart (without version) --> new absolute path (relative + pathPrefix)
    	HashMap<String,String> unverToAbsNew = new HashMap<String, String>();
    	for (String newPath : newPaths) {
    		// check for rename in a parent folder level
        	String abs = getNewPathFor(pathPrefix + newPath);
        	String unver = PathUtility.getPathWithoutVersion(abs);
        	if (unver != null)
        		unverToAbsNew.put(unver, abs);
    	}
    	
    	// find rename candidates
    	for (String unver : unverToAbsOld.keySet()) {
    		String absOld = unverToAbsOld.get(unver);
    		String absNew = unverToAbsNew.get(unver);
        	if (absOld == null) continue;
        	if (absNew == null) continue;
        	// Equal paths mean the version did not change, so no mapping is recorded.
        	if (!absOld.equals(absNew)) {
        		// found rename operation
        		addRenameMapping(absOld, absNew);
        	}
    	}
    }
    
    /**
     * Reads all entries from a zip file.
     * 
     * @param zipFile a zip file
     * @param entryMap a map that maps from the local entry name to
     *        the entry objects of the given zip file
     * @throws Exception archive problem
     */
    protected void readArchive(ZipFile zipFile, Map<String, ZipEntry> entryMap) throws Exception {
        // A later entry with the same name replaces an earlier one in the map.
        for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements(); ) {
            ZipEntry ze = entries.nextElement();
            entryMap.put(ze.getName(), ze);
        }
    }
    
    /**
     * Adds an entry to a zip file.
     * 
     * @param newName the name of the entry in the target zip file
     * @param srcEntry the source zip file entry
     * @param in the input stream for reading the entry content (might be null in case of
     *        directory entries)
     * @param closeInputStream true if the input stream should be closed
     * @param dst the destination zip file
     * @throws IOException archive problem
     */
    protected void writeEntry(String newName, ZipEntry srcEntry, InputStream in, boolean closeInputStream, ZipOutputStream dst) throws IOException {
    	// ZipEntry names cannot be changed, so a renamed entry is rebuilt from the source entry's
    	// fields.
    	if (!srcEntry.getName().equals(newName)) {
    		ZipEntry renamed = new ZipEntry(newName);
    		renamed.setComment(srcEntry.getComment());
    		renamed.setCrc(srcEntry.getCrc());
    		renamed.setExtra(srcEntry.getExtra());
    		renamed.setMethod(srcEntry.getMethod());
    		renamed.setSize(srcEntry.getSize());
    		renamed.setTime(srcEntry.getTime());
    		srcEntry = renamed;
    	}
        // With an unknown compressed size, ZipOutputStream writes a data descriptor for deflated
        // entries. It then takes size, compressed size and CRC from the bytes actually written
        // instead of checking the copied values.
        srcEntry.setCompressedSize(-1);
        try {
	        dst.putNextEntry(srcEntry);
	        if (in != null)
		        FileUtility.streamContent(srcEntry.getSize(), in, closeInputStream, dst, false, null);
	        dst.closeEntry();
        } catch (IOException e) {
        	// The entry name is printed to stderr before rethrowing, so the failing entry can be
        	// identified.
        	System.err.println("writing entry: " + newName);
        	throw e;
        }
    }

}
