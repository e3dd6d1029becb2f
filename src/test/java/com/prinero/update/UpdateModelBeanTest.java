/*
 * Builds an update zip, serves it from a local HTTP host and runs checkAndDownload against an app
 * folder holding old files, a version file and the zip's first 50 bytes as a partial download. The
 * test checks that the version request names each module and that the download resumes at byte 50.
 * It also checks that versions and files are updated, that the remove rule deletes only matching
 * files, that the entry with .. lands nowhere outside the app folder, and that the zip is gone
 * afterwards. The second test checks that get() creates the update folder when there is no version
 * file.
 */
package com.prinero.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class UpdateModelBeanTest {
	/**
	 * Entries alternate name and content; an odd count throws at entries[i + 1].
	 */
	private static byte[] zip(String... entries) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(bytes)) {
			for (int i = 0; i < entries.length; i += 2) {
				z.putNextEntry(new ZipEntry(entries[i]));
				z.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	@Test
	public void downloadsResumesAndAppliesNewerModules() throws Exception {
		byte[] core = zip("update.xml", "<update version=\"2\"><remove path=\"/old/*.txt\"/></update>",
				"new/hello.txt", "v2", "../escape.txt", "out");
		// The version query goes to slot 0 and the download query to slot 1, to be checked after
		// the host stops.
		String[] asked = new String[2];
		HttpServer host = TestSupport.http(ex -> {
			String q = URI.create(ex.getRequestURI().toString()).getQuery();
			if (q == null) {
				TestSupport.answer(ex, 200, "update host");
			} else if (q.startsWith("action=loadversion")) {
				asked[0] = q;
				// Each module is key=version|size, comma-separated: core moves to 2 with the zip's
				// length, other stays at 1.
				TestSupport.answer(ex, 200, "core=2|" + core.length + ",other=1|10");
			} else {
				asked[1] = q;
				// startpos is taken from the query, and the rest of the zip from that byte is
				// sent, so resuming at 50 sends core.length - 50 bytes.
				int start = Integer.parseInt(q.replaceAll(".*startpos=(\\d+).*", "$1"));
				ex.sendResponseHeaders(200, core.length - start);
				ex.getResponseBody().write(core, start, core.length - start);
				ex.close();
			}
		});
		File app = new File("app").getAbsoluteFile();
		FileUtils.deleteDirectory(app);
		new File(app, "old").mkdirs();
		new File(app, "update").mkdirs();
		Files.writeString(new File(app, "old/a.txt").toPath(), "a");
		Files.writeString(new File(app, "old/keep.dat").toPath(), "b");
		Files.writeString(new File(app, "updatedver.properties").toPath(), "core=1\nother=1\n");
		// Only the first 50 bytes exist as core.zip.part, so the download should ask for
		// startpos=50.
		Files.write(new File(app, "update/core.zip.part").toPath(), Arrays.copyOf(core, 50));
		// The first listed host is a free port with no server on it, so the update has to move on
		// to the second host.
		Files.writeString(new File(UpdateApplication.getCurrentPath(), "updatehost.cfg").toPath(),
				"localhost:" + TestSupport.freePort() + "\nlocalhost:" + host.getAddress().getPort() + "\n");
		System.setProperty("com.normal.apppath", app.getPath());
		System.setProperty("update.nogui", "true");

		UpdateModelBean.get().checkAndDownload();
		host.stop(0);

		// pstr is the hex of the comma-joined module keys; comparing sets ignores their order.
		String pstr = new String(Hex.decodeHex(asked[0].substring("action=loadversion&pstr=".length())));
		assertEquals(Set.of("core", "other"), Set.of(pstr.split(",")));
		assertEquals("action=zipdownload2&startpos=50&key=core", asked[1]);
		Properties versions = new Properties();
		versions.load(new FileInputStream(new File(app, "updatedver.properties")));
		assertEquals("2", versions.getProperty("core"));
		assertEquals("1", versions.getProperty("other"));
		assertFalse(new File(app, "old/a.txt").exists());
		assertTrue(new File(app, "old/keep.dat").exists());
		assertEquals("v2", Files.readString(new File(app, "new/hello.txt").toPath()));
		assertFalse(new File(app.getParentFile(), "escape.txt").exists());
		assertFalse(new File(app, "update/core.zip").exists());
	}

	@Test
	public void startsWithoutKeyOrVersionFile() throws Exception {
		File app = new File("emptyapp").getAbsoluteFile();
		FileUtils.deleteDirectory(app);
		app.mkdirs();
		System.setProperty("com.normal.apppath", app.getPath());
		System.setProperty("update.nogui", "true");
		// um is cleared so that get() builds a new instance for this app path, and cleared again
		// afterwards so later tests don't reuse it.
		UpdateModelBean.um = null;
		try {
			UpdateModelBean.get();
			assertTrue(new File(app, "update").isDirectory());
		} finally {
			UpdateModelBean.um = null;
		}
	}
}
