/*
 * Keeps a version number for each module of an application directory, asks an update host which
 * modules have newer versions, downloads each module's zip into an "update" folder and unpacks it
 * over the application. One instance, made by get(), loads updatedver.properties and the module
 * list from a hex-encoded .key file (or from the property keys) in its constructor. The versions
 * map is the shared state: checkAndDownload compares it against the host's reply,
 * executeUpdateFromLocale raises it after unpacking, and saveVersions writes it back. Downloads
 * resume from a .zip.part file that is renamed to .zip when its stream ends. Messages go to
 * dialogs unless UpdateApplication.isNoGui() is true, otherwise to the UpdateProcess.
 */
package com.prinero.update;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.prinero.update.http.WebClientHelper;
import com.prinero.update.utils.UiUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.sql.Timestamp;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.xpath.XPath;

public class UpdateModelBean {
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Module name to installed version number; modules known only from the key config start at 0.
	 */
	private Map<String, Integer> versions = null;
	private File updatedir;
	private File appdir;
	private JSONObject keyconfig;
	/**
	 * Created on the first call to get(); the synchronized get() keeps concurrent first calls from
	 * building two instances.
	 */
	public static UpdateModelBean um = null;

	public static synchronized UpdateModelBean get() {
		if (um == null)
			um = new UpdateModelBean();
		return um;
	}

