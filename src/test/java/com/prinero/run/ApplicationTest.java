/*
 * Tests the Application registry. Commands run through addHandler and invoke, and an unknown one
 * throws. An event goes to its own handlers in registration order until one returns false, unless
 * fireEvent is asked to reach all of them; global handlers run after them either way.
 */
package com.prinero.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ApplicationTest {
	private final Application app = Application.get();

	@Test
	public void invokesCommandsAndRefusesUnknownOnes() {
		app.addHandler("t_echo", str -> "echo:" + str);
		assertEquals("echo:x", app.invoke("t_echo", "x"));
		try {
			app.invoke("t_missing", "x");
			fail();
		} catch (RuntimeException e) {
			assertEquals("Not found cmd [t_missing]!", e.getMessage());
		}
	}

	@Test
	public void handlerReturningFalseStopsTheEventUnlessAllAreAsked() {
		List<String> seen = new ArrayList<String>();
		// add returns true, so the && false makes this handler always return false.
		EventHandler stop = (event, str) -> seen.add("stop:" + str) && false;
		app.registerEvent("t_event", stop);
		app.registerEvent("t_event", (event, str) -> seen.add("second:" + str));
		app.registerGlobalEvent((event, str) -> seen.add("global:" + event));
		app.fireEvent("t_event", "1");
		// the stop ends the event's own handlers; the global ones still see it
		assertEquals(List.of("stop:1", "global:t_event"), seen);
		seen.clear();
		app.fireEvent("t_event", "2", true);
		assertEquals(List.of("stop:2", "second:2", "global:t_event"), seen);
		// Once removed, the stopping handler no longer blocks the second one.
		app.removeEvent("t_event", stop);
		app.fireEvent("t_event", "3");
		assertEquals("global:t_event", seen.get(seen.size() - 1));
		assertEquals("second:3", seen.get(seen.size() - 2));
	}
}
