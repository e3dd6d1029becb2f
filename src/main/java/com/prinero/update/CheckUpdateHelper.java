/*
 * Asks the remote update service whether newer versions exist, and hands over to an external
 * updater. isNeedUpdate builds a check URL from a hex-encoded parameter string plus one updatekey
 * per entry in updatedver.properties, then treats any reply containing an <update element as a
 * yes. doUpdate kills the driver and debug processes, launches seoupdate from the application
 * directory and then exits the JVM.
 */
package com.prinero.update;

import com.prinero.util.Config;
import com.prinero.util.ModelFactory;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class CheckUpdateHelper {
	protected static Log log = LogFactory.getLog(CheckUpdateHelper.class);

	/**
	 * 判断是否需要升级
	 */
	public static boolean isNeedUpdate() {
		try {
			String pstr = "compcode=YOUR_COMPCODE#$$#pwd=YOUR_PASSWORD#$$#softtype=clt";
			String url = Config.getRemoteHostUrl() + "/update/update?action=check&pstr="
					+ new String(Hex.encodeHex(pstr.getBytes()));
			Properties versions = new Properties();
			File f = new File(Config.getCurrentPath(), "updatedver.properties");
			// Without the local version file there is nothing to compare, so no update is
			// reported.
			if (!f.exists()) {
				log.debug("updatedver.properties not exists!");
				return false;
			}
			try (FileInputStream in = new FileInputStream(f)) {
				versions.load(in);
			}
			for (Object keyobj : versions.keySet()) {
				String key = keyobj.toString();
				url += "&updatekey=" + key + ":" + versions.get(key);
			}
			String xml = ModelFactory.getPort().get(url, null);
			if (xml.indexOf("<update") >= 0) {
				return true;
			}
		} catch (Exception e) {
			log.debug("Update check error!", e);
		}
		return false;
	}

	public static void doUpdate() {
		Config.executeCmd(new String[] { "taskkill", "/im", "chromedriver*", "/f" }, true);
		Config.executeCmd(new String[] { "taskkill", "/im", "seodebug.exe", "/f" }, true);
		ProcessBuilder pb = new ProcessBuilder();
		try {
			pb.directory(Config.getCurrentPath()).command("seoupdate");
			pb.start();
		} catch (Exception e) {
			log.debug("Update error!", e);
		} finally {
			System.exit(0);
		}
	}
}
