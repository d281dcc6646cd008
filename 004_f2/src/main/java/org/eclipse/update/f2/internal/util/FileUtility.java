/*
 * Helpers for the updater's files, zips and downloads. Most of them run through streamContent,
 * which copies a stream to its end in 64 KiB chunks and tells an optional IStreamingListener each
 * chunk's byte count. archiveHash and archiveCompare rest on entryHashes, a sorted map from each
 * zip entry's name to the CRC-32 of its content, or to the archive hash of a nested .jar or .zip.
 */
package org.eclipse.update.f2.internal.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;

import org.eclipse.update.f2.IUserAgent;

/**
 * File, stream, archive and download helpers of the updater. The size arguments of the streaming
 * methods only describe the expected length; streams are always copied to their end.
 */
public final class FileUtility {

	private static final int BUFFER_SIZE = 64 * 1024;

	private FileUtility() {
		// prevent instancing
	}

	public static File createTempDir(String prefix, String suffix) throws IOException {
		// createTempFile reserves a unique name as an empty file, which is then deleted and made
		// again as a folder under that name.
		File dir = File.createTempFile(prefix, suffix);
		if (!dir.delete() || !dir.mkdir()) {
			throw new IOException("cannot create temp directory " + dir);
		}
		return dir;
	}

	/**
	 * Deletes a file or a folder with all its content; a missing one is left alone. Links are
	 * deleted, not followed.
	 */
	public static void rmdir(File f) {
		// A symbolic link is deleted without listing its target, so nothing outside f is removed.
		// listFiles gives null for a plain file or a missing path.
		if (!Files.isSymbolicLink(f.toPath())) {
			File[] children = f.listFiles();
			if (children != null) {
				for (File child : children) {
					rmdir(child);
				}
			}
		}
		f.delete();
	}

	public static void mkdirs(File dir) throws IOException {
		if (!dir.isDirectory() && !dir.mkdirs()) {
			throw new IOException("cannot create directory " + dir);
		}
	}

	public static byte[] readContent(long size, InputStream in, boolean closeIn) throws IOException {
		// The size only sets the first capacity: -1 starts at 64 KiB and 500 starts at 500 bytes.
		// The buffer grows as the stream needs.
		ByteArrayOutputStream out = new ByteArrayOutputStream(size > 0 && size < Integer.MAX_VALUE ? (int) size : BUFFER_SIZE);
		streamContent(size, in, closeIn, out, true, null);
		return out.toByteArray();
	}

	public static void writeContent(OutputStream out, boolean closeOut, byte[] bytes, IStreamingListener listener) throws IOException {
		streamContent(bytes.length, new ByteArrayInputStream(bytes), true, out, closeOut, listener);
	}

