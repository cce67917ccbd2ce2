/*
 * In chapter 1, each hero listed in casts stays where it stands and uses its own skill (command
 * skill + 1) on the enemy above it. The test checks that one skill point is spent and the foe is
 * hurt. Then kind 7 heals a friend that is 30 hp down.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// A skill of each family the first battle's heroes have, and a heal; each costs one skill
// point, and only the strong strike costs the attacker hp.
public class SkillTest
{
	@Test
	public void eachSkillFamilyHitsOrHeals()
	{
		Phone.newGame(0);
		// kind, its cell, the target cell: water, fire, strong strike, thunder, strike around,
		// ambush, ranged
		int[][] casts = { { 1, 1, 9, 1, 8 }, { 2, 3, 9, 3, 8 }, { 3, 5, 9, 5, 8 }, { 4, 7, 9, 7, 8 }, { 5, 9, 9, 9, 8 },
				{ 6, 11, 9, 11, 8 }, { 8, 14, 10, 14, 8 } };
		for (int n = 0; n < casts.length; n++)
		{
			int[] c = casts[n];
			Unit hero = Phone.kind(c[0]);
			Unit foe = Phone.at(c[3], c[4]);
			int points = hero.skillPoints, hp = hero.hp, foeHp = foe.hp;
			Phone.moveUnit(c[1], c[2], c[1], c[2]);
			if (c[0] == 6)
			{
				// an ambush needs a unit on the chosen cell: the empty one beside the enemy is refused
				Phone.command(hero.skill + 1);
				Phone.cursor(10, 8);
				Phone.press(Phone.SELECT);
				Phone.waitUntil(() -> Phone.i("pendingKey") == 0);
				assertTrue(Phone.battle(3));
				assertEquals(points, hero.skillPoints);
			}
			Phone.strike(hero.skill + 1, c[3], c[4]);
			assertEquals("kind " + c[0], points - 1, hero.skillPoints);
			assertTrue("kind " + c[0], foe.hp < foeHp);
			assertTrue("kind " + c[0], c[0] == 3 ? hero.hp < hp : hero.hp == hp);
		}

		Unit hurt = Phone.at(12, 9);
		// The friend is hurt first so the heal has room below the maximum.
		hurt.hp -= 30;
		int hp = hurt.hp;
		Unit healer = Phone.kind(7);
		Phone.moveUnit(13, 9, 13, 9);
		Phone.strike(healer.skill + 1, 12, 9);
		assertTrue(hurt.hp > hp && hurt.hp <= hurt.computeMaxHp());
		// The healer has not cast before in this test, so it starts at its maximum and one cast
		// leaves maximum - 1.
		assertEquals(healer.computeMaxSkillPoints() - 1, healer.skillPoints);
	}
}
