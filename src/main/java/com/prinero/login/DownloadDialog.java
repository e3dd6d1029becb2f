/*
 * Lets the user pick a target directory for a URL, then downloads it in the background. The
 * constructor builds the dialog. Its confirm button passes the URL and the chosen directory to
 * createDownloadTask. That method fetches the resource on a new thread, takes a file name from the
 * response or the URL, and writes the file into the directory. It can then ask the system file
 * browser to highlight the file through openAndSelectFile.
 */
package com.prinero.login;

import com.prinero.util.Config;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class DownloadDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Holds the target directory path; its text at the moment the confirm button is pressed
	 * becomes the download directory.
	 */
	JTextField field = null;
	private String urlstr = null;

	/**
	 * Returns false for a null or missing file or when launching the command throws; true only
	 * means the command was started.
	 */
	public static boolean openAndSelectFile(File file) {
		if (file == null || (!file.exists())) {
			return false;
		}
		String cmd = "cmd /c explorer/select,\"" + (file.getAbsolutePath()) + "\"";
		try {
			Runtime.getRuntime().exec(cmd);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Example: "a b.txt" encodes to "a+b.txt" and then "a%20b.txt". When the encoded form exceeds
	 * 150 characters, the name's GB2312 bytes are reread as ISO8859-1 instead, with only spaces
	 * escaped. On an exception the trace is printed and the value built so far is returned.
	 */
	public static String encodeFileName(String fileName) {
		String returnFileName = "";
		try {
			returnFileName = URLEncoder.encode(fileName, "UTF-8");
			returnFileName = returnFileName.replace("+", "%20");
			if (returnFileName.length() > 150) {
				returnFileName = new String(fileName.getBytes("GB2312"), "ISO8859-1");
				returnFileName = returnFileName.replace(" ", "%20");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnFileName;
	}

	public static String decodeFileName(String fileName) {
		String returnFileName = "";
		try {
			returnFileName = URLDecoder.decode(fileName, "UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnFileName;
	}

	/**
	 * Returns at once; errors are rethrown as RuntimeException on the new thread, so the caller
	 * never sees them.
	 */
	public void createDownloadTask(final String urlstr, final File dir, final boolean needopen) {
		new Thread(new Runnable() {
			public void run() {
				URL url = null;
				try {
					url = new URL(urlstr);
					URLConnection conn = url.openConnection();
					InputStream inStream = conn.getInputStream();
					String status = conn.getHeaderField(0);
					// getHeaderField(0) is the HTTP status line, e.g. "HTTP/1.1 200 OK"; any
					// status without "200" becomes the exception message.
					if (status != null && status.indexOf("200") >= 0) {
						String cd = conn.getHeaderField("Content-Disposition");
						String fname = urlstr.replace("\\", "/");
						if (fname.indexOf("?") >= 0) {
							fname = fname.substring(0, fname.lastIndexOf("?"));
						}
						fname = fname.substring(fname.lastIndexOf("/") + 1);
						// A Content-Disposition filename overrides it: filename="r%20a.xls"; is
						// cut at ';', unquoted and decoded to "r a.xls", and only its last path
						// segment is kept.
						if (cd != null && cd.indexOf("filename=") >= 0) {
							fname = cd.substring(cd.indexOf("filename=") + "filename=".length());
							fname = fname.split(";")[0].trim().replace("\"", "");
							fname = decodeFileName(fname);
							fname = fname.replace("\\", "/");
							fname = fname.substring(fname.lastIndexOf("/") + 1);
						}

						// Comparing canonical paths rejects any name that would resolve outside
						// dir or into a subdirectory of it.
						File tf = new File(dir, fname);
						String dirPath = dir.getCanonicalPath();
						String tfParent = tf.getCanonicalFile().getParent();
						if (tfParent == null || !tfParent.equals(dirPath)) {
							throw new RuntimeException("Invalid file name: " + fname);
						}
						FileOutputStream fs = new FileOutputStream(tf);

						byte[] buffer = new byte[1204];
						int byteread = 0;

						while ((byteread = inStream.read(buffer)) > 0) {
							fs.write(buffer, 0, byteread);
						}

						fs.flush();
						fs.close();
						if (needopen) {
							openAndSelectFile(tf);
						}
					} else {
						throw new RuntimeException(status);
					}

				} catch (Exception e) {
					throw new RuntimeException("Download " + urlstr + " error, cause:" + e.getMessage(), e);
				}
			}
		}).start();
	}

	public DownloadDialog(JFrame mf, String url) {
		super(mf);
		this.urlstr = url;
		this.setTitle("请选择保存位置，取消下载请直接关闭");
		JPanel mainPanel = new JPanel(new BorderLayout());

		JPanel panel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		field = new JTextField();
		field.setPreferredSize(new Dimension(300, 25));
		// A saved tempdir property takes precedence; otherwise a temp folder under the current
		// path is created and used.
		String tempdir = Config.getProperty("tempdir");
		if (tempdir == null) {
			File dir = new File(Config.getCurrentPath(), "temp");
			if (!dir.exists()) {
				dir.mkdirs();
			}
			tempdir = dir.getAbsolutePath().replace("%20", " ");
		}

		field.setText(tempdir);
		final File tempdirfile = new File(tempdir);
		panel.add(field);
		JButton btn = new JButton("选择目录");
		panel.add(btn);
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser jf = new JFileChooser();
				jf.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
				jf.setCurrentDirectory(tempdirfile);
				int ret = jf.showOpenDialog(DownloadDialog.this);
				if (ret == JFileChooser.APPROVE_OPTION) {
					String path = jf.getSelectedFile().getAbsolutePath().replace("%20", " ");
					field.setText(path);
					// Only a directory that differs from the initial one is saved as the new
					// default.
					if (!jf.getSelectedFile().equals(tempdirfile)) {
						Config.saveProp("tempdir", path);
					}
				}
			}

		});
		btn = new JButton("确定");
		btn.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The dialog closes immediately while the download continues on its own thread.
				createDownloadTask(urlstr, new File(field.getText()), true);
				DownloadDialog.this.dispose();
			}
		});
		panel.add(btn);
		mainPanel.add(panel, BorderLayout.CENTER);

		panel = new JPanel(new FlowLayout());
		panel.add(new JLabel("注：点\"确定\"下载后，系统将在后台下载，完成后会自动定位下载的文件。"));
		mainPanel.add(panel, BorderLayout.SOUTH);
		this.setContentPane(mainPanel);
		this.pack();
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		this.setAlwaysOnTop(true);
		Double x = mf.getLocation().getX();
		Double y = mf.getLocation().getY();
		// The offsets use the field's 300x25 preferred size and integer division: an 800x600 frame
		// at (100,50) places the dialog at (350,337).
		x += (mf.getWidth() - 300) / 2;
		y += (mf.getHeight() - 25) / 2;
		this.setLocation(x.intValue(), y.intValue());
	}
}
