/*
 * Runs one update of an application installed under a root directory. It downloads the site
 * description, picks the newest allowed version and finds the highest version already installed.
 * It then stops with a result, builds the new archive from a chain of deltas, or downloads the
 * full archive, and passes the built archive to a committer. update wraps updateInternal: it
 * clears the temp directory before and after the run and turns any throwable into UpdateFailed.
 * downloadSiteDesc must run before any downloadImpl call, because it sets the target URL that
 * every later download is resolved against.
 */
package org.eclipse.update.f2.internal.update;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.UpdateResult;
import org.eclipse.update.f2.UpdateStrategy;
import org.eclipse.update.f2.internal.DeltaDesc;
import org.eclipse.update.f2.internal.SiteDesc;
import org.eclipse.update.f2.internal.Version3Q;
import org.eclipse.update.f2.internal.VersionDesc;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.IStreamingListener;
import org.eclipse.update.f2.internal.util.LogUtility;

public abstract class AbstractUpdateProcessor implements IUpdateProcessor
{
  /**
   * Options supplied by the caller. An empty map is used when none is given, and construction then
   * fails because there is no site URL.
   */
  private final Map<F2Parameter, String> m_optionMap;

  private final IUserAgent m_ua;

  private final File m_installRootDir;

  /**
   * Scratch directory that is wiped at the start and end of each update. It defaults to _tmp
   * inside the install root.
   */
  private final File m_tmpDir;

  /**
   * Site URL as given; the os and arch folders are appended to its path to form m_targetUrl.
   */
  private final URL m_rawUrl;

  /**
   * Base URL for all downloads. downloadSiteDesc sets it, and it stays null until then.
   */
  private URL m_targetUrl;

  // ==========================================================================

  public AbstractUpdateProcessor(IUserAgent ua, Map<F2Parameter, String> argMap)
  {
    m_optionMap = argMap != null ? argMap : new HashMap<F2Parameter, String>();

    if( ua == null ) throw new IllegalArgumentException("user agent is null");
    m_ua = ua;

    String siteUrl = m_optionMap.get(F2Parameter.SiteUrl);

    // Any parse failure, including a missing option, becomes an IllegalArgumentException that
    // quotes the rejected value.
    try {
      m_rawUrl = new URL(siteUrl);
    } catch( Exception e ) {
      throw new IllegalArgumentException(F2Parameter.SiteUrl + " <" + siteUrl + "> is not valid: " + e);
    }

    String appName = m_optionMap.get(F2Parameter.Name);
    // The name is only checked for presence here; updateInternal reads it again to build the
    // update context.
    if( appName == null ) throw new IllegalArgumentException(F2Parameter.Name + " is null");

    String installArg = m_optionMap.get(F2Parameter.InstallDirectory);
    if( installArg == null ) throw new IllegalArgumentException(F2Parameter.InstallDirectory + " is null");
    m_installRootDir = new File(installArg);
    // Only existence is checked; later steps list the root as a directory.
    if( !m_installRootDir.exists() )
      throw new IllegalArgumentException(m_installRootDir + " does not exist");

    String tmpArg = m_optionMap.get(F2Parameter.TempDirectory);
    m_tmpDir = tmpArg != null ? new File(tmpArg) : new File(m_installRootDir, "_tmp");
  }

  protected final IUserAgent getUserAgent()
  {
    return m_ua;
  }

  protected final Map<F2Parameter, String> getOptionMap()
  {
    return m_optionMap;
  }

  protected final File getInstallRootDir()
  {
    return m_installRootDir;
  }

  protected final File getTmpDir()
  {
    return m_tmpDir;
  }

  // ==========================================================================

  @Override
  public final UpdateResult update(UpdateStrategy strategy)
  {
    try {

      // Clearing first means files left by an aborted earlier run cannot be taken for fresh
      // downloads.
      FileUtility.rmdir(getTmpDir());
      getTmpDir().mkdirs();

      UpdateResult res;
      try {
        // Every throwable, including errors, is logged and reported as UpdateFailed instead of
        // propagating to the caller.
        res = updateInternal(strategy);
      } catch( Throwable t ) {
        LogUtility.error("Update failed", t);
        res = UpdateResult.UpdateFailed;
      }

      // Failures while reporting progress are swallowed, so they cannot replace the result that
      // was already decided.
      try {
        getUserAgent().setProgressValue(1.0);
        getUserAgent().setProgressText(res.toString());
      } catch( Throwable t1 ) {
      }

      return res;

    } finally {
      // Runs on every exit path, so downloaded and built archives never outlive the call.
      FileUtility.rmdir(getTmpDir());
    }
  }

