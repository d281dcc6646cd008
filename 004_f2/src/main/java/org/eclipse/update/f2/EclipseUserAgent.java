/*
 * Shares BasicUserAgent's credentials but reports progress to a monitor, beginning a task of 1000
 * units in the constructor.
 */
package org.eclipse.update.f2;

import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The user agent of the plug-in: the credentials of BasicUserAgent, progress to the monitor.
 */
public class EclipseUserAgent extends BasicUserAgent
{
	private static final int TOTAL_WORK = 1000;

	private final IProgressMonitor m_monitor;
	private int m_worked;

	public EclipseUserAgent(IProgressMonitor monitor, Map<F2Parameter, String> options)
	{
		super(options);
		m_monitor = monitor;
		m_monitor.beginTask(F2Updater.PLUGIN_ID, TOTAL_WORK);
	}

	public void setProgressText(String text)
	{
		m_monitor.subTask(text);
	}

	public void setProgressValue(double progress)
	{
		// The monitor takes increments: 0.25 then 0.5 report 250 and 250 more; a lower value
		// reports nothing.
		int work = (int) (progress * TOTAL_WORK);
		if (work > m_worked)
		{
			m_monitor.worked(work - m_worked);
			m_worked = work;
		}
	}
}
