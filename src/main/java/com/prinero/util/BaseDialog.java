/*
 * A Swing dialog that disposes itself when closed and can centre itself on the screen before it is
 * shown.
 */
package com.prinero.util;

import javax.swing.JDialog;
import javax.swing.WindowConstants;

public class BaseDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	public BaseDialog() {
		super();
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
	}

	/**
	 * 当前窗口居中显示
	 */
	public void showCenter() {
		this.setLocationRelativeTo(null);
		this.setVisible(true);
	}

}
