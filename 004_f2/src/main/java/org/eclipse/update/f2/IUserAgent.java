/*
 * Callback interface through which the updater asks its host for credentials for a URL and reports
 * progress as text and as a value; the URL is passed in a mutable AtomicReference.
 */
package org.eclipse.update.f2;

import java.util.concurrent.atomic.AtomicReference;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

public interface IUserAgent
{
	// Authentication stuff
	void preAuthenticate(AtomicReference<String> url, NameCallback nameCallback, PasswordCallback passwordCallback);
	void authenticate(AtomicReference<String> url, NameCallback nameCallback, PasswordCallback passwordCallback);

	// Progress monitor
	void setProgressText(String text);
	void setProgressValue(double progress);
}