	/**
	 * Returns null when there are several .key files, when reading fails, or when neither a .key
	 * file nor updatedver.properties exists (the thrown exception is caught below). With exactly
	 * one .key file its whole content is hex text that decodes to UTF-8 JSON.
	 */
	public JSONObject getKeyConfig() {
		try {
			File tagfile = null;
			// listFiles() gives null when appdir is not a readable directory; the resulting
			// NullPointerException lands in the catch and the method returns null.
			for (File f : appdir.listFiles()) {
				if (f.getName().endsWith(".key")) {
					if (tagfile != null) {
						// 只有一个key文件
						if (!UpdateApplication.isNoGui())
							JOptionPane.showMessageDialog(null, "当前程序目录下存在多个序列文件，请删除只保留一个!");
						return null;
					}
					tagfile = f;
				}
			}
			if (tagfile != null && tagfile.exists()) {
				String s = FileUtils.readFileToString(tagfile);
				// Each pair of hex digits becomes one byte, e.g. "7b7d" decodes to "{}".
				s = new String(Hex.decodeHex(s.toCharArray()), "UTF-8");
				return JSONObject.parseObject(s);
			} else {
				// 没有序列号文件时，根据版本文件生成配置
				File verfile = new File(appdir, "updatedver.properties");
				if (verfile.exists()) {
					JSONObject robj = new JSONObject();
					robj.put("comp", "examplecorp");
					// During construction keyconfig is still null here, so getUpdateHostUrl falls
					// back to its built-in host unless updatehost.cfg yields one, and caches that
					// result for later calls.
					robj.put("updatehost", getUpdateHostUrl());
					robj.put("name", "APP");
					JSONArray modules = new JSONArray();
					Properties p = new Properties();
					try (FileInputStream in = new FileInputStream(verfile)) {
						p.load(in);
					}
					// Only the keys become modules; the stored version values are ignored here.
					for (Object keyobj : p.keySet()) {
						String key = (String) keyobj;
						modules.add(key);
					}
					robj.put("modules", modules);
					return robj;
				} else {
					throw new Exception("未找到序列号文件!");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			if (!UpdateApplication.isNoGui())
				JOptionPane.showMessageDialog(null, "读取序列号文件出错，原因：" + e.getMessage());
		}
		return null;
	}

	/**
	 * Order matters: appdir must be set before versions are read and before getKeyConfig scans it.
	 * If the properties file cannot be read or a value is not an integer, the constructor returns
	 * early and keyconfig and updatedir stay null.
	 */
	private UpdateModelBean() {
		String curpath = System.getProperty("com.normal.apppath");
		if (curpath != null)
			appdir = new File(curpath);
		else
			appdir = new File(".");

		try {
			File f = new File(appdir, "updatedver.properties");
			versions = new HashMap<String, Integer>();
			if (f.exists()) {
				Properties prop = new Properties();
				try (FileInputStream in = new FileInputStream(f)) {
					prop.load(in);
				}
				for (Object pkeyobj : prop.keySet()) {
					versions.put(pkeyobj.toString(), Integer.parseInt(prop.get(pkeyobj) + ""));
				}
			}
		} catch (Exception e) {
			if (!UpdateApplication.isNoGui())
				JOptionPane.showMessageDialog(null, "初始化updatedver.properties文件失败,原因：" + e.getMessage());
			return;
		}
		// Modules listed in the key config but missing from versions get version 0, so any remote
		// version of 1 or more makes them count as needing an update.
		keyconfig = getKeyConfig();

		JSONArray modules = keyconfig == null ? new JSONArray() : keyconfig.getJSONArray("modules");
		for (int i = 0; i < modules.size(); i++) {
			String m = modules.getString(i);
			if (!versions.keySet().contains(m))
				versions.put(m.trim(), 0);
		}
		// The update folder holds .zip and .zip.part files; its parent, appdir, is where zip
		// entries are unpacked.
		updatedir = new File(appdir, "update");
		if (!updatedir.exists())
			updatedir.mkdirs();

	}

	/**
	 * Rewrites the whole file from the map, with a timestamp in the header comment; failures are
	 * only logged.
	 */
	public void saveVersions() {
		File file = new File(appdir, "updatedver.properties");
		Properties props;
		try {
			props = new Properties();
			for (String key : versions.keySet()) {
				props.put(key, versions.get(key) + "");
			}
			try (FileOutputStream out = new FileOutputStream(file)) {
				props.store(out, "Update time " + new Timestamp(System.currentTimeMillis()));
			}
		} catch (Exception e) {
			log.error("更新updatedver.properties文件失败!", e);
		}
	}

	private String lastHostUrl = null;

	private String getUpdateHostUrl() {
		if (lastHostUrl != null)
			return lastHostUrl;
		File f = new File(UpdateApplication.getCurrentPath(), "updatehost.cfg");

		if (f.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));
				for (String line = br.readLine(); line != null; line = br.readLine()) {
					if (line.trim().equals(""))
						continue;
					line = line.trim();
					if (!line.startsWith("http"))
						line = "http://" + line;
					String str;
					try {
						str = WebClientHelper.get(line, null);
					} catch (Exception e) {
						log.debug("Update host is not connect:" + line, e);
						continue;
					}
					if (str != null && !str.trim().equals("")) {
						lastHostUrl = line;
					}
				}
				br.close();
			} catch (Exception e) {

				log.debug("Read updatehost error!", e);
			}
		}
		// No reachable host in the file: use the key config's updatehost, or the built-in host if
		// there is no key config.
		if (lastHostUrl == null || lastHostUrl.trim().equals("")) {
			if (keyconfig == null)
				lastHostUrl = "http://update.examplecorp.example";
			else
				lastHostUrl = keyconfig.getString("updatehost");
		}
		// The cached value already ends in "/update", so the suffix is added only once.
		if (lastHostUrl != null && !lastHostUrl.endsWith("/update"))
			lastHostUrl += "/update";
		return lastHostUrl;
	}

	/**
	 * The module names are joined with commas and sent hex-encoded as pstr. The reply is a
	 * comma-separated list of key=version|length items; a reply "a=3|1024" with local a=2 gives
	 * true, as does any key not in versions. An empty reply or any error gives false.
	 */
	public Boolean needUpdate() {
		String hosturl = getUpdateHostUrl();
		String modulestr = "";
		for (Object key : versions.keySet()) {
			if (modulestr.equals(""))
				modulestr = key + "";
			else
				modulestr += "," + key;
		}
		try {
			String url = hosturl + "?action=loadversion&pstr=" + new String(Hex.encodeHex(modulestr.getBytes()));
			String remote = WebClientHelper.get(url, null);
			if (remote == null || remote.trim().equals(""))
				return false;
			for (String s : remote.trim().split(",")) {
				if (s.indexOf("=") >= 0) {
					String key = s.substring(0, s.indexOf("=")).trim();
					String ver = s.substring(s.indexOf("=") + 1).trim();
					ver = ver.substring(0, ver.indexOf('|'));
					Integer curver = versions.get(key);
					if (!ver.equals("") && (curver == null || curver < Integer.parseInt(ver))) {
						return true;
					}
				}
			}
			return false;
		} catch (Exception e) {
			log.error("ChechUpdate error!", e);
			if (!UpdateApplication.isNoGui())
				JOptionPane.showMessageDialog(null, "检查更新时出错，原因：" + e.getMessage());
		}
		return false;
	}

	/**
	 * Runs the same version query as needUpdate, but collects the length of each outdated module,
	 * downloads those modules and then unpacks them. For a reply "a=3|2048" with local a=2,
	 * needupdates gets a→2048.
	 */
	public void checkAndDownload() {
		UpdateProcess up = new UpdateProcess();
		String hosturl = getUpdateHostUrl();
		up.showMsg("正在从" + hosturl + "检查更新，请稍候...");
		String modulestr = "";
		for (Object key : versions.keySet()) {
			if (modulestr.equals(""))
				modulestr = key + "";
			else
				modulestr += "," + key;
		}
		log.debug("ModuleStr:" + modulestr);
		Map<String, Long> needupdates = new HashMap<String, Long>();
		String url = hosturl + "?action=loadversion&pstr=" + new String(Hex.encodeHex(modulestr.getBytes()));
		log.debug("begin load:" + url);
		try {
			String remote = WebClientHelper.get(url, null);
			log.debug("after load result is:" + remote);
			if (remote == null || remote.trim().equals(""))
				return;

			log.debug("REMOTE:" + remote + versions);
			for (String s : remote.trim().split(",")) {
				if (s.indexOf("=") >= 0) {
					String key = s.substring(0, s.indexOf("=")).trim();
					String ver = s.substring(s.indexOf("=") + 1).trim();
					// The length comes from the text after '|' and is read before ver is cut down
					// to the text before it.
					Long len = Long.valueOf(ver.substring(ver.indexOf('|') + 1));
					ver = ver.substring(0, ver.indexOf('|'));

					Integer curver = versions.get(key);
					if (!ver.equals("") && (curver == null || curver < Integer.parseInt(ver))) {
						needupdates.put(key, len);
					}

				}
			}

		} catch (Exception e) {
			log.debug("Load error!", e);
			if (!UpdateApplication.isNoGui())
				JOptionPane.showMessageDialog(null, "检查更新时出错，原因：" + e.getMessage());
			else
				up.showMsg("检查更新时出错，原因：" + e.getMessage());
			return;
		}
		if (needupdates.isEmpty()) {
			if (!UpdateApplication.isNoGui())
				JOptionPane.showMessageDialog(null, "当前程序已为最新版本!");
			else
				up.showMsg("当前程序已为最新版本!");
			return;
		}

		log.debug("Begin Update:" + needupdates.keySet());
		try {
			// The progress display is given the number of modules; downloadZipFile reports one
			// addPos(1, …) per finished module.
			up.start(needupdates.size());
			for (String key : needupdates.keySet()) {
				try {
					// Each module gets up to 10 retries; a failure is rethrown with the module key
					// and ends the whole run in the outer catch.
					downloadZipFile(key, updatedir, "正在下载模块" + key, up, 10, needupdates.get(key));
				} catch (Exception e) {
					throw new Exception("执行模块:" + key + "文件下载时出错，原因：" + e.getMessage());
				}
			}

			try {

				// Cancelling is hidden before unpacking starts.
				up.hideCancel();
				if (executeUpdateFromLocale(up)) {
					up.stop();
					if (!UpdateApplication.isNoGui())
						JOptionPane.showMessageDialog(null, "程序已成功更新!");
					else
						up.showMsg("程序已成功更新!");
				}

			} catch (Exception e) {
				throw new Exception("执行本地文件更新时出错，可能更新文件已损坏，已将错误文件删除，请尝试重新启动更新程序，出错原因：" + e.getMessage(), e);
			}
		} catch (Exception e) {
			up.stop();
			if (!UpdateApplication.isNoGui())
				JOptionPane.showMessageDialog(null, e.getMessage());
			else
				up.showMsg(e.getMessage());
			log.debug("Update error!", e);
		} finally {
			// up.stop() runs here as well as in the catch, so after an error it is called twice.
			up.stop();
		}

	}

	/**
	 * A .zip already as long as total is taken as complete. Otherwise the request asks for bytes
	 * from the current .part length onward and appends them to that file. With times = 10 there
	 * are up to 11 attempts; the one made with times = 0 throws when it fails.
	 */
	private void downloadZipFile(String key, File folder, String title, UpdateProcess up, int times, long total) {
		File tagfile = new File(updatedir, key + ".zip.part");
		File tagzipfile = new File(updatedir, key + ".zip");
		if (tagzipfile.length() == total)
			return;

		long pos = 0;
		if (tagfile.exists())
			pos = tagfile.length();

		String urlstr = getUpdateHostUrl() + "?action=zipdownload2&startpos=" + pos + "&key=" + key;

		URL url = null;
		InputStream inStream = null;
		FileOutputStream fs = null;

		HttpURLConnection conn = null;
		boolean needretry = false;

		try {

			url = new URL(urlstr);
			conn = (HttpURLConnection) url.openConnection();
			conn.setUseCaches(true);
			conn.setConnectTimeout(connectTimeout);
			conn.setReadTimeout(readTimeout);
			conn.connect();

			inStream = conn.getInputStream();
			// Header field 0 is the HTTP status line, e.g. "HTTP/1.1 200 OK".
			String status = conn.getHeaderField(0);
			if (status != null && status.indexOf("200") >= 0) {
				fs = new FileOutputStream(tagfile, true);
				byte[] buffer = new byte[1204];
				int byteread = 0;
				while ((byteread = inStream.read(buffer)) > 0) {
					fs.write(buffer, 0, byteread);

					pos += byteread;
					// Progress text example: pos 512000 of total 1024000 shows "500K/1,000K/50%".
					up.addPos(0, title + "," + "已完成" + getLenStr(pos) + "/" + getLenStr(total) + "/" + (int) (pos * 1.0 / total * 100.0)
							+ "%");
				}
				fs.flush();
				fs.close();
				fs = null;
				// Once renamed, the file ends in "zip" and is picked up by
				// executeUpdateFromLocale.
				tagfile.renameTo(tagzipfile);
				up.addPos(1, "已完成模块" + key + "的下载");
				Thread.sleep(300);
				return;
			} else
				throw new RuntimeException(status);

		} catch (Exception e) {
			e.printStackTrace();
			if (times <= 0) {
				throw new RuntimeException("Download key:" + key + "'s zipfile error, cause:" + e.getMessage(), e);
			} else {
				times = times - 1;
				up.showMsg("连接服务器失败，原因：" + e.getClass().getName() + "-" + e.getMessage() + "，3s后再试，剩余重试试数：" + times);
				try {
					Thread.sleep(3000);
				} catch (Exception e2) {
				}
				needretry = true;
				return;
			}
		} finally {
			try {
				if (conn != null)
					conn.disconnect();
			} catch (Exception e2) {
			}
			if (inStream != null)
				try {
					inStream.close();
				} catch (Exception e2) {
				}
			if (fs != null)
				try {
					fs.close();
				} catch (Exception e2) {
				}
			// 断点续传：从已下载的位置重新请求
			if (needretry)
				downloadZipFile(key, folder, title, up, times, total);

		}

	}

	/**
	 * Byte counts above 1 MiB are shown in M and above 1 KiB in K, with at most two decimals:
	 * 1572864 gives "1.5M", 2048 gives "2K", and exactly 1024 stays in bytes because both
	 * comparisons are strict.
	 */
	private String getLenStr(long len) {
		long m = 1024 * 1024;
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(2);

		if (len > m)
			return nf.format(len * 1.0 / (m * 1.0)) + "M";
		else if (len > 1024)
			return nf.format(len * 1.0 / (1024.0)) + "K";
		else
			return len + "字节";
	}

	/**
	 * Connect and read timeouts in milliseconds, used by downloadZipFile.
	 */
	protected int connectTimeout = 5 * 1000;
	protected int readTimeout = 5 * 1000;

	/**
	 * Splits a "/"-separated entry name, creates the intermediate folders under baseDir and
	 * returns the file for the last segment; "a/b/c.txt" creates baseDir/a/b.
	 */
	public static File getRealFileName(String baseDir, String absFileName) {
		String[] dirs = absFileName.split("/");
		File ret = new File(baseDir);
		if (dirs.length > 1) {
			for (int i = 0; i < dirs.length - 1; i++) {
				ret = new File(ret, dirs[i]);
			}
			if (!ret.exists())
				ret.mkdirs();
			ret = new File(ret, dirs[dirs.length - 1]);
		}
		return ret;
	}

	/**
	 * Handles every plain file in updatedir whose name ends in "zip", so .part files are skipped.
	 * A zip that cannot be opened is deleted and the method returns false at once. haserror is
	 * shared by all zips in this run, and any failed entry write makes the method return false
	 * after the loop.
	 */
	public boolean executeUpdateFromLocale(UpdateProcess up) {
		if (up == null)
			up = new UpdateProcess();
		log.debug("更新ZIP文件...");
		boolean haserror = false;
		for (File f : updatedir.listFiles()) {
			if (f.isDirectory())
				continue;
			if (f.getName().endsWith("zip")) {
				Enumeration zList = null;
				ZipFile zfile = null;
				try {
					zfile = new ZipFile(f);
					zList = zfile.entries();
				} catch (Exception e) {
					up.stop();
					UiUtils.showError("更新文件" + f.getName() + "已损坏，需要重新下载更新!", null);
					f.delete();
					return false;
				}

				ZipEntry ze = null;
				Document updatedoc = null;
				String version = "";
				String key = f.getName();
				// The module key is the file name without its extension: "core.zip" gives "core".
				key = key.substring(0, key.lastIndexOf('.'));
				try {

					while (zList.hasMoreElements()) {
						ze = (ZipEntry) zList.nextElement();
						String name = ze.getName();
						if (name.equals("update.xml")) {
							// Parsing is non-validating, with external entities and external DTD
							// loading turned off, so update.xml is read without fetching outside
							// resources.
							SAXBuilder sb = new SAXBuilder(false);
							sb.setFeature("http://xml.org/sax/features/external-general-entities", false);
							sb.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
							sb.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
							updatedoc = sb.build(zfile.getInputStream(ze));
							break;
						}
					}
					// The search loop has used up part of the enumeration, so the zip is reopened
					// to walk every entry again below.
					zfile.close();
					zfile = new ZipFile(f);
					zList = zfile.entries();
					if (updatedoc == null)
						throw new Exception("未找到update.xml");
				} catch (Exception e) {
					IOUtils.closeQuietly(zfile);
					up.showMsg("提取" + f.getName() + "的update.xml失败，放弃该模块的更新，出错原因：" + e.getMessage());
					continue;
				}
				version = updatedoc.getRootElement().getAttributeValue("version");

				try {
					if (up != null)
						up.showMsg("正在执行文件删除...");
					// Every remove element anywhere in update.xml gives a path relative to appdir:
					// a leading slash or backslash is dropped, backslashes become slashes, and
					// blank paths are skipped.
					List<Element> emls = XPath.selectNodes(updatedoc, "//remove");
					List<String> pts = new ArrayList<String>();
					for (Element em : emls) {
						String str = em.getAttributeValue("path");
						if (str == null)
							continue;
						if (str.startsWith("/") || str.startsWith("\\"))
							str = str.substring(1);
						if (!str.trim().equals(""))
							pts.add(str.trim().replace("\\", "/"));
					}
					// The prefix is normalized the same way as each file path in exeRemove, so
					// cutting it off leaves a relative path such as "lib/old.jar".
					exeRemove(pts, appdir, appdir.getAbsolutePath().replace("%20", " ").replace("\\", "/"), new ArrayList<File>(), up);
				} catch (Exception e) {
					up.showMsg("删除文件时出错，但更新会继续，出错原因：" + e.getMessage());
				}

				up.showMsg("正在执行文件" + f.getName() + "的更新...");
				ze = null;
				log.debug("Begin update:" + f.getName());
				File targetdir = updatedir.getParentFile();
				while (zList.hasMoreElements()) {
					ze = (ZipEntry) zList.nextElement();
					if (ze.isDirectory()) {
						File f2 = new File(targetdir, ze.getName());
						// An entry is used only if its canonical path resolves inside targetdir; a
						// name such as "../x" resolves outside and is skipped.
						if (!isInsideDir(targetdir, f2)) {
							log.warn("Skip entry outside target folder:" + ze.getName());
							continue;
						}
						f2.mkdirs();
						log.debug("Mkdir:" + f2.getName());
						continue;
					}
					if (ze.getName().equals("update.xml"))
						continue;
					File tagfile = new File(targetdir, ze.getName());
					if (!isInsideDir(targetdir, tagfile)) {
						log.warn("Skip entry outside target folder:" + ze.getName());
						continue;
					}

					File pfile = tagfile.getParentFile();
					if (!pfile.exists())
						pfile.mkdirs();

					log.debug("Write:" + tagfile.getAbsolutePath());
					// Each entry overwrites its target. A failed write sets haserror, and the loop
					// goes on with the next entry.
					try (OutputStream os = new BufferedOutputStream(new FileOutputStream(tagfile));
							InputStream is = zfile.getInputStream(ze)) {
						if (is != null) {
							IOUtils.copy(is, os);
						}
					} catch (Exception e) {
						haserror = true;
					}
				}
				try {
					zfile.close();
				} catch (Exception e) {
				}

				// The version is recorded, and the zip and any leftover .part file deleted, only
				// while no write has failed so far in this run.
				if (haserror == false) {
					if (up != null)
						up.showMsg("正在更新本地版本号...");
					versions.put(key, Integer.parseInt(version));
					saveVersions();
					f.delete();

					File part = new File(f.getParentFile(), f.getName() + ".part");
					if (part.exists())
						part.delete();
					up.showMsg("文件" + f.getName() + "更新成功.");
				}
			}
		}
		if (haserror) {
			up.stop();
			if (!UpdateApplication.isNoGui())
				JOptionPane.showMessageDialog(null, "执行更新时部分本地文件覆盖失败，请将程序先退出后再尝试重新覆盖更新！");
			else
				up.showMsg("执行更新时部分本地文件覆盖失败，请将程序先退出后再尝试重新覆盖更新！");
			return false;
		} else
			return true;

	}

	/**
	 * Compares canonical paths. The separator appended to the base keeps "/app2/x" from counting
	 * as inside "/app". Any I/O error during canonicalization gives false.
	 */
	private static boolean isInsideDir(File base, File target) {
		try {
			String b = base.getCanonicalPath();
			String t = target.getCanonicalPath();
			if (t.equals(b))
				return true;
			return t.startsWith(b.endsWith(File.separator) ? b : b + File.separator);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Walks folder depth-first. A file or folder whose path relative to prefix matches any pattern
	 * is deleted, a folder with its whole content, and the walk does not descend into it. Other
	 * folders are searched further.
	 */
	private void exeRemove(List<String> pattern, File folder, String prefix, List<File> extendfiles, UpdateProcess up) {
		for (File f : folder.listFiles()) {
			String path = f.getAbsolutePath().replace("%20", " ").replace("\\", "/");
			// Assumes every path starts with prefix; both come from absolute paths normalized the
			// same way.
			path = path.substring(prefix.length());
			if (path.startsWith("/"))
				path = path.substring(1);
			boolean needremove = false;
			for (String pt : pattern) {
				if (ismatch(path, pt)) {
					needremove = true;
					break;
				}
			}
			if (needremove && !extendfiles.contains(f)) {
				try {
					if (up != null)
						up.showMsg("已删除文件:" + f.getAbsolutePath());
					if (f.isDirectory())
						FileUtils.deleteDirectory(f);
					else
						f.delete();
				} catch (Exception e) {
					if (up != null)
						up.showMsg("删除文件:" + f.getAbsolutePath() + "失败，原因:" + e.getMessage());
					log.warn("Delete " + f.getAbsolutePath() + " error!");
				}
			} else {
				if (f.isDirectory()) {
					exeRemove(pattern, f, prefix, extendfiles, up);
				}
			}
		}
	}

	/**
	 * 判断称 a和b 是否匹配 例如 /aaa/1.txt和/aaa/*.txt 判断为true
	 */
	private static boolean ismatch(String str, String pattern) {
		// Both paths must have the same number of "/" segments. Segments without "*" must be
		// equal; otherwise "*" becomes "(.*)" and the segment is used as a regular expression, so
		// "lib/old-1.jar" matches "lib/old-*.jar". Other characters keep their regex meaning, e.g.
		// "." matches any character.
		String[] sa = str.split("/");
		String[] sb = pattern.split("/");
		if (sa.length != sb.length)
			return false;
		for (int i = 0; i < sa.length; i++) {
			String stra = sa[i];
			String strb = sb[i];
			if (strb.indexOf("*") < 0) {
				if (!stra.equals(strb))
					return false;
			} else {
				if (!stra.matches(strb.replace("*", "(.*)")))
					return false;
			}
		}
		return true;
	}
}
