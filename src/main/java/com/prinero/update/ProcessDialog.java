/*
 * Borderless, always-on-top progress bar shown during an update, with a message label to the right
 * of a fixed title and a cancel button. Callers fill the message through getMsg and may hide the
 * button through getBtn.
 */
package com.prinero.update;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class ProcessDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	private JLabel msg;
	private JButton btn;

	public ProcessDialog() {
		JPanel main = new JPanel(new BorderLayout());
		JLabel title = new JLabel("正在更新，请不要关闭：");
		title.setFont(new Font("宋体", Font.BOLD, 14));
		main.add(title, BorderLayout.WEST);
		msg = new JLabel();
		msg.setFont(new Font("宋体", Font.PLAIN, 14));
		msg.setPreferredSize(new Dimension(600, 30));
		main.add(msg, BorderLayout.CENTER);

		btn = new JButton("取消");
		// Cancelling kills the two client executables, ignoring any failure, and then ends the
		// whole JVM, which aborts the update part-way.
		btn.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					String execmds[] = { "PrineroRun2.exe", "PrineroClient.exe" };
					for (String exe : execmds) {
						try {
							String command = "taskkill /f /im " + exe;
							Runtime.getRuntime().exec(command);
						} catch (Exception e1) {
						}
					}
				} catch (Exception e1) {		}
				System.exit(0);
			}
		});
		
		main.add(btn, BorderLayout.EAST);

		this.setContentPane(main);
		main.setBorder(BorderFactory.createCompoundBorder(new LineBorder(Color.BLACK, 1),
				new EmptyBorder(5, 10, 5, 5)));
		// The window controls cannot close the dialog while it is being built; showCenter switches
		// this to dispose once the dialog is visible.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		setUndecorated(true);
		pack();
		setAlwaysOnTop(true);
	}

	public JLabel getMsg() {
		return msg;
	}

	public void showCenter() {
		setLocationRelativeTo(null);
		setVisible(true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	public JButton getBtn() {
		return btn;
	}

}
