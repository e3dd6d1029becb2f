/*
 * Merges three layers of settings into static Properties, filled once by a lazily built singleton.
 * Defaults come from XML files in the classpath config folder, user values from default.properties
 * and default.xml in the program directory, and further values from one hex-encoded JSON .key
 * file. getProperty checks user, then key, then default values and skips blank ones, and saveProp
 * writes user changes back to default.xml. getRemoteHost probes the hosts once and then hands them
 * out in rotation; the last helpers run or kill Windows processes.
 */
package com.prinero.util;

import com.alibaba.fastjson.JSONObject;
import com.prinero.run.TrayApplication2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;

/**
 * 配置文件工具类
 * 
 */
public class Config {
	protected static Log log = LogFactory.getLog(Config.class);

	/**
	 * 解析xml文件到对应的默认配置文件map中
	 * 
	 * @param xmlfile
	 */
	private void parseXml(File xmlfile, Properties props) {
		// Each item under each group element puts its key and default value into defprop; items
		// without a key are skipped, a missing default becomes an empty string, and a repeated key
		// keeps the last value read. A parse failure shows an error box and exits the tray
		// application.
		try {
			SAXBuilder build = new SAXBuilder(false);
			Document doc = build.build(xmlfile);
			List<Element> ls = doc.getRootElement().getChildren("group");

			for (Element gitem : ls) {
				List litems = gitem.getChildren("item");
				for (Object oitem : litems) {
					Element item = (Element) oitem;
					String key = item.getAttributeValue("key");
					if (key == null) {
						continue;
					}
					key = key.trim();
					String defaultval = item.getAttributeValue("default");
					if (defaultval == null) {
						defaultval = "";
					}
					this.defprop.put(key, defaultval);
				}
			}
		} catch (Exception e) {
			UiUtils.showError(
					"加载配置文件" + xmlfile.getAbsolutePath() + "失败，原因："
							+ e.getMessage(),
					null);
			TrayApplication2.get().exit();
		}

	}

	private Config() {
		/**
		 * 初始化默认的模块配置文件
		 */
		String path = Config.class.getResource("/config").getFile();
		if (path != null) {
			path = path.replace("%20", " ");
			File dir = new File(path);
			if (dir.exists()) {
				for (File f : dir.listFiles()) {
					if (f.getName() != null && f.getName().endsWith(".xml")) {
						parseXml(f, defprop);
						log.info("加载配置文件：" + f.getName() + "成功!");
					}
				}
			}
		}
		try {
			// default.properties is loaded before default.xml, so a key found in both ends up with
			// the XML value.
			File file = new File(getCurrentPath(), "default.properties");
			if (file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				Properties p = new Properties();
				p.load(fis);
				fis.close();
				userprop.putAll(p);
			}
		} catch (Exception e) {
			log.error("加载默认的配置文件失败，原因：" + e.getMessage(), e);
		}
		/**
		 * 加载用户默认的配置文件
		 */
		File file = new File(getCurrentPath(), "default.xml");
		if (file.exists()) {
			try {
				SAXBuilder build = new SAXBuilder(false);
				Document doc = build.build(file);
				List<Element> ls = doc.getRootElement().getChildren("item");
				for (Element em : ls) {
					userprop.put(em.getAttributeValue("key"),
							em.getAttributeValue("value"));
				}
			} catch (Exception e) {
				// On a parse failure, any text after the first closing root tag is cut off (7 is
				// the length of "</root>"), the file is rewritten in GBK and parsed again. Errors
				// in this retry are ignored, and the first failure is logged either way.
				try {
					String configStr = FileUtils.readFileToString(file, "GBK");
					if (!configStr.endsWith("</root>") && configStr.indexOf("</root>") >= 0) {
						configStr = configStr.substring(0,
								configStr.indexOf("</root>") + 7);
						FileUtils.writeStringToFile(file, configStr, "GBK");
						SAXBuilder build = new SAXBuilder(false);
						Document doc = build.build(file);
						List<Element> ls = doc.getRootElement().getChildren(
								"item");
						for (Element em : ls) {
							userprop.put(em.getAttributeValue("key"),
									em.getAttributeValue("value"));
						}
					}
				} catch (Exception e1) {

				}
				log.error("加载default.xml失败!", e);
			}

		}

		/**
		 * 加载Key文件的配置
		 */
		File dir = getCurrentPath();
		File tagfile = null;
		// The program directory may hold only one .key file: two or more abort construction with
		// an exception, while none only logs an error and leaves keyprop empty.
		for (File f : dir.listFiles()) {
			if (f.getName().endsWith(".key")) {
				if (tagfile != null) {
					throw new RuntimeException("当前程序目录下存在多个key文件，请删除只保留一个!");
				}
				tagfile = f;
			}
		}
		if (tagfile == null) {
			log.error("在程序目录下找不到序列号文件，程序目录为："
					+ dir.getAbsolutePath());
			return;
		}
		try {
			// Hex text is decoded to JSON. host, comp and name fill remotehost, compcode and
			// cef.ui.apptitle. Entries of the optional params object are then copied under their
			// own names, so they replace those three if they repeat them.
			String str = FileUtils.readFileToString(tagfile);
			str = new String(Hex.decodeHex(str.toCharArray()));
			JSONObject obj = JSONObject.parseObject(str);
			keyprop.put("remotehost", obj.getString("host"));
			keyprop.put("compcode", obj.getString("comp"));
			keyprop.put("cef.ui.apptitle", obj.getString("name"));
			JSONObject params = obj.getJSONObject("params");
			if (params != null) {
				keyprop.putAll(params);
			}
		} catch (Exception e) {
			log.debug("解析序列号文件" + tagfile.getAbsolutePath() + "出错", e);
			throw new RuntimeException("解析序列号文件" + tagfile.getAbsolutePath()
					+ "出错，原因：" + e.getMessage());
		}
	}

