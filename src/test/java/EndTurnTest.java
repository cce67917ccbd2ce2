/*
 * Ends the first day and checks its effects: the autosave label, the enemy healer's recovery, the
 * damage dealt to own units, the statuses cleared for the new day, and the speech counter.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Ending the turn autosaves to slot A, the enemies act (attack, or the healer heals), and a
// new day starts with its scheduled speeches.
public class EndTurnTest
{
	@Test
	public void enemyPhaseAndNextDay()
	{
		Phone.newGame(0);
		Unit healer = Phone.at(7, 1);
		assertEquals(4, healer.frame);
		// The 40 points of damage give the healer someone to heal, itself.
		healer.hp -= 40;
		int healerHp = healer.hp;
		int ownHp = 0;
		for (int n = 0; n < Phone.units().size(); n++)
			if (((Unit)Phone.units().elementAt(n)).side == 0)
				ownHp += ((Unit)Phone.units().elementAt(n)).hp;

		Phone.endDay();

		assertEquals("A.西岐城外1日", ((String[])Phone.get("saveSlotLabels"))[0]);
		assertTrue(healer.hp > healerHp);
		int after = 0;
		for (int n = 0; n < Phone.units().size(); n++)
		{
			Unit u = (Unit)Phone.units().elementAt(n);
			if (u.side == 0)
				after += Math.max(u.hp, 0);
			// Every unit's status is back to 0 on the new day.
			assertEquals(0, u.status);
		}
		assertTrue(after < ownHp);
		assertEquals(4, Phone.i("speechIndex")); // the two day-1 speeches played
		assertEquals(0, Phone.i("enemyPhase"));
	}
}
