/*
 * macOS committer that gives DefaultUpdateCommitter one path whose extract errors are ignored.
 */
package org.eclipse.update.f2.internal.update.macosx;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.update.DefaultUpdateCommitter;
import org.eclipse.update.f2.internal.update.UpdateContext;

public class MacosxUpdateCommitter extends DefaultUpdateCommitter {

	public MacosxUpdateCommitter(IUserAgent userAgent, UpdateContext ctx) {
		super(userAgent, ctx);
	}

	@Override
	protected Set<String> getPathsToIgnoreExtractErrors() {
		HashSet<String> set = new HashSet<String>();
		// The path is the application name with ".exe" appended, the same as in the Win32
		// committer.
		set.add(m_ctx.getAppName() + ".exe");
		return set;
	}
	
}
