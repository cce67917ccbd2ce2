/*
 * Selects the kind 1 unit at (1, 9) and checks the move grid it produces. It then moves the unit
 * one cell diagonally, and undoes the move with BACK.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The movement range floods by the unit's movement and stops at enemies, rivers and objects;
// the unit moves, the popup opens, and back undoes the move.
public class MoveTest
{
	@Test
	public void rangeMoveAndUndo()
	{
		Phone.newGame(0);
		Unit jiang = Phone.kind(1); // movement 4, at (1, 9)
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> Phone.battle(1));

		// moveGrid is indexed [row][col]. Reached cells are positive, unreached cells are 0, and
		// blocked or occupied cells are negative.
		int[][] grid = (int[][])Phone.get("moveGrid");
		assertEquals(4, grid[9][1]);
		assertEquals(1, grid[10][4]); // four steps away
		assertEquals(0, grid[10][5]); // five
		assertTrue(grid[8][1] < 0); // the enemy's cell
		assertTrue(grid[8][2] > 0); // beside two enemies: reached, not spread from
		assertEquals(0, grid[7][2]);
		assertTrue(grid[9][3] < 0); // a friend: passed, not stopped on
		assertEquals(-100, grid[11][1]); // river
		assertEquals(-100, grid[10][0]); // woods
		assertTrue(grid[11][2] > 0); // bridge

		Phone.cursor(2, 10);
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> Phone.battle(2));
		// Phone.at reads unitGrid, so this checks that the grid followed the unit; BACK must clear
		// (2, 10) and fill (1, 9) again.
		assertSame(jiang, Phone.at(2, 10));
		assertEquals(null, Phone.at(1, 9));

		Phone.press(Phone.BACK);
		Phone.waitUntil(() -> Phone.battle(1));
		assertSame(jiang, Phone.at(1, 9));
		assertEquals(null, Phone.at(2, 10));
		assertEquals(1, jiang.col);
		assertEquals(9, jiang.row);
	}
}
