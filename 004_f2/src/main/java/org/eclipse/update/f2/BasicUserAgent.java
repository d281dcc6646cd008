/*
 * Gives the HTTP Basic user and password taken from the options to both authentication callbacks,
 * and writes progress to the log. Credentials are set only when a user is configured. Progress
 * lines are rounded down to tenths, and each step is logged once, tracked by the last percent
 * logged.
 */
package org.eclipse.update.f2;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.eclipse.update.f2.internal.util.LogUtility;

/**
 * The user agent of the command line: HTTP Basic credentials from the http.user and http.pass
 * options, progress to the log.
 */
public class BasicUserAgent implements IUserAgent
{
	private final String m_user;
	private final String m_pass;
	private int m_loggedPercent = -1;

	public BasicUserAgent(Map<F2Parameter, String> options)
	{
		// With no options map, both stay null and no credentials are offered.
		m_user = options != null ? options.get(F2Parameter.HttpUser) : null;
		m_pass = options != null ? options.get(F2Parameter.HttpPass) : null;
	}

	public void preAuthenticate(AtomicReference<String> url, NameCallback nameCallback, PasswordCallback passwordCallback)
	{
		if (m_user != null)
		{
			nameCallback.setName(m_user);
			// A user without a password sends an empty one.
			passwordCallback.setPassword(m_pass != null ? m_pass.toCharArray() : new char[0]);
		}
	}

	public void authenticate(AtomicReference<String> url, NameCallback nameCallback, PasswordCallback passwordCallback)
	{
		preAuthenticate(url, nameCallback, passwordCallback);
	}

	public void setProgressText(String text)
	{
		LogUtility.info(text);
	}

	/**
	 * Logs every tenth of the way.
	 */
	public void setProgressValue(double progress)
	{
		// Rounds down to a tenth: 0.37 gives 3 and then 30; 1.0 gives 100.
		int percent = (int) (progress * 10) * 10;
		// Starting at -1 lets the first call, even at 0%, be logged.
		if (percent != m_loggedPercent)
		{
			m_loggedPercent = percent;
			LogUtility.info("Progress " + percent + "%");
		}
	}
}
