/*
 * Registers three commands, each forwarding to one IdCardModel fetched at init, so every command
 * acts on the same reader thread and port; open and close return null, and photo upload returns
 * the model's reply string.
 */
package com.prinero.idcard;

import com.prinero.run.CmdHandler;
import com.prinero.util.ModelFactory;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

@Module
public class IDCardApplication extends ModuleApplication {

	private IdCardModel model;

	@Override
	public void onInit() {
		model = ModelFactory.getModel(IdCardModel.class.getName());
		addHandler("lndx_idcard_open", new CmdHandler() {
			@Override
			public String execute(String paramstr) {
				model.open();
				return null;
			}
		});

		addHandler("lndx_idcard_close", new CmdHandler() {
			@Override
			public String execute(String paramstr) {
				model.close();
				return null;
			}
		});
		addHandler("lndx_idcard_uploadphoto", new CmdHandler() {
			@Override
			public String execute(String paramstr) {
				// The parameter string goes through unchanged; the model splits it at the first
				// colon into a code and a card number.
				return model.uploadPhoto(paramstr);
			}
		});
	}
}
