/*
 * Shows a window for editing configuration properties. The left pane is a tree built from every
 * XML file in the classpath config directory, with editable items grouped under their group names.
 * The right pane shows an editor for the selected item. Each leaf wraps an XML item element whose
 * key, type, name and restart flag drive the editor. A change is written straight to the property
 * store when a check box changes or a text area loses focus, and a shared flag tells the close
 * handler to warn that a restart is needed.
 */
package com.prinero.config;

import com.prinero.util.BaseJFrame;
import com.prinero.util.Config;
import com.prinero.util.UiUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTree;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;

/**
 * The Class ParamConfigDialog.<BR><B>功能:</B>参数设置窗口
 */
public class ParamConfigDialog extends BaseJFrame {
	
	/**
	 * The Class ItemVo.<BR><B>功能:</B>树节点vo
	 */
	private class ItemVo{
		
		/*
		 * (non-Javadoc)
		 * @see java.lang.Object#toString()
		 */
		public String toString(){
			// The tree renders each leaf with toString, so the item's name attribute is the text
			// the user sees.
			return em.getAttributeValue("name");
		}
		

		
		/**
		 * Instantiates a new item vo.
		 *
		 * @param em the em
		 */
		public ItemVo(Element em){
			this.em = em;
		}
		
		/** The em. */
		private Element em;

		/**
		 * Gets the key.
		 *
		 * @return the key
		 */
		public String getKey(){
			return em.getAttributeValue("key");
		}
		
		/**
		 * Gets the type.
		 *
		 * @return the type
		 */
		public String getType(){
			return em.getAttributeValue("type");
		}
		
		public String getDefault(){
			return em.getAttributeValue("default");
		}
		
		/**
		 * Gets the display.
		 *
		 * @return the display
		 */
		public String getDisplay(){
			// Reads the current value from the property store, not from the element. Boolean items
			// show 是 for "true" and 否 for "false". Any other value passes through unchanged, null
			// included.
			String val = Config.getProperty(getKey());
			if("boolean".equals(getType())){
				if("true".equals(val)){
					val = "是";
				}else if("false".equals(val)){
					val = "否";
				}
			}
			return val;
		}
		
		/**
		 * Sets the display.
		 *
		 * @param val the new display
		 */
		public void setDisplay(String val){
			// Reverses getDisplay for boolean items and stores the result only in the element's
			// value attribute, writing an empty string for null. Nothing reaches the property
			// store here.
			if("boolean".equals(getType())){
				if("是".equals(val)){
					val = "true";
				}else if("否".equals(val)){
					val = "false";
				}
			}
			em.setAttribute("value", val==null?"":val);
		}
		
		/**
		 * Gets the value.
		 *
		 * @return the value
		 */
		public String getValue(){
			return em.getAttributeValue("value");
		}
		
		/**
		 * Need restart.
		 *
		 * @return true, if successful
		 */
		public boolean needRestart(){
			return "true".equals(em.getAttributeValue("needrestart"));
		}
		
		/**
		 * Gets the name.
		 *
		 * @return the name
		 */
		public String getName(){
			return em.getAttributeValue("name");
		}
		
	}

	/**
	 * Instantiates a new param config dialog.
	 */
	public ParamConfigDialog() {
		super("配置系统参数");
		initContent();
		setPreferredSize(new Dimension(1000, 500));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		pack();
	}
	
	/** The plainfont. */
	private Font plainfont = new Font("宋体", Font.PLAIN, 14); //$NON-NLS-1$
	
	/** The tree. */
	private JTree tree;
	
	/** The main. */
	private JPanel main;
	
	/**
	 * Set by the editors' listeners when a saved item needs a restart, and never cleared, so one
	 * such change is enough for the close handler to warn.
	 */
	private boolean needrestart = false;

	/**
	 * Inits the content.
	 */
	private void initContent() {

		addWindowListener(new WindowAdapter() {

			@Override
			public void windowClosing(WindowEvent e) {
				if(needrestart){
					UiUtils.showInfo("注意：配置参数修改后需要重启才能生效!", null);
				}
			}
			
		});
		
		JPanel panel = new JPanel(new BorderLayout());
		DefaultMutableTreeNode root = getRoot();
		tree = new JTree(root);
		tree.setFont(plainfont);
		JScrollPane scrollPane = new JScrollPane();
		scrollPane.setViewportView(tree);

		DefaultTreeSelectionModel sm = new DefaultTreeSelectionModel();
		sm.setSelectionMode(DefaultTreeSelectionModel.SINGLE_TREE_SELECTION);
		tree.setSelectionModel(sm);
		tree.addTreeSelectionListener(new TreeSelectionListener() {

			public void valueChanged(TreeSelectionEvent e) {
				Object obj = e.getPath().getLastPathComponent();
				// Each selection resets the title. Only leaves that hold an ItemVo open an editor,
				// so selecting a group or the root leaves the previous editor in place.
				ParamConfigDialog.this.setTitle("配置系统参数"); //$NON-NLS-1$
				if(obj instanceof DefaultMutableTreeNode){
					DefaultMutableTreeNode node = (DefaultMutableTreeNode)obj;
					Object uobj = node.getUserObject();
					if(uobj instanceof ItemVo){
						editItem((ItemVo)uobj);
					}
				}
			}
		});

		// getRowCount grows as rows expand, so this loop also expands the group rows revealed by
		// expanding the root.
		for (int i = 0; i < tree.getRowCount(); i++) {
			tree.expandRow(i);
		}
		scrollPane.setPreferredSize(new Dimension(500, 0));
		panel.add(scrollPane, BorderLayout.WEST);
		main = new JPanel();
		main.setLayout(new BorderLayout());
		panel.add(main, BorderLayout.CENTER);
		setContentPane(panel);
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
	}
	
