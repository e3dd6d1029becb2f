/*
 * A Swing button whose constructor sets its label and registers the given listener for clicks.
 */
package com.prinero.util;

import java.awt.event.ActionListener;

import javax.swing.JButton;

/**
 * 带事件绑定的按钮
 */
public class BaseButton extends JButton {
	private static final long serialVersionUID = 1L;
	public BaseButton(String text,ActionListener action){
		super(text);
		this.addActionListener(action);
	}
}
