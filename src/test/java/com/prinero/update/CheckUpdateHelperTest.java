/*
 * Runs a local HTTP host that reports a newer core, version 2, only when the path is
 * /update/update and the query holds action=check and updatekey=core:1. It points remotehost at
 * that host and checks that isNeedUpdate follows updatedver.properties: core=1 yields true, and
 * core=2 gets an empty result and false.
 */
package com.prinero.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.prinero.util.Config;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class CheckUpdateHelperTest {
	@Test
	public void asksTheRemoteHostForNewerModules() throws Exception {
		HttpServer host = TestSupport.http(ex -> {
			String q = ex.getRequestURI().getQuery();
			boolean newer = ex.getRequestURI().getPath().equals("/update/update") && q.contains("action=check")
					&& q.contains("updatekey=core:1");
			TestSupport.answer(ex, 200, newer ? "<result><update key=\"core\" version=\"2\"/></result>" : "<result/>");
		});
		TestSupport.settings("remotehost=localhost:" + host.getAddress().getPort());
		File versions = new File(Config.getCurrentPath(), "updatedver.properties");
		try {
			Files.writeString(versions.toPath(), "core=1\n");
			assertTrue(CheckUpdateHelper.isNeedUpdate());
			Files.writeString(versions.toPath(), "core=2\n");
			assertFalse(CheckUpdateHelper.isNeedUpdate());
		} finally {
			// Runs even when an assertion fails, so no version file or host outlives the test.
			versions.delete();
			host.stop(0);
		}
	}
}
