/*
 * In chapter 1, leaves the kind 1 unit at 1 hp and ends the day; the loss banner then leads to the
 * title with winCount still 0. A second game fells every enemy but one at 1 hp and strikes it, for
 * the win banner and chapter 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

// A lose rule ends the battle at the title; a win rule leads into the next chapter.
public class ResultTest
{
	@Test
	public void defeatThenVictory()
	{
		Phone.newGame(0);
		Phone.kind(1).hp = 1; // lose rule: 姜尚 falls
		Phone.battleMenu(1);
		Set seen = Phone.banners(() -> GameScreen.mode == 3);
		assertTrue(seen.toString(), seen.contains("40:我军失败..."));
		assertEquals(0, Phone.i("winCount"));

		Phone.titleKey();
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> GameScreen.mode == 16);
		Phone.skipUntil(() -> Phone.battle(0));
		for (int n = 0; n < Phone.units().size(); n++)
			if (((Unit)Phone.units().elementAt(n)).side == 1)
				((Unit)Phone.units().elementAt(n)).hp = 0;
		Phone.at(1, 8).hp = 1; // win rule: every enemy falls
		Phone.moveUnit(1, 9, 1, 9);
		Phone.command(0);
		Phone.cursor(1, 8);
		Phone.press(Phone.SELECT);
		seen = Phone.banners(() -> Phone.battle(0));
		assertTrue(seen.toString(), seen.contains("40:我军胜利！"));
		assertEquals(1, Phone.i("winCount"));
		assertEquals("高友乾来犯", Phone.get("titleText"));
	}
}
