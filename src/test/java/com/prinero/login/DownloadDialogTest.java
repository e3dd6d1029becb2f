/*
 * Checks how DownloadDialog names files: from the URL path without its query, from a
 * percent-encoded Content-Disposition filename, or from a quoted filename followed by other
 * parameters. A filename of .. must be refused with an exception on the download's thread.
 */
package com.prinero.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.JFrame;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class DownloadDialogTest {
	@Test
	public void namesTheFileAndRefusesNamesLeavingTheFolder() throws Exception {
		HttpServer host = TestSupport.http(ex -> {
			String q = ex.getRequestURI().getRawPath();
			if (q.startsWith("/cd/")) {
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=" + q.substring(4));
			} else if (q.startsWith("/cq/")) {
				ex.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + q.substring(4) + "\"; size=4");
			}
			TestSupport.answer(ex, 200, "data");
		});
		String base = "http://localhost:" + host.getAddress().getPort();
		File dir = new File("downloads/in");
		FileUtils.deleteDirectory(dir.getParentFile());
		dir.mkdirs();
		Vector<Throwable> errors = new Vector<Throwable>();
		// Download tasks fail on their own threads, so their exceptions are collected through the
		// default uncaught-exception handler.
		Thread.setDefaultUncaughtExceptionHandler((t, e) -> errors.add(e));
		DownloadDialog dd = new DownloadDialog(new JFrame(), base);

		dd.createDownloadTask(base + "/files/report.xls?x=1", dir, false);
		// The encoded filename must be decoded, space included, to the name checked below.
		dd.createDownloadTask(base + "/cd/%E6%8A%A5%E8%A1%A8%201.xls", dir, false);
		dd.createDownloadTask(base + "/cq/q.xls", dir, false);
		dd.createDownloadTask(base + "/cd/..", dir, false);
		assertTrue(TestSupport.waitFor(() -> new File(dir, "report.xls").exists() && new File(dir, "报表 1.xls").exists()
				&& new File(dir, "q.xls").exists() && !errors.isEmpty(), 5000));
		assertEquals("data", Files.readString(new File(dir, "报表 1.xls").toPath()));
		assertTrue(errors.get(0).getMessage(), errors.get(0).getMessage().contains("Invalid file name: .."));
		// Only the in folder exists under downloads, so the .. download wrote nothing outside it.
		assertEquals(1, dir.getParentFile().list().length);
		host.stop(0);
	}
}
