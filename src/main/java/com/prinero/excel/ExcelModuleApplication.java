/*
 * Registers two commands at module init: "printexcel" prints a workbook silently and
 * "previewexcel" prints with the window shown, both through JComHelper.printExcel and returning
 * null.
 */
package com.prinero.excel;

import com.prinero.run.CmdHandler;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

@Module
public class ExcelModuleApplication extends ModuleApplication{

	@Override
	public void onInit() {
		this.addHandler("printexcel", new CmdHandler() {
			
			@Override
			public String execute(String paramstr) {
				JComHelper.printExcel(paramstr,false);
				return null;
			}
		});
		this.addHandler("previewexcel", new CmdHandler() {
			
			@Override
			public String execute(String paramstr) {
				JComHelper.printExcel(paramstr,true);
				return null;
			}
		});
		
	}

}
