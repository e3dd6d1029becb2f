package com.prinero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.BeforeClass;
import org.junit.Test;

public class ConfigTest {
	@BeforeClass
	public static void userSettings() throws Exception {
		// hostcode is given an empty value, which getProperty returns as "" rather than null.
		TestSupport.settings("compcode=FROMPROPS", "lndx.idcard.port=7", "hostcode=");
		// default.xml sets lndx.idcard.port to 8, over the 7 set in the properties.
		Files.writeString(new File(Config.getCurrentPath(), "default.xml").toPath(),
				"<?xml version=\"1.0\" encoding=\"GBK\"?><root><item key=\"lndx.idcard.port\" value=\"8\"/></root>");
	}

	@Test
	public void layersDefaultsPropertiesAndXmlAndSaves() throws Exception {
		assertEquals("9092", Config.getProperty("port"));
		assertEquals("FROMPROPS", Config.getProperty("compcode"));
		assertEquals("8", Config.getProperty("lndx.idcard.port"));
		assertEquals("", Config.getProperty("hostcode"));

		// The saved value must be read back at once and appear in default.xml next to the item
		// that was already there.
		Config.saveProp("compcode", "SAVED");
		assertEquals("SAVED", Config.getProperty("compcode"));
		String xml = Files.readString(new File(Config.getCurrentPath(), "default.xml").toPath());
		assertTrue(xml, xml.contains("key=\"compcode\" value=\"SAVED\""));
		assertTrue(xml, xml.contains("key=\"lndx.idcard.port\" value=\"8\""));

		// the file says GBK and is written in GBK
		Config.saveProp("cef.ui.apptitle", "读卡客户端");
		xml = new String(Files.readAllBytes(new File(Config.getCurrentPath(), "default.xml").toPath()), "GBK");
		assertTrue(xml, xml.contains("value=\"读卡客户端\""));
	}

	/** An HTTPS host with a certificate of its own, which this JVM trusts. */
	private static HttpsServer https() throws Exception {
		// The keystore is deleted first, so each run makes a fresh key pair.
		File ks = new File("localhost.p12");
		ks.delete();
		new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", ks.getPath(),
				"-storepass", "secret", "-keyalg", "RSA", "-alias", "host", "-dname", "CN=localhost").start().waitFor();
		// The keystore that holds the host's certificate is also this JVM's trust store, so HTTPS
		// calls to c are accepted.
		System.setProperty("javax.net.ssl.trustStore", ks.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
		keys.init(KeyStore.getInstance(ks, "secret".toCharArray()), "secret".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(keys.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port.
		HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", ex -> TestSupport.answer(ex, 200, "c"));
		server.start();
		return server;
	}

	@Test
	public void takesTheRemoteHostsThatAnswerInTurn() throws Exception {
		HttpServer a = TestSupport.http(ex -> TestSupport.answer(ex, 200, "a"));
		HttpServer b = TestSupport.http(ex -> TestSupport.answer(ex, 200, "b"));
		HttpsServer c = https();
		String hostA = "localhost:" + a.getAddress().getPort(), hostB = "localhost:" + b.getAddress().getPort();
		Files.writeString(new File(Config.getCurrentPath(), "remotehosts.cfg").toPath(), hostA + "\nlocalhost:"
				+ TestSupport.freePort() + "\nhttp://" + hostB + "\nhttps://localhost:" + c.getAddress().getPort() + "\n");
		try {
			assertEquals("http://" + hostA, Config.getRemoteHost());
			assertEquals("http://" + hostB, Config.getRemoteHostUrl());
			// a secure host keeps its scheme
			assertEquals("https://localhost:" + c.getAddress().getPort(), Config.getRemoteHostUrl());
			assertEquals("http://" + hostA, Config.getRemoteHost());
		} finally {
			new File(Config.getCurrentPath(), "remotehosts.cfg").delete();
			a.stop(0);
			b.stop(0);
			c.stop(0);
		}
	}
}
