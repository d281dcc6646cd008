/*
 * Runs -update as a separate command line against a site that F2Sites builds with three versions,
 * from file: URLs and from a local HTTP server. The exit codes read as follows: 200 is a done
 * update, 0 is nothing to do, 404 & 0xFF (148) is an unknown version, and 500 & 0xFF (244) is a
 * failure. assertInstalled checks the three traces of an install: the kept zip, the unpacked
 * version.txt, and the launcher file at the top level.
 */
package org.eclipse.update.f2.internal;

import static org.eclipse.update.f2.internal.F2Sites.create;
import static org.eclipse.update.f2.internal.F2Sites.read;
import static org.eclipse.update.f2.internal.F2Sites.siteDir;
import static org.eclipse.update.f2.internal.F2Sites.snapshot;
import static org.eclipse.update.f2.internal.F2Sites.update;
import static org.eclipse.update.f2.internal.F2Sites.versionZip;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;

import org.eclipse.update.f2.internal.F2Sites.Result;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpServer;

/** -update through the command line, from file: and http: sites. The OS keeps 8 bits of an exit code. */
class UpdateTest {

	@TempDir
	File tmp;

	File root;
	File site;
	File install;
	String url;

	@BeforeEach
	void createSite() throws Exception {
		root = new File(tmp, "site");
		site = siteDir(root);
		// The zips must exist before create runs, since create reads them.
		versionZip(site, "1.0.0");
		versionZip(site, "1.1.0");
		versionZip(site, "1.2.0");
		assertEquals(0, create(root).exit);
		install = new File(tmp, "install");
		install.mkdirs();
		url = "file:" + root.getPath();
	}

	private void assertInstalled(String v) throws Exception {
		assertTrue(new File(install, "app_" + v + ".zip").exists());
		assertEquals(v, read(new File(install, "app_" + v + "/version.txt")));
		assertEquals("launcher " + v, read(new File(install, "app")));
	}

	@Test
	void updatesEmptyThenOlderFoldersUntilNothingIsToDo() throws Exception {
		// The folder is empty, so only a full update can install 1.0.0.
		Result r = update(url, install, "-version", "app_1.0.0");
		assertEquals(200, r.exit, r::toString);
		assertTrue(r.output.contains("Full update"), r::toString);
		assertInstalled("1.0.0");

		r = update(url, install, "-version", "app_1.1.0");
		assertEquals(200, r.exit, r::toString);
		assertTrue(r.output.contains("Delta update from app_1.0.0 to app_1.1.0"), r::toString);
		assertInstalled("1.1.0");
		// After the delta, the folder of the previous version stays.
		assertTrue(new File(install, "app_1.0.0").isDirectory());

		// Without -version the newest version, 1.2.0, is taken. Only one older version is kept, so
		// 1.0.0 goes, together with its zip.
		r = update(url, install);
		assertEquals(200, r.exit, r::toString);
		assertTrue(r.output.contains("Delta update from app_1.1.0 to app_1.2.0"), r::toString);
		assertInstalled("1.2.0");
		assertTrue(new File(install, "app_1.1.0").isDirectory());
		assertFalse(new File(install, "app_1.0.0").exists());
		assertFalse(new File(install, "app_1.0.0.zip").exists());

		assertEquals(0, update(url, install).exit);
		// There is no 9.9.9 on the site, so the exit is 404 cut to 8 bits, 148.
		assertEquals(404 & 0xFF, update(url, install, "-version", "app_9.9.9").exit);
	}

	@Test
	void downloadWithWrongCrcFailsAndLeavesTheFolderAsItWas() throws Exception {
		// A file that belongs to no version has to survive a failed update as well.
		Files.writeString(new File(install, "keep.txt").toPath(), "kept");
		// Rewriting the 1.2.0 zip after create makes its CRC differ from the one the site
		// recorded.
		versionZip(site, "1.2.0", "app_1.2.0/extra.txt", "changed after f2.txt was written");
		// The snapshot covers the whole folder, so any partial download or unpack would show up.
		var before = snapshot(install);
		Result r = update(url, install);
		assertEquals(500 & 0xFF, r.exit, r::toString);
		assertTrue(r.output.contains("crc mismatch"), r::toString);
		assertEquals(before, snapshot(install));
	}

	@Test
	void deltaUpdateChecksTheOldZipsContentHashWithoutTheOption() throws Exception {
		assertEquals(200, update(url, install, "-version", "app_1.1.0").exit);
		// The installed 1.1.0 zip is rewritten with an extra file, so its content no longer
		// matches what the delta was made from.
		versionZip(install, "1.1.0", "app_1.1.0/extra.txt", "changed by hand");
		// the full zip is gone, so only the delta could still update
		new File(site, "app_1.2.0.zip").delete();
		Result r = update(url, install);
		assertEquals(500 & 0xFF, r.exit, r::toString);
		assertTrue(r.output.contains("content hash mismatch"), r::toString);
		// The mismatch is found before the new zip is written.
		assertFalse(new File(install, "app_1.2.0.zip").exists());
	}

	@Test
	void httpBasicAuthLetsOnlyTheGivenUserThrough() throws Exception {
		// Port 0 lets the system pick a free port, which is read back below.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			// The request path is resolved against tmp, so /site maps to the site root built in
			// createSite.
			byte[] body = Files.readAllBytes(new File(tmp, exchange.getRequestURI().getPath()).toPath());
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		}).setAuthenticator(new BasicAuthenticator("f2") {
			@Override
			public boolean checkCredentials(String user, String password) {
				return "user".equals(user) && "secret".equals(password);
			}
		});
		server.start();
		try {
			String httpUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/site";
			Result r = update(httpUrl, install);
			// Without credentials the server answers 401, and the updater exits with 500 cut to 8
			// bits, 244.
			assertEquals(500 & 0xFF, r.exit, r::toString);
			assertTrue(r.output.contains("HTTP 401"), r::toString);
			r = update(httpUrl, install, "-http.user", "user", "-http.pass", "secret");
			assertEquals(200, r.exit, r::toString);
			assertInstalled("1.2.0");
		} finally {
			// Stopping in finally, with no delay, keeps a failed assertion from leaving the server
			// running.
			server.stop(0);
		}
	}
}
