/*
 * Plays chapter 8 to a win, with winCount set to 7. The win rule's unit is left at 1 hp and
 * struck, and the run is pressed through to the title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Winning the eighth battle scrolls the ending and returns to the title.
public class EndingTest
{
	@Test
	public void eighthVictoryPlaysEnding()
	{
		Phone.newGame(7);
		assertEquals("决战闻太师", Phone.get("titleText"));
		Phone.kind(51).hp = 1; // win rule: 闻仲 falls
		Phone.moveUnit(4, 8, 4, 8);
		Phone.command(0);
		Phone.cursor(5, 7);
		Phone.press(Phone.SELECT);
		// This is an array so that the lambda, which may only capture effectively final locals,
		// can record what it saw.
		boolean[] ending = { false };
		Phone.skipUntil(() ->
		{
			ending[0] |= GameScreen.mode == 16 && Phone.i("returnMode") == 2;
			return GameScreen.mode == 3;
		});
		assertTrue(ending[0]);
		assertEquals(8, Phone.i("winCount"));
	}
}
