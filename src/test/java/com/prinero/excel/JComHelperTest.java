/*
 * Checks that printExcel accepts either a local path or an HTTP URL and reports on standard output
 * what it prints or previews. It also checks that a missing file, or a URL the server answers with
 * 404, throws a RuntimeException naming the source.
 */
package com.prinero.excel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.prinero.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

public class JComHelperTest {
	@Test
	public void printsFromPathAndUrlAndFailsForMissingFiles() throws Exception {
		HttpServer host = TestSupport.http(ex -> {
			if (ex.getRequestURI().getPath().equals("/book.xls")) {
				TestSupport.answer(ex, 200, "from-url");
			} else {
				TestSupport.answer(ex, 404, "");
			}
		});
		String base = "http://localhost:" + host.getAddress().getPort();
		File book = new File("local.xls");
		Files.writeString(book.toPath(), "local");
		PrintStream stdout = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Captures standard output to read back the lines printExcel writes; the finally restores
		// the real stream even if a call throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			JComHelper.printExcel(book.getAbsolutePath(), false);
			JComHelper.printExcel(base + "/book.xls", true);
		} finally {
			System.setOut(stdout);
		}
		String out = printed.toString("UTF-8");
		assertTrue(out, out.contains("Print " + book.getAbsolutePath() + ", pages 1-2361, copies 1"));
		// The URL's body is saved to a file whose path contains temp; the preview line names that
		// path, so its contents can be checked.
		Matcher m = Pattern.compile("Preview (\\S+temp\\S+\\.xls), pages 1-2361, copies 1").matcher(out);
		assertTrue(out, m.find());
		assertEquals("from-url", Files.readString(new File(m.group(1)).toPath()));

		// A nonexistent path and a 404 URL must both fail with the same message prefix.
		for (String missing : new String[] { "/no/such.xls", base + "/none.xls" }) {
			try {
				JComHelper.printExcel(missing, false);
				fail();
			} catch (RuntimeException e) {
				assertTrue(e.getMessage(), e.getMessage().startsWith("打印Excel文件：" + missing + "失败"));
			}
		}
		host.stop(0);
	}
}
