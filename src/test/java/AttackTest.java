/*
 * Plays the first battle through the Phone helper and checks three actions in turn: a plain
 * strike, a killing blow that shows the fallen hero's words, and a command that ends a unit's
 * action without fighting. Each step reads the unit's hit points, experience and status
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

// An attack deals attack minus defence and gives experience, a kill gives more and the fallen
// hero's last words, and 防守 ends the unit's action.
public class AttackTest
{
	@Test
	public void attackKillAndWait()
	{
		Phone.newGame(0);
		Unit jiang = Phone.kind(1);
		Unit foe = Phone.at(1, 8);
		int d = jiang.getAttack() - foe.getDefence();
		// Base damage from d: below -30 it is (d+60)/10+1, otherwise (d+30)/2+4. For example, d=10
		// gives 24 and d=-40 gives 3.
		int base = d < -30 ? (d + 60) / 10 + 1 : (d + 30) / 2 + 4;
		int hp = foe.hp;
		Phone.moveUnit(1, 9, 1, 9);
		Phone.strike(0, 1, 8);
		// The damage is accepted within 90% to 110% of base, using integer maths, so base 24
		// allows 21 to 26.
		assertTrue(hp - foe.hp >= base * 450 / 500 && hp - foe.hp <= base * 550 / 500);
		assertEquals(11, jiang.exp);
		assertEquals(1, jiang.status);

		Unit nezha = Phone.kind(2);
		Unit hero = Phone.at(3, 8); // kind 53
		// At 1 hit point any hit kills, so the hero's death words must play.
		hero.hp = 1;
		Phone.moveUnit(3, 9, 3, 9);
		Phone.command(0);
		Phone.cursor(3, 8);
		Phone.press(Phone.SELECT);
		Phone.waitUntil(() -> Phone.battle(47) && Phone.i("nextAfterScene") == 43);
		// the fonts decide how many lines the words take: all of them, joined
		Vector lines = (Vector)Phone.get("menuLines");
		StringBuffer words = new StringBuffer();
		for (int n = 0; n < lines.size(); n++)
			words.append(lines.elementAt(n));
		assertEquals(MIDMain.getHeroName(53) + ":" + MIDMain.getDialogue(53), words.toString());
		Phone.skipUntil(() -> Phone.battle(0));
		assertTrue(hero.hp <= 0);
		assertNull(Phone.at(3, 8));
		// The kill earns 24 experience against 11 for a plain hit.
		assertEquals(24, nezha.exp);

		Unit yang = Phone.kind(3);
		Phone.moveUnit(5, 9, 5, 9);
		Phone.command(1);
		Phone.waitUntil(() -> Phone.battle(0));
		// Status 1 marks the unit as done, as it did after the strike, but no experience is
		// gained.
		assertEquals(1, yang.status);
		assertEquals(0, yang.exp);
	}
}