  protected UpdateResult updateInternal(UpdateStrategy strategy) throws Throwable
  {
    // Works through four phases and returns as soon as a result is known. Every return before
    // phase 4 leaves the install root untouched.
    SiteDesc siteDesc = downloadSiteDesc();

    // Phase 1 - decide the version that should be installed

    String limitVersion = getOptionMap().get(F2Parameter.LimitedVersion);
    // When a limit is set, the latest version within that limit is asked for. A null result means
    // the site offers no matching version.
    String newVersion = siteDesc.getLatestVersion(limitVersion);
    LogUtility.info("Latest version is " + newVersion);
    if( newVersion == null ) {

      if( limitVersion != null ) {
        LogUtility.info("UnexpectedVersion since version " + limitVersion + " does not exist");
        return UpdateResult.UnexpectedVersion;
      } else {
        LogUtility.info("NothingToDo since there is no latest version");
        return UpdateResult.NothingToDo;
      }
    }

    // If the site names a latest version but has no entry describing it, the run counts as failed.
    VersionDesc newVersionDesc = findVersionDesc(siteDesc, newVersion);
    if( newVersionDesc == null ) {
      LogUtility.warn(
          "There is no desc available for the new version " + newVersion + " (bad configuration?)", null);
      return UpdateResult.UpdateFailed;
    }

    File install_root_dir = getInstallRootDir();
    LogUtility.info("Installation root directory is " + install_root_dir);

    // Phase 2 - decide the version that is currently installed

    TreeMap<Version3Q, VersionDesc> installedVersions = new TreeMap<Version3Q, VersionDesc>();

    // An entry counts as installed only if it is a visible directory whose name matches a site
    // version and a sibling <version>.zip exists. A directory without its zip is ignored.
    for( File dir : m_installRootDir.listFiles() ) {

      if( dir.isHidden() ) continue;
      if( dir.isDirectory() == false ) continue;

      // is it a possible mounting folder?

      VersionDesc vd = findVersionDesc(siteDesc, dir.getName());
      if( vd == null ) continue;

      File zip = new File(m_installRootDir, vd.getVersion() + ".zip");
      if( zip.exists() == false ) continue;

      // Keying by Version3Q lets the TreeMap keep versions in that type's order, so lastEntry
      // gives the highest installed one.
      installedVersions.put(vd.getVersion3Q(), vd);
    }

    VersionDesc oldVersionDesc = null;
    if( installedVersions.size() == 0 ) {

      LogUtility.warn(m_installRootDir + " does not contain an existing installation; "
          + "Assuming it is empty or contains a legacy application.", null);

    } else {

      oldVersionDesc = installedVersions.lastEntry().getValue();
      LogUtility.info("Old version is " + oldVersionDesc.getVersion());
    }

    // Stays null when nothing qualifies. equalsIgnoreCase(null) returns false, so the check below
    // falls through.
    String oldVersion = oldVersionDesc != null ? oldVersionDesc.getVersion() : null;

    // Phase 3 - decide if update is required
    // * the current version could be up to date by another updater process
    // * the current version could not track the installed version

    if( newVersion.equalsIgnoreCase(oldVersion) ) {
      LogUtility.info("NothingToDo since version is up to date");
      return UpdateResult.NothingToDo;
    }

    resolveInside(install_root_dir, newVersion);
    // A <new>.zip already in the root means this version was committed, for example by another
    // process, even though its directory did not qualify above.
    File alreadyInstalledNewVersionZip = resolveInside(install_root_dir, newVersion + ".zip");
    if( alreadyInstalledNewVersionZip.exists() ) {
      LogUtility.info("NothingToDo since another process updated already");
      return UpdateResult.NothingToDo;
    }

    // last chance for NothingToDo

    if( isVersionInstalled(newVersionDesc) ) {
      LogUtility
          .info("No old version description found, but install directory seems to be a valid F2 installation with the newest version.");
      return UpdateResult.NothingToDo;
    }

    // CheckForUpdate stops before phase 4, so it never downloads an archive.
    if( strategy == UpdateStrategy.CheckForUpdate ) {
      LogUtility.info("UpdateRequired");
      return UpdateResult.UpdateRequired;
    }

    // PHASE 4: install the required version

    UpdateContext ctx = new UpdateContext(
        m_optionMap.get(F2Parameter.Name),
        install_root_dir,
        oldVersion,
        m_tmpDir,
        newVersion);

    try {

      if( oldVersion != null ) {
        File oldInstalledZip = new File(ctx.getInstallRootDir(), ctx.getOldVersion() + ".zip");

        LogUtility.info("Does old zip " + oldInstalledZip + " exist? " + oldInstalledZip.exists());

        if( oldInstalledZip.exists() ) {

          // Returns the cheapest chain of deltas leading from the old version to the new one, or
          // an empty list when no chain links them.
          List<DeltaDesc> deltaList = calculateRequiredDeltas(siteDesc, ctx.getOldVersion(), ctx.getNewVersion());

          // The delta route is taken only if its total download is below 80 percent of the full
          // archive. For a 100,000 byte archive the limit is 80,000, so at most 79,999 bytes of
          // deltas qualify.
          if( // there is a chance to find a delta path?
          oldVersionDesc != null &&

              !deltaList.isEmpty() &&

              // download sum < 80% of full size
                    getDownloadSizeOfDeltaList(deltaList) < (newVersionDesc.getSize() * 8L) / 10L ) {

            doDeltaUpdate(siteDesc, deltaList, oldVersionDesc, newVersionDesc, ctx);

            LogUtility.info("UpdateSuccessful");
            return UpdateResult.UpdateSuccessful;
          }
        }
      }
    } catch( Throwable t ) {
      // Any failure on the delta route, including a hash or CRC mismatch or a failed commit, falls
      // through to a full update instead of ending the run.
      LogUtility.warn("Delta update failed", t);
    }

    doFullUpdate(siteDesc, newVersionDesc, ctx);

    LogUtility.info("UpdateSuccessful");
    return UpdateResult.UpdateSuccessful;
  }

