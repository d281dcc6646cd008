package org.eclipse.update.f2.internal;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Test helpers: zips of an application "app", and the f2 command line run as a user runs it. */
final class F2Sites {

	/** Content shared by all versions, so that deltas are much smaller than full zips. */
	private static final byte[] SHARED = new byte[60000];
	static {
		new Random(7).nextBytes(SHARED);
	}

	private F2Sites() {
	}

	/** Writes a zip of name/content pairs (String or byte[]); a name ending with '/' is a folder. */
	static File zip(File file, Object... entries) throws IOException {
		file.getParentFile().mkdirs();
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file))) {
			for (int i = 0; i < entries.length; i += 2) {
				out.putNextEntry(new ZipEntry((String) entries[i]));
				Object content = entries[i + 1];
				out.write(content instanceof byte[] ? (byte[]) content : ((String) content).getBytes(StandardCharsets.UTF_8));
				out.closeEntry();
			}
		}
		return file;
	}

	/** app_(v).zip with its version folder, shared data, a changing file and a root launcher. */
	static File versionZip(File dir, String v, Object... more) throws IOException {
		String folder = "app_" + v + "/";
		List<Object> entries = new ArrayList<Object>(Arrays.asList(folder, "", folder + "data.bin", SHARED, folder + "version.txt", v, "app", "launcher " + v));
		entries.addAll(Arrays.asList(more));
		return zip(new File(dir, "app_" + v + ".zip"), entries.toArray());
	}

	static File siteDir(File root) {
		return new File(root, "linux/x86_64");
	}

	/** Runs the f2 command line in its own JVM; returns the exit code and the output. */
	static Result f2(String... args) throws IOException, InterruptedException {
		List<String> cmd = new ArrayList<String>(Arrays.asList(javaExe(), "-cp", System.getProperty("java.class.path"), Main.class.getName()));
		cmd.addAll(Arrays.asList(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (InputStream in = p.getInputStream()) {
			in.transferTo(out);
		}
		return new Result(p.waitFor(), out.toString(StandardCharsets.UTF_8));
	}

	static Result create(File root, String... more) throws Exception {
		return f2(concat(new String[] { "-create", "-site", root.getPath(), "-os", "linux", "-arch", "x86_64", "-name", "app" }, more));
	}

	static Result update(String url, File install, String... more) throws Exception {
		return f2(concat(new String[] { "-update", "-url", url, "-os", "linux", "-arch", "x86_64", "-name", "app", "-install", install.getPath() }, more));
	}

	static String javaExe() {
		return new File(System.getProperty("java.home"), "bin/java").getPath();
	}

	static String[] concat(String[] a, String[] b) {
		String[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/** Every file below dir with its size and time, to see that nothing changed. */
	static TreeMap<String, String> snapshot(File dir) throws IOException {
		TreeMap<String, String> files = new TreeMap<String, String>();
		try (var paths = Files.walk(dir.toPath())) {
			paths.forEach(p -> files.put(dir.toPath().relativize(p).toString(), p.toFile().isDirectory() ? "dir" : p.toFile().length() + "@" + p.toFile().lastModified()));
		}
		return files;
	}

	static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	static final class Result {
		final int exit;
		final String output;

		Result(int exit, String output) {
			this.exit = exit;
			this.output = output;
		}

		@Override
		public String toString() {
			return "exit " + exit + ":\n" + output;
		}
	}
}
