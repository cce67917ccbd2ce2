/*
 * Drives the battle menu entry by entry, checking which dialog each entry opens and how the long
 * help text scrolls.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The battle menu's next unit, conditions, the two help texts (scrolling) and leaving the
// battle for the title.
public class BattleMenuTest
{
	/**
	 * Opens a menu entry and waits for dialog mode 18 before comparing the title, since the text
	 * is set only once that mode is reached.
	 */
	private static void dialog(int entry, String title)
	{
		Phone.battleMenu(entry);
		Phone.waitUntil(() -> GameScreen.mode == 18);
		assertEquals(title, Phone.get("messageText"));
	}

	/**
	 * SELECT leads to mode 25, and only then does BACK return to the battle.
	 */
	private static void close()
	{
		Phone.key(Phone.SELECT);
		Phone.waitUntil(() -> GameScreen.mode == 25);
		Phone.press(Phone.BACK);
		Phone.waitUntil(() -> Phone.battle(0));
	}

	@Test
	public void battleMenuEntries()
	{
		Phone.newGame(0);
		Phone.battleMenu(0);
		Phone.waitUntil(() -> Phone.battle(0));
		// Entry 0 moves the cursor to the next unit, which is at (3, 9) on the first battle.
		assertEquals(3, Phone.i("cursorCol"));
		assertEquals(9, Phone.i("cursorRow"));

		dialog(2, "西岐城外");
		close();

		dialog(5, "客服说明");
		Phone.key(Phone.DOWN);
		Phone.key(Phone.DOWN);
		// Each DOWN raises listScroll by one and UP lowers it.
		assertEquals(2, Phone.i("listScroll"));
		Phone.key(Phone.UP);
		assertEquals(1, Phone.i("listScroll"));
		close();

		dialog(6, "武将技说明");
		close();

		Phone.battleMenu(7);
		Phone.waitUntil(() -> GameScreen.mode == 3);
		assertTrue(!((Boolean)Phone.get("inBattle")).booleanValue());
	}
}
