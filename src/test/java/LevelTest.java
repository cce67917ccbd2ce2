/*
 * Gives two chapter 1 heroes 95 experience and lets each gain more with one attack. It checks
 * rank, leftover experience, skill, hp, skill points and the level-up message.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// At 100 experience a hero gains a rank, keeps the hp and skill points it was missing, and at
// rank 4 learns the next skill tier.
public class LevelTest
{
	@Test
	public void levelUpAndSkillTier()
	{
		Phone.newGame(0);
		Unit nezha = Phone.kind(2);
		nezha.exp = 95;
		Phone.moveUnit(3, 9, 3, 9);
		Phone.strike(0, 3, 8);
		assertEquals(2, nezha.rank);
		assertEquals(6, nezha.exp);
		assertEquals(16, nezha.skill);
		assertEquals(nezha.computeMaxHp(), nezha.hp);
		assertEquals("哪吒成为2级", Phone.get("messageText"));

		Unit yang = Phone.kind(3);
		yang.rank = 3;
		yang.exp = 95;
		// The missing amounts are taken before the strike, so the checks below hold whatever the
		// new maximums turn out to be.
		int missingHp = yang.computeMaxHp() - yang.hp;
		int missingSkillPoints = yang.computeMaxSkillPoints() - yang.skillPoints;
		Phone.moveUnit(5, 9, 5, 9);
		Phone.strike(0, 5, 8);
		assertEquals(4, yang.rank);
		assertEquals(8, yang.skill);
		assertEquals(yang.computeMaxHp() - missingHp, yang.hp);
		assertEquals(yang.computeMaxSkillPoints() - missingSkillPoints, yang.skillPoints);
		assertEquals(MIDMain.getHeroName(3) + "成为4级\n学会全力斩", Phone.get("messageText"));
	}
}
