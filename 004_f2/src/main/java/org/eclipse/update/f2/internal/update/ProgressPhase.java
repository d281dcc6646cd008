package org.eclipse.update.f2.internal.update;

/**
 * The phases of an update, each with its share of the overall progress from 0 to 1.
 */
public enum ProgressPhase
{
  DownloadSiteDesc(0.0, 0.05),
  DownloadZipFiles(0.05, 0.6),
  BuildUpdate(0.6, 0.7),
  CommitCopy(0.7, 0.8),
  CommitExtract(0.8, 1.0);

  private final double m_start;

  private final double m_end;

  private ProgressPhase(double start, double end)
  {
    m_start = start;
    m_end = end;
  }

  /**
   * @return the overall progress when done of total is done in this phase
   */
  public double getProgress(double done, double total)
  {
    double part = total > 0 ? Math.min(1.0, Math.max(0.0, done / total)) : 0.0;
    return m_start + (m_end - m_start) * part;
  }
}
