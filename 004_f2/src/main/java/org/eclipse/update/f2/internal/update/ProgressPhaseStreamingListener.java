package org.eclipse.update.f2.internal.update;

import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.util.IStreamingListener;

/**
 * Reports the bytes streamed in one phase to the user agent as overall progress.
 */
public class ProgressPhaseStreamingListener implements IStreamingListener
{
  private final IUserAgent m_ua;

  private final ProgressPhase m_phase;

  private final long m_total;

  private long m_done;

  public ProgressPhaseStreamingListener(IUserAgent ua, ProgressPhase phase, long total)
  {
    m_ua = ua;
    m_phase = phase;
    m_total = total;
  }

  @Override
  public void bytesStreamed(long count)
  {
    m_done += count;
    m_ua.setProgressValue(m_phase.getProgress(m_done, m_total));
  }
}