	/**
	 * Copies in to out up to the end of in.
	 */
	public static void streamContent(long size, InputStream in, boolean closeIn, OutputStream out, boolean closeOut, IStreamingListener listener) throws IOException {
		try {
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) >= 0) {
				out.write(buf, 0, n);
				if (listener != null) {
					listener.bytesStreamed(n);
				}
			}
			out.flush();
		} finally {
			// The nested finally still closes out when closing in throws.
			try {
				if (closeIn) in.close();
			} finally {
				if (closeOut) out.close();
			}
		}
	}

	public static void copyFile(File src, File dst, IStreamingListener listener) throws IOException {
		streamContent(src.length(), new FileInputStream(src), true, new FileOutputStream(dst), true, listener);
	}

	public static long crc32(File f) throws IOException {
		CRC32 crc = new CRC32();
		try (InputStream in = new FileInputStream(f)) {
			byte[] buf = new byte[BUFFER_SIZE];
			int n;
			while ((n = in.read(buf)) >= 0) {
				crc.update(buf, 0, n);
			}
		}
		return crc.getValue();
	}

	public static boolean isMatchingSizeAndCrc(File f, long size, long crc) throws IOException {
		// The length is compared first, so a file of another size is never read for its CRC.
		return f.length() == size && crc32(f) == crc;
	}

	public static boolean isMatchingSizeAndCrc(ZipEntry e1, ZipEntry e2) {
		return e1.getSize() == e2.getSize() && e1.getCrc() == e2.getCrc();
	}

	public static boolean isMatchingSizeAndCrc(File f1, File f2) throws IOException {
		return isMatchingSizeAndCrc(f1, f2.length(), crc32(f2));
	}

	public static long archiveHash(File f) throws IOException {
		return archiveHash(new FileInputStream(f), true);
	}

	/**
	 * A hash of the entry names and contents of an archive, nested archives hashed by their own
	 * entries. It does not change when the archive is written again with other compression, order
	 * or times.
	 */
	public static long archiveHash(InputStream in, boolean closeIn) throws IOException {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			for (Map.Entry<String, Long> e : entryHashes(in, closeIn).entrySet()) {
				md.update(e.getKey().getBytes(StandardCharsets.UTF_8));
				// Each entry adds its UTF-8 name, a zero byte and its 8-byte hash. The TreeMap
				// yields the entries in name order, so the order inside the zip does not count.
				md.update(ByteBuffer.allocate(9).put((byte) 0).putLong(e.getValue()).array());
			}
			// The result is the first 8 bytes of the SHA-256 digest, read as a big-endian long.
			return ByteBuffer.wrap(md.digest()).getLong();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the names of the entries that are in one archive only or differ in content
	 */
	public static Set<String> archiveCompare(InputStream in1, boolean closeIn1, InputStream in2, boolean closeIn2) throws IOException {
		TreeMap<String, Long> h1 = entryHashes(in1, closeIn1);
		TreeMap<String, Long> h2 = entryHashes(in2, closeIn2);
		TreeSet<String> diff = new TreeSet<String>(h1.keySet());
		diff.addAll(h2.keySet());
		// A name is removed only when both maps hold it with equal hashes. For h1 {a:1, b:2} and
		// h2 {b:2, c:3}: b goes, a stays because h2.get gives null, and c stays because h1 lacks
		// it, giving [a, c].
		diff.removeIf(name -> h1.containsKey(name) && h1.get(name).equals(h2.get(name)));
		return diff;
	}

	private static TreeMap<String, Long> entryHashes(InputStream in, boolean closeIn) throws IOException {
		TreeMap<String, Long> hashes = new TreeMap<String, Long>();
		ZipInputStream zin = new ZipInputStream(in);
		try {
			ZipEntry e;
			while ((e = zin.getNextEntry()) != null) {
				// ZipInputStream reads only to the end of the current entry, and closeIn false
				// keeps it open for the next one.
				byte[] content = readContent(-1, zin, false);
				if (PathUtility.isArchiveEntry(e)) {
					// A nested archive is hashed by its entries, so an inner jar rewritten with
					// other compression keeps its hash. For a duplicate entry name, the later
					// entry's hash wins.
					hashes.put(e.getName(), archiveHash(new ByteArrayInputStream(content), true));
				} else {
					CRC32 crc = new CRC32();
					crc.update(content);
					hashes.put(e.getName(), crc.getValue());
				}
			}
		} finally {
			if (closeIn) zin.close();
		}
		return hashes;
	}

	/**
	 * Downloads a file: or http(s): URL into out, then closes out. HTTP Basic credentials come from
	 * the user agent; a 401 answer asks it to authenticate, then the download is tried once more.
	 */
	public static void download(URL url, OutputStream out, long size, IUserAgent ua, IStreamingListener listener) throws IOException {
		try {
			// Protocols not starting with "http", such as file:, are copied without any
			// authentication step, while http and https both take the path below.
			if (!url.getProtocol().startsWith("http")) {
				streamContent(size, url.openStream(), true, out, false, listener);
				return;
			}
			AtomicReference<String> urlRef = new AtomicReference<String>(url.toExternalForm());
			NameCallback name = new NameCallback("user");
			PasswordCallback pass = new PasswordCallback("password", false);
			ua.preAuthenticate(urlRef, name, pass);
			HttpURLConnection con = openHttp(url, name, pass);
			// One 401 leads to one authenticate call and one new request. A second 401 is not
			// retried and fails the status check below.
			if (con.getResponseCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
				con.disconnect();
				ua.authenticate(urlRef, name, pass);
				con = openHttp(url, name, pass);
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + con.getResponseCode() + " on " + url);
			}
			streamContent(size, con.getInputStream(), true, out, false, listener);
		} finally {
			// streamContent is told not to close out, so it is closed here once, on success and on
			// every failure.
			out.close();
		}
	}

	private static HttpURLConnection openHttp(URL url, NameCallback name, PasswordCallback pass) throws IOException {
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		if (name.getName() != null) {
			// A name without a password sends "name:"; with no name, no Authorization header is
			// sent. User "u" with password "p" gives "Basic " plus the Base64 of "u:p".
			String password = pass.getPassword() != null ? new String(pass.getPassword()) : "";
			String token = Base64.getEncoder().encodeToString((name.getName() + ":" + password).getBytes(StandardCharsets.UTF_8));
			con.setRequestProperty("Authorization", "Basic " + token);
		}
		return con;
	}

	/**
	 * Extracts the entries inside the version folder of a full-version zip into dir.
	 */
	public static void extractArchiveSubTree(File zip, File dir, Set<String> ignore, IStreamingListener listener) throws IOException {
		extract(zip, dir, true, ignore, listener);
	}

	/**
	 * Extracts the root entries of a full-version zip into dir.
	 */
	public static void extractArchiveRoot(File zip, File dir, Set<String> ignore, IStreamingListener listener) throws IOException {
		extract(zip, dir, false, ignore, listener);
	}

	private static void extract(File zip, File dir, boolean subTree, Set<String> ignore, IStreamingListener listener) throws IOException {
		ZipFile z = new ZipFile(zip);
		try {
			for (Enumeration<? extends ZipEntry> en = z.entries(); en.hasMoreElements();) {
				ZipEntry e = en.nextElement();
				// Names containing '/' belong to the version folder and names without one to the
				// zip root, and subTree picks one group. The name is resolved against dir
				// unchanged, so "app_1.0.0/app.ini" lands in dir/app_1.0.0/app.ini.
				if (e.getName().contains("/") != subTree) {
					continue;
				}
				File f = new File(dir, e.getName());
				try {
					if (e.isDirectory()) {
						mkdirs(f);
					} else {
						mkdirs(f.getParentFile());
						streamContent(e.getSize(), z.getInputStream(e), true, new FileOutputStream(f), true, listener);
					}
				} catch (IOException ex) {
					// Only an IOException on an entry named in ignore is logged and skipped. A
					// null set lets every failure through.
					if (ignore == null || !ignore.contains(e.getName())) {
						throw ex;
					}
					LogUtility.warn("Ignoring the extract error on " + e.getName(), ex);
				}
			}
		} finally {
			z.close();
		}
	}
}
