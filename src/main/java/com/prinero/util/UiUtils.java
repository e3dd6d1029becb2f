/*
 * Shows modal error or information dialogs titled "系统消息" over the given parent component. A null
 * message shows nothing.
 */
package com.prinero.util;

import java.awt.Component;

import javax.swing.JOptionPane;

public class UiUtils {
	/**
	 * 弹出错误消息
	 */
	public static void showError(Object obj, Component cmp) {
		if (obj == null) {
			return;
		}
		// For a Throwable, the dialog shows only getMessage(), not the exception type.
		if (obj instanceof Throwable) {
			JOptionPane.showMessageDialog(cmp, ((Throwable) obj).getMessage(), "系统消息", JOptionPane.ERROR_MESSAGE);
		} else {
			JOptionPane.showMessageDialog(cmp, obj.toString(), "系统消息", JOptionPane.ERROR_MESSAGE);
		}
	}

	public static void showInfo(final String msg, final Component cmp) {
		if (msg == null) {
			return;
		}
		JOptionPane.showMessageDialog(cmp, msg, "系统消息", JOptionPane.INFORMATION_MESSAGE);
	}
}