	/**
	 * Edits the item.
	 *
	 * @param vo the vo
	 */
	private void editItem(final ItemVo vo){
		main.removeAll();
		if(vo==null){
			return;
		}
		JComponent cp = null;
		final String val = Config.getProperty(vo.getKey());
		if("boolean".equals(vo.getType())){
			JCheckBox ck = new JCheckBox(vo.getName());
			if("true".equals(val)){
				ck.setSelected(true);
			}
			// A check box's change listener also fires for rollover and press, so the new value is
			// compared with the stored one and saved only when it differs.
			ck.addChangeListener(new ChangeListener() {
				
				public void stateChanged(ChangeEvent e) {
					JCheckBox box = (JCheckBox) e.getSource();
					String old = Config.getProperty(vo.getKey());
					String val = box.isSelected()+"";
					if(!val.equals(old)){
						Config.saveProp(vo.getKey(), val);
						if(vo.needRestart()){
							needrestart = true;
						}
					}
				}
			});
			cp = ck;
		}else{
			final JTextArea txt = new JTextArea(val);
			// The text is trimmed, then saved only when focus leaves the area and the value
			// differs from the stored one.
			txt.addFocusListener(new FocusListener() {
				
				public void focusLost(FocusEvent e) {
					String old = Config.getProperty(vo.getKey());
					String val = txt.getText().trim();
					if(!val.equals(old)){
						Config.saveProp(vo.getKey(), val);
						if(vo.needRestart()){
							needrestart = true;
						}
					}
				}
				
				public void focusGained(FocusEvent e) {
				}
			});
			cp = txt;
		}
		main.add(cp, BorderLayout.CENTER);
		main.doLayout();
	}

	/**
	 * Gets the root.
	 *
	 * @return the root
	 */
	private DefaultMutableTreeNode getRoot() {
		try {
			// getResource returns null when no config resource exists, so this chained call
			// throws. The catch below then reports the error and returns an empty root.
			String path = Config.class.getResource("/config"). //$NON-NLS-1$
					getFile().replace("%20", " "); //$NON-NLS-1$ //$NON-NLS-2$
			DefaultMutableTreeNode root = new DefaultMutableTreeNode("所有配置参数");
			if (path == null) {
				return root;
			}
			File dir = new File(path);
			Map<String, DefaultMutableTreeNode> gmap = new HashMap<String, DefaultMutableTreeNode>();
			// listFiles returns null when the path is not a readable directory, which also ends in
			// the catch.
			for (File f : dir.listFiles()) {
				if (f.getName() == null || !f.getName().endsWith(".xml")) { //$NON-NLS-1$
					continue;
				}
				// Uses a non-validating builder with external general and parameter entities
				// switched off, so parsing does not pull in outside content.
				SAXBuilder sa = new SAXBuilder(false);
				// 不解析外部实体
				sa.setFeature("http://xml.org/sax/features/external-general-entities", false); //$NON-NLS-1$
				sa.setFeature("http://xml.org/sax/features/external-parameter-entities", false); //$NON-NLS-1$
				Document doc = sa.build(f);
				List<Element> groups = doc.getRootElement().getChildren(
						"group"); //$NON-NLS-1$
				for (Element gem : groups) {
					String key = gem.getAttributeValue("name"); //$NON-NLS-1$
					// Groups are merged by name across files, so items from several XML files that
					// use the same group name land under one node, in the order the files are
					// listed.
					DefaultMutableTreeNode gnode = gmap.get(key);
					if (gnode == null) {
						gnode = new DefaultMutableTreeNode(key, true);
						gmap.put(key, gnode);
						root.add(gnode);
					}
					for(Object obj:gem.getChildren("item")){
						Element em = (Element)obj;
						// Only an explicit editable="false" hides an item. Items without the
						// attribute are shown.
						if("false".equals(em.getAttributeValue("editable"))){
							continue;
						}
						gnode.add(new DefaultMutableTreeNode(new ItemVo(em)));
					}
				}
			}

			return root;
		} catch (Exception e) {
			// Any file or parse error shows a message and returns an empty, unlabelled root, which
			// discards the groups already read.
			UiUtils.showInfo("解析XML配置文件失败，原因：" + e.getMessage(), null);
			return new DefaultMutableTreeNode();
		}
	}

	/**
	 * The main method.
	 *
	 * @param args the arguments
	 */
	public static void main(String[] args) {
		new ParamConfigDialog().showCenter();
	}

}