	private static Config instance = null;

	/**
	 * 获取本实例对象
	 * 
	 * @return
	 */
	private static synchronized Config get() {
		// If the constructor throws, instance stays null and the next call tries the whole load
		// again.
		if (instance == null) {
			instance = new Config();
		}
		return instance;
	}

	private boolean isNull(Object obj) {
		if (obj == null || obj.toString().trim().equals("")) {
			return true;
		}
		return false;
	}

	/**
	 * Lookup falls through userprop, keyprop and defprop, moving on while the value is null or
	 * blank; e.g. a user value of "  " with key value X yields X. It returns null if no layer has
	 * the key.
	 */
	private String getProp(String name) {
		String val = userprop.getProperty(name);
		if (isNull(val)) {
			val = keyprop.getProperty(name);
		}
		if (isNull(val)) {
			val = defprop.getProperty(name);
		}
		return val;
	}

	private static Properties defprop = new Properties();
	private static Properties userprop = new Properties();

	/**
	 * 默认的key配置属性
	 */
	private static Properties keyprop = new Properties();

	/**
	 * 返回配置文件参数值
	 * 
	 * @param name
	 * @return
	 */
	public static String getProperty(String name) {
		return get().getProp(name);
	}

	private static File currentPath;

	/**
	 * 获取当前目录（类路径根目录的上一级）
	 * 
	 * @return
	 */
	public static File getCurrentPath() {
		// Cached after the first call; it is the parent of the classpath root, e.g. a root of
		// /app/classes/ gives /app.
		if (currentPath != null) {
			return currentPath;
		}
		String path = Config.class.getResource("/").getFile();
		path = path.replace("%20", " ");
		currentPath = new File(path).getParentFile();
		return currentPath;
	}

	/**
	 * 将参数保存到配置文件中
	 * 
	 * @param key
	 * @param value
	 */
	public static void saveProp(String key, String value) {
		get().saveConfig(key, value);
	}

	/**
	 * 将参数内容持久化
	 * 
	 * @param key
	 * @param value
	 */
	@SuppressWarnings("unchecked")
	private void saveConfig(String key, String value) {
		// Null or empty values are stored as an empty string, and a value equal to the one in
		// userprop returns before the file is touched.
		try {
			if (value == null || value.equals("")) {
				value = "";
			}
			if (value.equals(userprop.getProperty(key))) {
				return;
			}
			userprop.setProperty(key, value);
			File defaultxml = new File(getCurrentPath(), "default.xml");
			// A missing default.xml is first created as an empty GBK-declared root so the parse
			// below has a document to work on.
			if (!defaultxml.exists()) {
				FileUtils.writeStringToFile(defaultxml, "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>");
				defaultxml = new File(getCurrentPath(), "default.xml");
			}

			SAXBuilder sb = new SAXBuilder(false);
			Document doc = sb.build(defaultxml);

			List<Element> ls = doc.getRootElement().getChildren("item");
			boolean find = false;
			// The first item whose key matches gets its value attribute replaced; if none matches,
			// a new item is appended to the root.
			for (Element em : ls) {
				if (key.equals(em.getAttributeValue("key"))) {
					if (value == null) {
						em.getParent().removeContent(em);
					} else {
						em.setAttribute("value", value);
					}
					find = true;
					break;
				}
			}

			if (!find && value != null) {
				Element em = new Element("item");
				em.setAttribute("key", key);
				em.setAttribute("value", value);
				doc.getRootElement().addContent(em);
			}
			// The whole document is rewritten, pretty-printed in GBK. On failure a stack trace is
			// printed and an error box shown, while userprop keeps the new value.
			Writer fw = new OutputStreamWriter(new FileOutputStream(defaultxml), "GBK");
			Format fm = Format.getPrettyFormat();
			fm.setEncoding("GBK");
			XMLOutputter out = new XMLOutputter(fm);
			out.output(doc, fw);
			fw.flush();
			fw.close();
		} catch (Exception e) {
			e.printStackTrace();
			UiUtils.showError("更新参数:" + key + "失败，原因:" + e.getMessage(), null);
		}
	}

