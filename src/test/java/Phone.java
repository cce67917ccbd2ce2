/*
 * Every test drives the game through these statics. start launches MIDMain in the headless host,
 * and press feeds key events straight to the canvas. get, set and i reach GameScreen's private
 * static fields by reflection, and waitUntil and skipUntil poll a condition, the latter pressing
 * through screens as it goes. The other helpers chain these: toMainMenu, then newGame choosing the
 * chapter, then moveUnit, command and strike walking battle states 1, 2 and 3 back to 0.
 */
import java.lang.reflect.Field;
import java.util.Vector;
import java.util.function.BooleanSupplier;

// Drives the real MIDlet in MicroEmulator's headless host: start, keys, waits and GameScreen's
// statics.
public class Phone
{
	/**
	 * Raw key codes given to keyPressed; MIDMain converts -5 to game action FIRE (8) and -1 to -4
	 * to the four directions.
	 */
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5, BACK = -6, INFO = -7;
	// a key with no command or direction: it only ends a wait for a key
	public static final int ANY = 48;

	public static void start(String... hostArgs)
	{
		// --appclassloader system loads MIDMain with the system class loader, so its GameScreen is
		// the same class these helpers read.
		String[] args = new String[hostArgs.length + 3];
		System.arraycopy(hostArgs, 0, args, 0, hostArgs.length);
		args[hostArgs.length] = "--appclassloader";
		args[hostArgs.length + 1] = "system";
		args[hostArgs.length + 2] = "MIDMain";
		org.microemu.app.Headless.main(args);
	}

	public static void press(int key)
	{
		MIDMain.game.keyPressed(key);
		MIDMain.game.keyReleased(key);
	}

	// presses a key and waits a frame or two for the loop to take it
	public static void key(int key)
	{
		press(key);
		sleep(300);
	}

