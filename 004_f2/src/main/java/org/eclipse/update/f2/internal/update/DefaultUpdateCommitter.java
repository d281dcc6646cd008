/*
 * Commits a built archive into the installation root while holding an exclusive file lock. The zip
 * is copied in under a temporary name, checked, extracted and renamed to <new>.zip, and then other
 * version folders and zips are deleted. Top-level plain files are copied to .bak before the
 * archive root is extracted over them. If any step fails, the backups are restored and the partial
 * zip and version folder are removed. The lock, together with the early return when <new>.zip
 * exists, lets several updater processes share one root without committing twice.
 */
package org.eclipse.update.f2.internal.update;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileLock;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.IStreamingListener;
import org.eclipse.update.f2.internal.util.LogUtility;
import org.eclipse.update.f2.internal.util.PathUtility;

public class DefaultUpdateCommitter implements IUpdateCommitter
{
  protected final IUserAgent m_ua;

  protected final UpdateContext m_ctx;

  // ==========================================================================

  public DefaultUpdateCommitter(IUserAgent ua, UpdateContext ctx)
  {
    m_ua = ua;
    m_ctx = ctx;
  }

  // ==========================================================================

  @Override
  public void commit() throws Throwable
  {
    // Expects <new>.zip in the temp directory, where the update processor builds or downloads it.
    File srcZip = new File(m_ctx.getTempDir(), m_ctx.getNewVersion() + ".zip");
    File dstZip = new File(m_ctx.getInstallRootDir(), m_ctx.getNewVersion() + ".zip");
    File dstZipTemporary = new File(m_ctx.getInstallRootDir(), "tmp-" + m_ctx.getNewVersion() + ".zip");

    // sanity checks
    checkExist(srcZip);
    checkExist(m_ctx.getInstallRootDir());

    // acquire lock
    File lockFile = new File(dstZip.getAbsolutePath() + ".lock");
    // One lock file per target version, <new>.zip.lock, beside the zip. lock() blocks until any
    // other process holding it lets go.
    FileOutputStream lockOut = new FileOutputStream(lockFile);
    FileLock lock;
    try {
      lock = lockOut.getChannel().lock();
    } catch( Throwable t ) {
      // Closes the stream when locking fails, since the finally block below is not reached then.
      lockOut.close();
      throw t;
    }

    HashMap<File, File> backupFiles = new HashMap<File, File>();
    try {

      // Checked only once the lock is held, so a process that waited sees the result of the one
      // that finished first; the finally block still releases the lock.
      if( dstZip.exists() ) {
        // someone updated already
        return;
      }

      LogUtility.info("Copy candidate zip to installation folder " + dstZipTemporary);

      // delete any previous delta/zip file that was possibly created because of
      // a broken update process
      dstZipTemporary.delete();
      FileUtility.rmdir(new File(m_ctx.getInstallRootDir(), m_ctx.getNewVersion()));

      // copy the zip to the installation directory
      IStreamingListener copyListener = new ProgressPhaseStreamingListener(
          m_ua,
          ProgressPhase.CommitCopy,
          srcZip.length());
      FileUtility.copyFile(srcZip, dstZipTemporary, copyListener);

      // Size and CRC of the copy must match the source before anything is extracted from it.
      if( FileUtility.isMatchingSizeAndCrc(srcZip, dstZipTemporary) == false ) {
        throw new IOException("size/crc mismatch after copying " +
            srcZip + " to " + dstZipTemporary);
      }

      // start install procedure
      LogUtility.info("Extract zip");

      // extract to a version folder
      IStreamingListener extractListener = new ProgressPhaseStreamingListener(
          m_ua,
          ProgressPhase.CommitExtract,
          srcZip.length() * 3L);
      // The subtree is extracted before any backup is made, so a failure here leaves the top-level
      // files untouched.
      FileUtility.extractArchiveSubTree(
          dstZipTemporary,
          m_ctx.getInstallRootDir(),
          getPathsToIgnoreExtractErrors(),
          extractListener);

      // backup old top-level files

      for( File f : m_ctx.getInstallRootDir().listFiles() ) {

        // Each accepted file is copied to name.bak beside itself, and the pair is recorded for a
        // possible rollback.
        if( acceptTopLevelBackup(f) ) {
          File bak = new File(f.getAbsolutePath() + ".bak");
          backupFiles.put(f, bak);
          FileUtility.copyFile(f, bak, null);
        }
      }

      // extract to the installation root dir
      FileUtility.extractArchiveRoot(
          dstZipTemporary,
          m_ctx.getInstallRootDir(),
          getPathsToIgnoreExtractErrors(),
          null);

      // Backups are dropped once the root extraction succeeds. Any failure after this point no
      // longer restores top-level files.
      for( Map.Entry<File, File> be : backupFiles.entrySet() ) {
        File bak = be.getValue();
        if( bak.exists() ) {
          bak.delete();
        }
      }

      // <new>.zip appears only after extraction, and its presence is what other runs and processes
      // treat as a committed version.
      dstZipTemporary.renameTo(dstZip);

      removeOldVersions();

    } catch( Throwable t ) {

      // Restores every backup that still exists over its original. Cleanup of the temporary zip
      // and version folder follows regardless.
      for( Map.Entry<File, File> be : backupFiles.entrySet() ) {
        File f = be.getKey();
        File bak = be.getValue();

        if( bak.exists() ) {
          // a backup that cannot be restored is kept
          try {
            FileUtility.copyFile(bak, f, null);
            bak.delete();
          } catch( Throwable t1 ) {
          }
        }
      }

      // installation failed, delete all zip/version folders
      dstZipTemporary.delete();
      FileUtility.rmdir(new File(m_ctx.getInstallRootDir(), m_ctx.getNewVersion()));

      // Rethrown after cleanup so the update processor sees the failure.
      throw t;
    } finally {

      // Released on every path, including the early return when another process already committed.
      lock.release();
      lockOut.close();
    }
  }

