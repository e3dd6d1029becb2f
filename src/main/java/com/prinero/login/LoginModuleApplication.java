/*
 * Adds a login menu item that opens an embedded browser window on the remote host's login page and
 * exposes a PrineroFrame object to its JavaScript. doLogin stores the host and the window in the
 * shared fields remotehost and currentframe, and every browser callback uses them, so the
 * callbacks rely on doLogin having run first. The script functions close the window, start
 * downloads through DownloadDialog and resize the window. They also record and list remembered
 * users in a GBK-encoded pwd.dat XML file under the current path.
 */
package com.prinero.login;

import com.alibaba.fastjson.JSON;
import com.prinero.util.Config;
import com.prinero.util.EncUtils;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;
import com.prinero.util.UiUtils;
import com.prinero.webkit.BrowseJFrame;
import com.prinero.webkit.WindowParam;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.jdom.output.Format;
import org.jdom.output.XMLOutputter;
import org.limewire.cef.CefBrowser;
import org.limewire.cef.CefContext;
import org.limewire.cef.CefFrame;
import org.limewire.cef.CefHandler;
import org.limewire.cef.CefV8FunctionParams;
import org.limewire.cef.CefV8Handler;
import org.limewire.cef.CefV8Value;

@Module
public class LoginModuleApplication extends ModuleApplication {
	/**
	 * Registered when the module starts; each click of the menu item opens a new login window.
	 */
	public void onInit() {
		addMenuItem("登录系统", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				doLogin();
			}
		});
	}

	private BrowseJFrame currentframe = null;
	private String remotehost = null;
	/**
	 * Browser callbacks; only title changes and JavaScript binding do any work here.
	 */
	private CefHandler handler = new CefHandler() {
		@Override
		public void handleAfterCreated(CefBrowser browser) {

		}

		@Override
		public void handleAddressChange(CefBrowser browser, CefFrame frame, String url) {

		}

		@Override
		public void handleTitleChange(CefBrowser browser, String title) {
			// The page title is ignored; the window always shows the app title and the remote
			// host.
			currentframe.setTitle(Config.getAppTitle() + " " + remotehost);
		}

		@Override
		public void handleJSBinding(CefBrowser browser, CefFrame frame, CefV8Value object) {
			// Each binding creates a fresh PrineroFrame object holding five functions that run
			// Java code when the page calls them.
			CefV8Value frameobj = CefContext.createV8Object(null);
			object.setValue("PrineroFrame", frameobj);
			frameobj.setValue("exit", CefContext.createV8Function("exit", new CefV8Handler() {

				@Override
				public boolean executeFunction(String name, CefV8FunctionParams params) {
					// After exit, currentframe stays null until the next doLogin assigns it.
					currentframe.setVisible(false);
					currentframe.dispose();
					currentframe = null;
					return true;
				}
			}));
			frameobj.setValue("download", CefContext.createV8Function("download", new CefV8Handler() {
				@Override
				public boolean executeFunction(String name, CefV8FunctionParams params) {
					// Expects the download URL as the first argument and opens the directory
					// dialog over the current window.
					String url = params.getArguments()[0].getStringValue();
					DownloadDialog dd = new DownloadDialog(currentframe, url);
					dd.setVisible(true);
					return true;
				}
			}));

			frameobj.setValue("afterlogin", CefContext.createV8Function("afterlogin", new CefV8Handler() {
				@Override
				public boolean executeFunction(String name, CefV8FunctionParams params) {
					// 保存登录
					CefV8Value[] args = params.getArguments();
					// The arguments are userid, password and save type; a call with fewer than
					// three arguments or with a blank userid changes nothing.
					if (args.length >= 3) {
						String userid = args[0].getStringValue();
						String pwd = args[1].getStringValue();
						String savetype = args[2].getStringValue();
						log.debug("Login:" + userid + ",savetype:" + savetype);
						if (userid != null && !userid.trim().equals("")) {
							File pwdfile = new File(Config.getCurrentPath(), "pwd.dat");
							// A missing file is seeded with an empty GBK root element; if that
							// write fails, the exists check below skips the update.
							if (!pwdfile.exists()) {
								try {
									FileUtils.writeStringToFile(pwdfile, "<?xml version=\"1.0\" encoding=\"GBK\"?><root></root>", "GBK");
									pwdfile = new File(Config.getCurrentPath(), "pwd.dat");
								} catch (Exception e) {
								}
							}
							if (pwdfile.exists()) {
								try {
									SAXBuilder sb = new SAXBuilder();
									Document doc = sb.build(pwdfile);
									Element root = doc.getRootElement();
									List<Element> ls = new ArrayList<Element>();
									// Iterating over a copy lets earlier entries for this userid
									// be removed without disturbing the live child list.
									ls.addAll(root.getChildren("item"));
									for (Element em : ls) {
										if (userid.equals(em.getAttributeValue("userid"))) {
											em.getParent().removeContent(em);
										}
									}
									// Save type "2" re-adds the user with a timestamp, and "3"
									// also stores the password through EncUtils.encode. With any
									// other type the user stays removed. New entries are inserted
									// first.
									if ("2".equals(savetype)) {
										Element em = new Element("item");
										em.setAttribute("userid", userid);
										em.setAttribute("time", System.currentTimeMillis() + "");
										root.addContent(0, em);
									} else if ("3".equals(savetype)) {
										Element em = new Element("item");
										em.setAttribute("userid", userid);
										em.setAttribute("time", System.currentTimeMillis() + "");
										em.setAttribute("pwd", pwd == null ? "" : EncUtils.encode(pwd));
										root.addContent(0, em);
									}
									// The whole document is rewritten in GBK, matching the seed
									// declaration.
									Format fm = Format.getPrettyFormat();
									fm.setEncoding("GBK");
									XMLOutputter out = new XMLOutputter(fm);
									try (Writer fw = new OutputStreamWriter(new FileOutputStream(pwdfile), "GBK")) {
										out.output(doc, fw);
									}
									return true;
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}

					}
					// The function reports true whether or not the file was updated.
					return true;
				}
			}));

			frameobj.setValue("aftermain", CefContext.createV8Function("aftermain", new CefV8Handler() {
				@Override
				public boolean executeFunction(String name, CefV8FunctionParams params) {
					// Enlarges the window from its 550x320 login size.
					currentframe.setSize(1024, 600);
					return true;
				}
			}));

			frameobj.setValue("getusers", CefContext.createV8Function("getusers", new CefV8Handler() {
				@Override
				public boolean executeFunction(String name, CefV8FunctionParams params) {
					// Reads the same pwd.dat, prunes stale entries, rewrites it and returns the
					// remaining entries as a JSON array string.
					File pwdfile = new File(getCurrentPath(), "pwd.dat");
					String json = "";
					if (pwdfile.exists()) {
						try {
							SAXBuilder sb = new SAXBuilder();
							Document doc = sb.build(pwdfile);
							Element root = doc.getRootElement();
							List<Element> ls = new ArrayList<Element>();
							ls.addAll(root.getChildren("item"));
							for (Element em : ls) {
								// The long suffix keeps 30 days in milliseconds, 2,592,000,000,
								// from overflowing int arithmetic; entries with no time attribute
								// are also dropped.
								String time = em.getAttributeValue("time");
								boolean used = false;
								// entries older than 30 days are dropped
								if (time != null && (System.currentTimeMillis() - Long.valueOf(time)) < 30 * 24 * 60 * 60 * 1000l) {
									used = true;
									String itemstr = "{userid:" + JSON.toJSONString(em.getAttributeValue("userid"));

									String pwd = em.getAttributeValue("pwd");
									// Keys are unquoted and passwords are decoded; one saved user
									// with no password gives [{userid:"u1",pwd:""}].
									itemstr += ",pwd:" + JSON.toJSONString(pwd == null ? "" : EncUtils.decode(pwd)) + "}";
									if (json == null || json.equals("")) {
										json = itemstr;
									} else {
										json += "," + itemstr;
									}
								}
								if (!used) {
									em.getParent().removeContent(em);
								}
							}
							Format fm = Format.getPrettyFormat();
							fm.setEncoding("GBK");
							XMLOutputter out = new XMLOutputter(fm);
							try (Writer fw = new OutputStreamWriter(new FileOutputStream(pwdfile), "GBK")) {
								out.output(doc, fw);
							}
							json = "[" + json + "]";
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					// A missing file, or a read that fails before any entry is added, gives an
					// empty array string.
					if (json.equals("")) {
						json = "[]";
					}
					params.setRetVal(CefContext.createV8String(json));
					return true;
				}

			}));

		}
	};

	/**
	 * Runs on a new thread; any failure is logged and shown in an error dialog.
	 */
	protected void doLogin() {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					remotehost = Config.getRemoteHost();
					// The company code is sent twice: once raw and once URL-encoded as UTF-8.
					String url = remotehost + "/index.jsp?airflag=true&compcode=" + Config.getCompCode() + "&settocompcodeenc=false"
							+ "&settocompcode=" + URLEncoder.encode(Config.getCompCode(), "UTF-8");
					WindowParam p = new WindowParam(url);
					p.setWidth(550);
					p.setHeight(320);
					// Assigns the shared frame that the handler callbacks use; the first page
					// title change replaces the connecting title set below.
					currentframe = new BrowseJFrame(p, handler);
					currentframe.setVisible(true);
					currentframe.setTitle("正在连接远程服务器:" + remotehost + ",请稍候...");
				} catch (Exception e) {
					log.debug("", e);
					UiUtils.showError("执行登录时出错，原因：" + e.getMessage(), null);
				}
			}
		}).start();
	}
}
