/*
 * Saves on day 1 through battle menu entry 3, moves a unit and ends the day. It then loads slot 1
 * through entry 4 and compares every unit's record bytes, plus day, chapter and weather. A last
 * load picks the empty slot 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// A save to slot 1 loads back units, positions, day and chapter, even from a later day, whose
// speeches then play again; an empty slot shows the error dialog and returns to the list.
public class SaveLoadTest
{
	/**
	 * Each unit's toBytes record, in units order, so a load that reorders or drops units fails the
	 * comparison.
	 */
	private static byte[][] records()
	{
		Vector units = Phone.units();
		byte[][] r = new byte[units.size()][];
		for (int n = 0; n < r.length; n++)
			r[n] = ((Unit)units.elementAt(n)).toBytes();
		return r;
	}

	@Test
	public void saveLoadAndEmptySlot()
	{
		Phone.newGame(0);
		byte[][] saved = records();
		Phone.battleMenu(3);
		Phone.waitUntil(() -> GameScreen.mode == 30);
		// List entry 0 writes the slot whose label is shown at saveSlotLabels index 1.
		Phone.pick(0);
		Phone.waitUntil(() -> Phone.battle(0));
		assertEquals("1.西岐城外1日", ((String[])Phone.get("saveSlotLabels"))[1]);

		Phone.moveUnit(1, 9, 2, 10);
		Phone.command(1);
		Phone.waitUntil(() -> Phone.battle(0));
		Phone.endDay();

		Phone.battleMenu(4);
		Phone.waitUntil(() -> GameScreen.mode == 31);
		Phone.pick(1);
		Phone.skipUntil(() -> Phone.battle(0));
		assertEquals(saved.length, Phone.units().size());
		// assertArrayEquals compares each record's bytes, so every field the record holds must
		// come back as saved.
		assertArrayEquals(saved, records());
		assertEquals(1, Phone.at(1, 9).kind);
		assertEquals(null, Phone.at(2, 10));
		assertEquals(1, Phone.i("turnNumber"));
		assertEquals(0, Phone.i("winCount"));
		assertEquals(1, Phone.i("weather"));
		assertEquals(2, Phone.i("speechIndex")); // day 1's speeches are still to come
		Phone.endDay();
		assertEquals(4, Phone.i("speechIndex")); // and they play again at the start of day 2

		Phone.battleMenu(4);
		Phone.waitUntil(() -> GameScreen.mode == 31);
		Phone.pick(2);
		Phone.waitUntil(() -> GameScreen.mode == 18);
		assertTrue(((Vector)Phone.get("menuLines")).elementAt(0).toString().startsWith("记录不存在"));
		// No key is pressed here, so the error dialog must return to the load list by itself.
		Phone.waitUntil(() -> GameScreen.mode == 31);
	}
}
