/*
 * An abstract titled frame; showCenter centres it on the screen, shows it, and only then sets it
 * to dispose on close.
 */
package com.prinero.util;

import javax.swing.JFrame;

public abstract class BaseJFrame extends JFrame {
	private static final long serialVersionUID = 1L;

	public BaseJFrame(String title) {
		super(title);
	}

	/**
	 * 当前窗口居中显示
	 */
	public void showCenter() {
		this.setLocationRelativeTo(null);
		this.setVisible(true);
		this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
}
