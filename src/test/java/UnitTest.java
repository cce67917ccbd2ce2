/*
 * Builds units straight from a four-byte template start (kind, side, col, row). It checks the
 * record round trip, the stats taken from the template rows, and the rank and frame formulas.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

// Unit's record, template init and formulas. GameScreen's font needs the emulator's device.
public class UnitTest
{
	@BeforeClass
	public static void device()
	{
		org.microemu.app.Headless.main(new String[0]);
	}

	/**
	 * As the asserts show, kinds above 100 come back as kind 100 with frame kind - 100: 105 gives
	 * frame 5, and 104 gives frame 4.
	 */
	private static Unit unit(int kind, int side, int col, int row)
	{
		Unit u = new Unit();
		u.initFromTemplateStart(new byte[] { (byte)kind, (byte)side, (byte)col, (byte)row });
		return u;
	}

	@Test
	public void recordRoundTripKeepsSideAndGenericMovement()
	{
		Unit u = unit(105, 1, 3, 4); // template row 4: movement 6, row 0 has 4
		u.rank = 3;
		u.exp = 157; // over 127: the record byte reads back unsigned
		u.status = 1;
		u.hp = 80;
		Unit back = new Unit();
		// Comparing the records byte for byte catches any field that toBytes writes but fromBytes
		// does not read back.
		back.fromBytes(u.toBytes(), 0);

		assertArrayEquals(u.toBytes(), back.toBytes());
		assertEquals(100, back.kind);
		assertEquals(5, back.frame);
		assertEquals(1, back.side);
		assertEquals(6, back.movement);
		assertEquals(3, back.col);
		assertEquals(4, back.row);
		assertEquals(80, back.hp);
		assertEquals(157, back.exp);
		assertEquals(u.getAttack(), back.getAttack());
		assertEquals(u.spriteColumn(0), back.spriteColumn(0));
	}

	@Test
	public void templatesForHeroEnemyHeroAndGenericUnits()
	{
		Unit hero = unit(2, 0, 1, 1); // row 2: 90, 77, 100, 20, 6
		assertEquals(100, hero.hp);
		assertEquals(20, hero.skillPoints);
		assertEquals(6, hero.movement);
		assertEquals(16, hero.skill);
		assertEquals(2, hero.spriteColumn(0));
		assertEquals(3, hero.spriteColumn(1));

		Unit enemy = unit(53, 1, 1, 1); // row 12: 99, 81, 125, 10, 6
		assertEquals(125, enemy.hp);
		assertEquals(10, enemy.skillPoints);
		assertEquals(0, enemy.skill);
		assertEquals(4, enemy.spriteColumn(0));

		Unit healer = unit(104, 1, 1, 1); // row 3: 95, 75, 105, 15, 5
		assertEquals(100, healer.kind);
		assertEquals(4, healer.frame);
		assertEquals(105, healer.hp);
		assertEquals(20, healer.skillPoints);
		assertEquals(5, healer.movement);
		assertEquals(16, healer.spriteColumn(0));
		assertEquals(0, unit(101, 0, 1, 1).skillPoints);
		assertEquals(18, unit(101, 0, 1, 1).spriteColumn(0));
	}

	@Test
	public void levelAndFormationFormulas()
	{
		Unit u = unit(1, 0, 0, 0); // row 1: 75, 82, 110, 25, 4
		u.rank = 4;
		// 110 + 130 * 3 / 13 = 110 + 30 = 140. The int division truncates, as in 99 * 3 / 13 = 297
		// / 13 = 22.
		assertEquals(110 + 130 * 3 / 13, u.computeMaxHp());
		assertEquals(28, u.computeMaxSkillPoints());
		assertEquals(79 + 99 * 3 / 13, u.getAttack());
		assertEquals(78 + 88 * 3 / 13, u.getDefence());
		// nextFrame steps frame 1 to 2, then 3, then back to 1, and each frame shifts attack and
		// defence differently.
		u.nextFrame();
		assertEquals(2, u.frame);
		assertEquals(75 + 95 * 3 / 13, u.getAttack());
		assertEquals(86 + 96 * 3 / 13, u.getDefence());
		u.nextFrame();
		assertEquals(71 + 91 * 3 / 13, u.getAttack());
		u.nextFrame();
		assertEquals(1, u.frame);

		Unit generic = unit(101, 0, 0, 0); // row 0: 72, 68; no frame offset
		generic.rank = 4;
		assertEquals(72 + 92 * 3 / 13, generic.getAttack());
		assertEquals(68 + 78 * 3 / 13, generic.getDefence());
	}
}
