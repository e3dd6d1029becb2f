/*
 * Adds a Preferences menu item, declared with module priority 199. Each time the item is chosen,
 * it builds and shows a new parameter dialog centred on the screen.
 */
package com.prinero.config;

import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * The Class ConfigModuleApplication. <BR>
 * <B>功能:</B> 设置参数模块
 */
@Module(priority = 199)
public class ConfigModuleApplication extends ModuleApplication {

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.prinero.util.ModuleApplication#onInit()
	 */
	@Override
	public void onInit() {
		addMenuItem("Preferences", new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				ParamConfigDialog f = new ParamConfigDialog();
				// Passing null centres the window on the screen.
				f.setLocationRelativeTo(null);
				f.setVisible(true);
			}

		});

	}

}
