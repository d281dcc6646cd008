/*
 * Linux committer that gives DefaultUpdateCommitter one path whose extract errors are ignored.
 */
package org.eclipse.update.f2.internal.update.linux;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.update.DefaultUpdateCommitter;
import org.eclipse.update.f2.internal.update.UpdateContext;

public class LinuxUpdateCommitter extends DefaultUpdateCommitter {

	public LinuxUpdateCommitter(IUserAgent userAgent, UpdateContext ctx) {
		super(userAgent, ctx);
	}

	@Override
	protected Set<String> getPathsToIgnoreExtractErrors() {
		HashSet<String> set = new HashSet<String>();
		// The application name is used as is, with no ".exe" appended, unlike the Win32 and macOS
		// committers.
		set.add(m_ctx.getAppName());
		return set;
	}
	
}