  /**
   * Accepts only visible plain files that are neither archives nor lock files, so version zips and
   * locks are never copied to .bak.
   */
  protected boolean acceptTopLevelBackup(File f)
  {
    if( f.isHidden() ) return false;
    if( f.isDirectory() ) return false;
    if( f.isHidden() ) return false;
    if( f.getName().endsWith(".lock") ) return false;
    if( f.getName().endsWith(".zip") ) return false;

    return true;
  }

  /**
   * Keeps the directories, zips and zip locks of the old and new versions, plus the temp
   * directory. Every other directory or file whose name, stripped of its extension, PathUtility
   * accepts as an F2 name for this application is deleted.
   */
  protected void removeOldVersions()
  {
    // delete the old zip and version
    for( File f : m_ctx.getInstallRootDir().listFiles() ) {

      if( f.isHidden() ) continue;

      if( f.isDirectory() ) {

        String directoryName = f.getName();

        if( directoryName.equalsIgnoreCase(m_ctx.getOldVersion()) ) continue;
        if( directoryName.equalsIgnoreCase(m_ctx.getNewVersion()) ) continue;

        if( f.equals(m_ctx.getTempDir()) ) continue;

        if( PathUtility.isValidF2DirectoryName(directoryName, m_ctx.getAppName()) ) {
          FileUtility.rmdir(f);
        }

      } else {

        String filename = f.getName();

        if( filename.equalsIgnoreCase(m_ctx.getOldVersion() + ".zip") ) continue;
        if( filename.equalsIgnoreCase(m_ctx.getOldVersion() + ".zip.lock") ) continue;
        if( filename.equalsIgnoreCase(m_ctx.getNewVersion() + ".zip") ) continue;
        if( filename.equalsIgnoreCase(m_ctx.getNewVersion() + ".zip.lock") ) continue;

        String filenameWithoutExtension = filename;
        // The whole .zip.lock suffix is stripped, so <v>.zip.lock and <v>.zip both reduce to <v>.
        if( filename.toLowerCase().endsWith(".zip.lock") ) {
          filenameWithoutExtension = filename.substring(0, filename.length() - ".zip.lock".length());
        } else {

          int pIndex = filename.lastIndexOf('.');
          // pIndex > 0 keeps a name that starts with a dot whole.
          if( pIndex > 0 ) {
            filenameWithoutExtension = filename.substring(0, pIndex);
          }
        }

        if( PathUtility.isValidF2DirectoryName(filenameWithoutExtension, m_ctx.getAppName()) ) {
          f.delete();
        }
      }
    }
  }

  /**
   * Hook for subclasses. The default returns null for both extraction calls.
   */
  protected Set<String> getPathsToIgnoreExtractErrors()
  {
    return null;
  }

  // ==========================================================================

  private static void checkExist(File f) throws IOException
  {
    if( f.exists() == false ) {
      throw new IOException(f + " does not exist");
    }
  }
}
