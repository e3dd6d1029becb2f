/*
 * Runs the login module against three local hosts listed in remotehosts.cfg and waits for the
 * browser window whose title names the host that served index.jsp. It then calls the page's
 * PrineroFrame functions to check the remembered-users list kept in pwd.dat. The checks cover
 * order, whether each password is kept, dropping entries older than thirty days, quotes and
 * backslashes, and exit hiding the window.
 */
package com.prinero.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSONArray;
import com.prinero.TestSupport;
import com.prinero.run.TrayApplication2;
import com.prinero.util.Config;
import com.prinero.webkit.BrowseJFrame;
import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.PopupMenu;
import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.limewire.cef.CefBrowser;
import org.limewire.cef.CefV8Value;

public class LoginModuleApplicationTest {
	@Test
	public void pageRemembersUsersForThirtyDays() throws Exception {
		// three hosts that answer, taken in turn: the title names the one the page came from
		String[] served = new String[1];
		StringBuilder cfg = new StringBuilder();
		for (int i = 0; i < 3; i++) {
			HttpServer host = TestSupport.http(ex -> {
				if (ex.getRequestURI().getPath().equals("/index.jsp")) {
					served[0] = "localhost:" + ex.getLocalAddress().getPort();
				}
				TestSupport.answer(ex, 200, "<html><head><title>login</title></head></html>");
			});
			cfg.append("localhost:" + host.getAddress().getPort() + "\n");
		}
		TestSupport.settings("cef.ui.apptitle=App");
		Files.writeString(new File(Config.getCurrentPath(), "remotehosts.cfg").toPath(), cfg);
		File pwd = new File(Config.getCurrentPath(), "pwd.dat");
		pwd.delete();
		TrayApplication2.popMenu = new PopupMenu();
		LoginModuleApplication login = new LoginModuleApplication();
		login.onInit();
		login.doLogin();
		BrowseJFrame[] frame = new BrowseJFrame[1];
		assertTrue(TestSupport.waitFor(() -> {
			for (Frame f : Frame.getFrames()) {
				// Matching both the app title and the serving host picks out the login page's
				// frame among any others.
				if (f instanceof BrowseJFrame && served[0] != null && ("App http://" + served[0]).equals(f.getTitle())) {
					frame[0] = (BrowseJFrame) f;
				}
			}
			return frame[0] != null;
		}, 10000));
		CefV8Value page = ((CefBrowser) frame[0].getContentPane().getComponent(0)).getWindow()
				.getValue("PrineroFrame");

		// The third argument decides what is remembered: with 3 the password is returned, with 2
		// it comes back empty, and a later call with 1 removes that user. The list reads newest
		// first.
		page.getValue("afterlogin").call("alice", "secret", "3");
		page.getValue("afterlogin").call("bob", "x", "2");
		page.getValue("afterlogin").call("carol", "y", "3");
		page.getValue("afterlogin").call("carol", "y", "1");
		JSONArray users = JSONArray.parseArray(page.getValue("getusers").call().getStringValue());
		assertEquals(2, users.size());
		assertEquals("bob", users.getJSONObject(0).getString("userid"));
		assertEquals("", users.getJSONObject(0).getString("pwd"));
		assertEquals("alice", users.getJSONObject(1).getString("userid"));
		assertEquals("secret", users.getJSONObject(1).getString("pwd"));
		// The stored file must not hold the password in plain text.
		assertFalse(Files.readString(pwd.toPath()).contains("secret"));

		// An entry timestamped 31 days ago is written straight into the file; reading the list
		// drops it and rewrites the file without it.
		long old = System.currentTimeMillis() - 31L * 24 * 60 * 60 * 1000;
		Files.writeString(pwd.toPath(), Files.readString(pwd.toPath()).replace("<root>",
				"<root><item userid=\"olduser\" time=\"" + old + "\" />"));
		users = JSONArray.parseArray(page.getValue("getusers").call().getStringValue());
		assertEquals(2, users.size());
		assertFalse(Files.readString(pwd.toPath()).contains("olduser"));

		// Quotes and a backslash must survive storage and the JSON the page reads.
		page.getValue("afterlogin").call("o'neil", "a'b\"c\\", "3");
		users = JSONArray.parseArray(page.getValue("getusers").call().getStringValue());
		assertEquals("o'neil", users.getJSONObject(0).getString("userid"));
		assertEquals("a'b\"c\\", users.getJSONObject(0).getString("pwd"));

		page.getValue("exit").call();
		assertFalse(frame[0].isVisible());
	}
}