	/**
	 * 初始化配置参数
	 */
	public static void init() {
		get();
	}

	private static List<String> hosts = null;
	private static Integer lastHostIndex = 0;

	/**
	 * 获取远程服务器地址
	 * 
	 * @return
	 */
	public static String getRemoteHost() {
		// The host list is built once, from whitespace-separated entries in remotehosts.cfg, or
		// from the remotehost property only when that file is missing or empty.
		if (hosts == null) {
			hosts = new ArrayList<String>();
			File file = new File(getCurrentPath(), "remotehosts.cfg");
			String hoststr = null;
			try {
				if (file.exists()) {
					hoststr = FileUtils.readFileToString(file);
				}
			} catch (Exception e) {
				log.debug("Load remotehosts.cfg error!", e);
			}
			if (hoststr == null) {
				hoststr = "";
			}
			String host = Config.getProperty("remotehost");

			if (host != null && !host.trim().equals("") && hoststr.equals("")) {
				hoststr += "\n" + host;
			}
			String lasterror = null;
			for (String s : hoststr.split("\\s+")) {
				if (s == null || s.trim().equals("")) {
					continue;
				}
				if (s.startsWith("http://")) {
					s = s.substring(7);
				}
				// Each entry is probed with a GET through the shared port; only reachable hosts
				// are kept, but if none answers, the last failing one is kept so callers still get
				// an address.
				try {
					ModelFactory.getPort().get((s.startsWith("https://") ? "" : "http://") + s, null);
					hosts.add(s);
				} catch (Exception e) {
					lasterror = s;
					log.debug("Host is not connect:" + s + ", error cause:"
							+ e.getMessage());
				}
			}
			if (hosts.isEmpty() && lasterror != null) {
				hosts.add(lasterror);
			}
		}
		if (hosts.isEmpty()) {
			throw new RuntimeException("未配置remotehost参数！");
		}
		// Round robin: with hosts [a, b], successive calls return a, b, a, because the index wraps
		// to 0 once it reaches the list size.
		if (lastHostIndex >= hosts.size()) {
			lastHostIndex = 0;
		}
		int curindex = lastHostIndex;
		lastHostIndex++;
		String url = hosts.get(curindex);
		if (url.indexOf("://") < 0) {
			url = "http://" + url;
		}
		return url;
	}

	public static String getRemoteHostUrl() {
		String str = getRemoteHost().trim();
		if (!str.startsWith("http")) {
			str = "http://" + str;
		}
		if (str.endsWith("/")) {
			str = str.substring(0, str.length() - 1);
		}
		return str;
	}

	/**
	 * 获取公司的编码
	 * 
	 * @return
	 */
	public static String getCompCode() {
		return Config.getProperty("compcode");
	}

	/**
	 * 获取整体程序的名称
	 * 
	 * @return
	 */
	public static String getAppTitle() {
		return Config.getProperty("cef.ui.apptitle");
	}

	/**
	 * 杀掉指定的进程
	 * 
	 * @param names
	 */
	public static void killExe(String[] names) {
		// Runs taskkill /im <name> /f for each name and logs its output read as GBK; a failure for
		// one name is logged and the loop goes on.
		for (String n : names) {
			try {
				log.debug("Begin kill:" + n);
				Process p = Runtime.getRuntime().exec("taskkill /im " + n
						+ " /f");
				String str = IOUtils.toString(p.getInputStream(), "GBK");
				log.debug("After Kill:" + str);
			} catch (Exception e) {
				log.debug("Exec: taskkill /im " + n + " /f error!", e);
			}
		}
	}

	/**
	 * 调用系统执行程序
	 * 
	 * @param cmd
	 * @param waitflag
	 */
	public static String executeCmd(String[] cmd, boolean waitflag) {
		// A one-element array is passed as one command string, which Runtime.exec splits on
		// whitespace; longer arrays are passed as separate arguments.
		try {
			log.debug("Begin execute:" + Arrays.toString(cmd).replace(",", " "));
			Process p = null;
			if (cmd.length == 1) {
				p = Runtime.getRuntime().exec(cmd[0]);
			} else {
				p = Runtime.getRuntime().exec(cmd);
			}

			// With waitflag the call blocks until the process's standard output ends and returns
			// it decoded as GBK; otherwise it returns null at once.
			if (waitflag) {
				String str = IOUtils.toString(p.getInputStream(), "GBK");
				log.debug("After execute, result is:" + str);
				return str;
			}
			log.debug("After execute no wait!");
			return null;
		} catch (Exception e) {
			throw new RuntimeException(
					"Exec: "
							+ Arrays.toString(cmd)
									.replace(",",
									" ") + "  error!", e);
		}
	}
}
