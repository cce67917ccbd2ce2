/*
 * Plays chapter 4 by walking the kind 2 hero toward (7, 1) each day, at most until day 6. It then
 * checks the win banner, winCount 4 and chapter 5's title.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Set;

import org.junit.Test;

// Chapter 4's battle is won by walking 哪吒 onto its village at (7,1), past the bridge; then
// chapter 5 begins.
public class VillageTest
{
	@Test
	public void walkToTheVillage()
	{
		Phone.newGame(3);
		Phone.endDay(); // the enemy comes out to the army, leaving the way to the bridge open
		Set seen = null;
		while (Phone.i("winCount") == 3 && Phone.i("turnNumber") < 6)
		{
			Unit hero = Phone.kind(2);
			Phone.cursor(hero.col, hero.row);
			Phone.press(Phone.SELECT);
			Phone.waitUntil(() -> Phone.battle(1));
			// to the reachable cell nearest the village
			int[][] grid = (int[][])Phone.get("moveGrid");
			int col = hero.col, row = hero.row;
			// Among the positive moveGrid cells, takes the one with the smallest Manhattan
			// distance to (7, 1). The strict less-than keeps the first one found on ties, and
			// keeps the hero's own cell when nothing is closer.
			for (int r = 0; r < grid.length; r++)
				for (int c = 0; c < grid[r].length; c++)
					if (grid[r][c] > 0 && Math.abs(c - 7) + Math.abs(r - 1) < Math.abs(col - 7) + Math.abs(row - 1))
					{
						col = c;
						row = r;
					}
			Phone.cursor(col, row);
			Phone.press(Phone.SELECT);
			Phone.waitUntil(() -> Phone.battle(2));
			Phone.command(1);
			seen = Phone.banners(() -> Phone.battle(0) || Phone.i("winCount") == 4);
			if (Phone.i("winCount") == 3)
				Phone.endDay();
		}
		assertEquals(4, Phone.i("winCount"));
		assertTrue(seen.toString(), seen.contains("40:我军胜利！"));
		Phone.skipUntil(() -> Phone.battle(0));
		assertEquals("渭水渡口", Phone.get("titleText"));
	}
}
