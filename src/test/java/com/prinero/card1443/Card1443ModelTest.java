/*
 * Checks that the IC-card model raises lndx_card1443_read once for each card put on the reader,
 * giving the number in upper case without leading zeros. The file named by DCRF32_CARD serves as
 * the card: its presence and its content are what the reader finds.
 */
package com.prinero.card1443;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.prinero.TestSupport;
import com.prinero.run.Application;
import com.prinero.util.ModelFactory;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

import org.junit.Test;

public class Card1443ModelTest {
	@Test
	public void firesOncePerCardPresented() throws Exception {
		TestSupport.settings();
		File card = new File(System.getenv("DCRF32_CARD"));
		card.delete();
		List<String> reads = Collections.synchronizedList(new ArrayList<String>());
		Application.get().registerEvent("lndx_card1443_read", (event, no) -> reads.add(no));
		Card1443Model model = ModelFactory.getModel(Card1443Model.class);
		model.open();
		try {
			Files.writeString(card.toPath(), "a1b2c3d4");
			assertTrue(TestSupport.waitFor(() -> reads.size() == 1, 3000));
			// Waits with the same card still present, then changes the number; "0BEEF" must arrive
			// as "BEEF".
			Thread.sleep(1200);
			Files.writeString(card.toPath(), "0BEEF");
			assertTrue(TestSupport.waitFor(() -> reads.size() == 2, 3000));
			// Removing the card and showing the same number again must count as a new card.
			card.delete();
			Thread.sleep(1200);
			Files.writeString(card.toPath(), "0BEEF");
			assertTrue(TestSupport.waitFor(() -> reads.size() == 3, 3000));
			Thread.sleep(1200);
			// The final pause shows that no fourth event follows.
			assertEquals(List.of("A1B2C3D4", "BEEF", "BEEF"), reads);
		} finally {
			model.close();
			card.delete();
		}
	}
}
