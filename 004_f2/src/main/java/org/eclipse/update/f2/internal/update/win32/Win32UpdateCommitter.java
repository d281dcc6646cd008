/*
 * Win32 committer that gives DefaultUpdateCommitter one path whose extract errors are ignored.
 */
package org.eclipse.update.f2.internal.update.win32;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.update.DefaultUpdateCommitter;
import org.eclipse.update.f2.internal.update.UpdateContext;

public class Win32UpdateCommitter extends DefaultUpdateCommitter {

	public Win32UpdateCommitter(IUserAgent userAgent, UpdateContext ctx) {
		super(userAgent, ctx);
	}

	@Override
	protected Set<String> getPathsToIgnoreExtractErrors() {
		HashSet<String> set = new HashSet<String>();
		// The ignored path is the application name plus ".exe", taken from the update context.
		set.add(m_ctx.getAppName() + ".exe");
		return set;
	}
	
}
