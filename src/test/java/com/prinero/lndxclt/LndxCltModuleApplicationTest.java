/*
 * Checks that, after lndx_readcard_open is invoked, both kinds of card read are forwarded as
 * lndx_readcard_back carrying ReadData's JSON. It also checks that nothing is forwarded in
 * keyboard mode or after lndx_readcard_close.
 */
package com.prinero.lndxclt;

import static org.junit.Assert.assertEquals;

import com.prinero.TestSupport;
import com.prinero.card1443.Card1443Application;
import com.prinero.idcard.IDCardApplication;
import com.prinero.run.Application;
import com.prinero.run.TrayApplication2;

import java.awt.PopupMenu;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LndxCltModuleApplicationTest {
	@Test
	public void forwardsReadsToPagesUntilClosedOrTyped() throws Exception {
		TestSupport.settings();
		// A fresh popup menu for the modules to add their items to.
		TrayApplication2.popMenu = new PopupMenu();
		new Card1443Application().onInit();
		new IDCardApplication().onInit();
		LndxCltModuleApplication lndx = new LndxCltModuleApplication();
		lndx.onInit();
		Application app = Application.get();
		List<String> back = new ArrayList<String>();
		app.registerEvent("lndx_readcard_back", (event, str) -> back.add(str));

		app.invoke("lndx_readcard_open", null);
		app.fireEvent("lndx_card1443_read", "A1B2");
		app.fireEvent("lndx_idcard_read", "{\"idno\":\"110\"}");
		assertEquals(List.of("{\"data\":\"A1B2\",\"type\":\"card1443\"}",
				"{\"data\":{\"idno\":\"110\"},\"type\":\"idcard\"}"), back);

		lndx.openOrCloseBoard(); // keyboard mode: typed instead of forwarded
		app.fireEvent("lndx_card1443_read", "C3");
		lndx.openOrCloseBoard();
		app.invoke("lndx_readcard_close", null);
		app.fireEvent("lndx_card1443_read", "D4");
		// C3 is typed and D4 arrives after closing, so neither adds to the two forwarded reads.
		assertEquals(2, back.size());
	}
}
