/*
 * Calls MIDMain's static helpers directly: little-endian short and int readers and writers,
 * UTF-16LE strings that end at a zero char, line breaking by font width, key conversion, and the
 * name and skill tables at their edges.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

// MIDMain's byte readers and writers, text, keys and name tables.
public class MIDMainTest
{
	@BeforeClass
	public static void device()
	{
		// No MIDlet is named, so only the device starts; Font.getDefaultFont below needs it.
		org.microemu.app.Headless.main(new String[0]);
	}

	@Test
	public void littleEndianReadersAndWriters()
	{
		assertEquals(0x1234, MIDMain.readShort(new byte[] { 0x34, 0x12 }, 0));
		assertEquals(-1, MIDMain.readShort(new byte[] { -1, -1 }, 0));
		// From offset 1, the bytes 2, 1, -1, -128 are taken low first as 0x02, 0x01, 0xFF, 0x80,
		// and the top byte's sign bit makes the int negative.
		assertEquals(0x80FF0102, MIDMain.readInt(new byte[] { 9, 2, 1, -1, -128 }, 1));

		byte[] buf = new byte[6];
		MIDMain.writeShort(buf, 0, (short)-300);
		MIDMain.writeInt(buf, 2, -123456789);
		assertEquals(-300, MIDMain.readShort(buf, 0));
		assertEquals(-123456789, MIDMain.readInt(buf, 2));
	}

	@Test
	public void utf16StringsRoundTripAndStopAtZero()
	{
		byte[] text = MIDMain.toUtf16Bytes("A军旗");
		assertArrayEquals(new byte[] { 0x41, 0, (byte)0x9B, 0x51, (byte)0xD7, 0x65 }, text);
		// With end text.length - 1 all three chars come back. In padded, the zero char after 'A'
		// ends the string before 'B' is read.
		assertEquals("A军旗", MIDMain.readString(text, 0, text.length - 1));

		byte[] padded = { 0x41, 0, 0, 0, 0x42, 0 };
		assertEquals("A", MIDMain.readString(padded, 0, 5));
	}

	@Test
	public void lineBreaks()
	{
		Font font = Font.getDefaultFont();
		int w = font.charWidth('a');

		// A result of 0 means the whole text fits. A newline gives the index just past it: 3 in
		// "ab\ncd", and 1 when the newline comes first.
		assertEquals(0, MIDMain.findLineBreak("abc", font, 10 * w, false));
		assertEquals(3, MIDMain.findLineBreak("ab\ncd", font, 10 * w, false));
		assertEquals(1, MIDMain.findLineBreak("\nab", font, 10 * w, false));
		// overflow at the fifth char: without break points the line ends before it
		assertEquals(4, MIDMain.findLineBreak("abcdefg", font, 4 * w, false));
		// with breakOnNonAlnum it backs up to the last space
		assertEquals(2, MIDMain.findLineBreak("a bcdefg", font, 4 * w, true));
	}

	@Test
	public void keyMapping()
	{
		// -5 becomes 20 and, like 53, maps to game action 8, which is Canvas's FIRE. -1 to -4 map
		// to Canvas's UP 1, DOWN 6, LEFT 2 and RIGHT 5. -6 and -7 map to no action.
		int[] device = { -5, -6, -7, -1, -2, -3, -4, 53 };
		int[] converted = { 20, 21, 22, 1, 6, 2, 5, 53 };
		int[] action = { 8, 0, 0, 1, 6, 2, 5, 8 };
		for (int i = 0; i < device.length; i++)
		{
			assertEquals(converted[i], MIDMain.minisoyoKeyConvert(device[i]));
			assertEquals(action[i], MIDMain.minisoyoGameAction(converted[i]));
		}
		for (int a = 0; a <= 12; a++)
		{
			int code = MIDMain.minisoyoKeyCode(a);
			assertEquals(code == 0 ? 0 : a, MIDMain.minisoyoGameAction(code));
		}
	}

	@Test
	public void nameTablesEdges()
	{
		// An index out of range gives an empty string: hero 0 and 101, dialogue 10, terrain 36.
		// Hero 100 is still in range.
		assertEquals("", MIDMain.getHeroName(0));
		assertEquals("纣王", MIDMain.getHeroName(60));
		assertEquals("士兵", MIDMain.getHeroName(100));
		assertEquals("", MIDMain.getHeroName(101));
		assertEquals("", MIDMain.getDialogue(10));
		assertEquals("进攻", MIDMain.getCommandName(0));
		assertEquals("防守", MIDMain.getCommandName(1));
		assertEquals("四面埋伏", MIDMain.getCommandName(2));
		assertEquals("大补给", MIDMain.getSkillName(25));
		assertEquals("无", MIDMain.getSkillName(0));
		assertEquals("军旗", MIDMain.getTerrainName(35));
		assertEquals("", MIDMain.getTerrainName(36));
		assertEquals(7, MIDMain.getHeroSkill(9));
		assertEquals(0, MIDMain.getHeroSkill(51));
		assertEquals(4, MIDMain.getSkillArea(13));
		assertEquals(0, MIDMain.getSkillArea(7));
		assertEquals(8, MIDMain.getSkillArea(25));
		assertEquals(40, MIDMain.getSkillReach(12));
		assertEquals(0, MIDMain.getSkillReach(0));
		assertEquals(-4, MIDMain.getAttackOffset(3));
		assertEquals(0, MIDMain.getDefenceOffset(3));
	}
}
