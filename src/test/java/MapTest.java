/*
 * Starts chapter 1 and checks the cursor's first cell and the map shift. It moves the cursor to
 * opposite corners to see the shift follow and clamp. It then opens the mode 12 info panel on two
 * cells, closing it once with SELECT and once with BACK.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// The cursor moves, the map scrolls at its edges, and the info panel opens and closes.
public class MapTest
{
	@Test
	public void cursorScrollsMapAndInfoPanelOpens()
	{
		Phone.newGame(0);
		assertEquals(1, Phone.i("cursorCol"));
		assertEquals(9, Phone.i("cursorRow"));
		assertEquals(0, Phone.i("mapShiftX"));
		assertEquals(150 - 14 * 15, Phone.i("mapShiftY"));

		Phone.cursor(15, 13);
		assertEquals(176 - 16 * 24, Phone.i("mapShiftX"));
		Phone.cursor(0, 0);
		assertEquals(0, Phone.i("mapShiftX"));
		assertEquals(0, Phone.i("mapShiftY"));

		Phone.cursor(1, 9);
		Phone.press(Phone.INFO);
		Phone.waitUntil(() -> GameScreen.mode == 12);
		Phone.sleep(500);
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> Phone.battle(0));
		Phone.cursor(2, 8);
		Phone.press(Phone.INFO);
		Phone.waitUntil(() -> GameScreen.mode == 12);
		Phone.sleep(500);
		Phone.press(Phone.BACK);
		Phone.waitUntil(() -> Phone.battle(0));
	}
}