  /**
   * Returns true only when the running-directory option is set and the last element of that path
   * equals the version string. A missing option or any exception yields false. The VersionDesc
   * built here with zero values is used only for its getVersion.
   */
  protected boolean isVersionInstalled(VersionDesc versionDesc)
  {
    try {
      String path = m_optionMap.get(F2Parameter.ApplicationRunningDirectory);
      if( path == null ) return false;
      File installDir = new File(path);

      VersionDesc installedVersionDesc = new VersionDesc(installDir.getName(), 0L, 0L, 0L);

      return versionDesc.getVersion().equals(installedVersionDesc.getVersion());
    } catch( Exception e ) {
      return false;
    }
  }

  /**
   * When arch is given, f2.txt is first fetched from <site>/<os>/<arch>/. Any failure there,
   * including a parse error, falls back to <site>/<os>/, whose failures propagate. m_targetUrl is
   * left pointing at the folder that served the description, so later downloads come from the same
   * place.
   */
  protected SiteDesc downloadSiteDesc() throws IOException
  {
    IStreamingListener strListener = new ProgressPhaseStreamingListener(m_ua, ProgressPhase.DownloadSiteDesc, 1000L);

    String os = getOptionMap().get(F2Parameter.OS);
    String arch = getOptionMap().get(F2Parameter.Arch);

    if( arch != null ) {

      m_targetUrl = new URL(m_rawUrl, m_rawUrl.getPath() + "/" + os + "/" + arch + "/");
      try {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        // -1 passes no expected size for the description download.
        downloadImpl("f2.txt", bos, -1L, strListener);
        return SiteDesc.parse(new String(bos.toByteArray(), "UTF-8"));
      } catch( Throwable t1 ) {
      }
    }

    m_targetUrl = new URL(m_rawUrl, m_rawUrl.getPath() + "/" + os + "/");
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    downloadImpl("f2.txt", bos, -1L, strListener);
    return SiteDesc.parse(new String(bos.toByteArray(), "UTF-8"));
  }

