package com.prinero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigTest {
	@BeforeClass
	public static void userSettings() throws Exception {
		TestSupport.settings("compcode=FROMPROPS", "lndx.idcard.port=7", "hostcode=");
		Files.writeString(new File(Config.getCurrentPath(), "default.xml").toPath(),
				"<?xml version=\"1.0\" encoding=\"GBK\"?><root><item key=\"lndx.idcard.port\" value=\"8\"/></root>");
	}

	@Test
	public void layersDefaultsPropertiesAndXmlAndSaves() throws Exception {
		assertEquals("9092", Config.getProperty("port"));
		assertEquals("FROMPROPS", Config.getProperty("compcode"));
		assertEquals("8", Config.getProperty("lndx.idcard.port"));
		assertEquals("", Config.getProperty("hostcode"));

		Config.saveProp("compcode", "SAVED");
		assertEquals("SAVED", Config.getProperty("compcode"));
		String xml = Files.readString(new File(Config.getCurrentPath(), "default.xml").toPath());
		assertTrue(xml, xml.contains("key=\"compcode\" value=\"SAVED\""));
		assertTrue(xml, xml.contains("key=\"lndx.idcard.port\" value=\"8\""));
	}

	@Test
	public void takesTheRemoteHostsThatAnswerInTurn() throws Exception {
		HttpServer a = TestSupport.http(ex -> TestSupport.answer(ex, 200, "a"));
		HttpServer b = TestSupport.http(ex -> TestSupport.answer(ex, 200, "b"));
		String hostA = "localhost:" + a.getAddress().getPort(), hostB = "localhost:" + b.getAddress().getPort();
		Files.writeString(new File(Config.getCurrentPath(), "remotehosts.cfg").toPath(),
				hostA + "\nlocalhost:" + TestSupport.freePort() + "\nhttp://" + hostB + "\n");
		try {
			assertEquals("http://" + hostA, Config.getRemoteHost());
			assertEquals("http://" + hostB, Config.getRemoteHostUrl());
			assertEquals("http://" + hostA, Config.getRemoteHost());
		} finally {
			new File(Config.getCurrentPath(), "remotehosts.cfg").delete();
			a.stop(0);
			b.stop(0);
		}
	}
}
