package org.eclipse.update.f2.internal.update;

import java.io.File;

/**
 * What an update commits: the application, its install root, the versions and the temp folder
 * holding the new version's zip.
 */
public class UpdateContext
{
  private final String m_appName;

  private final File m_installRootDir;

  private final String m_oldVersion;

  private final File m_tempDir;

  private final String m_newVersion;

  public UpdateContext(String appName, File installRootDir, String oldVersion, File tempDir, String newVersion)
  {
    m_appName = appName;
    m_installRootDir = installRootDir;
    m_oldVersion = oldVersion;
    m_tempDir = tempDir;
    m_newVersion = newVersion;
  }

  public String getAppName()
  {
    return m_appName;
  }

  public File getInstallRootDir()
  {
    return m_installRootDir;
  }

  /** null when nothing was installed yet */
  public String getOldVersion()
  {
    return m_oldVersion;
  }

  public File getTempDir()
  {
    return m_tempDir;
  }

  public String getNewVersion()
  {
    return m_newVersion;
  }
}