  /**
   * Verifies the installed old zip and downloads every delta into the temp directory. It then
   * applies the deltas in list order, with each output zip becoming the next input, and commits
   * the last one.
   */
  protected void doDeltaUpdate(
      SiteDesc siteDesc,
      List<DeltaDesc> deltaList,
      VersionDesc oldVersionDesc,
      VersionDesc newVersionDesc,
      UpdateContext ctx) throws Throwable
  {
    LogUtility.info("Delta update");

    File oldInstalledZip = new File(ctx.getInstallRootDir(), ctx.getOldVersion() + ".zip");
    if( !oldInstalledZip.exists() ) throw new IOException("old zip " + oldInstalledZip +
        " does not exist");

    // on unless the option says false, as the usage text promises
    boolean checkContentHash = !"false".equals(getOptionMap().get(F2Parameter.CheckContentHash));

    if( checkContentHash ) {
      LogUtility.info("check content hash of old zip " + oldInstalledZip.getName());

      // The stored content hash of the old version must match the installed zip, otherwise the
      // deltas would be applied to the wrong base.
      long h = FileUtility.archiveHash(oldInstalledZip);
      if( h != oldVersionDesc.getContentHash() ) {
        throw new IOException("content hash mismatch on zipped old zip: " +
            "expected " + oldVersionDesc.getContentHash() +
            " got " + h);
      }
    }

    // download all deltas

    IStreamingListener downloadListener = new ProgressPhaseStreamingListener(m_ua,
        ProgressPhase.DownloadZipFiles,
        getDownloadSizeOfDeltaList(deltaList));

    // Size checking is off unless the option is exactly "true", the reverse of the content hash
    // default.
    boolean checkFileSize = "true".equals(getOptionMap().get(F2Parameter.CheckFileSize));
    for( DeltaDesc desc : deltaList ) {

      // resolveInside rejects delta file names that would land outside the temp directory, for
      // example ../x.zip.
      File deltaFile = resolveInside(ctx.getTempDir(), desc.getFileName());

      // All deltas share one listener sized to their total, so the progress bar spans the whole
      // download.
      downloadImpl(desc.getFileName(), new FileOutputStream(deltaFile), desc.getSize(), downloadListener);

      // Check the downloaded file
      checkCrc(deltaFile, desc.getCrc());
      if( checkFileSize ) {
        checkFileSize(deltaFile, desc.getSize());
      }
    }

    // inFile starts as the installed old zip. With deltas 1.0 to 1.1 and 1.1 to 1.2, this builds
    // temp/1.1.zip from it and then temp/1.2.zip from temp/1.1.zip.
    File inFile = oldInstalledZip;
    File outFile = null;

    IStreamingListener applyListener = new ProgressPhaseStreamingListener(m_ua,
        ProgressPhase.BuildUpdate,
        newVersionDesc.getSize());

    for( DeltaDesc desc : deltaList ) {

      File deltaFile = resolveInside(ctx.getTempDir(), desc.getFileName());

      // create new version
      outFile = resolveInside(ctx.getTempDir(), desc.getNewVersion() + ".zip");

      LogUtility.info("Delta update from " + desc.getOldVersion() +
          " to " + desc.getNewVersion() + " with " + desc.getSize() + " bytes");

      ZipDeltaUpdater zipDelta = new ZipDeltaUpdater();
      zipDelta.process(inFile, deltaFile, outFile, ctx.getTempDir(), applyListener);

      inFile = outFile;
    }

    // After the loop, outFile is temp/<new>.zip, because the chain ends at the new version; commit
    // expects to find that file.
    if( checkContentHash ) {
      LogUtility.info("check content hash of new zip " + (outFile != null ? outFile.getName() : null));

      long expectedHash = newVersionDesc.getContentHash();
      long actualHash = FileUtility.archiveHash(outFile);

      if( expectedHash != actualHash ) throw new IOException("content hash mismatch on " + outFile +
          ": expected " + expectedHash +
          " got " + actualHash);
    }

    LogUtility.info("Committing");

    commit(ctx);
  }

  protected void doFullUpdate(
      SiteDesc siteDesc,
      VersionDesc desc,
      UpdateContext ctx) throws Throwable
  {
    // Downloads the full archive into the temp directory under the file name from its description,
    // checks it and commits. There is no build step, so progress jumps to the end of the
    // BuildUpdate phase.
    LogUtility.info("Full update");

    File vFile = resolveInside(ctx.getTempDir(), desc.getFileName());

    IStreamingListener downloadListener = new ProgressPhaseStreamingListener(m_ua,
        ProgressPhase.DownloadZipFiles,
        desc.getSize());

    downloadImpl(desc.getFileName(), new FileOutputStream(vFile), desc.getSize(), downloadListener);

    m_ua.setProgressValue(ProgressPhase.BuildUpdate.getProgress(1d, 1d));

    // Check the downloaded file
    checkCrc(vFile, desc.getCrc());

    boolean checkFileSize = "true".equals(getOptionMap().get(F2Parameter.CheckFileSize));
    if( checkFileSize ) {
      checkFileSize(vFile, desc.getSize());
    }

    LogUtility.info("Committing");

    commit(ctx);
  }

  // --------------------------------------------------------------------------

  protected void commit(UpdateContext ctx) throws Throwable
  {
    // Overridable hook. The default committer picks up <new>.zip from the context's temp
    // directory.
    new DefaultUpdateCommitter(m_ua, ctx).commit();
  }

  // --------------------------------------------------------------------------

  protected void downloadImpl(
      String context,
      OutputStream out,
      long size,
      IStreamingListener listener) throws IOException
  {
    // combine the base with the new file to download
    URL url = new URL(m_targetUrl, context);
    // The name is resolved relative to m_targetUrl, so downloadSiteDesc must have run first. size
    // is -1 when the length is not known.
    FileUtility.download(url, out, size, m_ua, listener);
  }

