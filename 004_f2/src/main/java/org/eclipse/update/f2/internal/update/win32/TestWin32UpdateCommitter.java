/*
 * Win32 committer whose commit does nothing, so no commit work runs even though the inherited
 * setup still happens.
 */
package org.eclipse.update.f2.internal.update.win32;

import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.update.UpdateContext;

public class TestWin32UpdateCommitter extends Win32UpdateCommitter {

	public TestWin32UpdateCommitter(IUserAgent userAgent, UpdateContext ctx) {
		super(userAgent, ctx);
	}
	
	@Override
	public void commit() {
		
	}
}
