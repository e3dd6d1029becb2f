/*
 * Lays out components on a GridBagLayout panel, optionally framed by a titled border in a bold
 * 14-point font. add2 alternates between two kinds of cell by counting its own calls: odd calls
 * leave a 5-pixel gap on the right, and even calls close the row and take the spare width. add3
 * only stretches the component horizontally and places it at the given cell. Both methods set
 * constraints on the shared layout before adding the component.
 */
package com.prinero.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.TitledBorder;

public class GridBagPanel extends JPanel {
	private static final long serialVersionUID = 1L;
	private GridBagLayout gl;
	private Font font = new Font("宋体", Font.BOLD, 14);

	public GridBagPanel(String title) {
		gl = new GridBagLayout();
		if (title != null) {
			TitledBorder border = BorderFactory.createTitledBorder(title);
			border.setTitleFont(font);
			setBorder(border);
		}
		setLayout(gl);
	}

	/**
	 * 初始的行数标记
	 */
	int num = 0;

	/**
	 * Every add2 call gets a fixed preferred size of 100x25, and num is raised before the parity
	 * check. So the first call (num=1) is odd and the second (num=2) ends the row, whatever grid
	 * positions are passed.
	 */
	public Component add2(Component comp, Integer gridx, Integer gridy) {
		num++;
		if (comp instanceof JLabel) {
			((JLabel) comp).setAlignmentX(RIGHT_ALIGNMENT);
		}
		comp.setFont(font);
		comp.setPreferredSize(new Dimension(100, 25));

		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;// 水平布满
		// A null gridx or gridy keeps the GridBagConstraints default of RELATIVE, which places the
		// component after the previous one.
		if (gridx != null) {
			c.gridx = gridx;
		}
		if (gridy != null) {
			c.gridy = gridy;
		}
		// For example, a third call gives num=3, which is odd: the component keeps the default
		// gridwidth and weight 0 and has a right inset of 5.
		if (num % 2 == 0) {
			c.gridwidth = GridBagConstraints.REMAINDER;
			c.weightx = 1;
			c.insets = new Insets(0, 0, 5, 0); // 边框间距
		} else {
			c.insets = new Insets(0, 0, 5, 5); // 边框间距
		}
		gl.setConstraints(comp, c);
		return super.add(comp);
	}

	/**
	 * Adds no size, inset or weight and never changes num, so add3 calls do not shift add2's
	 * alternation.
	 */
	public Component add3(Component comp, Integer gridx, Integer gridy) {
		comp.setFont(font);
		GridBagConstraints c = new GridBagConstraints();
		c.fill = GridBagConstraints.HORIZONTAL;// 水平布满
		if (gridx != null) {
			c.gridx = gridx;
		}
		if (gridy != null) {
			c.gridy = gridy;
		}
		gl.setConstraints(comp, c);
		return super.add(comp);
	}
}
