package org.eclipse.update.f2.internal.util;

/**
 * The log of the updater on the standard streams. By default info, warnings and errors are
 * written; verbose adds the stack traces, silent keeps warnings and errors only.
 */
public final class LogUtility {

	private static boolean s_verbose;
	private static boolean s_silent;

	private LogUtility() {
		// prevent instancing
	}

	public static void setVerbose() {
		s_verbose = true;
		s_silent = false;
	}

	public static void setSilent() {
		s_silent = true;
		s_verbose = false;
	}

	public static void info(String message) {
		if (!s_silent) {
			System.out.println("[INFO] " + message);
		}
	}

	public static void warn(String message, Throwable t) {
		log("[WARN] ", message, t);
	}

	public static void error(String message, Throwable t) {
		log("[ERROR] ", message, t);
	}

	private static void log(String level, String message, Throwable t) {
		System.err.println(level + message + (t != null ? ": " + t : ""));
		if (t != null && s_verbose) {
			t.printStackTrace();
		}
	}
}
