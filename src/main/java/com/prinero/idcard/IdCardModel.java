/*
 * Polls an ID-card reader on a background thread and publishes each newly read card as a JSON
 * event, and uploads a saved photo on request. open() initialises the port and starts the reader;
 * run() loops every 500 ms to authenticate, read the text fields, convert the photo bitmap to a
 * JPEG under web/idcard and fire lndx_idcard_read; close() clears the thread field and closes the
 * port. The thread field is the shared ownership token: a reader keeps looping only while the
 * field points at it, and reinitDevice and the final cleanup check the same. uploadPhoto posts the
 * JPEG saved under a card number to the server.
 */
package com.prinero.idcard;

import com.alibaba.fastjson.JSONObject;
import com.prinero.http.RequestParams;
import com.prinero.socketio.utils.SocketIoConfig;
import com.prinero.util.BaseModel;
import com.prinero.util.Config;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.SimpleDateFormat;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class IdCardModel extends BaseModel implements Runnable {

	private Termb lib = Termb.INSTANCE;

	/**
	 * The current reader, or null when none runs; volatile so the loop sees close() clear it
	 * without taking the lock.
	 */
	private volatile Thread thread = null;

	/**
	 * The port is parsed before thread is checked, so a non-numeric lndx.idcard.port throws even
	 * when a reader already runs. While a reader runs, a second call does nothing. An InitComm
	 * result of 1 is success; any other result gets one close-and-retry.
	 */
	public synchronized void open() {
		int port = Integer.valueOf(Config.getProperty("lndx.idcard.port"));
		if (thread != null)
			return;
		int num = 0;
		try {
			num = lib.InitComm(port);
			if (num != 1) {
				try {
					lib.CloseComm();
				} catch (Exception e) {
				}
				num = lib.InitComm(port);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// The reader starts even if both init attempts failed; the loop's reinitDevice calls keep
		// retrying.
		thread = new Thread(this);
		thread.start();
		log.info("Init idcard device result code:" + num);
	}

	/**
	 * Called after every pass that did not succeed and repeats open()'s init with one retry on the
	 * same port; being synchronized with close() keeps CloseComm and a re-init from interleaving.
	 */
	private synchronized void reinitDevice() {
		// close() has run, or a new reader took over: the port stays as it is
		if (thread != Thread.currentThread())
			return;
		try {
			int port = Integer.valueOf(Config.getProperty("lndx.idcard.port"));
			int num = lib.InitComm(port);
			if (num != 1) {
				try {
					lib.CloseComm();
				} catch (Exception e) {
				}
				num = lib.InitComm(port);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * success decides whether the port is reinitialised after a pass: it is set once a card's text
	 * is read, and also when Read_Content returns -8; any other failure or any exception leaves it
	 * false.
	 */
	@Override
	public void run() {
		try {
			while (true) {
				// close() clears thread, and open() may start a new reader, so the loop ends at the
				// start of its next pass.
				if (thread != Thread.currentThread())
					return;
				boolean success = false;
				try {
					// The previous bitmap is deleted first, so the later exists() check only sees
					// a photo written during this pass; jdk/bin/ZP.bmp is checked before zp.bmp in
					// the working directory.
					File bmp = new File(getJdkBinDir(), "ZP.bmp");
					if (!bmp.exists()) {
						bmp = new File("zp.bmp");
						if (bmp.exists())
							bmp.delete();
					} else {
						bmp.delete();
					}
					Termb.IdCardTxtInfo info = new Termb.IdCardTxtInfo();
					// Clearing last on a failed read means the same card, removed and placed
					// again, is reported anew.
					int no = lib.Authenticate();
					if (no < 0) {
						log.debug("Authenticate idcard unsuccessfull, result code is:" + no);
						last = null;
						continue;
					}
					no = lib.Read_Content(1);
					if (no != 1) {
						last = null;
						// -8 counts as success only for re-init: no event fires and last is
						// cleared, but the port is left open as it is.
						if (no == -8) {
							success = true;
						}
						continue;
					}
					no = lib.GetIdCardTxtInfo(info);
					String idno = getStr(info.idno);
					// A blank card number is a failed read even when GetIdCardTxtInfo returned;
					// its result code is only logged.
					if (isNull(idno)) {
						log.error("Read idcard content info unsuccessfull, result code is:" + no);
						last = null;
						continue;
					}
					// From here on the port counts as healthy, so a missing photo, a repeat or a
					// conversion error does not trigger reinitDevice.
					success = true;
					JSONObject obj = new JSONObject();
					obj.put("name", getStr(info.name));
					obj.put("sex", getStr(info.Sex));
					obj.put("address", getStr(info.address));
					obj.put("appAddress1", getStr(info.AppAddress1));
					obj.put("nation", getStr(info.nation));
					obj.put("borndate", getStr(info.borndate));
					obj.put("department", getStr(info.department));
					obj.put("endDate", getStr(info.EndDate));
					obj.put("startDate", getStr(info.StartDate));
					obj.put("idno", getStr(info.idno));
					obj.put("reserve", getStr(info.Reserve));
					// Only the first four characters of borndate are compared with the current
					// year, so month and day are ignored.
					obj.put("age", getAge(obj.getString("borndate")));
					try {
						Thread.sleep(30);
					} catch (Exception e1) {
					}
					// Same two places as the deletion above, checked after the short wait.
					bmp = new File(getJdkBinDir(), "ZP.bmp");
					if (!bmp.exists()) {
						bmp = new File("zp.bmp");
						if (!bmp.exists()) {
							log.error("Read idcard photo unsuccessfull!");
							last = null;
							continue;
						}
					}
					// Same card still on the reader: nothing fires, and last keeps the number
					// until a read fails.
					if (idno.equals(last)) {
						log.info("Replication read same idcard:" + idno);
						continue;
					}
					// The JPEG is named by card number, which is the name uploadPhoto looks up; an
					// earlier file for the same card is replaced.
					File pfile = new File(getIdCardPhotoSavePath(), idno + ".jpeg");
					BufferedImage input = ImageIO.read(bmp);
					ImageIO.write(input, "jpeg", pfile);
					obj.put("photo", pfile.getAbsolutePath());
					obj.put("url", "http://localhost:" + SocketIoConfig.getPort() + "/idcard/" + pfile.getName());
					// last is set only after the JPEG is written, so a failed conversion lets the
					// same card be retried on the next pass.
					last = idno;
					log.debug("Read idcard:" + obj.toJSONString());
					fireEvent("lndx_idcard_read", obj.toJSONString());
				} catch (Exception e) {
					log.debug("Read idcard error cause:" + e.getMessage(), e);
				} finally {
					if (!success)
						reinitDevice();
					try {
						// continue still runs this finally, so every pass, failed or not, ends
						// with this pause; an interrupt ends the loop.
						Thread.sleep(500);
					} catch (Exception e) {
						break;
					}
				}
			}
		} finally {
			// Clears thread only if this reader still owns it, so a reader that exits late cannot
			// wipe out a newer one started by open().
			synchronized (this) {
				if (thread == Thread.currentThread())
					thread = null;
			}
		}
	}

	/**
	 * Clearing thread stops the loop at its next pass check without interrupting it; a pass
	 * already under way may finish, and its reinitDevice then returns early because it no longer
	 * owns thread.
	 */
	public synchronized void close() {
		thread = null;
		try {
			lib.CloseComm();
		} catch (Exception e) {
			log.info("关闭设备失败!", e);
		}
	}

	/**
	 * Card number of the last event fired, used to suppress repeats while a card stays on the
	 * reader; only the reader thread writes it.
	 */
	private String last;

	/**
	 * Decodes a fixed-size byte field as GB18030 and trims padding; a null array throws inside the
	 * constructor and yields null.
	 */
	private static String getStr(byte[] bts) {
		try {
			return new String(bts, "gb18030").trim();
		} catch (Exception e) {
			return null;
		}
	}

	private static File photodir = null;

	private File getIdCardPhotoSavePath() {
		if (photodir != null)
			return photodir;
		// Cached statically under web/idcard of the classpath root, and created on first use.
		// getResource paths are URL-encoded, so %20 is turned back into a space.
		photodir = new File(this.getClass().getResource("/").getFile().replace("%20", " "), "web/idcard");
		if (!photodir.exists())
			photodir.mkdirs();
		return photodir;
	}

	private static File jdkdir = null;

	/**
	 * Resolved once against Config.getCurrentPath() and cached; the directory is not created.
	 */
	private static File getJdkBinDir() {
		if (jdkdir != null)
			return jdkdir;
		jdkdir = new File(Config.getCurrentPath(), "jdk/bin");
		return jdkdir;
	}

	// 获取当前的年份
	private static SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
	protected Log log = LogFactory.getLog(getClass());

	/**
	 * Returns 0 for null or empty input; otherwise the first four characters must parse as an int,
	 * or the exception ends the pass in run()'s catch.
	 */
	private int getAge(String borndate) {
		if (borndate == null || borndate.equals(""))
			return 0;
		String oldyear = borndate.substring(0, 4);
		String now = sdf.format(new Date(System.currentTimeMillis()));
		log.debug("oldyear:" + oldyear + ",now:" + now);
		return Integer.parseInt(now) - Integer.parseInt(oldyear);
	}

	/**
	 * Canonical paths resolve .. segments and links first; the separator appended to the base
	 * keeps a sibling such as web/idcard2 from matching web/idcard by prefix.
	 */
	private static boolean isInsideDir(File dir, File file) throws IOException {
		String base = dir.getCanonicalPath();
		if (!base.endsWith(File.separator))
			base = base + File.separator;
		return file.getCanonicalPath().startsWith(base);
	}

	public static void main(String[] args) {
		String path = IdCardModel.class.getResource("/web").getFile();
		System.out.println(path);
	}

	/**
	 * paramstr splits at the first colon into company code and card number, e.g. "C1:123" gives
	 * code C1 and the file 123.jpeg; no colon, or one at index 0, is rejected. Returns the trimmed
	 * server body or a string starting with error:.
	 */
	public String uploadPhoto(String paramstr) {
		if (paramstr != null && paramstr.indexOf(':') > 0) {
			String code = paramstr.substring(0, paramstr.indexOf(':')).trim();
			String idno = paramstr.substring(paramstr.indexOf(':') + 1).trim();
			try {
				File tagfile = new File(getIdCardPhotoSavePath(), idno + ".jpeg");
				if (!isInsideDir(getIdCardPhotoSavePath(), tagfile)) {
					return "error:请求参数不合法！";
				}
				if (!tagfile.exists()) {
					return "error:身份证编号为" + idno + "的照片本地不存在，请重新刷卡!";
				}
				// fileId is IDCARD followed by the card number.
				RequestParams params = RequestParams.get().add("photo", tagfile).add("compCode", code)
						.add("fileId", "IDCARD" + idno);
				String result = getPort().postFile("lndx/lndxuploadphoto.do", params).getBody();
				// A reply containing <html>, in any letter case, counts as a server error page,
				// not a result.
				if (result != null && result.toLowerCase().indexOf("<html>") >= 0) {
					return "error:服务器错误!";
				}
				return result == null ? "error:上传后服务器返回空!" : result.trim();
			} catch (Exception e) {
				e.printStackTrace();
				log.error("保存" + idno + "照片失败！", e);
				String msg = e.getMessage();
				// Messages already starting with error: are passed on as they are, so the reply
				// never carries the prefix twice.
				if (msg != null && msg.startsWith("error:"))
					return msg;
				return "error:上传照片失败，原因：" + msg;
			}
		} else {
			return "error:请求参数不合法！";
		}
	}
}
