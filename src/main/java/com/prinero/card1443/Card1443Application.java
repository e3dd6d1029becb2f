/*
 * Wires the card-reader model into this module's commands: on init it fetches the model from the
 * factory, then registers one command that opens the reader and one that closes it.
 */
package com.prinero.card1443;

import com.prinero.run.CmdHandler;
import com.prinero.util.ModelFactory;
import com.prinero.util.Module;
import com.prinero.util.ModuleApplication;

/**
 * The Class Card1443Application.
 */
@Module
public class Card1443Application extends ModuleApplication{

	/* (non-Javadoc)
	 * @see com.prinero.util.ModuleApplication#onInit()
	 */
	@Override
	public void onInit() {
		model = ModelFactory.getModel(Card1443Model.class);
		
		// Both handlers ignore their parameter string and return null.
		addHandler("lndx_card1443_open", new CmdHandler() {
			
			public String execute(String paramstr) {
				model.open();
				return null;
			}
		});
		
		addHandler("lndx_card1443_close", new CmdHandler() {
			
			public String execute(String paramstr) {
				model.close();
				return null;
			}
		});
		
	}
	
	private Card1443Model model;

}
