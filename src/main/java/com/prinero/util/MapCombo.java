/*
 * Shows a map's keys in a combo box, in the map's key iteration order, and returns the value
 * mapped to the selected key.
 */
package com.prinero.util;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComboBox;

public class MapCombo extends JComboBox {
	private static final long serialVersionUID = 1L;
	private Map<String, Object> datamap = new HashMap<String, Object>();

	public MapCombo(Map<String, Object> map) {
		datamap = map;
		for (String key : datamap.keySet()) {
			addItem(key);
		}
	}

	/**
	 * Returns null when nothing is selected. Otherwise it looks up the selected key in the map.
	 */
	public Object getSelValue() {
		Object keyobj = this.getSelectedItem();
		if (keyobj == null) {
			return null;
		}
		return datamap.get(this.getSelectedItem());
	}
}
