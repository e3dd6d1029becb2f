/*
 * Drives the settings dialog without displaying it. It finds the tree and the text area by walking
 * the component hierarchy, selects the 公司编码 item, edits the text and delivers focus loss. It then
 * checks that the value was trimmed, stored in Config and written to default.xml.
 */
package com.prinero.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.prinero.util.Config;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;

import org.junit.Test;

public class ParamConfigDialogTest {
	/**
	 * Depth-first search that returns the first component of the given type, or null if there is
	 * none.
	 */
	private static <T> T find(Container c, Class<T> type) {
		for (Component child : c.getComponents()) {
			if (type.isInstance(child)) {
				return type.cast(child);
			}
			if (child instanceof Container) {
				T found = find((Container) child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@Test
	public void editsAnItemAndSavesIt() throws Exception {
		TestSupport.settings("compcode=OLD");
		ParamConfigDialog dialog = new ParamConfigDialog();
		JTree tree = find(dialog.getContentPane(), JTree.class);
		DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
		// With only compcode set, the tree has three groups and eight leaf items.
		assertEquals(3, root.getChildCount());
		assertEquals(8, root.getLeafCount());
		for (int i = 0; i < tree.getRowCount(); i++) {
			if (tree.getPathForRow(i).getLastPathComponent().toString().equals("公司编码")) {
				tree.setSelectionRow(i);
			}
		}
		JTextArea text = find(dialog.getContentPane(), JTextArea.class);
		assertEquals("OLD", text.getText());
		text.setText(" NEW ");
		// The dialog is never shown, so focus loss is delivered by calling its listeners directly;
		// this is what makes the dialog save.
		for (FocusListener l : text.getFocusListeners()) {
			l.focusLost(new FocusEvent(text, FocusEvent.FOCUS_LOST));
		}
		assertEquals("NEW", Config.getProperty("compcode"));
		String xml = Files.readString(new File(Config.getCurrentPath(), "default.xml").toPath());
		assertTrue(xml, xml.contains("key=\"compcode\" value=\"NEW\""));
		dialog.dispose();
	}
}
