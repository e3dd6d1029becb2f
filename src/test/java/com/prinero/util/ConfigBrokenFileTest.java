package com.prinero.util;

import static org.junit.Assert.assertEquals;

import com.prinero.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** In a JVM of its own, so that Config reads this default.xml first. */
public class ConfigBrokenFileTest {
	@Test
	public void leavesADefaultXmlCutShortAsItIs() throws Exception {
		TestSupport.settings();
		String cut = "<?xml version=\"1.0\" encoding=\"GBK\"?><root><item key=\"compcode\" value=\"C7\"/><item key=";
		File xml = new File(Config.getCurrentPath(), "default.xml");
		Files.writeString(xml.toPath(), cut);
		Config.init();
		assertEquals(cut, Files.readString(xml.toPath()));
	}
}
