package org.eclipse.update.f2.internal.create;

import java.io.File;
import java.util.Map;

import org.eclipse.update.f2.F2Parameter;
import org.eclipse.update.f2.internal.create.win32.Win32CreateProcessor;

/**
 * Chooses the create processor for the "os" option.
 */
public final class CreateProcessorFactory {

	private CreateProcessorFactory() {
		// prevent instancing
	}

	public static ICreateProcessor getProcessor(Map<F2Parameter, String> options) {
		if ("win32".equals(options.get(F2Parameter.OS))) {
			return new Win32CreateProcessor(options);
		}
		return new AbstractCreateProcessor(options) {
			@Override
			protected void autoCompleteFullVersionZipStructure(File f, String version) {
				// the full-version zips of other platforms stay as they are
			}
		};
	}
}
