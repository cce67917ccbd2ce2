/*
 * Sets the win and lose rules by hand on the first battle and calls GameScreen's private checks by
 * reflection. The tests read the codes those checks return: a positive value for a win, a negative
 * one for a loss, and 0 while the battle goes on.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Method;

import org.junit.Test;

// The battle conditions: each win type 0-4 and lose type 0-2, on the first battle's units.
public class BattleRulesTest
{
	/**
	 * Runs a private static no-argument GameScreen method; a null result counts as 0, and any
	 * reflection failure is rethrown unchecked.
	 */
	private static int call(String name)
	{
		try
		{
			Method m = GameScreen.class.getDeclaredMethod(name);
			m.setAccessible(true);
			Object result = m.invoke(null);
			return result == null ? 0 : ((Integer)result).intValue();
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	// rules are given with unit kinds, as the battle files hold them
	private static void rules(int[][] win, int[][] lose)
	{
		Phone.set("winConditions", win);
		Phone.set("loseConditions", lose);
		// Run after every change so the kinds in the new rules are turned into unit references
		// before checking.
		call("remapUnitRefs");
	}

	/**
	 * Sets hit points to 0 for every unit on one side.
	 */
	private static void fall(int side)
	{
		for (int n = 0; n < Phone.units().size(); n++)
			if (((Unit)Phone.units().elementAt(n)).side == side)
				((Unit)Phone.units().elementAt(n)).hp = 0;
	}

	@Test
	public void winAndLoseTypes()
	{
		Phone.newGame(0);
		Unit jiang = Phone.kind(1), nezha = Phone.kind(2), gao = Phone.kind(52);

		// 1: a named unit falls; 0: all enemies fall. Win rules are read from the last.
		rules(new int[][] { { 0, 0 }, { 1, 52 } }, new int[][] { { 1, 1 }, { 0, 0 } });
		assertEquals(0, call("checkBattleEnd"));
		gao.hp = 0;
		// Win type 1 met gives 2; once all enemies fall it is still 2, because only the last rule
		// is read.
		assertEquals(2, call("checkBattleEnd"));
		fall(1);
		assertEquals(2, call("checkBattleEnd"));
		rules(new int[][] { { 0, 0 } }, new int[][] { { 0, 0 } });
		// With win type 0 as the only rule, all enemies down gives 1.
		assertEquals(1, call("checkBattleEnd"));

		// 3: a named own unit on a village; 4: on a bridge
		rules(new int[][] { { 3, 2 }, { 4, 1 } }, new int[][] { { 0, 0 } });
		assertEquals(0, call("findTerrainWin"));
		nezha.col = 7;
		nezha.row = 1;
		// Kind 2 at (7, 1) meets the village rule, and moving it one column over no longer does.
		assertEquals(3, call("findTerrainWin"));
		nezha.col = 8;
		assertEquals(0, call("findTerrainWin"));
		jiang.col = 2;
		jiang.row = 11;
		// Kind 1 at (2, 11) meets the bridge rule and returns 4.
		assertEquals(4, call("findTerrainWin"));

		// 2: hold days (a win) or more than days (a loss); the loss is checked first
		rules(new int[][] { { 2, 3 } }, new int[][] { { 0, 0 }, { 2, 5 } });
		Phone.set("turnNumber", 2);
		assertEquals(0, call("checkTurnLimits"));
		Phone.set("turnNumber", 3);
		assertEquals(1, call("checkTurnLimits"));
		Phone.set("turnNumber", 5);
		// On day 3 the hold rule wins with 1; on day 5 the loss rule returns -2 instead.
		assertEquals(-2, call("checkTurnLimits"));

		// lose 1: a named own unit falls; lose 0: all own units fall. A loss outranks a win.
		rules(new int[][] { { 0, 0 } }, new int[][] { { 0, 0 }, { 1, 1 } });
		jiang.hp = 0;
		assertEquals(-2, call("checkBattleEnd"));
		fall(0);
		// With the named unit down, the result is -2; once every own unit is down, it is -1.
		assertEquals(-1, call("checkBattleEnd"));
	}
}
