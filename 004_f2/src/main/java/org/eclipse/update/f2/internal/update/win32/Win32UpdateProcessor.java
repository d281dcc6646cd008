/*
 * Commits a Windows update either directly through Win32UpdateCommitter or by extracting the
 * downloaded archive and handing it to Win32ElevationCaller. The WindowsUAC option decides which
 * path is taken when it is set. Otherwise the choice depends on whether the archive holds
 * update.exe under the new version's folder. While the elevated call blocks, a background thread
 * advances progress until the call returns or fails.
 */
package org.eclipse.update.f2.internal.update.win32;

import java.io.File;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.IUserAgent;
import org.eclipse.update.f2.internal.update.AbstractUpdateProcessor;
import org.eclipse.update.f2.internal.update.ProgressPhase;
import org.eclipse.update.f2.internal.update.ProgressPhaseStreamingListener;
import org.eclipse.update.f2.internal.update.UpdateContext;
import org.eclipse.update.f2.internal.update.win32.elev.Win32ElevationCaller;
import org.eclipse.update.f2.internal.util.FileUtility;
import org.eclipse.update.f2.internal.util.IStreamingListener;
import org.eclipse.update.f2.internal.util.LogUtility;

public class Win32UpdateProcessor extends AbstractUpdateProcessor {

	public Win32UpdateProcessor(IUserAgent userAgent, Map<F2Parameter, String> optionMap) {
		super(userAgent, optionMap);
	}
	
	@Override
	protected void commit(UpdateContext ctx) throws Throwable {
		boolean containsUpdateExe =  false;
		// The archive is expected at tempDir/newVersion.zip, and update.exe at
		// "newVersion/update.exe" inside it.
		File archiveFile = new File(ctx.getTempDir(), ctx.getNewVersion() + ".zip");
		ZipFile z = new ZipFile(archiveFile);
		try {
			containsUpdateExe = (z.getEntry(ctx.getNewVersion() + "/update.exe") != null);
		} finally {
			z.close();
		}
		
		String uacOption = getOptionMap().get(F2Parameter.WindowsUAC);
		// A set option always wins: any value other than "true" disables elevation even if
		// update.exe is present.
		boolean useUAC = (uacOption != null ? "true".equals(uacOption) : containsUpdateExe);
		
		LogUtility.info("Use admin elevation (UAC): " + useUAC);
		if (useUAC) {
			File exDir = new File(ctx.getTempDir(), "ex");
			FileUtility.mkdirs(exDir);
			// Progress for the sub-tree extraction is measured against three times the archive's
			// byte length.
			final IStreamingListener extractListener = new ProgressPhaseStreamingListener(getUserAgent(), ProgressPhase.CommitCopy, archiveFile.length() * 3);
			LogUtility.info("Extracting zip for UAC delegate");
			FileUtility.extractArchiveSubTree(archiveFile, exDir, null, extractListener);
			// The root is extracted second, without a listener; the elevated call gets the
			// exDir/newVersion folder.
			FileUtility.extractArchiveRoot(archiveFile, exDir, null, null);
			AtomicBoolean callDone = new AtomicBoolean(false);
			LogUtility.info("Launch UAC delegate");
			try {
				// The thread starts before the blocking call, and the finally block stops it even
				// if the call throws.
				emulateProgress(callDone);
				new Win32ElevationCaller().call(ctx, new File(exDir, ctx.getNewVersion()));
			} finally {
				callDone.set(true);
			}
		} else {
			LogUtility.info("HINT: Not using UAC admin elevation");
			new Win32UpdateCommitter(getUserAgent(), ctx).commit();
		}
	}

	private void emulateProgress(final AtomicBoolean callDone) {
		final IUserAgent ua = getUserAgent();
		// Without a user agent, no progress thread is started.
		if (ua == null) return;
		new Thread() {
			@Override
			public void run() {
				long t = 0;
				while (!callDone.get()) {
					try {
						Thread.sleep(500);
					} catch (InterruptedException e) {
						return;
					}
					t += 500;
					// Every 500 ms the elapsed time grows, e.g. to 4000 after 4 s, and is mapped
					// against 20000 ms; an interrupt ends the thread.
					ua.setProgressValue(ProgressPhase.CommitExtract.getProgress(t, 20000.0));
				}
			}
		}.start();
	}
}