  protected void checkCrc(File f, long expectedCrc) throws IOException
  {
    LogUtility.info("Check CRC of " + f.getName());
    // The CRC covers the whole file. The error message shows both values in hex.
    long actualCrc = FileUtility.crc32(f);
    if( actualCrc != expectedCrc ) {
      throw new IOException("crc mismatch on " + f.getName() +
          ": expected " + Long.toHexString(expectedCrc) +
          " got " + Long.toHexString(actualCrc));
    }
  }

  protected void checkFileSize(File f, long expectedSize) throws IOException
  {
    LogUtility.info("Check Size of " + f.getName());
    // length() returns 0 for a missing file, so a failed download also shows up here as a
    // mismatch.
    long actualSize = f.length();
    if( actualSize != expectedSize ) {
      throw new IOException("Size mismatch on " + f.getName() +
          ": expected " + expectedSize + " got " + actualSize);
    }
  }

  // --------------------------------------------------------------------------
  // DELTA CALC
  // --------------------------------------------------------------------------

  protected List<DeltaDesc> calculateRequiredDeltas(
      SiteDesc siteDesc,
      String oldVersion,
      String newVersion)
  {
    // Maps the total download size to a complete path. A later path with the same size overwrites
    // an earlier one, and firstKey gives the smallest. Example: a direct 1.0 to 1.2 delta of 500
    // bytes against 1.0 to 1.1 to 1.2 with 200 and 250 bytes gives keys 500 and 450, so the
    // two-step path wins.
    TreeMap<Long, List<DeltaDesc>> candidates = new TreeMap<Long, List<DeltaDesc>>();
    ArrayList<DeltaDesc> currentList = new ArrayList<DeltaDesc>();

    for( DeltaDesc desc : siteDesc.getDeltaList() ) {

      if( desc.getOldVersion().equals(oldVersion) ) {

        // Depth-first search starting from each delta that leaves the old version. Adding before
        // the recursive call and removing after it keeps currentList equal to the path being
        // explored.
        currentList.add(desc);
        visitDeltaList(siteDesc, currentList, candidates, newVersion);
        currentList.remove(desc);
      }
    }

    if( candidates.size() == 0 ) return Collections.<DeltaDesc> emptyList();

    return candidates.get(candidates.firstKey());
  }

  protected void visitDeltaList(
      SiteDesc siteDesc,
      List<DeltaDesc> currentList,
      Map<Long, List<DeltaDesc>> candidates,
      String maxVersion)
  {
    // The path ends at the newVersion of its last delta, so currentList must not be empty on
    // entry.
    String curVersion = currentList.get(currentList.size() - 1).getNewVersion();

    if( curVersion.equals(maxVersion) ) {
      // A copy is stored because currentList keeps changing as the search backtracks.
      candidates.put(getDownloadSizeOfDeltaList(currentList), new ArrayList<DeltaDesc>(currentList));
      return;
    }

    for( DeltaDesc desc : siteDesc.getDeltaList() ) {

      if( desc.getOldVersion().equals(curVersion) ) {

        currentList.add(desc);
        visitDeltaList(siteDesc, currentList, candidates, maxVersion);
        currentList.remove(desc);
      }
    }
  }

  protected long getDownloadSizeOfDeltaList(List<DeltaDesc> list)
  {
    // An empty list sums to 0.
    long size = 0L;
    for( DeltaDesc desc : list ) {
      size += desc.getSize();
    }
    return size;
  }

  // --------------------------------------------------------------------------
  // HELPERS
  // --------------------------------------------------------------------------

  protected VersionDesc findVersionDesc(SiteDesc siteDesc, String version)
  {
    // Exact, case-sensitive match; the first matching entry wins, and null is returned when there
    // is none.
    for( VersionDesc desc : siteDesc.getVersionList() ) {
      if( desc.getVersion().equals(version) ) {
        return desc;
      }
    }
    return null;
  }

  private static File resolveInside(File baseDir, String name) throws IOException
  {
    File f = new File(baseDir, name);
    // Canonical paths resolve .. and links before the prefix test. The added separator stops a
    // sibling such as /opt/app2 from passing as inside /opt/app. A name that resolves to baseDir
    // itself also fails, because its canonical path lacks the trailing separator.
    String base = baseDir.getCanonicalPath();
    String prefix = base.endsWith(File.separator) ? base : base + File.separator;
    if( !f.getCanonicalPath().startsWith(prefix) ) {
      throw new IOException("file name <" + name + "> is outside of " + baseDir);
    }
    return f;
  }
}
