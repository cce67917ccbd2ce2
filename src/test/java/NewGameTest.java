/*
 * Goes from the main menu through the new game's pages, intro and battle opening to chapter 1's
 * player phase. It presses keys itself and records what it passes, then checks the battle's
 * set-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

// A new game plays the intro, chapter 1's script and battle opening, then the player phase.
public class NewGameTest
{
	@Test
	public void newGameReachesPlayerPhase()
	{
		Phone.toMainMenu();
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> GameScreen.mode == 16);
		Phone.press(Phone.BACK);

		// modes seen, and battle states seen as 100 + gameState
		Set seen = new HashSet();
		// A 90 s cap, so the assertion below fails rather than the test hanging.
		long end = System.currentTimeMillis() + 90000;
		while (!Phone.battle(0) && System.currentTimeMillis() < end)
		{
			int mode = GameScreen.mode;
			// Battle states are offset by 100 so they can't clash with mode numbers; 121 and 147
			// are gameState 21 and 47.
			seen.add(mode == 40 ? 100 + Phone.i("gameState") : mode);
			if (mode == 43 || (mode == 19 || mode == 16) && Phone.i("returnMode") == 42)
				seen.add("page " + Phone.i("currentOpcode"));
			if (mode == 18)
				seen.add("dialog " + Phone.get("messageText"));
			if (mode == 16 || mode == 18 || mode == 19 && Phone.i("timerTicks") < 25 || mode == 40 && Phone.i("timerTicks") < 35)
				Phone.press(mode == 16 ? Phone.BACK : Phone.INFO);
			Phone.sleep(40);
		}

		assertTrue(Phone.battle(0));
		for (Object step : new Object[] { "page 201", "page 202", "page 1", "page 2", "page 52", 10, "dialog 西岐城外", 121, 147 })
			assertTrue("saw " + step + " in " + seen, seen.contains(step));
		assertEquals("西岐城外", Phone.get("titleText"));
		assertEquals(16, Phone.i("mapCols"));
		assertEquals(1, Phone.i("turnNumber"));
		assertEquals(2, Phone.i("speechIndex"));
		assertEquals(1, Phone.kind(1).col);
		assertEquals(9, Phone.kind(1).row);
		assertTrue(Phone.at(1, 8).side == 1);
	}
}