	public static Object get(String name)
	{
		try
		{
			// getDeclaredField reaches GameScreen's private fields, and get(null) requires them to
			// be static. Failures are rethrown unchecked, so tests need no throws clause.
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			return f.get(null);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static void set(String name, Object value)
	{
		try
		{
			Field f = GameScreen.class.getDeclaredField(name);
			f.setAccessible(true);
			f.set(null, value);
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
	}

	public static int i(String name)
	{
		return ((Number)get(name)).intValue();
	}

	public static Vector units()
	{
		return (Vector)get("units");
	}

	// the first unit of that kind in the battle
	public static Unit kind(int kind)
	{
		// hp > 0 skips fallen units, so a kind whose units have all fallen fails the test.
		for (int n = 0; n < units().size(); n++)
			if (((Unit)units().elementAt(n)).kind == kind && ((Unit)units().elementAt(n)).hp > 0)
				return (Unit)units().elementAt(n);
		throw new AssertionError("no unit of kind " + kind);
	}

	public static Unit at(int col, int row)
	{
		int index = ((int[][])get("unitGrid"))[row][col];
		return index < 0 ? null : (Unit)units().elementAt(index);
	}

	// in that battle state, with the last key taken: a handler sets gameState before it has built
	// the state's data, and a key pressed before the frame ends (pendingKey = 0) is lost
	public static boolean battle(int gameState)
	{
		return GameScreen.mode == 40 && i("gameState") == gameState && i("pendingKey") == 0;
	}

	public static void waitUntil(BooleanSupplier cond)
	{
		skip(cond, false);
	}

	// presses through texts, banners, speeches and pauses until cond holds
	public static void skipUntil(BooleanSupplier cond)
	{
		skip(cond, true);
	}

	private static void skip(BooleanSupplier cond, boolean keys)
	{
		// After 60 s the wait fails, naming the mode and gameState it was stuck in.
		long end = System.currentTimeMillis() + 60000;
		while (!cond.getAsBoolean())
		{
			if (System.currentTimeMillis() > end)
				throw new AssertionError("timed out in mode " + GameScreen.mode + ", gameState " + i("gameState"));
			int mode = GameScreen.mode, state = i("gameState");
			// With keys on, BACK goes to mode 16 and INFO to modes 18, 19 and 12 and to battle
			// states 21 and 47. The 150 ms pause lets each key be taken before the next poll.
			if (keys && mode == 16)
				press(BACK);
			else if (keys && (mode == 18 || mode == 19 || mode == 12 || mode == 40 && (state == 21 || state == 47)))
				press(INFO);
			sleep(keys ? 150 : 20);
		}
	}

	// from the start to the player phase of the chapter's battle
	public static void newGame(int chapter)
	{
		toMainMenu();
		press(SELECT);
		waitUntil(() -> GameScreen.mode == 16);
		set("winCount", chapter);
		skipUntil(() -> battle(0));
	}

	public static void toMainMenu()
	{
		start();
		waitUntil(() -> GameScreen.mode == 3);
		titleKey();
	}

	public static void titleKey()
	{
		while (GameScreen.mode != 20)
			key(ANY);
	}

	// cursor to a cell, one step at a time
	public static void cursor(int col, int row)
	{
		while (i("cursorCol") != col || i("cursorRow") != row)
		{
			int c = i("cursorCol"), r = i("cursorRow");
			// Moves columns first, then rows. Waiting after each step keeps a press from being
			// lost while another is still pending.
			press(c < col ? RIGHT : c > col ? LEFT : r < row ? DOWN : UP);
			waitUntil(() -> i("cursorCol") != c || i("cursorRow") != r);
		}
	}

	// selects the unit at (col, row), moves it to (toCol, toRow) and waits for the command popup
	public static void moveUnit(int col, int row, int toCol, int toRow)
	{
		cursor(col, row);
		press(SELECT);
		waitUntil(() -> battle(1));
		cursor(toCol, toRow);
		press(SELECT);
		waitUntil(() -> battle(2));
	}

	// picks the popup entry with that command (0 attack, 1 wait, skill + 1)
	public static void command(int command)
	{
		// attackOptions lists the popup's commands in order, so a command's index there is where
		// attackCursor must stand.
		byte[] options = (byte[])get("attackOptions");
		int n = 0;
		while (options[n] != command)
			n++;
		while (i("attackCursor") != n)
			key(DOWN);
		press(SELECT);
		waitUntil(() -> i("gameState") != 2 && i("pendingKey") == 0);
	}

	// from the popup (or the target choice): a command on the target cell, then back to the
	// player phase
	public static void strike(int command, int col, int row)
	{
		// Each step runs only in its own state, so strike can also start from target choice. The
		// wait also ends on any screen other than the battle, mode 19 and mode 12.
		if (battle(2))
			command(command);
		if (battle(3))
		{
			cursor(col, row);
			press(SELECT);
		}
		skipUntil(() -> battle(0) || GameScreen.mode != 40 && GameScreen.mode != 19 && GameScreen.mode != 12);
	}

	// presses through until cond holds, keeping the banners shown on the way
	public static java.util.Set banners(BooleanSupplier cond)
	{
		java.util.Set seen = new java.util.HashSet();
		skipUntil(() ->
		{
			// Each banner is stored as mode:first line in a set, so a banner polled many times is
			// kept once.
			if (GameScreen.mode == 40 && i("gameState") == 21 || GameScreen.mode == 16)
				seen.add(GameScreen.mode + ":" + ((Vector)get("menuLines")).elementAt(0));
			return cond.getAsBoolean();
		});
		return seen;
	}

	// ends the day from the battle menu and presses through to the next day's player phase
	public static void endDay()
	{
		int day = i("turnNumber");
		battleMenu(1);
		// turnNumber must rise too, since battle(0) already holds before the day ends.
		skipUntil(() -> i("turnNumber") > day && battle(0));
	}

	// opens the battle menu and picks an entry
	public static void battleMenu(int entry)
	{
		press(BACK);
		waitUntil(() -> GameScreen.mode == 25);
		pick(entry);
	}

	// moves the cursor of the current menu and confirms
	public static void pick(int entry)
	{
		while (i("menuCursor") != entry)
			key(DOWN);
		press(SELECT);
		sleep(300);
	}

	public static void sleep(long ms)
	{
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException(e);
		}
	}
}
