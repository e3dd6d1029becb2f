/*
 * Modal form that lets the user re-enter the update server address, account and password after an
 * update check failed, and choose to stop being reminded. Values start from
 * updateconfig.properties in the application directory, and saving writes all four keys back to
 * the same file. showForEdit blocks until the dialog closes and returns 1 for save, 2 for cancel,
 * or 0 if the window controls closed it.
 */
package com.prinero.update;

import com.prinero.update.utils.UiUtils;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class UpdateConfigDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private JTextField hostField;
	private JTextField codeField;
	private JTextField pwdField;
	private JCheckBox flagField;
	private Properties props = new Properties();
	private File appdir;
	/**
	 * Outcome read by showForEdit: 0 until a button sets 1 (saved) or 2 (cancelled).
	 */
	private int result = 0;

	public UpdateConfigDialog() {
		this.setModal(true);
		// The directory comes from the com.normal.apppath system property, falling back to the
		// working directory when that property is unset.
		String curpath = System.getProperty("com.normal.apppath");
		if (curpath != null) {
			appdir = new File(curpath);
		} else {
			appdir = new File(".");
		}
		File pfile = new File(appdir, "updateconfig.properties");
		// A missing or unreadable file just leaves the fields empty; any existing keys not edited
		// here are kept and written back on save.
		if (pfile.exists()) {
			try {
				FileInputStream fis = new FileInputStream(pfile);
				props.load(fis);
				fis.close();
			} catch (Exception e1) {
			}
		}
		setTitle("由于检查更新失败，请重新配置更新参数");
		Font font = new Font("宋体", Font.PLAIN, 14);

		JPanel main = new JPanel();
		BoxLayout mainlayout = new BoxLayout(main, BoxLayout.Y_AXIS);
		main.setLayout(mainlayout);

		JPanel pa = new JPanel(new BorderLayout());
		JLabel lb = new JLabel("服务器地址：");
		lb.setPreferredSize(new Dimension(100, 30));
		lb.setFont(font);
		pa.add(lb, BorderLayout.WEST);
		hostField = new JTextField();
		hostField.setPreferredSize(new Dimension(400, 30));
		hostField.setText(props.getProperty("updateurl"));
		hostField.setFont(font);
		pa.add(hostField, BorderLayout.CENTER);
		main.add(pa);

		pa = new JPanel(new BorderLayout());
		lb = new JLabel("更新帐号：");
		lb.setFont(font);
		lb.setPreferredSize(new Dimension(100, 30));
		pa.add(lb, BorderLayout.WEST);
		codeField = new JTextField();
		codeField.setPreferredSize(new Dimension(300, 30));
		codeField.setText(props.getProperty("compcode"));
		codeField.setFont
		(font);
		pa.add(codeField, BorderLayout.CENTER);
		main.add(pa);

		pa = new JPanel(new BorderLayout());
		lb = new JLabel("更新密码：");
		lb.setFont(font);
		lb.setPreferredSize(new Dimension(100, 30));
		pa.add(lb, BorderLayout.WEST);
		pwdField = new JTextField();
		pwdField.setPreferredSize(new Dimension(300, 30));
		pwdField.setText(props.getProperty("updatepwd"));
		pwdField.setFont(font);
		pa.add(pwdField, BorderLayout.CENTER);
		main.add(pa);

		pa = new JPanel(new BorderLayout());
		lb = new JLabel("不再提醒：");
		lb.setFont(font);
		lb.setPreferredSize(new Dimension(100, 30));
		pa.add(lb, BorderLayout.WEST);
		flagField = new JCheckBox();
		flagField.setPreferredSize(new Dimension(300, 30));
		flagField.setText("选择后无法连接到更新服务器时不再提醒。");
		flagField.setFont(font);
		pa.add(flagField, BorderLayout.CENTER);
		main.add(pa);
		
		pa = new JPanel(new FlowLayout(FlowLayout.RIGHT, 5, 5));
		JButton ba = new JButton("保存并继续更新");
		ba.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				props.put("updatepwd", pwdField.getText().trim());
				props.put("compcode", codeField.getText().trim());
				props.put("updateurl", hostField.getText().trim());
				// tipflag stores the inverse of the checkbox, so ticking do-not-remind saves false
				// and leaving it clear saves true.
				props.put("tipflag",""+(!flagField.isSelected()));
				// A save failure is reported to the user but still counts as result 1, so the
				// caller continues the update.
				try {
					File pfile = new File(appdir, "updateconfig.properties");
					FileOutputStream fos = new FileOutputStream(pfile);
					props.store(fos, "");
					fos.close();
				} catch (Exception e2) {
					UiUtils.showError("保存配置文件updateconfig.properties失败，原因：" + e2.getMessage(), null);
				}
				dispose();
				result = 1;
			}
		});
		pa.add(ba);
		JButton bb = new JButton("取消更新继续启动程序");
		bb.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				// Cancelling writes nothing to the file.
				dispose();
				result = 2;
			}
		});
		pa.add(bb);
		
		pa.add(ba);pa.add(bb);
		main.add(pa);

		this.setContentPane(main);
		main.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.BLACK, 1),
				new EmptyBorder(5, 10, 5, 5)));
		// Closing with the window controls disposes the dialog without touching result, which
		// stays 0.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		pack();
	}

	/**
	 * Replaces the constructor's title with the failure reason, then blocks because the dialog is
	 * modal; result holds whichever button closed it.
	 */
	public int showForEdit(String title) {
		setTitle("检查更新失败，原因：" + title);
		setLocationRelativeTo(null);
		setVisible(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		return result;
	}
}
