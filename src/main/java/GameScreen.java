/*
 * Runs a grid-based battle game on a fixed 176x208 canvas, with all state held in static fields.
 * The constructor leaves the canvas paused; showNotify starts a single loop thread whose run
 * method calls updateState once per frame, asks paint to draw, waits for it and then sleeps out
 * frameDelay. updateState dispatches on mode (start-up, title, menus, dialogs, the chapter's city
 * script, the battle), and in battle updateFrame dispatches on gameState through player input,
 * enemy AI, attack resolution, speeches and turn flow. Key callbacks only record pendingKey,
 * pendingKeyAct and heldKeyAct for the loop to consume. Chapter data comes from resource files
 * indexed by winCount, saves go to the record store "save" (slot n in record n+1) and settings to
 * "para", and after a battle is read remapUnitRefs must run before any win or lose check.
 */
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * The game's single canvas. All state is static: mode selects the screen and update step, and
 * gameState selects the step within a battle. Key events only set the pending fields, which the
 * loop thread reads.
 */
public class GameScreen extends Canvas implements Runnable
{
	/**
	 * Fill colour of every outlined label and of the scrolling story text; every caller passes
	 * black as the outline colour.
	 */
	private final static int TEXT_COLOR = 16777011; // 0xFFFF33
	/**
	 * Record IDs 1 to 6 of the "save" store. Slot 0 is the autosave written before each enemy
	 * phase; the save list offers slots 1-5 and the load list all six.
	 */
	private final static int MAX_SAVE_SLOTS = 6;

	// script opcodes
	private final static int OP_NARRATION = 201; // narration in a centered box
	/**
	 * readScriptText and paintCityScene treat every opcode other than these two as the hero code
	 * of the speaker.
	 */
	private final static int OP_PAGE_TEXT = 202; // full page scrolling text

	// win / lose condition types
	private final static int COND_ALL_DEFEATED = 0;
	/**
	 * Type 0 ignores its argument, type 2 holds a day count, and types 1, 3 and 4 hold a unit kind
	 * until remapUnitRefs runs. checkBattleEnd tests 0 and 1, checkTurnLimits tests 2, and
	 * findTerrainWin tests 3 and 4 for win rules only.
	 */
	private final static int COND_UNIT_DEFEATED = 1;
	private final static int COND_TURNS = 2;
	private final static int COND_REACH_VILLAGE = 3;
	private final static int COND_REACH_BRIDGE = 4;

	public static final byte[][] UNIT_TEMPLATES = { { 72, 68, 80, 0, 4 }, { 75, 82, 110, 25, 4 }, { 90, 77, 100, 20, 6 }, { 95, 75, 105, 15, 5 },
			{ 96, 74, 105, 20, 6 }, { 90, 78, 100, 20, 4 }, { 99, 80, 115, 15, 5 }, { 70, 72, 100, 25, 4 },
			{ 92, 81, 110, 20, 6 }, { 85, 73, 95, 15, 5 }, { 80, 83, 120, 20, 4 }, { 90, 73, 105, 15, 5 },
			{ 99, 81, 125, 10, 6 }, { 92, 78, 110, 10, 5 }, { 87, 80, 112, 15, 5 }, { 81, 78, 95, 20, 4 },
			{ 88, 84, 115, 10, 6 }, { 90, 76, 110, 15, 5 }, { 82, 75, 100, 25, 4 } };

	// neighbour offsets ordered by distance from the centre cell
	private static int[][] DIRS = { { 0, 0 }, { -1, 0 }, { 0, -1 }, { 1, 0 }, { 0, 1 }, { -1, -1 }, { 1, -1 }, { 1, 1 }, { -1, 1 }, { -2, 0 }, { 0, -2 },
			{ 2, 0 }, { 0, 2 }, { -2, -1 }, { -1, -2 }, { 2, -1 }, { 1, -2 }, { 1, 2 }, { 2, 1 }, { -1, 2 }, { -2, 1 }, { -3, 0 },
			{ 0, -3 }, { 3, 0 }, { 0, 3 }, { -3, -1 }, { -2, -2 }, { -1, -3 }, { 1, -3 }, { 2, -2 }, { 3, -1 }, { 3, 1 }, { 2, 2 },
			{ 1, 3 }, { -1, 3 }, { -2, 2 }, { -3, 1 }, { -4, 0 }, { 0, -4 }, { 4, 0 }, { 0, 4 } };

	// tile index for each shore neighbour mask
	private static byte[] shoreTiles = { 0, 1, 4, 2, 8, 5, 10, 3, 7, 9, 13, 6, 12, 11, 14 };

	/**
	 * Entries are picked by menuCursor in handleKeyAction mode 20: 0 new game, 1 load, 2 help, 3
	 * skill help, 4 exit. menuCount is taken from this array's length, so the list and that switch
	 * must stay in step.
	 */
	private static final String[] startMenuItems = { "\u5f00\u59cb\u6e38\u620f", "\u8f7d\u5165\u6e38\u620f",
			"\u5ba2\u670d\u8bf4\u660e", "\u6cd5\u672f\u8bf4\u660e", "\u9000\u51fa\u6e38\u620f" };
	/**
	 * Both lists have the eight entries that mode 25 of handleKeyAction switches on; paintScreen
	 * shows the first when gameState is 0 and the second otherwise, and they differ only in entry
	 * 0. menuCount is always taken from menuItemsA.length.
	 */
	private static final String menuItemsA[] = { "下一部队", "回合结束", "胜负条件", "保存游戏",
			"载入游戏", "客服说明", "法术说明", "结束战斗"
	}, menuItemsB[] = { "返回战场", "回合结束", "胜负条件", "保存游戏",
			"载入游戏", "客服说明", "法术说明", "结束战斗"
	};

	/**
	 * Used to measure popup command widths and to wrap banners and speeches. The constructor also
	 * makes it gameFont, so both names refer to the same font object.
	 */
	private static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	/**
	 * fontLineHeight is read from this font once, in the constructor; a later change to gameFont
	 * does not update fontLineHeight.
	 */
	public static Font gameFont;

	/**
	 * unitGrid, activeUnitIdx, targetUnit and the remapped conditions all hold indices into this
	 * vector. It therefore shrinks only in removeDeadUnits, after a battle ends.
	 */
	private static Vector units;
	/**
	 * Read only by paint on the title screen, where it mixes the colour of the bottom line as red
	 * (255 - shade) / 2 + 48, green shade and blue 255 - shade.
	 */
	private static int creditShade;
	/**
	 * Frame counter behind every blink: animFrame >> 1 & 1 picks the cursor frame, animFrame >> 1
	 * also steps the animated object frames, animFrame >> 2 drives the arrow wiggle and the water
	 * frames, and every fourth frame flips blinkToggle.
	 */
	private static int animFrame;
	/**
	 * 0 or 1, flipped every fourth frame in battle and on the info panel, and passed to
	 * Unit.spriteColumn to pick the unit's sprite column.
	 */
	private static short blinkToggle;
	/**
	 * Both are set by loadBattleData: titleText from the battle file, winLoseText built from the
	 * win and lose rules for the conditions dialog. saveGame also writes titleText into each save
	 * and its label.
	 */
	private static String titleText, winLoseText;
	/**
	 * Fixed at 176 by 208 in the constructor; used only to reset the clip to the whole screen.
	 */
	private static int screenWidth, screenHeight;
	/**
	 * transitionLength is positive while blocks close to black, negative while they open on the
	 * new screen, and 0 when no transition runs. transitionTimer counts from transitionLength
	 * toward 0, one step per loop tick.
	 */
	private static int transitionLength, transitionTimer, transitionSteps, transitionBlock;
	/**
	 * Viewport stored by setViewport. paintTransition narrows it to one block at a time, and
	 * setClipRect intersects every rectangle with it, so drawing that clips through setClipRect
	 * stays inside the current block.
	 */
	private static int clipX, clipY, clipWidth, clipHeight;
	/**
	 * City-script cursor: scriptPos is the byte offset of the next record in cityData,
	 * currentOpcode the opcode of the last record read, and lastSpeakerGroup the upper nibble of
	 * its speaker byte.
	 */
	private static int lastSpeakerGroup, currentOpcode, scriptPos;
	/**
	 * portraitSlots holds four hero codes, 0 for an empty slot; slot & 1 picks left or right and
	 * slot >> 1 the top or bottom band. cityData holds the current chapter's script as read by
	 * loadCityData.
	 */
	private static byte[] portraitSlots, cityData;
	/**
	 * Each rule is [type, argument]. The argument is a unit kind as loaded, and a unit index after
	 * remapUnitRefs.
	 */
	private static int[][] winConditions, loseConditions;
	/**
	 * winCount is both the number of battles won and the chapter index used by loadCityData and
	 * initBattle; 8 wins end the game in mode 6. pulsePhase times the attack and hp displays, and
	 * offsetX/offsetY centre the 176x208 layout.
	 */
	private static int pulsePhase, fontLineHeight, offsetX, offsetY, winCount;
	/**
	 * True from initBattle until the battle is left or lost. Help, skill help and the save/load
	 * lists use it to return to the battle menu (25) instead of the main menu (20).
	 */
	private static boolean inBattle;
	/**
	 * Map size in cells, 0 to 40 each as checked by loadBattleData; terrain, unitGrid and moveGrid
	 * are all sized [mapRows][mapCols].
	 */
	private static int mapRows, mapCols;
	/**
	 * Read only in handleKeyAction mode 11, as the index of the unit whose nextFrame is called.
	 */
	private static int menuCursorMirror;
	/**
	 * Size of the battle banner frame, 96 by 50 px; showTimedText wraps banner text to panelWidth
	 * - 16 = 80 px.
	 */
	private static int panelHeightLimit, panelWidth;
	/**
	 * Lines produced by splitLines, shared by dialogs, banners, speeches, the city script and the
	 * scrolling text. Each new text replaces the whole list, so only one of these can be on screen
	 * at a time.
	 */
	private static Vector menuLines;
	/**
	 * Holds the dialog title for mode 18, the level-up banner text, and the text of the last
	 * city-script record.
	 */
	private static String messageText;
	/**
	 * Computed once in mode 0 from fontLineHeight. menuVisibleRows is fixed at 6 and bounds the
	 * scrolled list of mode 11.
	 */
	private static int menuVisibleRows, visibleSlotRows, visibleDialogLines;
	/**
	 * Cache of the six slot labels, indexed by slot. null means not loaded yet; loadSaveLabels
	 * fills it and saveGame rewrites one entry after writing the record.
	 */
	private static String saveSlotLabels[];
	/**
	 * Persisted as bits 0 (music), 1 (vibration) and 2 (sound) of the first byte of the "para"
	 * record.
	 */
	private static boolean soundEnabled, vibrationEnabled, musicEnabled;
	/**
	 * Terrain codes by [row][col]. Codes 0-9 are ground, with 8 and every code of 10 and above
	 * blocking movement; codes 10-35 are tall map objects drawn by paintUnitAt.
	 */
	private static byte terrain[][];
	/**
	 * Index into units of the acting unit: the player's selected unit, or, during the enemy phase,
	 * the AI cursor that state 13 steps forward.
	 */
	private static int activeUnitIdx;
	/**
	 * transitionAfterWait makes a finishing dialog or pause start a close-then-open transition.
	 * transitionReopens makes a closing transition turn into an opening one when its timer reaches
	 * 0.
	 */
	private static boolean transitionAfterWait, transitionReopens;
	/**
	 * Command codes of the popup in display order: 0 attack, skill+1 for the skill, 1 wait.
	 * handleConfirm sizes it exactly to the offered commands.
	 */
	private static byte[] attackOptions;
	public static int attackOptionCount;
	public static int attackCursor;
	/**
	 * Popup rectangle in map pixels, placed by handleConfirm case 1. In mode 11, popupY is reused
	 * as the first visible row of the scrolled list.
	 */
	private static int popupX, popupY, popupWidth, popupHeight;
	/**
	 * Twenty rain drops: particleX is the starting x, particleAge the frames since the drop
	 * spawned, and particleLife the 5-14 frames it takes to fall.
	 */
	private static short particleX[], particleAge[], particleLife[];
	/**
	 * Per-frame drop positions computed from age and life by updateFrame and initBattle;
	 * paintBattle draws the streaks from these.
	 */
	private static short particleDrawX[], particleDrawY[];
	/**
	 * Cursor of the mode 11 list, with popupY as its scroll top.
	 */
	private static int listCursor;
	/**
	 * Handshake between the loop thread and paint: the loop sets it and asks for a repaint, paint
	 * clears it after drawing. It is volatile because the two run on different threads.
	 */
	private static volatile boolean repaintPending;
	/**
	 * 0 is fair; any other value draws rain. Set to 1 at the start of each battle, rerolled to 0
	 * or 1 each new day, and stored in byte 0 of a save.
	 */
	private static byte weather;
	/**
	 * True when no loop thread runs. run sets it before returning and showNotify starts a thread
	 * only while it is set; both decide under the canvas lock.
	 */
	private static boolean threadStopped;
	/**
	 * unitGrid holds each cell's index into units, or -1. moveGrid is >0 for reachable or
	 * selectable cells, <0 for an occupied cell that was reached, and -100 for blocked cells. The
	 * AI adds ±50 to mark evaluated targets.
	 */
	private static int[][] unitGrid, moveGrid;
	/**
	 * Current day, starting at 1 in each battle and stored as one byte in saves. 255 marks the
	 * closing speeches after a victory.
	 */
	private static int turnNumber;
	/**
	 * Set by loadSprites to -4 and -6 and added by centerOnUnit, so a centred unit sits a few
	 * pixels left of and above the middle of the map area.
	 */
	private static int centerOffsetX, centerOffsetY;
	/**
	 * 0 is a plain attack, 1-3 ambushes, 4-6 strikes around the attacker, 7-21 the other attack
	 * families and 22-25 heals, 25 only from the AI. attackUnit, paintBattle and state 32 all
	 * branch on it, so it must be set before gameState 30.
	 */
	private static int currentSkill;
	/**
	 * Map cell under the selection cursor. Targeting and state 32 read the effect area around it,
	 * which is why the AI moves it onto its target in state 12.
	 */
	private static int cursorCol, cursorRow;
	/**
	 * Best heal score found by the AI search in state 11; any positive value makes the unit heal
	 * instead of attack.
	 */
	private static int bestScore;
	/**
	 * Command key code (-20..-22 or 20..22) from keyPressed, 0 when none. Each consumer clears it
	 * after acting.
	 */
	private static int pendingKey;
	/**
	 * deathCount is the number of fallen heroes waiting for last words, and deadCursor the one
	 * speaking now.
	 */
	private static byte deathCount, deadCursor;
	/**
	 * Kinds of fallen non-generic units in order of death, filled by state 34 and read by states
	 * 43 and 46 and by the speech portrait.
	 */
	private static byte deadUnitCodes[];
	/**
	 * These arrays run in parallel: text, day (-1 for the closing speeches) and speaker code.
	 */
	private static String[] speechTexts;
	/**
	 * speechIndex only moves forward through these arrays, so the file order is the playing order.
	 */
	private static int[] speechDays;
	/**
	 * Hero code of each speaker; portraits with a code above 50 come from the second sheet row.
	 */
	private static byte[] speechSpeakers;
	/**
	 * Next speech to consider. Reset to 0 when a battle starts, advanced by states 24 and 41, and
	 * repositioned by loadGame.
	 */
	private static int speechIndex;
	/**
	 * Exclusive end column and row of the visible map, computed in paintMap; paintCityScene reuses
	 * drawRowsEnd for the background top.
	 */
	private static int drawColsEnd, drawRowsEnd;
	/**
	 * Lowest defence-plus-hp among player units the AI can hit this turn; 1000 means none was
	 * found.
	 */
	private static int lowestWeakness;
	/**
	 * 0 during the player's phase and 1 during the enemy's. State 20 uses it to tell which half of
	 * the day is ending, and states 34 and 43 to pick where to continue.
	 */
	private static int enemyPhase;
	/**
	 * Battle sub-state. 0 selects a unit, 1 moves, 2 is the command popup, 3 is targeting. 10-13
	 * run the enemy AI and 20-25 the turn flow. 30-35 resolve attacks, 40-47 play speeches, and
	 * 48/49 end the battle.
	 */
	private static int gameState;
	/**
	 * loopIndex, rowIndex, scanIndex, innerIndex, tempX, tempY, tempValue, tempIdx, drawX and
	 * drawY are shared scratch fields. A method that loops on one must not call another that
	 * changes the same field in between.
	 */
	private static int loopIndex;
	private static Image manSprite, arrowSprite, frameSprite, mapSprite2, cityBackground, effectSprite,
			fightSprite, heroSprite, infoSprite, mapSprite, numberSprite, smallNumberSprite, selectSprite,
			shadowSprite, titleBackSprite, backgroundSprite, yesNoSprite;
	/**
	 * First visible line of a list, dialog or speech page. In mode 16 it counts pixels scrolled
	 * instead of lines.
	 */
	private static int listScroll;
	/**
	 * rowIndex and scanIndex also serve as counters for grid clears and rule scans; innerIndex is
	 * a found-index in the rule scans and a flag in state 35.
	 */
	private static int rowIndex, scanIndex, innerIndex;
	/**
	 * Frames a direction key has been held. Battle movement repeats from the second held frame;
	 * menus use it as a 0/1 toggle to repeat every other frame.
	 */
	private static int keyRepeatCount;
	/**
	 * Number of hits in the current action that bring a defender to 0 hp; any such hit raises the
	 * experience gain from 11 to 24.
	 */
	private static int killedCount;
	/**
	 * Cell where the selected unit stood before moving; handleCancel moves it back there, and
	 * saveGame can write it for the active unit.
	 */
	private static int moveStartCol, moveStartRow;
	/**
	 * 100-ms ticks left in a banner, dialog, speech page or pause. A value of -1 never reaches 0,
	 * so such a wait ends only on a key.
	 */
	private static int timerTicks;
	/**
	 * Map offset in pixels: from 0 down to 176 - mapCols*24 for columns, and to 150 - mapRows*15
	 * for rows.
	 */
	private static int mapShiftX, mapShiftY;
	/**
	 * Number of entries and selected entry of the current menu or slot list; handleKeyAction wraps
	 * menuCursor within 0..menuCount-1.
	 */
	private static int menuCount, menuCursor;
	/**
	 * Values are -2 up, -1 left, 1 right, 2 down. The pending value is cleared after one use; the
	 * held value lasts until release.
	 */
	private static int heldKeyAct, pendingKeyAct;
	/**
	 * Set whenever the map view or selection changes and cleared by paintMap. handleConfirm case 0
	 * also uses it to learn whether a unit entered the move state.
	 */
	private static boolean hasRepaintFlag;
	/**
	 * nextAfterScene is the gameState after a banner or speech wait. returnMode is the mode after
	 * a dialog or pause.
	 */
	private static int nextAfterScene, returnMode, lastMode;
	/**
	 * The owning MIDlet, used to leave the application.
	 */
	private static MIDMain midlet;
	/**
	 * Percent of the loading bar, 0-100, set by waitFrame.
	 */
	private static int progressValue;
	/**
	 * Seeded from the clock in the constructor; randomInt and attackUnit draw from it.
	 */
	private static Random random;
	/**
	 * Screen selector. 0/1/100 are start-up and loading, 2/3 the title, 4-7 battle results, 10/13
	 * the battle title and setup, 12 unit info. 16 is scrolling text, 18 a dialog, 19 a timed
	 * pause. 20 is the main menu, 25 the battle menu, 30/31 save and load, 40 the battle, 41-43
	 * the city script.
	 */
	public static int mode;
	/**
	 * Set by hideNotify and cleared by showNotify. The loop thread and waitFrame poll it, and
	 * paint draws nothing while it is set.
	 */
	private static volatile boolean paused;
	private static int tempX, tempY;
	/**
	 * Index of the unit being attacked, or -1 when a skill targets an empty cell.
	 */
	private static int targetUnit;
	/**
	 * Cell the AI aims at, copied into the cursor in state 12.
	 */
	private static int aiTargetCol, aiTargetRow;
	/**
	 * Start time of the current frame, used to sleep out the rest of frameDelay.
	 */
	private static long lastFrameTime;
	private static int tempValue, tempIdx;
	private static int drawX, drawY;
	/**
	 * Target length of the current frame in milliseconds. Each state sets it to pace its own step:
	 * 1 to move on at once, 100 where a timer counts ticks.
	 */
	private static int frameDelay;
	/**
	 * Set while a dialog, pause or the title waits for a key. The next key press only clears it.
	 */
	private static boolean waitingForKey;

	/**
	 * Builds the canvas in mode 0 and makes it current without starting the loop. paused and
	 * threadStopped both start true, so the first showNotify primes mode 0 and starts the single
	 * loop thread.
	 */
	public GameScreen(MIDMain midletArg)
	{
		setFullScreenMode(true);
		musicEnabled = false;
		mode = 0;
		// -1 differs from every mode, so the first visit of mode 0 takes its priming branch.
		lastMode = -1;
		gameState = 0;
		animFrame = 0;
		resetTransition();
		paused = true;
		threadStopped = true;
		midlet = midletArg;
		screenWidth = 176;
		screenHeight = 208;
		// With screenWidth 176 these are 0. A larger screen would centre the fixed 176x208 layout;
		// for example, 240 wide gives 32.
		offsetX = screenWidth - 176 >> 1;
		offsetY = screenHeight - 208 >> 1;
		clipX = offsetX;
		clipY = offsetY;
		clipWidth = 176;
		clipHeight = 208;
		// Seeded with the current time, so damage rolls and weather differ from run to run.
		random = new Random(new Date().getTime());
		gameFont = smallFont;
		// Line height of the chosen font; every text layout in this class is derived from it.
		fontLineHeight = gameFont.getHeight();
		panelWidth = 96;
		panelHeightLimit = 50;
		repaintPending = false;
		// Shown centred in mode 0 until the mode 0 set-up replaces it with the logo.
		backgroundSprite = loadImage("/first.png");
		// Making the canvas current makes the platform call showNotify, which starts the loop.
		MIDMain.display.setCurrent(this);
	}

	/**
	 * Reads one script record at scriptPos, advances scriptPos past it, and updates portraitSlots
	 * and the transition as side effects. Returns the record's text, with the speaker's name in
	 * front for dialogue. Called only from updateState mode 42, which wraps and pages the result.
	 */
	private String readScriptText()
	{
		// Record layout: opcode, speaker byte, text length in chars, then 2 bytes per char. Bytes
		// are signed, so adding 256 restores 128-255.
		currentOpcode = cityData[scriptPos];
		if (currentOpcode < 0)
			currentOpcode += 256;

		// tempValue keeps the speaker byte as read, sign included; the masks below work on it
		// either way.
		tempValue = cityData[scriptPos + 1];
		// A new upper nibble in the speaker byte starts the block transition.
		if ((tempValue & 0xF0) != lastSpeakerGroup)
		{
			// Closes and reopens the screen, so a change of speaker group shows as a scene change.
			startTransition(true);
			lastSpeakerGroup = tempValue & 0xF0;
		}

		// Narration clears all four portrait slots. Any other opcode is a hero code, shown in slot
		// (speaker byte & 3).
		if (currentOpcode == OP_NARRATION || currentOpcode == OP_PAGE_TEXT)
		{
			for (loopIndex = 0; loopIndex < 4; loopIndex++)
				portraitSlots[loopIndex] = 0;
		}
		else
			portraitSlots[tempValue & 3] = (byte)currentOpcode;

		int length = cityData[scriptPos + 2];
		if (length < 0)
			length += 256;

		// Example: a length of 3 gives 6 text bytes, and scriptPos advances by 9.
		int byteCount = length << 1;
		// readString takes an inclusive end index: 6 text bytes span scriptPos+3 to scriptPos+8.
		String text = MIDMain.readString(cityData, scriptPos + 3, scriptPos + 3 + byteCount - 1);
		scriptPos += byteCount + 3;

		// Dialogue gets the speaker's name in front. Empty texts stay empty, and the caller skips
		// them.
		if (currentOpcode != OP_NARRATION && currentOpcode != OP_PAGE_TEXT && text != null && text.compareTo("") != 0)
			text = new StringBuffer().append(MIDMain.getHeroName(currentOpcode)).append(": ").append(text).toString();

		return text;
	}

	/**
	 * Fills menuLines with text wrapped to width pixels in font, asking MIDMain.findLineBreak for
	 * each break. A return of 0 ends the loop with the remaining text as the last line; otherwise
	 * the text before the break becomes a line and the rest is wrapped again.
	 */
	private static void splitLines(String text, int width, Font font)
	{
		menuLines = null;
		menuLines = new Vector();

		while (true)
		{
			int breakAt = MIDMain.findLineBreak(text, font, width, false);
			if (breakAt == 0)
			{
				menuLines.addElement(text);
				return;
			}

			String line;
			// A break right after a newline drops the newline from the line, so explicit line
			// breaks do not show as characters.
			if (text.charAt(breakAt - 1) == '\n')
				line = text.substring(0, breakAt - 1);
			else
				line = text.substring(0, breakAt);

			menuLines.addElement(line);
			text = text.substring(breakAt, text.length());
		}
	}

	/**
	 * Width 115 matches the 116-px text clip of the dialog in paintListBox.
	 */
	private static void setMessageLines(String text)
	{
		splitLines(text, 115, gameFont);
	}

	// marks the first count cells around (col,row) as reachable targets
	private static void markArea(int col, int row, int count)
	{
		// count is a number of DIRS entries, not a distance. 4 covers the orthogonal neighbours, 8
		// adds the diagonals, 12 adds the cells two away in line, and so on up to entry 40. The
		// centre (entry 0) is left to the caller.
		for (scanIndex = 1; scanIndex <= count; scanIndex++)
		{
			drawX = col + DIRS[scanIndex][0];
			drawY = row + DIRS[scanIndex][1];

			// Cells off the map are skipped. Every other cell is marked 1 whatever its terrain or
			// occupant, so handleConfirm case 3 checks the effect area for a valid target before
			// accepting a pick.
			if (drawX >= 0 && drawX < mapCols && drawY >= 0 && drawY < mapRows)
				moveGrid[drawY][drawX] = 1;
		}
	}

	// flood fill of the movement range; cells next to enemies stop the spread
	private static void markCellsInRange(int col, int row, int steps, int side)
	{
		// Spreads through the four orthogonal neighbours. moveGrid marks: positive is a free cell
		// reachable with that many steps left, negative is an occupied cell that was reached (it
		// can be passed but not stopped on), and -100 is impassable.
		for (int dir = 1; dir <= 4; dir++)
		{
			// DIRS entries 1-4 are the four orthogonal neighbours, so movement never goes
			// diagonally.
			int x = col + DIRS[dir][0];
			int y = row + DIRS[dir][1];

			// A cell is entered again only when reached with more steps left than before. This
			// keeps the best value and ends the recursion. Cells marked -100 are never entered
			// again.
			if (x >= 0 && x < mapCols && y >= 0 && y < mapRows && moveGrid[y][x] > -100 && Math.abs(moveGrid[y][x]) < steps)
			{
				// Terrain codes 10 and above, and code 8, block movement.
				if (terrain[y][x] < 10 && terrain[y][x] != 8)
				{
					// An enemy's cell is marked, but the spread stops there.
					if (unitGrid[y][x] > -1 && ((Unit)units.elementAt(unitGrid[y][x])).side != side)
						moveGrid[y][x] = -steps;
					else
					{
						// Friendly units can be walked through but not stood on, so their cell
						// turns negative while the spread carries on.
						if (unitGrid[y][x] > -1)
							moveGrid[y][x] = -steps;
						else
							moveGrid[y][x] = steps;

						// Example with movement 3: the caller writes 3 on the start cell, its
						// neighbours get 3, the next ring 2, then 1. The unit therefore reaches
						// cells up to 3 steps away.
						if (steps > 1)
						{
							int next;
							// Scans the four neighbours of the cell just reached for a unit not on
							// side.
							for (next = 1; next <= 4; next++)
							{
								int nx = x + DIRS[next][0];
								int ny = y + DIRS[next][1];

								if (nx >= 0 && nx < mapCols && ny >= 0 && ny < mapRows)
								{
									int occupant = unitGrid[ny][nx];
									// The break leaves next at 1-4, so the test below fails and
									// the spread stops at this cell.
									if (occupant > -1 && ((Unit)units.elementAt(occupant)).side != side)
										break;
								}
							}

							// next ends at 5 only when no adjacent enemy was found. A cell next to
							// an enemy is still a valid stop, but nothing spreads beyond it.
							if (next > 4)
								markCellsInRange(x, y, steps - 1, side);
						}
					}
				}
				else
					moveGrid[y][x] = -100;
			}
		}
	}

	/**
	 * Called after a player unit waits, after states 34 and 43 when the player phase goes on, and
	 * after loading a save. A living own unit with status 0 is one that has not acted this day.
	 */
	private static void updateBattleState()
	{
		gameState = 0;

		// A terrain win leads to 24. Otherwise the state is 0 while any own unit can still act, or
		// 20 to end the player phase automatically.
		if (findTerrainWin() == 0)
		{
			for (scanIndex = 0; scanIndex < units.size(); scanIndex++)
			{
				if (((Unit)units.elementAt(scanIndex)).side == 0 && ((Unit)units.elementAt(scanIndex)).status == 0 && ((Unit)units.elementAt(scanIndex)).hp > 0)
				{
					gameState = 0;
					return;
				}
			}

			gameState = 20;
			return;
		}

		gameState = 24;
	}

	/**
	 * Called when a battle ends, won or lost, before images are released. The kept heroes stay in
	 * units for the next chapter, where loadBattleData matches battle-file records to them by
	 * kind.
	 */
	private static void removeDeadUnits()
	{
		if (units == null)
			return;

		// The index advances only when an element is kept, because removal shifts the rest down.
		// The player's non-generic units stay with hp set to 0; all other units are removed.
		for (loopIndex = 0; loopIndex < units.size(); )
		{
			if (((Unit)units.elementAt(loopIndex)).side == 0 && ((Unit)units.elementAt(loopIndex)).kind != 100)
			{
				((Unit)units.elementAt(loopIndex)).hp = 0;
				loopIndex++;
			}
			else
				units.removeElementAt(loopIndex);
		}
	}

	// converts unit kinds stored in the conditions into unit indices
	private static void remapUnitRefs()
	{
		// Runs once after the battle file is read: in mode 42 after initBattle(0), and in loadGame
		// after the saved units are restored. Kinds are matched against the whole units vector,
		// both sides.
		int i, j;

		// The conversion is one-way: afterwards [1] holds an index, so a second call would look
		// indices up as kinds. The first unit of that kind wins, and -1 is stored when none
		// matches.
		for (i = 0; i < winConditions.length; i++)
		{
			if (winConditions[i][0] == COND_UNIT_DEFEATED || winConditions[i][0] == COND_REACH_VILLAGE || winConditions[i][0] == COND_REACH_BRIDGE)
			{
				for (j = 0; j < units.size(); j++)
				{
					if (((Unit)units.elementAt(j)).kind == winConditions[i][1])
					{
						winConditions[i][1] = j;
						break;
					}
				}

				// j equals units.size() only when the loop ran out without a break.
				if (j >= units.size())
					winConditions[i][1] = -1;
			}
		}

		for (i = 0; i < loseConditions.length; i++)
		{
			// Only type 1 is converted for lose rules; the lose checks never test types 3 or 4.
			if (loseConditions[i][0] == COND_UNIT_DEFEATED)
			{
				for (j = 0; j < units.size(); j++)
				{
					if (((Unit)units.elementAt(j)).kind == loseConditions[i][1])
					{
						loseConditions[i][1] = j;
						break;
					}
				}

				if (j >= units.size())
					loseConditions[i][1] = -1;
			}
		}
	}

	/**
	 * Records a heal as a pending hp change that state 34 applies. Returns the hit count, 0 or 1,
	 * that state 32 adds up.
	 */
	private static int applyHeal(int unitIndex, int amount)
	{
		int healed = 0;
		int target = ((Unit)units.elementAt(unitIndex)).hp + amount;

		((Unit)units.elementAt(unitIndex)).hpChange = (short)amount;
		// hpChange is set, not added, and the heal is trimmed so hp does not pass computeMaxHp.
		// Example: hp 80 of 100 with 30 healing gives a target of 110, so hpChange becomes 30-10 = 20.
		if (target > ((Unit)units.elementAt(unitIndex)).computeMaxHp())
			((Unit)units.elementAt(unitIndex)).hpChange -= target - ((Unit)units.elementAt(unitIndex)).computeMaxHp();

		// Returns 1 only when some hp is actually restored, so a unit at full hp adds no hit.
		if (((Unit)units.elementAt(unitIndex)).hpChange > 0)
			healed++;

		return healed;
	}

	/**
	 * Rolls one hit of attacker on defender and records it as pending hp changes. Neither unit's
	 * hp changes here; state 34 applies hpChange after the display in state 33.
	 */
	private static byte attackUnit(int attacker, int defender)
	{
		// The base value is the attacker's getAttack minus the defender's getDefence. Example: a
		// difference of 0 gives 30/2+4 = 19, and -40 gives 20/10+1 = 3.
		int difference = ((Unit)units.elementAt(attacker)).getAttack() - ((Unit)units.elementAt(defender)).getDefence();
		int attack;

		// Below -30 the curve flattens to one point per 10. At -30 the upper formula gives 4, and
		// at -31 the lower one gives 3.
		if (difference < -30)
			attack = (difference + 60) / 10 + 1;
		else
			attack = (difference + 30) / 2 + 4;

		// tempValue runs 0..6 and scales damage by (500 + (tempValue-3)*50/3)/500, roughly 90% to
		// 110%. A base of 19 becomes 17 at 0 and 20 at 6.
		tempValue = Math.abs(random.nextInt()) % 7;
		int damage = attack * (500 + (tempValue - 3) * 50 / 3) / 500;

		// Differences far below -30 make the base zero or negative, yet every hit still deals at
		// least 1.
		if (damage <= 0)
			damage = 1;

		// Skills 1 and 4 halve the damage, 2 and 5 take two thirds, and 3 and 6 keep full damage.
		if (currentSkill >= 1 && currentSkill <= 6)
		{
			if (currentSkill == 1 || currentSkill == 4)
				damage >>= 1;
			else if (currentSkill == 2 || currentSkill == 5)
				damage = (damage << 1) / 3;
		}
		else if (currentSkill >= 7 && currentSkill <= 9)
		{
			// Skills 7, 8 and 9 multiply the damage by 1.5, 2 and 2.5.
			if (currentSkill == 7)
				damage = damage * 3 >> 1;
			else if (currentSkill == 8)
				damage <<= 1;
			else
				damage = damage * 5 >> 1;

			// strong strikes also cost the attacker some hp
			((Unit)units.elementAt(attacker)).hpChange = (short)(-((Unit)units.elementAt(attacker)).computeMaxHp() * (8 + randomInt(5)) / 100);
			// The cost (8-12% of computeMaxHp) is assigned, not added. An area strike that hits
			// several enemies therefore charges it once, with the last roll. It is capped at the
			// attacker's current hp.
			if (((Unit)units.elementAt(attacker)).hp + ((Unit)units.elementAt(attacker)).hpChange <= 0)
				((Unit)units.elementAt(attacker)).hpChange = (short)-((Unit)units.elementAt(attacker)).hp;
		}
		else if (currentSkill >= 10 && currentSkill <= 12)
		{
			// Skill 10 takes two thirds and 11 three quarters. Skill 12, like 13-15, keeps full
			// damage.
			if (currentSkill == 10)
				damage = (damage << 1) / 3;
			else if (currentSkill == 11)
				damage = damage * 3 >> 2;
		}
		else if (currentSkill >= 16 && currentSkill <= 21)
		{
			// Skills 16 and 19 take two thirds, 17 and 20 three quarters, and 18 and 21 keep full
			// damage.
			if (currentSkill == 16 || currentSkill == 19)
				damage = (damage << 1) / 3;
			else if (currentSkill == 17 || currentSkill == 20)
				damage = damage * 3 >> 2;
		}

		// The skill reductions can bring damage back to 0 (1 halved is 0), so the floor of 1 is
		// applied again.
		if (damage < 1)
			damage = 1;

		((Unit)units.elementAt(defender)).hpChange -= damage;
		// hpChange collects the pending hp change used by the hp display and state 34. Several hits
		// in one action add up. A single hit that reaches hp pins hpChange to -hp and counts a kill.
		if (((Unit)units.elementAt(defender)).hp - damage <= 0)
		{
			((Unit)units.elementAt(defender)).hpChange = (short)-((Unit)units.elementAt(defender)).hp;
			// Counts lethal hits rather than distinct units, so two lethal hits on one unit count
			// twice; state 33 only tests it against 0.
			killedCount++;
		}

		// Every call counts as one hit, so the hp-change display always follows an attack.
		return 1;
	}

	/**
	 * Switches to the pause of mode 19, which counts timerTicks down and then returns to
	 * followMode. paintScreen draws nothing for mode 19.
	 */
	private static void startTimedDialog(int timerArg, int followMode, boolean transitionAfter)
	{
		// Ticks are 100 ms each: 500 gives 5 ticks. A negative value waits for a key.
		if (timerArg >= 0)
			timerTicks = timerArg / 100;
		else
			timerTicks = -1;

		mode = 19;
		returnMode = followMode;
		transitionAfterWait = transitionAfter;
	}

	/**
	 * Draws the current mode's screen. Font, colour and stroke are reset before and after, so each
	 * mode starts from the same state and paintTransition can call this once per block.
	 */
	private static void paintScreen(Graphics g)
	{
		g.setFont(gameFont);
		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);

		switch (mode)
		{
			case 0:
				// Centred on the 176x208 area, whose middle is (88,104).
				g.drawImage(backgroundSprite, offsetX + 88, offsetY + 104, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case 2:
			case 3:
				g.drawImage(backgroundSprite, offsetX + 88, offsetY + 104, Graphics.HCENTER | Graphics.VCENTER);
				break;

			case 10: // battle title
				g.setColor(0xBCFFFF);
				g.fillRect(offsetX, offsetY, 176, 208);

				g.setColor(0);
				g.drawImage(titleBackSprite, offsetX + 88, offsetY + 104, Graphics.HCENTER | Graphics.VCENTER);
				if (transitionTimer != 0)
					return;
				tempValue = g.getFont().stringWidth(titleText);
				if (tempValue < 72)
					tempValue = 72;
				g.setColor(0);
				// The title is centred vertically: y = (208 - fontLineHeight) / 2.
				drawOutlinedText(g, titleText, offsetX + 88, offsetY + (208 - fontLineHeight >> 1), 0, TEXT_COLOR, Graphics.TOP | Graphics.HCENTER);
				break;

			case 12: // unit info panel
				paintUnitInfo(g);
				break;

			case 16: // scrolling story text
				paintScrollingText(g);
				break;

			case 18: // text dialog
				// The dialog's title is messageText, and its lines were wrapped by showDialog.
				paintListBox(g, messageText, menuLines.size());
				break;

			case 20:
			case 25: // main menu / battle menu
				g.drawImage(titleBackSprite, offsetX + 88, offsetY + 104, Graphics.HCENTER | Graphics.VCENTER);

				// The soft-key icons come from yesNoSprite through 15-px and 18-px clips; the left
				// one is drawn 18 px further left so a different part of the sheet shows.
				g.setClip(offsetX, offsetY + 208 - 15 - 5, 15, 15);
				g.drawImage(yesNoSprite, offsetX - 18, offsetY + 208 - 15 - 5, Graphics.TOP | Graphics.LEFT);

				g.setClip(offsetX + 176 - 18, offsetY + 208 - 15 - 5, 18, 15);
				g.drawImage(yesNoSprite, offsetX + 176 - 18, offsetY + 208 - 15 - 5, Graphics.TOP | Graphics.LEFT);
				g.setClip(0, 0, screenWidth, screenHeight);

				// Menu text starts at x 60 and the arrow at x 35.
				drawX = offsetX + 60;
				// The menu is centred vertically: 5 items with a 12-px font need 70 px, so the
				// first row sits at (208-70)/2 = 69.
				rowIndex = offsetY + (208 - menuCount * (fontLineHeight + 2)) >> 1;

				for (loopIndex = 0; loopIndex < menuCount; loopIndex++, rowIndex += fontLineHeight + 2)
				{
					String itemText;

					if (mode == 20)
						itemText = startMenuItems[loopIndex];
					else
						itemText = gameState == 0 ? menuItemsA[loopIndex] : menuItemsB[loopIndex];
					drawOutlinedText(g, itemText, drawX, rowIndex, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
					if (menuCursor == loopIndex)
						g.drawImage(arrowSprite, offsetX + 35 + ((animFrame >> 2 & 1) << 1), rowIndex + 1, Graphics.TOP | Graphics.LEFT);
				}

				g.setColor(0);
				break;

			case 30: // save slot menu
				paintListBox(g, "记载", menuCount);
				break;

			case 31: // load slot menu
				paintListBox(g, "载入", menuCount);
				break;

			case 40:
				// While paused the battle is not drawn.
				if (paused)
					break;
				paintBattle(g);
				break;

			case 43: // city scene
				paintCityScene(g);
				break;

			case 100: // loading screen
				// Only the first paint in mode 100 draws the background; later paints only extend
				// the bar.
				if (lastMode != 100)
					g.drawImage(backgroundSprite, offsetX + 24, offsetY + 44, Graphics.TOP | Graphics.LEFT);
				// Example: progress 45 gives 34 px of the 76-px bar. The background is painted
				// once; later frames extend the bar over the earlier picture.
				drawX = progressValue * 76 / 100;
				// The bar is 4 px high at (50,156), inside the background drawn at (24,44).
				g.setColor(0xFF2222);
				g.fillRect(offsetX + 26 + 24, offsetY + 112 + 44, drawX, 4);
				g.setColor(0);
				break;

			default:
				break;
		}

		g.setFont(gameFont);
		g.setColor(0);
		g.setStrokeStyle(Graphics.SOLID);
	}

	/**
	 * Draws one map cell: ground tile, shore edges or animated water, the movement shadow, then
	 * the cell's own tall object or unit through paintUnitAt. The info panels pass layer 1 to draw
	 * a cell without the shadow.
	 */
	private static void paintCell(Graphics g, int col, int row, int px, int py, int layer)
	{
		// Clips the ground to the 24x15 cell; paintUnitAt sets its own clip for the taller sprite.
		g.setClip(px, py, 24, 15);
		tempValue = terrain[row][col];

		// Codes 10-18 and 34 and up draw plain ground (code 1) under the object added by
		// paintUnitAt. Codes 19-33 get no ground here.
		if (tempValue >= 10 && tempValue <= 18 || tempValue >= 34)
			tempValue = 1;

		// Ground codes 0-2, and object cells drawn as 1, get edges toward neighbours of codes 3-5
		// or 8.
		if (tempValue < 3)
		{
			int mask = 0;

			// Each orthogonal neighbour of type 3-5 or 8 sets one bit (left 1, up 2, right 4, down
			// 8), giving a shore mask of 1..15.
			for (int dir = 1; dir <= 4; dir++)
			{
				int neighborX = col + DIRS[dir][0];
				int neighborY = row + DIRS[dir][1];

				if (neighborX >= 0 && neighborX < terrain[0].length && neighborY >= 0 && neighborY < terrain.length
						&& (terrain[neighborY][neighborX] >= 3 && terrain[neighborY][neighborX] <= 5 || terrain[neighborY][neighborX] == 8))
					mask |= 1 << dir - 1;
			}

			if (mask == 0)
				g.drawImage(mapSprite, px - tempValue * 24, py, Graphics.TOP | Graphics.LEFT);
			else
			{
				// The table is indexed by mask-1. Tiles below 13 come from the second sprite row;
				// 13 and 14 come from columns 11 and 12 of the first row.
				tempValue = shoreTiles[mask - 1];
				if (tempValue < 13)
					g.drawImage(mapSprite, px - tempValue * 24, py - 15, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(mapSprite, px - (tempValue - 2) * 24, py, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (tempValue == 8)
			g.drawImage(mapSprite, px - (tempValue + (animFrame >> 2) % 3) * 24, py, Graphics.TOP | Graphics.LEFT);
		else if (tempValue < 10)
		{
			// Code 3 uses column 5, and code 9 uses column 3.
			if (tempValue == 3)
				tempValue = 5;
			else if (tempValue == 9)
				tempValue = 3;
			// Codes 4-7 use their own column; 3 and 9 were remapped above.
			g.drawImage(mapSprite, px - tempValue * 24, py, Graphics.TOP | Graphics.LEFT);
		}

		// The movement shadow appears only in the move and target states. The shadow sheet row
		// alternates with the parity of the map row.
		if (layer == 0 && (gameState == 1 || gameState == 3) && moveGrid[row][col] > 0)
			g.drawImage(shadowSprite, px, py - (row & 1) * 15, Graphics.TOP | Graphics.LEFT);

		// Layer 0 draws this cell's whole object or unit, including the 9 px that overhang the row
		// above.
		paintUnitAt(g, col, row, px, py, 0);
		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a bordered box from pieces of frameSprite: edges tiled along the sides, then four
	 * corners on top. Every piece goes through setClipRect, so frames drawn during a transition
	 * stay inside the current block. fill 0 draws the border only.
	 */
	private static void paintFrame(Graphics g, int x, int y, int width, int height, int fill)
	{
		// Fill 1 leaves a 7-px border for the frame. Fill 2 covers the whole box, 2 px lower.
		if (fill > 0)
		{
			// Fill colour of frames; black is restored after filling.
			g.setColor(0x8A6019);
			g.setClip(x, y, width, height);
			if (fill == 1)
				g.fillRect(x + 7, y + 7, width - 14, height - 14);
			else
				g.fillRect(x, y + 2, width, height);
			g.setColor(0);
		}

		// Edges are tiled from 56-px (horizontal) and 48-px (vertical) pieces, each clipped to the
		// length left. Example for width 176: pieces at offsets 0, 56 and 112 clipped to 120, 64
		// and 8 px, covering x+28 to x+148.
		int segments = (width - 56) / 56;
		int offset = 0;

		// top and bottom edges
		for (loopIndex = 0; loopIndex <= segments; loopIndex++, offset += 56)
		{
			tempX = x + 28 + offset;
			drawX = width - 56 - offset;
			setClipRect(g, tempX, y + 1, drawX, 9);
			g.drawImage(frameSprite, tempX, y + 1 - 24, Graphics.TOP | Graphics.LEFT);

			setClipRect(g, tempX, y + height - 9, drawX, 9);
			g.drawImage(frameSprite, tempX, y + height - 9 - 34, Graphics.TOP | Graphics.LEFT);
		}

		// Vertical pieces run from y+12 to y+height-11. Example for height 60: (60-23)/48 = 0, so
		// one piece clipped to 37 px.
		segments = (height - 23) / 48;
		offset = 0;

		// left and right edges
		for (loopIndex = 0; loopIndex <= segments; loopIndex++, offset += 48)
		{
			tempY = y + 12 + offset;
			drawY = height - 23 - offset;
			setClipRect(g, x, tempY, 10, drawY);
			g.drawImage(frameSprite, x - 56, tempY, Graphics.TOP | Graphics.LEFT);

			setClipRect(g, x + width - 10, tempY, 10, drawY);
			g.drawImage(frameSprite, x + width - 10 - 66, tempY, Graphics.TOP | Graphics.LEFT);
		}

		// corners
		setClipRect(g, x, y, 28, 12);
		// Top corners are 28x12 and bottom corners 28x11, drawn last so they cover the edge ends.
		g.drawImage(frameSprite, x, y, Graphics.TOP | Graphics.LEFT);

		setClipRect(g, x + width - 28, y, 28, 12);
		g.drawImage(frameSprite, x + width - 56, y, Graphics.TOP | Graphics.LEFT);

		setClipRect(g, x, y + height - 11, 28, 11);
		g.drawImage(frameSprite, x, y + height - 11 - 12, Graphics.TOP | Graphics.LEFT);

		setClipRect(g, x + width - 28, y + height - 11, 28, 11);
		g.drawImage(frameSprite, x + width - 56, y + height - 11 - 12, Graphics.TOP | Graphics.LEFT);

		// Restores the full clip within the viewport.
		setClipRect(g, 0, 0, screenWidth, screenHeight);
	}

	// block transition between screens
	private static void paintTransition(Graphics g)
	{
		// Draws the block transition. Each block grows from its centre; while closing it is filled
		// black, while opening the new screen is painted through it.
		if (transitionTimer != 0)
		{
			// The screen is cut into 35-px blocks: 6 by 6, or 6 by 4 for the 110-px area of mode
			// 3.
			int cols = (176 + transitionBlock - 1) / transitionBlock;
			int rows = ((mode == 3 ? 110 : 208) + transitionBlock - 1) / transitionBlock;

			for (int row = 0; row < rows; row++)
			{
				for (int col = 0; col < cols; col++)
				{
					// Blocks grow with a diagonal delay: column c starts c*3/cols ticks later,
					// where 3 = transitionLength - transitionSteps. Example at 4 ticks elapsed:
					// column 0 has 4 steps (28 px) and column 5 only 2 (14 px). Every block is full
					// size by the last tick.
					tempIdx = Math.abs(transitionLength) - transitionSteps;
					tempValue = Math.abs(transitionLength) - Math.abs(transitionTimer) - col * tempIdx / cols;
					if (tempValue > transitionSteps)
						tempValue = transitionSteps;

					tempIdx = Math.abs(transitionLength) - Math.abs(transitionTimer) - row * tempIdx / rows;
					if (tempIdx > transitionSteps)
						tempIdx = transitionSteps;

					if (tempValue > tempIdx)
						tempValue = tempIdx;
					else
						tempIdx = tempValue;

					if (tempValue > 0)
					{
						// The viewport becomes the block's centred rectangle. Example with 35-px
						// blocks and 5 steps: 2 steps give a 14-px square at offset 17 - 7 = 10 in
						// the block, and 5 steps the whole block.
						setViewport(
							col * transitionBlock + (transitionBlock >> 1) - tempValue * transitionBlock / (transitionSteps << 1),
							row * transitionBlock + (transitionBlock >> 1) - tempIdx * transitionBlock / (transitionSteps << 1),
							tempValue * transitionBlock / transitionSteps,
							tempIdx * transitionBlock / transitionSteps
							);

						// Sets the clip to the block just stored before it is filled or painted.
						setClipRect(g, clipX, clipY, clipWidth, clipHeight);

						// Closing (positive amount) paints black blocks over the old picture.
						// Opening (negative) paints the new screen inside each block.
						if (transitionLength > 0)
						{
							g.setColor(0);
							g.fillRect(offsetX, offsetY, 176, 208);
						}
						else
							paintScreen(g);
					}
				}
			}
		}
		else
		{
			// A timer of 0 with a positive amount means the screen is fully closed.
			setViewport(offsetX, offsetY, 176, 208);

			g.setColor(0);
			g.fillRect(offsetX, offsetY, 176, 208);
		}

		// Resets the clip within the last viewport: a block while running, or the whole 176x208
		// area when fully closed.
		setClipRect(g, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the visible map cells row by row from the scroll offset, then one extra row below for
	 * overhanging sprites.
	 */
	private static void paintMap(Graphics g)
	{
		// Example: a mapShiftX of -48 gives first column 2 and end (176+48+23)/24 = 10. The map
		// area is 150 px high. % keeps the sign, so a partial offset starts the first row above
		// the top.
		tempX = -mapShiftX / 24;
		tempY = -mapShiftY / 15;

		drawColsEnd = (176 - mapShiftX + 24 - 1) / 24;
		drawRowsEnd = (150 - mapShiftY + 15 - 1) / 15;

		// Example: mapShiftX -64 gives first column 2 and a remainder of -16, so column 2 starts
		// at x -16, which is 2*24 - 64.
		tempIdx = mapShiftX % 24;
		drawY = mapShiftY % 15;

		for (rowIndex = tempY; rowIndex < drawRowsEnd; rowIndex++, drawY += 15)
		{
			drawX = tempIdx;

			for (loopIndex = tempX; loopIndex < drawColsEnd; loopIndex++, drawX += 24)
				paintCell(g, loopIndex, rowIndex, drawX, drawY, 0);
		}

		// Sprites in the row just below the visible area still reach 9 px up into the last visible
		// row.
		drawX = tempIdx;
		for (loopIndex = tempX; loopIndex < drawColsEnd; loopIndex++, drawX += 24)
			paintUnitAt(g, loopIndex, drawRowsEnd, drawX, drawY, 0);

		// The map is up to date, so pending redraw requests are cleared.
		hasRepaintFlag = false;
	}

	/**
	 * Draws the battle: map, top-row overhangs, cursor and skill area, rain, the bottom info
	 * panel, then the state's overlay (command popup, attack markers, hp changes, banner or
	 * speech) and the cancel icon.
	 */
	private static void paintBattle(Graphics g)
	{
		// Nothing is drawn during the autosave state.
		if (gameState == 25)
			return;

		g.setFont(smallFont);

		paintMap(g);

		tempX = -mapShiftX / 24;
		drawColsEnd = (176 - mapShiftX + 24 - 1) / 24;
		tempY = -mapShiftY / 15;
		// Repaints the top visible row's objects and units, and the overhang of the row below it,
		// over the finished map.
		for (loopIndex = tempX; loopIndex < drawColsEnd; loopIndex++)
		{
			drawX = offsetX + mapShiftX + loopIndex * 24;
			drawY = offsetY + mapShiftY + tempY * 15;

			paintUnitAt(g, loopIndex, tempY, drawX, drawY, 0);
			paintUnitAt(g, loopIndex, tempY + 1, drawX, drawY, 1);
		}

		// selection cursor, with the skill area while targeting
		if (gameState != 2 && gameState < 30)
		{
			// While targeting an area skill (7 and up), the effect area around the cursor is
			// outlined too.
			if (gameState == 3 && currentSkill >= 7)
			{
				for (loopIndex = 1; loopIndex <= MIDMain.getSkillArea(currentSkill); loopIndex++)
				{
					drawY = cursorRow + DIRS[loopIndex][1];
					drawX = cursorCol + DIRS[loopIndex][0];

					if (drawY >= 0 && drawY < mapRows && drawX >= 0 && drawX < mapCols)
					{
						// The -1 makes the 26x17 cursor frame the 24x15 cell with a 1-px margin.
						tempX = offsetX + mapShiftX + drawX * 24 - 1;
						tempY = offsetY + mapShiftY + drawY * 15 - 1;

						// Free passable cells get the short cursor. Occupied or object cells get
						// the tall one that frames the sprite.
						if (terrain[drawY][drawX] <= 9 && unitGrid[drawY][drawX] == -1)
						{
							setClipRect(g, tempX, tempY, 26, 17);
							g.drawImage(selectSprite, tempX - (animFrame >> 1 & 1) * 26, tempY, Graphics.TOP | Graphics.LEFT);
						}
						else
						{
							setClipRect(g, tempX, tempY + 15 - 24, 26, 26);
							g.drawImage(selectSprite, tempX - ((animFrame >> 1 & 1) + 2) * 26, tempY + 15 - 24, Graphics.TOP | Graphics.LEFT);
						}

						setClipRect(g, offsetX, offsetY, 176, 208);
						// Redraws the overhang of the sprite below so it stays in front of the
						// cursor.
						paintUnitAt(g, drawX, drawY + 1, tempX + 1, tempY + 1, 1);
					}
				}
			}

			tempX = offsetX + mapShiftX + cursorCol * 24 - 1;
			tempY = offsetY + mapShiftY + cursorRow * 15 - 1;

			if (terrain[cursorRow][cursorCol] <= 9 && unitGrid[cursorRow][cursorCol] == -1)
			{
				setClipRect(g, tempX, tempY, 26, 17);
				g.drawImage(selectSprite, tempX - (animFrame >> 1 & 1) * 26, tempY, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				setClipRect(g, tempX, tempY + 15 - 24, 26, 26);
				g.drawImage(selectSprite, tempX - ((animFrame >> 1 & 1) + 2) * 26, tempY + 15 - 24, Graphics.TOP | Graphics.LEFT);
			}

			setClipRect(g, offsetX, offsetY, 176, 208);
			paintUnitAt(g, cursorCol, cursorRow + 1, tempX + 1, tempY + 1, 1);
		}

		// rain
		if (weather != 0)
		{
			// Rain is clipped to y 10..150, above the info panel.
			setClipRect(g, offsetX, offsetY + 10, 176, 140);
			g.setColor(0xDDEEDD);
			for (loopIndex = 0; loopIndex < particleLife.length; loopIndex++)
			{
				// The life check also guards the division. Streak length is 140/life: a life of 10
				// gives 14 px down and 7 px left.
				if (particleLife[loopIndex] > 0)
					g.drawLine(offsetX + particleDrawX[loopIndex], offsetY + particleDrawY[loopIndex], offsetX + particleDrawX[loopIndex] - (140 / particleLife[loopIndex] >> 1),
							offsetY + particleDrawY[loopIndex] + 140 / particleLife[loopIndex]);
			}
		}

		// Black is restored before the info panel is drawn.
		g.setColor(0);
		setClipRect(g, offsetX, offsetY, 176, 208);
		// The info panel fills the bottom 60 px, below the 150-px map area.
		paintFrame(g, offsetX, offsetY + 208 - 58 - 2, 176, 60, 2);

		// info window with portrait and stats
		if (gameState < 21 || gameState > 23 && gameState < 40)
		{
			// Reached in states below 21 and in 24-39; from 40 on the speech uses the panel
			// instead.
			tempY = offsetY + 208 - 58;
			tempX = offsetX;
			// Layer 1 here only suppresses the movement shadow.
			paintCell(g, cursorCol, cursorRow, tempX + 43, tempY + 30, 1);
			// The cursor cell's unit index, or -1.
			tempValue = unitGrid[cursorRow][cursorCol];

			// A fallen unit or an empty cell shows the terrain name instead of stats.
			if (tempValue != -1 && ((Unit)units.elementAt(tempValue)).hp > 0)
			{
				setClipRect(g, tempX + 11, tempY + 11, 30, 35);
				// Side-1 portraits come from the second sheet row, 35 px down.
				g.drawImage(heroSprite, tempX + 11 - portraitColumn(((Unit)units.elementAt(tempValue)).kind) * 30,
						tempY + 11 - (((Unit)units.elementAt(tempValue)).side == 1 ? 35 : 0), Graphics.TOP | Graphics.LEFT);
				String unitName = MIDMain.getHeroName(((Unit)units.elementAt(tempValue)).kind);

				setClipRect(g, 0, 0, screenWidth, screenHeight);
				tempX += 3;
				// Status 1 marks a unit that has acted this day; status 10 is one that ambushes
				// and heals leave out.
				if (((Unit)units.elementAt(tempValue)).status == 1)
					drawOutlinedText(g, "完毕", tempX + 99, tempY + 9, 0, 0xFF3333, Graphics.TOP | Graphics.LEFT);
				else if (((Unit)units.elementAt(tempValue)).status == 10)
					drawOutlinedText(g, "混乱", tempX + 99, tempY + 9, 0, 0xFF3333, Graphics.TOP | Graphics.LEFT);
				g.setColor(0);

				// Four 11x11 stat icons from infoSprite columns 0-3, at x +66 and +99.
				setClipRect(g, tempX + 24 + 42, tempY + 9 + fontLineHeight, 11, 11);
				g.drawImage(infoSprite, tempX + 24 + 42, tempY + 9 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
				setClipRect(g, tempX + 24 + 42, tempY + 21 + fontLineHeight, 11, 11);
				g.drawImage(infoSprite, tempX + 24 + 42 - 11, tempY + 21 + fontLineHeight, Graphics.TOP | Graphics.LEFT);

				setClipRect(g, tempX + 24 + 75, tempY + 9 + fontLineHeight, 11, 11);
				g.drawImage(infoSprite, tempX + 24 + 75 - 22, tempY + 9 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
				setClipRect(g, tempX + 24 + 75, tempY + 21 + fontLineHeight, 11, 11);
				g.drawImage(infoSprite, tempX + 24 + 75 - 33, tempY + 21 + fontLineHeight, Graphics.TOP | Graphics.LEFT);

				// Attack and defence start at x+79; skill points and hp end at x+130, with their
				// maxima after a slash.
				drawLongNumber(g, ((Unit)units.elementAt(tempValue)).getAttack(), tempX + 24 + 55, tempY + 11 + fontLineHeight, true);
				drawLongNumber(g, ((Unit)units.elementAt(tempValue)).getDefence(), tempX + 24 + 55, tempY + 23 + fontLineHeight, true);
				drawLongNumber(g, ((Unit)units.elementAt(tempValue)).skillPoints, tempX + 24 + 106, tempY + 11 + fontLineHeight, false);
				drawLongNumber(g, ((Unit)units.elementAt(tempValue)).computeMaxSkillPoints(), tempX + 24 + 115, tempY + 11 + fontLineHeight, true);
				drawLongNumber(g, ((Unit)units.elementAt(tempValue)).hp, tempX + 24 + 106, tempY + 23 + fontLineHeight, false);
				drawLongNumber(g, ((Unit)units.elementAt(tempValue)).computeMaxHp(), tempX + 24 + 115, tempY + 23 + fontLineHeight, true);

				// slashes between current and maximum values
				setClipRect(g, tempX + 24 + 108, tempY + 11 + fontLineHeight, 5, 8);
				// The slash is the eleventh 5-px cell of numberSprite, 50 px in.
				g.drawImage(numberSprite, tempX + 24 + 108 - 50, tempY + 11 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
				setClipRect(g, tempX + 24 + 108, tempY + 23 + fontLineHeight, 5, 8);
				g.drawImage(numberSprite, tempX + 24 + 108 - 50, tempY + 23 + fontLineHeight, Graphics.TOP | Graphics.LEFT);

				setClipRect(g, 0, 0, screenWidth, screenHeight);
				g.setColor(0);
				drawOutlinedText(g, unitName, tempX + 40, tempY + 9, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
			}
			else
			{
				setClipRect(g, 0, 0, screenWidth, screenHeight);

				g.setColor(0);
				drawOutlinedText(g, MIDMain.getTerrainName(terrain[cursorRow][cursorCol]), tempX + 24 + 45, tempY + 44, 0, TEXT_COLOR, Graphics.BOTTOM | Graphics.LEFT);
			}
		}

		if (gameState == 2) // command popup
		{
			// fill 1 fills the popup inside its 7-px border.
			paintFrame(g, popupX, popupY, popupWidth, popupHeight, 1);
			setClipRect(g, 0, 0, screenWidth, screenHeight);

			drawX = offsetX + popupX + 12;
			drawY = offsetY + popupY + 12;

			for (loopIndex = 0; loopIndex < attackOptionCount; loopIndex++, drawY += fontLineHeight + 1)
			{
				// Command codes from attackOptions; MIDMain.getCommandName turns each into its
				// label.
				tempValue = attackOptions[loopIndex];

				// Labels start 21 px right of the arrow column.
				drawOutlinedText(g, MIDMain.getCommandName(tempValue), drawX + 21, drawY + 1, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
				if (attackCursor == loopIndex)
					g.drawImage(arrowSprite, drawX + ((animFrame >> 2 & 1) << 1), drawY + 2, Graphics.TOP | Graphics.LEFT);
			}
		}
		else if (gameState == 30) // attack markers on the affected units
		{
			// Markers cover the target cell and the effect area of currentSkill around the cursor.
			int count = MIDMain.getSkillArea(currentSkill);

			// i starts at 0, so the target cell itself is included.
			for (int i = 0; i <= count; i++)
			{
				int areaY = cursorRow + DIRS[i][1];
				int areaX = cursorCol + DIRS[i][0];

				if (areaY >= 0 && areaY < mapRows && areaX >= 0 && areaX < mapCols)
				{
					tempValue = unitGrid[areaY][areaX];
					if (tempValue >= 0)
					{
						// Heals mark allies of the active unit. Ambush (1-3) marks the joining
						// allies, offset toward the target. Other attacks mark enemies, with the
						// sprite column chosen by skill family.
						if (currentSkill >= 22)
						{
							if (((Unit)units.elementAt(tempValue)).side == ((Unit)units.elementAt(activeUnitIdx)).side)
							{
								drawX = offsetX + mapShiftX + areaX * 24;
								drawY = offsetY + mapShiftY + areaY * 15;
								setClipRect(g, drawX + 5, drawY - 4, 14, 16);
								g.drawImage(fightSprite, drawX + 5 - 28 - (pulsePhase & 1) * 14, drawY - 4, Graphics.TOP | Graphics.LEFT);
							}
						}
						else if (currentSkill >= 1 && currentSkill <= 3)
						{
							if (((Unit)units.elementAt(tempValue)).side != ((Unit)units.elementAt(targetUnit)).side
									&& ((Unit)units.elementAt(tempValue)).status != 10)
							{
								drawX = offsetX + mapShiftX + areaX * 24;
								// Markers shift half a cell toward the target: 12 px horizontally
								// and 7 px vertically.
								if (areaX > cursorCol)
									drawX -= 12;
								else if (areaX < cursorCol)
									drawX += 12;

								drawY = offsetY + mapShiftY + areaY * 15;
								if (areaY > cursorRow)
									drawY -= 7;
								else if (areaY < cursorRow)
									drawY += 7;

								setClipRect(g, drawX + 5, drawY - 4, 14, 16);
								g.drawImage(fightSprite, drawX + 5 - (pulsePhase & 1) * 14, drawY - 4, Graphics.TOP | Graphics.LEFT);
							}
						}
						else if (((Unit)units.elementAt(tempValue)).side != ((Unit)units.elementAt(activeUnitIdx)).side)
						{
							drawX = offsetX + mapShiftX + areaX * 24;
							drawY = offsetY + mapShiftY + areaY * 15;

							setClipRect(g, drawX + 5, drawY - 4, 14, 16);

							// fightSprite columns by family: 28 px for heals, 56 for 13-15, 84 for
							// 16-18, 112 for 19-21 and 0 otherwise; (pulsePhase & 1) * 14
							// alternates two frames.
							if (currentSkill >= 13 && currentSkill <= 15)
								tempValue = 56;
							else if (currentSkill >= 16 && currentSkill <= 18)
								tempValue = 84;
							else if (currentSkill >= 19 && currentSkill <= 21)
								tempValue = 112;
							else
								tempValue = 0;

							g.drawImage(fightSprite, drawX + 5 - tempValue - (pulsePhase & 1) * 14, drawY - 4, Graphics.TOP | Graphics.LEFT);
						}
					}
				}
			}

			setClipRect(g, 0, 0, screenWidth, screenHeight);
		}
		else if (gameState == 33) // hp changes
		{
			// Shows the pending hpChange of every living unit before state 34 applies it.
			for (loopIndex = 0; loopIndex < units.size(); loopIndex++)
			{
				// Damage labels (hpChange < 0) bob down. Heal labels sit 4 px lower and bob up.
				// pulsePhase 0..4 gives the offset.
				if (((Unit)units.elementAt(loopIndex)).hp > 0 && ((Unit)units.elementAt(loopIndex)).hpChange != 0)
				{
					// The label sits 9 px above the unit's cell, over its sprite.
					drawX = offsetX + mapShiftX + ((Unit)units.elementAt(loopIndex)).col * 24;
					drawY = offsetY + mapShiftY + ((Unit)units.elementAt(loopIndex)).row * 15 + 15 - 24;

					if (((Unit)units.elementAt(loopIndex)).hpChange < 0)
						g.setColor(0x008000);
					else
					{
						drawY += 4;
						g.setColor(0x800030);
					}

					// A 17x8 box behind the number, green for damage and dark red for healing.
					g.fillRect(drawX + 3, drawY + 2 + (((Unit)units.elementAt(loopIndex)).hpChange < 0 ? pulsePhase : -pulsePhase), 17, 8);
					// drawSmallNumber right-aligns at drawX+20 and drops the sign.
					drawSmallNumber(g, ((Unit)units.elementAt(loopIndex)).hpChange, drawX + 20, drawY + 3 + (((Unit)units.elementAt(loopIndex)).hpChange < 0 ? pulsePhase : -pulsePhase));
				}
			}
			g.setColor(0);
		}
		else if (gameState == 21)
			paintMessageBox(g);
		else if (gameState == 40 || gameState == 42 || gameState == 47) // speech with portrait
		{
			// Speech pages show at most two lines from listScroll beside a portrait in the info
			// panel.
			int portraitX = offsetX + 11;

			// Two lines per page; a shorter last page is centred.
			tempValue = menuLines.size() - listScroll;
			if (tempValue > 2)
				tempValue = 2;

			int portraitY = offsetY + 208 - 58 + 11;
			// Speech text is white.
			g.setColor(0xFFFFFF);

			setClipRect(g, portraitX, portraitY, 30, 35);
			// Last words show the fallen unit: state 42, or the shared wait 47 when it returns to
			// 43. Other speeches show the scripted speaker. Codes above 50 use the second portrait
			// row.
			if (gameState != 42 && (nextAfterScene != 43 || gameState != 47))
				g.drawImage(heroSprite, portraitX - portraitColumn(speechSpeakers[speechIndex]) * 30, portraitY - (speechSpeakers[speechIndex] > 50 ? 35 : 0), Graphics.TOP | Graphics.LEFT);
			else
				g.drawImage(heroSprite, portraitX - portraitColumn(deadUnitCodes[deadCursor]) * 30, portraitY - (deadUnitCodes[deadCursor] > 50 ? 35 : 0), Graphics.TOP | Graphics.LEFT);
			setClipRect(g, offsetX, offsetY, 176, 208);

			// A one-line page moves down half a line to stay centred.
			int textY = offsetY + 208 - 58 + 11 + ((2 - tempValue) * fontLineHeight >> 1);
			portraitX += 32;

			for (loopIndex = 0; loopIndex < tempValue; loopIndex++, textY += fontLineHeight)
				g.drawString(menuLines.elementAt(listScroll + loopIndex).toString(), portraitX, textY, Graphics.TOP | Graphics.LEFT);

			g.setColor(0);
		}

		// In the move, command and target states the left soft key cancels, so its icon shows.
		if (gameState == 1 || gameState == 2 || gameState == 3)
		{
			setClipRect(g, offsetX, offsetY + 208 - 15 - 5, 15, 15);
			g.drawImage(yesNoSprite, offsetX - 18, offsetY + 208 - 15 - 5, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, 0, 0, screenWidth, screenHeight);
		}

		g.setFont(gameFont);
	}

	/**
	 * Full-screen info for the cursor cell: battle title, day and weather, the terrain tile and
	 * name, and, when a unit stands there, its portrait, stats, skill and status. Opened from
	 * state 0 by the info key; any command key returns to mode 40.
	 */
	private static void paintUnitInfo(Graphics g)
	{
		g.setColor(0);
		g.fillRect(offsetX, offsetY, 176, 208);
		paintFrame(g, offsetX, offsetY, 176, 208, 1);

		drawOutlinedText(g, titleText, 88, 11, 0, TEXT_COLOR, Graphics.TOP | Graphics.HCENTER);
		// The second line shows the day and a fair or rain label chosen by weather.
		drawOutlinedText(g, new StringBuffer().append("第 ").append(turnNumber).append(" 日 ").append(weather == 0 ? "晴" : "雨").toString(),
				88, 13 + fontLineHeight, 0, TEXT_COLOR, Graphics.TOP | Graphics.HCENTER);
		g.setColor(0);

		tempX = offsetX + 15;
		tempY = offsetY + (fontLineHeight << 1) + 23;
		// Layer 1 draws the cell without the movement shadow.
		paintCell(g, cursorCol, cursorRow, tempX, tempY, 1);
		setClipRect(g, offsetX, offsetY, 176, 208);
		drawOutlinedText(g, new StringBuffer().append("地形: ").append(MIDMain.getTerrainName(terrain[cursorRow][cursorCol])).toString(),
				tempX + 40, tempY + 1, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);

		tempValue = unitGrid[cursorRow][cursorCol];
		if (tempValue != -1)
		{
			tempY += 20;
			setClipRect(g, tempX, tempY, 30, 35);
			// Here the portrait row is chosen by kind > 50, whereas the battle panel chooses it by
			// side.
			g.drawImage(heroSprite, tempX - portraitColumn(((Unit)units.elementAt(tempValue)).kind) * 30,
					tempY - (((Unit)units.elementAt(tempValue)).kind > 50 ? 35 : 0), Graphics.TOP | Graphics.LEFT);

			setClipRect(g, tempX + 40, tempY + 2 + fontLineHeight, 22, 11);
			g.drawImage(infoSprite, tempX + 40 - 44, tempY + 2 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, tempX + 40, tempY + 14 + fontLineHeight, 11, 11);
			g.drawImage(infoSprite, tempX + 40, tempY + 14 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, tempX + 40, tempY + 26 + fontLineHeight, 11, 11);
			g.drawImage(infoSprite, tempX + 40 - 11, tempY + 26 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, tempX + 40, tempY + 38 + fontLineHeight, 11, 11);
			g.drawImage(infoSprite, tempX + 40 - 88, tempY + 38 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, tempX + 80, tempY + 14 + fontLineHeight, 11, 11);
			g.drawImage(infoSprite, tempX + 80 - 22, tempY + 14 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, tempX + 80, tempY + 26 + fontLineHeight, 11, 11);
			g.drawImage(infoSprite, tempX + 80 - 33, tempY + 26 + fontLineHeight, Graphics.TOP | Graphics.LEFT);

			// Rank, attack, defence and movement run down the left column; skill points and hp
			// with their maxima on the right.
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).rank, tempX + 65, tempY + 4 + fontLineHeight, true);
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).getAttack(), tempX + 53, tempY + 16 + fontLineHeight, true);
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).getDefence(), tempX + 53, tempY + 28 + fontLineHeight, true);
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).movement, tempX + 53, tempY + 40 + fontLineHeight, true);
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).skillPoints, tempX + 112, tempY + 16 + fontLineHeight, false);
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).hp, tempX + 112, tempY + 28 + fontLineHeight, false);
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).computeMaxSkillPoints(), tempX + 121, tempY + 16 + fontLineHeight, true);
			drawLongNumber(g, ((Unit)units.elementAt(tempValue)).computeMaxHp(), tempX + 121, tempY + 28 + fontLineHeight, true);

			// experience is only shown for own heroes
			if (((Unit)units.elementAt(tempValue)).side == 0 && ((Unit)units.elementAt(tempValue)).kind < 100)
			{
				setClipRect(g, tempX + 80, tempY + 2 + fontLineHeight, 22, 11);
				g.drawImage(infoSprite, tempX + 80 - 66, tempY + 2 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
				drawLongNumber(g, ((Unit)units.elementAt(tempValue)).exp, tempX + 104, tempY + 4 + fontLineHeight, true);
			}

			setClipRect(g, tempX + 114, tempY + 16 + fontLineHeight, 5, 8);
			g.drawImage(numberSprite, tempX + 114 - 50, tempY + 16 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, tempX + 114, tempY + 28 + fontLineHeight, 5, 8);
			g.drawImage(numberSprite, tempX + 114 - 50, tempY + 28 + fontLineHeight, Graphics.TOP | Graphics.LEFT);
			setClipRect(g, offsetX, offsetY, 176, 208);

			drawOutlinedText(g, new StringBuffer().append("人物: ").append(MIDMain.getHeroName(((Unit)units.elementAt(tempValue)).kind)).toString(),
					tempX + 40, tempY, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
			drawOutlinedText(g, new StringBuffer().append("法术: ").append(MIDMain.getSkillName(((Unit)units.elementAt(tempValue)).skill)).toString(),
					tempX + 40, tempY + 69, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);

			if (((Unit)units.elementAt(tempValue)).status == 1)
				drawOutlinedText(g, "状态: 行动完毕", tempX + 40, tempY + 90, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
			else if (((Unit)units.elementAt(tempValue)).status == 10)
				drawOutlinedText(g, "状态: 混乱", tempX + 40, tempY + 90, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
			else
				drawOutlinedText(g, "状态: 未行动", tempX + 40, tempY + 90, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
		}

		// Cancel icon for the left soft key.
		setClipRect(g, offsetX, offsetY + 208 - 15 - 5, 15, 15);
		g.drawImage(yesNoSprite, offsetX - 18, offsetY + 208 - 15 - 5, Graphics.TOP | Graphics.LEFT);
		setClipRect(g, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws a titled list: dialog lines (mode 18) over the title background, or save/load slot
	 * labels (modes 30/31) in a frame with an arrow on menuCursor. itemCount bounds the rows
	 * counted from listScroll.
	 */
	private static void paintListBox(Graphics g, String title, int itemCount)
	{
		if (mode != 30 && mode != 31)
		{
			// Dialogs draw over the title background, with the text area starting at (32,42).
			g.drawImage(titleBackSprite, offsetX + 88, offsetY + 104, Graphics.HCENTER | Graphics.VCENTER);

			tempY = offsetY + 42;
			tempX = offsetX + 32;
			drawX = offsetX + 32;
			drawY = offsetY + 42;
			tempValue = visibleDialogLines;
		}
		else
		{
			// Slot lists draw a full-screen frame, with rows starting below the title.
			paintFrame(g, offsetX, offsetY, 176, 208, 1);

			tempY = offsetY + fontLineHeight + 11;
			tempX = offsetX + 176 - 8;
			drawX = offsetX + 6;
			drawY = offsetY + fontLineHeight + 13;
			tempValue = visibleSlotRows;
		}

		drawOutlinedText(g, title, offsetX + 88, offsetY + 11, 0, TEXT_COLOR, Graphics.TOP | Graphics.HCENTER);

		g.setFont(smallFont);
		// Rows shown are the visible capacity or what remains after listScroll, whichever is less.
		if (itemCount - listScroll < tempValue)
			tempValue = itemCount - listScroll;

		for (int i = 0; i < tempValue; i++)
		{
			if (mode == 30 || mode == 31)
			{
				// The clip keeps slot rows inside the frame's interior.
				setClipRect(g, offsetX + 5, drawY, 166, offsetY + 208 - drawY - 6);

				if (listScroll + i == menuCursor)
					g.drawImage(arrowSprite, drawX + ((animFrame >> 2 & 1) << 1), drawY + 2, Graphics.TOP | Graphics.LEFT);
			}

			// In the save list (mode 30), labels start at index 1, skipping the autosave slot.
			if (mode != 30 && mode != 31)
			{
				setClipRect(g, drawX - 1, drawY - 1, 116, 116);
				drawOutlinedText(g, menuLines.elementAt(listScroll + i).toString(), drawX, drawY, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);
			}
			else
				drawOutlinedText(g, saveSlotLabels[listScroll + i + (mode == 30 ? 1 : 0)], drawX + 18, drawY + 1, 0, TEXT_COLOR, Graphics.TOP | Graphics.LEFT);

			// Dialog lines are one pixel apart, slot rows four.
			drawY += fontLineHeight + (mode != 30 && mode != 31 ? 1 : 4);
		}

		setClipRect(g, 0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws text with a 1-px outline: four offset copies in shadowColor, then the text in
	 * textColor on top. The Graphics colour is left at textColor.
	 */
	private static void drawOutlinedText(Graphics g, String text, int x, int y, int shadowColor, int textColor, int anchor)
	{
		// Four 1-px offsets in shadowColor form the outline.
		g.setColor(shadowColor);
		g.drawString(text, x - 1, y, anchor);
		g.drawString(text, x + 1, y, anchor);
		g.drawString(text, x, y - 1, anchor);
		g.drawString(text, x, y + 1, anchor);

		g.setColor(textColor);
		g.drawString(text, x, y, anchor);
	}

	/**
	 * Draws the battle banner: a 96x50 frame centred in the 150-px map area, at (40,50), with
	 * menuLines centred in it.
	 */
	private static void paintMessageBox(Graphics g)
	{
		paintFrame(g, offsetX + (176 - panelWidth >> 1), offsetY + (150 - panelHeightLimit >> 1), panelWidth, panelHeightLimit, 1);

		g.setFont(gameFont);
		g.setColor(0);
		tempValue = menuLines.size();
		// Example: 2 lines of 12 px start at y (150 - 24) / 2 = 63.
		int lineY = offsetY + (150 - tempValue * fontLineHeight >> 1);
		for (loopIndex = 0; loopIndex < tempValue; loopIndex++, lineY += fontLineHeight)
			g.drawString(menuLines.elementAt(loopIndex).toString(), offsetX + 88, lineY, Graphics.TOP | Graphics.HCENTER);

		g.setColor(0);
	}

	// isRight: the number starts at x and grows to the right, otherwise it ends before x
	private static void drawLongNumber(Graphics g, long nValue, int x, int y, boolean isRight)
	{
		// Example for 123: with isRight, digits go at x, x+6 and x+12; without it, '3' goes at x-6
		// and '1' at x-18. The sign is dropped, and 0 draws the first sprite cell.
		if (nValue != 0L)
		{
			// Digits sit 6 px apart, using 5-px glyphs from numberSprite.
			int step = 6;
			long value = Math.abs(nValue);
			long rest = value;
			int digits = 0;

			// Counts the digits so the rightmost can be placed first.
			while (rest > 0L)
			{
				rest /= 10L;
				digits++;
			}

			int digitX;
			// Digits are drawn right to left, starting from the last digit's position.
			if (isRight)
				digitX = x + (digits - 1) * step;
			else
				digitX = x - step;

			for (int i = 0; i < digits; i++)
			{
				int digit;
				if (value == 0L)
					digit = 0;
				else
				{
					digit = (int)(value % 10L);
					value /= 10L;
				}

				setClipRect(g, digitX, y, 5, 8);
				g.drawImage(numberSprite, digitX - digit * 5, y, Graphics.TOP | Graphics.LEFT);
				digitX -= step;
			}
		}
		else
		{
			if (!isRight)
				x -= 6;
			// Zero draws glyph 0, 6 px left of x when the number ends before x.
			setClipRect(g, x, y, 5, 8);
			g.drawImage(numberSprite, x, y, Graphics.TOP | Graphics.LEFT);
		}

		setClipRect(g, 0, 0, screenWidth, screenHeight);
	}

	// draws the tall map object or the unit standing in a cell
	private static void paintUnitAt(Graphics g, int col, int row, int px, int py, int layer)
	{
		// Callers pass the row below a cell, which can be one past the last row.
		if (row < terrain.length && col < terrain[0].length)
		{
			tempValue = terrain[row][col];
			if (tempValue >= 10 && tempValue <= 35)
			{
				// Sprites are 24 px tall on 15-px rows, so they overhang the row above by 9 px.
				// Layer 1 is drawn at the upper row's position and repaints only that overhang,
				// keeping it in front of what the upper row drew.
				g.setClip(px, py - 9 + (layer == 0 ? 0 : 15), 24, 24 - (layer == 0 ? 0 : 14));
				// Codes 10-17 use the first sheet row by column and 18 the second row. Codes 19-33
				// run eight per row from the second row. Codes 34 and 35 animate three frames each
				// on the fourth row, one frame apart. Example: 27 uses column 1 of the third row.
				if (tempValue == 18)
					g.drawImage(mapSprite2, px, py - 9 + (layer == 0 ? 0 : 15) - 24, Graphics.TOP | Graphics.LEFT);
				else if (tempValue <= 17)
					g.drawImage(mapSprite2, px - (tempValue - 10) * 24, py - 9 + (layer == 0 ? 0 : 15), Graphics.TOP | Graphics.LEFT);
				else if (tempValue <= 33)
					g.drawImage(mapSprite2, px - (tempValue - 18 & 7) * 24,
							py - 9 + (layer == 0 ? 0 : 15) - ((tempValue - 18 >> 3) + 1) * 24, Graphics.TOP | Graphics.LEFT);
				else
					g.drawImage(mapSprite2, px - ((tempValue - 34) * 3 + ((animFrame >> 1) + (tempValue - 34)) % 3) * 24,
							py - 9 + (layer == 0 ? 0 : 15) - 72, Graphics.TOP | Graphics.LEFT);
			}

			// Units are drawn only on cells without a tall object.
			if (tempValue < 10 || tempValue > 35)
			{
				tempValue = unitGrid[row][col];
				if (tempValue != -1 && ((Unit)units.elementAt(tempValue)).hp > 0)
				{
					// Units are 20 px wide, clipped 2 px in from each side of the cell.
					g.setClip(px + 2, py - 9 + (layer == 0 ? 0 : 15), 20, 24 - (layer == 0 ? 0 : 15));
					// Player units use the first row of manSprite, all others the second.
					if (((Unit)units.elementAt(tempValue)).side == 0)
						g.drawImage(manSprite, px + 2 - ((Unit)units.elementAt(tempValue)).spriteColumn(blinkToggle) * 20,
								py - 9 + (layer == 0 ? 0 : 15), Graphics.TOP | Graphics.LEFT);
					else
						g.drawImage(manSprite, px + 2 - ((Unit)units.elementAt(tempValue)).spriteColumn(blinkToggle) * 20,
								py - 9 + (layer == 0 ? 0 : 15) - 24, Graphics.TOP | Graphics.LEFT);

					// Status 1 and 10 add an 8x9 badge from effectSprite columns 0 and 1.
					if (((Unit)units.elementAt(tempValue)).status == 1)
					{
						g.setClip(px + 3, py - 9 + (layer == 0 ? 0 : 15) + 2, 8, 9);
						g.drawImage(effectSprite, px + 3, py - 9 + (layer == 0 ? 0 : 15) + 2, Graphics.TOP | Graphics.LEFT);
					}
					else if (((Unit)units.elementAt(tempValue)).status == 10)
					{
						g.setClip(px + 3, py - 9 + (layer == 0 ? 0 : 15) + 2, 8, 9);
						g.drawImage(effectSprite, px + 3 - 8, py - 9 + (layer == 0 ? 0 : 15) + 2, Graphics.TOP | Graphics.LEFT);
					}
				}
			}
		}
	}

	/**
	 * Called from the loop thread while loading sprites.
	 */
	private void waitFrame(int progress)
	{
		// Shows loading progress from the update thread: paint runs now through serviceRepaints,
		// and the loop waits until paint has cleared repaintPending, or until the canvas is hidden,
		// since paint then returns without clearing it.
		progressValue = progress;
		repaintPending = true;
		repaint();
		serviceRepaints();

		// Spins until paint has run or the canvas is hidden.
		while (repaintPending && !paused) { }
	}

	// city scene with speaker portraits
	private static void paintCityScene(Graphics g)
	{
		// Draws the city scene: the background centred vertically, a framed portrait for each
		// occupied slot, then the current record's text in a centred box for narration or beside
		// the speaker's portrait.
		g.setColor(0);
		g.fillRect(offsetX, offsetY, 176, 208);

		// drawRowsEnd is reused as the top of the vertically centred background.
		drawRowsEnd = offsetY + (208 - cityBackground.getHeight() >> 1);
		g.drawImage(cityBackground, offsetX, drawRowsEnd, Graphics.TOP | Graphics.LEFT);

		// Portraits and text wait until the transition is over.
		if (transitionTimer != 0)
			return;

		for (int slot = 0; slot < 4; slot++)
		{
			if (portraitSlots[slot] > 0)
			{
				// slot & 1 picks left or right, and slot >> 1 picks the top or bottom band.
				int portraitX = offsetX + 12 + (slot & 1) * 122;
				// Top slots sit at the background's top edge, bottom slots 66 px above its bottom
				// edge.
				int portraitY = drawRowsEnd + (slot >> 1) * (cityBackground.getHeight() - 66);

				paintFrame(g, offsetX, portraitY, 176, 66, 1);

				// Portraits are 30x35 cells of heroSprite, 15 px below the frame top.
				setClipRect(g, portraitX, portraitY + 15, 30, 35);
				g.drawImage(heroSprite, portraitX - portraitColumn(portraitSlots[slot]) * 30, portraitY + 15 - (portraitSlots[slot] > 50 ? 35 : 0), Graphics.TOP | Graphics.LEFT);
			}
		}

		// Narration shows up to two lines from listScroll, centred on the screen in a 120x70 box.
		if (currentOpcode == OP_NARRATION)
		{
			tempValue = menuLines.size();
			paintFrame(g, offsetX + 28, offsetY + 69, 120, 70, 1);

			setClipRect(g, offsetX, offsetY, 176, 208);

			g.setColor(0xFFFFFF);
			tempValue = menuLines.size() - listScroll;
			if (tempValue > 2)
				tempValue = 2;
			int lineY = offsetY + (208 - tempValue * fontLineHeight >> 1);
			int lineX = offsetX + 88;
			for (loopIndex = 0; loopIndex < tempValue; loopIndex++)
				g.drawString(menuLines.elementAt(listScroll + loopIndex).toString(), lineX, lineY + fontLineHeight * loopIndex, Graphics.TOP | Graphics.HCENTER);
		}
		else
		{
			g.setColor(0xFFFFFF);
			for (loopIndex = 0; loopIndex < 4; loopIndex++)
			{
				// The speaking slot is the one whose hero code equals the record's opcode.
				if (portraitSlots[loopIndex] == currentOpcode)
				{
					setClipRect(g, offsetX, offsetY, 176, 208);

					tempValue = menuLines.size() - listScroll;
					if (tempValue > 2)
						tempValue = 2;

					int lineX;
					// Text sits beside the portrait: to its right for left slots (x+44), to its
					// left for right slots.
					if ((loopIndex & 1) == 0)
						lineX = offsetX + 44;
					else
						lineX = offsetX + 12;

					int boxY;
					if (loopIndex >> 1 == 0)
						boxY = drawRowsEnd + 1;
					else
						boxY = drawRowsEnd + (cityBackground.getHeight() - 66) + 1;

					int lineY = boxY + ((2 - tempValue) * fontLineHeight >> 1);
					// loopIndex is reused for the lines; the break that follows ends the slot
					// loop, so the slot index is not needed again.
					for (loopIndex = 0; loopIndex < tempValue; loopIndex++)
						g.drawString(menuLines.elementAt(listScroll + loopIndex).toString(), lineX, lineY + 12 + fontLineHeight * loopIndex, Graphics.TOP | Graphics.LEFT);

					break;
				}
			}
		}

		g.setColor(0);
	}

	/**
	 * Scrolls menuLines up through a 117x115 window at (31,44). listScroll is the pixel distance
	 * moved, so line i is drawn at y 159 - listScroll + i * (lineHeight + 1).
	 */
	private static void paintScrollingText(Graphics g)
	{
		g.drawImage(titleBackSprite, offsetX + 88, offsetY + 104, Graphics.HCENTER | Graphics.VCENTER);

		if (transitionTimer != 0)
			return;

		tempX = offsetX + 32;

		g.setClip(tempX - 1, offsetY + 44, 117, 115);

		int first = (listScroll - 115) / (fontLineHeight + 1);
		if (first < 0)
			first = 0;

		int last = listScroll / (fontLineHeight + 1);
		if (last >= menuLines.size())
			last = menuLines.size() - 1;

		tempY = offsetY + 44 + 115 - listScroll + first * (fontLineHeight + 1);
		for (loopIndex = first; loopIndex <= last; loopIndex++, tempY += fontLineHeight + 1)
		{
			// Four black offsets and a centre copy in TEXT_COLOR give the same outline as
			// drawOutlinedText.
			g.setColor(0);
			g.drawString(menuLines.elementAt(loopIndex).toString(), tempX + 57 - 1, tempY, Graphics.TOP | Graphics.HCENTER);
			g.drawString(menuLines.elementAt(loopIndex).toString(), tempX + 57 + 1, tempY, Graphics.TOP | Graphics.HCENTER);
			g.drawString(menuLines.elementAt(loopIndex).toString(), tempX + 57, tempY - 1, Graphics.TOP | Graphics.HCENTER);
			g.drawString(menuLines.elementAt(loopIndex).toString(), tempX + 57, tempY + 1, Graphics.TOP | Graphics.HCENTER);
			g.setColor(TEXT_COLOR);
			g.drawString(menuLines.elementAt(loopIndex).toString(), tempX + 57, tempY, Graphics.TOP | Graphics.HCENTER);
		}

		// Cancel icon for the left soft key.
		g.setClip(offsetX, offsetY + 208 - 15 - 5, 15, 15);
		g.drawImage(yesNoSprite, offsetX - 18, offsetY + 208 - 15 - 5, Graphics.TOP | Graphics.LEFT);

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	/**
	 * Draws the magnitude of nValue right-aligned before rightX with 4x6 glyphs 5 px apart; used
	 * for the hp-change labels.
	 */
	private static void drawSmallNumber(Graphics g, long nValue, int rightX, int y)
	{
		if (nValue != 0L)
		{
			int step = 5;

			if (nValue < 0L)
				nValue = -nValue;

			int digits;
			// Right-aligned before rightX, with at most three digits, so 1234 shows as 234.
			// The sign is dropped; the caller's colour shows it.
			if (nValue >= 100L)
				digits = 3;
			else if (nValue >= 10L)
				digits = 2;
			else
				digits = 1;

			// Digits go right to left from rightX - 5.
			int x = rightX - step;
			for (int i = 0; i < digits; i++)
			{
				int digit;
				if (nValue == 0L)
					digit = 0;
				else
				{
					digit = (int)(nValue % 10L);
					nValue /= 10L;
				}

				g.setClip(x, y, 4, 6);
				g.drawImage(smallNumberSprite, x - digit * 4, y, Graphics.TOP | Graphics.LEFT);
				x -= step;
			}
		}
		else
		{
			// Zero draws glyph 0 just left of rightX.
			rightX -= 5;
			g.setClip(rightX, y, 4, 6);
			g.drawImage(smallNumberSprite, rightX, y, Graphics.TOP | Graphics.LEFT);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
	}

	private static void exitApp()
	{
		midlet.destroyApp(true);
	}

	// cancel key while moving or targeting
	private static void handleCancel()
	{
		// Undoes one step of the player's command sequence; other states ignore the cancel.
		switch (gameState)
		{
			case 1: // leave move selection
				gameState = 0;
				hasRepaintFlag = true;
				break;

			case 2: // undo the move
				// Case 2: the unit has moved but not acted, so the whole range is rebuilt from its
				// start cell.
				for (rowIndex = 0; rowIndex < mapRows; rowIndex++)
					for (loopIndex = 0; loopIndex < mapCols; loopIndex++)
						moveGrid[rowIndex][loopIndex] = 0;

				// The unit's current cell must be cleared before row and col are
				// overwritten. The start cell saved at selection is restored and the range
				// recomputed.
				unitGrid[((Unit)units.elementAt(activeUnitIdx)).row][((Unit)units.elementAt(activeUnitIdx)).col] = -1;
				((Unit)units.elementAt(activeUnitIdx)).row = (byte)moveStartRow;
				((Unit)units.elementAt(activeUnitIdx)).col = (byte)moveStartCol;
				cursorCol = moveStartCol;
				cursorRow = moveStartRow;

				// The unit is put back on the grid at its start cell.
				unitGrid[moveStartRow][moveStartCol] = activeUnitIdx;

				// Recentres only when the start cell is outside the 176x150 map area.
				tempX = cursorCol * 24 + mapShiftX;
				tempY = cursorRow * 15 + mapShiftY;

				if (tempX < 0 || tempX + 24 > 176 || tempY < 0 || tempY + 15 > 150)
					centerOnUnit(activeUnitIdx);
				moveGrid[moveStartRow][moveStartCol] = ((Unit)units.elementAt(activeUnitIdx)).movement;
				// The range is rebuilt with side 0, as in handleConfirm case 0.
				markCellsInRange(moveStartCol, moveStartRow, ((Unit)units.elementAt(activeUnitIdx)).movement, 0);

				gameState = 1;
				hasRepaintFlag = true;
				break;

			case 3: // back to the command popup
				// Case 3: the cursor returns to the active unit and the popup opens again with its
				// previous commands.
				cursorRow = ((Unit)units.elementAt(activeUnitIdx)).row;
				cursorCol = ((Unit)units.elementAt(activeUnitIdx)).col;

				tempX = cursorCol * 24 + mapShiftX;
				tempY = cursorRow * 15 + mapShiftY;

				if (tempX < 0 || tempX + 24 > 176 || tempY < 0 || tempY + 15 > 150)
					centerOnUnit(activeUnitIdx);
				gameState = 2;
				hasRepaintFlag = true;
				break;

			default:
				break;
		}
	}

	/**
	 * Acts on the confirm key in the player's battle states: 0 selects a unit and shows its range,
	 * 1 moves it and builds the command popup, 2 runs the chosen command, 3 checks the target and
	 * starts the attack in state 30.
	 */
	private static void handleConfirm()
	{
		switch (gameState)
		{
			case 0: // pick a unit
			{
				// The start cell is kept for undo in handleCancel and for saving a unit in the
				// middle of its move.
				moveStartCol = cursorCol;
				moveStartRow = cursorRow;

				// -1 for an empty cell, in which case nothing happens.
				int unitIndex = unitGrid[moveStartRow][moveStartCol];
				if (unitIndex != -1)
				{
					hasRepaintFlag = false;

					// Only the player's units that have not acted can be selected.
					if (((Unit)units.elementAt(unitIndex)).side == 0 && ((Unit)units.elementAt(unitIndex)).status == 0)
					{
						activeUnitIdx = unitIndex;

						for (rowIndex = 0; rowIndex < mapRows; rowIndex++)
							for (loopIndex = 0; loopIndex < mapCols; loopIndex++)
								moveGrid[rowIndex][loopIndex] = 0;

						// The start cell counts as reachable, so the unit can stay where it is.
						moveGrid[moveStartRow][moveStartCol] = ((Unit)units.elementAt(unitIndex)).movement;
						// Side 0: every non-player unit stops the spread next to it.
						markCellsInRange(moveStartCol, moveStartRow, ((Unit)units.elementAt(unitIndex)).movement, 0);
						gameState = 1;
						hasRepaintFlag = true;
					}

					// With gameState still 0, handleCancel reaches its default case, so choosing
					// an enemy or a unit that has acted leaves the state unchanged.
					if (!hasRepaintFlag)
						handleCancel();
				}
				break;
			}

			case 1: // move the unit and open the command popup
				// Cells with a positive value are legal stops; the start cell holds the movement
				// value and qualifies too.
				if (moveGrid[cursorRow][cursorCol] > 0)
				{
					// The start cell is cleared first, so staying put still leaves the unit on the
					// grid.
					unitGrid[moveStartRow][moveStartCol] = -1;
					unitGrid[cursorRow][cursorCol] = activeUnitIdx;
					((Unit)units.elementAt(activeUnitIdx)).row = (byte)cursorRow;
					((Unit)units.elementAt(activeUnitIdx)).col = (byte)cursorCol;

					int canAttack = 0;
					int canCast = 0;

					// Attack is offered when a non-player unit sits within the first attackReach DIRS
					// entries.
					for (int i = 1; i <= ((Unit)units.elementAt(activeUnitIdx)).attackReach; i++)
					{
						int row = cursorRow + DIRS[i][1];
						int col = cursorCol + DIRS[i][0];

						if (row >= 0 && row < mapRows && col >= 0 && col < mapCols)
						{
							tempValue = unitGrid[row][col];
							if (tempValue >= 0 && ((Unit)units.elementAt(tempValue)).side != 0)
							{
								canAttack = 1;
								break;
							}
						}
					}

					// A skill needs skill points above 0. Heals (22-25) are always offered. Other skills
					// need an enemy within reach, or, for area skills (7 and up), within the area
					// around a reachable cell.
					if (((Unit)units.elementAt(activeUnitIdx)).skillPoints > 0)
					{
						// Skills count only side-1 units, while the attack test above counts any
						// non-player side.
						int enemySide = 1;
						currentSkill = ((Unit)units.elementAt(activeUnitIdx)).skill;
						if (currentSkill < 22 || currentSkill > 25)
						{
							// The area around each reach cell is searched only for skills 7 and
							// up; the reach cells themselves count for all skills.
							int skillArea = MIDMain.getSkillArea(currentSkill);
							int skillReach = MIDMain.getSkillReach(currentSkill);
							for (int i = 1; i <= skillReach; i++)
							{
								int row = cursorRow + DIRS[i][1];
								int col = cursorCol + DIRS[i][0];

								if (row >= 0 && row < mapRows && col >= 0 && col < mapCols)
								{
									tempValue = unitGrid[row][col];
									if (tempValue >= 0 && ((Unit)units.elementAt(tempValue)).side == enemySide)
									{
										canCast = 1;
										break;
									}

									if (currentSkill >= 7)
									{
										for (scanIndex = 1; scanIndex <= skillArea; scanIndex++)
										{
											int areaRow = row + DIRS[scanIndex][1];
											int areaCol = col + DIRS[scanIndex][0];

											if (areaRow >= 0 && areaRow < mapRows && areaCol >= 0 && areaCol < mapCols)
											{
												tempValue = unitGrid[areaRow][areaCol];
												if (tempValue >= 0 && ((Unit)units.elementAt(tempValue)).side == enemySide)
												{
													canCast = 1;
													break;
												}
											}
										}

										if (canCast == 1)
											break;
									}
								}
							}
						}
						else
							canCast = 1;
					}

					gameState = 2;
					// The array is sized exactly: attack, skill, then wait. Skill entries are
					// stored as skill+1 so they differ from 0 (attack) and 1 (wait) when skill is 1
					// or more. Case 2 reads the skill from the unit's skill, not from this value.
					attackOptions = new byte[canCast + canAttack + 1];
					attackOptionCount = 0;

					if (canAttack > 0)
						attackOptions[attackOptionCount++] = 0;
					if (canCast > 0)
						attackOptions[attackOptionCount++] = (byte)(((Unit)units.elementAt(unitGrid[cursorRow][cursorCol])).skill + 1);
					attackOptions[attackOptionCount++] = 1;

					// Width of the widest command label in smallFont.
					popupWidth = 0;
					for (loopIndex = 0; loopIndex < attackOptionCount; loopIndex++)
					{
						tempValue = attackOptions[loopIndex];
						tempValue = smallFont.stringWidth(MIDMain.getCommandName(tempValue));
						if (tempValue > popupWidth)
							popupWidth = tempValue;
					}

					// Adds 46 px for the frame and arrow. Example: 3 entries with a 12-px font
					// give 3*13+26 = 65 px of height. The popup sits below-right of the unit and
					// is pushed back inside 176 by 150.
					popupWidth += 46;
					popupHeight = attackOptionCount * (fontLineHeight + 1) + 26;

					attackCursor = 0;
					// Example: cursor at column 2, row 3 with no scroll gives popupX 71 and popupY
					// 59.
					popupX = cursorCol * 24 + 24 - 1 + mapShiftX;
					popupY = cursorRow * 15 + 15 - 1 + mapShiftY;
					if (popupX + popupWidth > 176)
						popupX = 176 - popupWidth - 1;
					if (popupY + popupHeight > 150)
						popupY = 150 - popupHeight - 1;
					hasRepaintFlag = true;
				}
				break;

			case 2: // command chosen
				// Code 0 is the plain attack.
				if (attackOptions[attackCursor] == 0)
				{
					currentSkill = 0;
					for (rowIndex = 0; rowIndex < mapRows; rowIndex++)
						for (loopIndex = 0; loopIndex < mapCols; loopIndex++)
							moveGrid[rowIndex][loopIndex] = 0;

					// The unit's own cell is marked as well as the reach cells.
					moveGrid[cursorRow][cursorCol] = 1;
					markArea(cursorCol, cursorRow, ((Unit)units.elementAt(activeUnitIdx)).attackReach);
					gameState = 3;
					hasRepaintFlag = true;
					break;
				}

				// Code 1 (wait) ends the unit's action.
				if (attackOptions[attackCursor] == 1)
				{
					((Unit)units.elementAt(activeUnitIdx)).status = 1;
					updateBattleState();
					break;
				}

				// Any other code is the unit's skill.
				currentSkill = ((Unit)units.elementAt(activeUnitIdx)).skill;

				for (rowIndex = 0; rowIndex < mapRows; rowIndex++)
					for (loopIndex = 0; loopIndex < mapCols; loopIndex++)
						moveGrid[rowIndex][loopIndex] = 0;

				// Skills 4-6 hit around the attacker at once without a target step; the cursor
				// stays on the attacker.
				switch (currentSkill)
				{
					case 4:
					case 5:
					case 6:
						pulsePhase = 0;
						gameState = 30;
						// Skills 4-6 spend their point here; other skills spend it when a target
						// is confirmed in case 3.
						if (((Unit)units.elementAt(activeUnitIdx)).skillPoints > 0)
							((Unit)units.elementAt(activeUnitIdx)).skillPoints--;
						onAttackStart();
						return;

					default:
						// Targets are the reach cells of the skill, plus the unit's own cell.
						moveGrid[cursorRow][cursorCol] = 1;
						markArea(cursorCol, cursorRow, MIDMain.getSkillReach(currentSkill));
						gameState = 3;
						hasRepaintFlag = true;
						return;
				}

			case 3: // target chosen
				if (moveGrid[cursorRow][cursorCol] > 0)
				{
					// -1 for an empty cell. A plain attack (0) and ambushes (1-3) need a unit on
					// the picked cell; other skills may target an empty cell.
					targetUnit = unitGrid[cursorRow][cursorCol];
					tempIdx = 0;

					// The chosen cell needs at least one enemy in the effect area, or one ally for
					// heals (22 and up), centre included. An ambush (1-3) also needs the unit on the
					// cell itself, the one its allies strike.
					for (scanIndex = 0; scanIndex <= MIDMain.getSkillArea(currentSkill); scanIndex++)
					{
						int row = cursorRow + DIRS[scanIndex][1];
						int col = cursorCol + DIRS[scanIndex][0];

						if (row < 0 || row >= mapRows || col < 0 || col >= mapCols)
							continue;

						tempValue = unitGrid[row][col];
						if (tempValue < 0)
							continue;

						if (currentSkill < 22 && ((Unit)units.elementAt(tempValue)).side != 0)
						{
							tempIdx = 1;
							break;
						}

						if (currentSkill >= 22 && ((Unit)units.elementAt(tempValue)).side == 0)
						{
							tempIdx = 1;
							break;
						}
					}

					if (tempIdx == 1 && (targetUnit >= 0 || currentSkill > 3))
					{
						pulsePhase = 0;
						gameState = 30;
						hasRepaintFlag = true;
						// A plain attack spends no skill point.
						if (currentSkill != 0)
						{
							if (((Unit)units.elementAt(activeUnitIdx)).skillPoints > 0)
								((Unit)units.elementAt(activeUnitIdx)).skillPoints--;

							// Skills 13-15 and the heals skip onAttackStart.
							if (currentSkill >= 13 && (currentSkill <= 15 || currentSkill >= 22))
								break;

							onAttackStart();
						}
					}
				}
				break;

			case 4:
				updateBattleState();
				break;

			default:
				break;
		}
	}

	/**
	 * Runs one battle frame in mode 40: advances the animation counters and rain, then either
	 * reads input in the player states below 10 or steps the battle state machine.
	 */
	private static void updateFrame()
	{
		// Default pace is 120 ms; states below override it.
		frameDelay = 120;
		lastMode = 40;

		// Animation runs every frame, whatever the state.
		animFrame++;
		// animFrame wraps at 2^30 - 1 so it stays positive for shifts and masks.
		if (animFrame > 1073741823)
			animFrame = 0;

		// Every fourth frame flips blinkToggle and asks for a map redraw.
		if ((animFrame & 3) == 0)
		{
			blinkToggle = (short)(blinkToggle + 1 & 1);
			hasRepaintFlag = true;
		}

		if ((animFrame & 1) == 0)
			hasRepaintFlag = true;

		// The pulse cycles 0..9 normally and 0..4 in the attack and hp states, where it times
		// them.
		pulsePhase++;
		if (gameState != 30 && gameState != 33)
		{
			if (pulsePhase > 9)
				pulsePhase = 0;
		}
		else if (pulsePhase > 4)
			pulsePhase = 0;
		else
			hasRepaintFlag = true;

		// rain drops
		for (loopIndex = 0; loopIndex < particleLife.length; loopIndex++)
		{
			// Each drop falls 150 px over a life of 5-14 frames and drifts left half as far. x
			// starts at 0-263, so drops starting past the right edge can cross the screen.
			// Example: life 10 at age 4 gives y 60 and x 30 left of the start. Drops update even
			// in fair weather.
			particleAge[loopIndex]++;
			if (particleAge[loopIndex] > particleLife[loopIndex])
			{
				particleAge[loopIndex] = 0;
				particleLife[loopIndex] = (short)(randomInt(10) + 5);
				particleX[loopIndex] = (short)randomInt(264);
				particleDrawX[loopIndex] = particleX[loopIndex];
				particleDrawY[loopIndex] = 0;
			}
			else
			{
				particleDrawY[loopIndex] = (short)(150 * particleAge[loopIndex] / particleLife[loopIndex]);
				particleDrawX[loopIndex] = (short)(particleX[loopIndex] - (particleDrawY[loopIndex] >> 1));
			}
		}

		// States below 10 take player input; higher states advance on their own.
		if (gameState < 10)
		{
			// Back cancels in states 1-3; elsewhere it opens the battle menu at its first entry.
			if (pendingKey == -21 || pendingKey == 21)
			{
				if (gameState >= 1 && gameState <= 3)
					handleCancel();
				else
				{
					menuCursor = 0;
					menuCount = menuItemsA.length;
					mode = 25;
				}
			}
			else if (pendingKey == -20 || pendingKey == 20)
			{
				// Confirm goes to handleConfirm; in state 2 it runs the highlighted command.
				handleConfirm();
			}
			else if (pendingKey == -22 || pendingKey == 22)
			{
				// The info key opens the full-screen panel only while selecting.
				if (gameState == 0)
					mode = 12;
			}
			else
			{
				tempValue = 0;

				// pendingKeyAct is the one-shot press, and heldKeyAct repeats while the key is
				// held. keyRepeatCount > 1 means: move on press, skip one frame, then move every
				// frame.
				if (pendingKeyAct != 0)
				{
					tempValue = pendingKeyAct;
					pendingKeyAct = 0;
					keyRepeatCount = 0;
				}
				else if (heldKeyAct != 0)
				{
					keyRepeatCount++;

					if (keyRepeatCount > 1)
						tempValue = heldKeyAct;
				}

				// In the popup, up/left and down/right move through the commands and wrap around.
				if (gameState == 2)
				{
					if (tempValue != 0)
						pulsePhase = 0;

					switch (tempValue)
					{
						case -2:
						case -1:
							attackCursor--;
							if (attackCursor < 0)
								attackCursor = attackOptionCount - 1;
							break;

						case 1:
						case 2:
							attackCursor++;
							if (attackCursor >= attackOptionCount)
								attackCursor = 0;
							break;

						default:
							break;
					}
				}
				else
				{
					switch (tempValue)
					{
						case -2: // up
							if (cursorRow > 0)
							{
								cursorRow--;

								// Scrolls one row when the cursor leaves the top. Example:
								// mapShiftY -30 with the cursor moved to row 1 gives -15.
								if (mapShiftY + cursorRow * 15 < 0 && mapShiftY != 0)
								{
									mapShiftY += 15;

									if (mapShiftY > 0)
										mapShiftY = 0;
									else
										hasRepaintFlag = true;
								}
							}
							break;

						case -1: // left
							if (cursorCol > 0)
							{
								cursorCol--;

								// Scrolls one column when the cursor leaves the left edge, never
								// past 0.
								if (mapShiftX + cursorCol * 24 < 0 && mapShiftX != 0)
								{
									mapShiftX += 24;

									if (mapShiftX > 0)
										mapShiftX = 0;
									else
										hasRepaintFlag = true;
								}
							}
							break;

						case 1: // right
							if (cursorCol < mapCols - 1)
							{
								cursorCol++;

								// Moving right past the 176-px edge scrolls one column, clamped at
								// 176 - mapCols*24 so the map's right edge stays on screen.
								// Example: 10 columns give a limit of -64.
								if (mapShiftX + (cursorCol + 1) * 24 > 176)
								{
									tempValue = 176 - mapCols * 24;

									if (mapShiftX != tempValue)
									{
										mapShiftX -= 24;
										if (mapShiftX < tempValue)
										{
											if (mapShiftX / 24 + 1 != tempValue / 24)
												hasRepaintFlag = true;

											mapShiftX = tempValue;
										}
										else
											hasRepaintFlag = true;
									}
								}
							}
							break;

						case 2: // down
							if (cursorRow < mapRows - 1)
							{
								cursorRow++;

								// Down uses 150 px, the map area above the info panel.
								if (mapShiftY + (cursorRow + 1) * 15 > 150)
								{
									tempValue = 150 - mapRows * 15;
									if (mapShiftY != tempValue)
									{
										mapShiftY -= 15;
										if (mapShiftY < tempValue)
										{
											if (mapShiftY / 15 + 1 != tempValue / 15)
												hasRepaintFlag = true;

											mapShiftY = tempValue;
										}
										else
											hasRepaintFlag = true;
									}
								}
							}
							break;

						default:
							break;
					}
				}
			}

			// pendingKey is cleared only in the input states; in states 10 and up it stays set,
			// and states 21 and 47 use it to close early.
			pendingKey = 0;
		}
		else
		{
			switch (gameState)
			{
				case 10: // next enemy unit: compute its movement range
					frameDelay = 1;
					pulsePhase = 0;
					// targetUnit, drawX/drawY and lowestWeakness are reset before the AI search in
					// state 11.
					targetUnit = 0;
					drawY = 0;
					drawX = 0;
					lowestWeakness = 1000;

					// Only a living enemy unit that can still act gets a turn; any other index
					// goes to state 13.
					if (((Unit)units.elementAt(activeUnitIdx)).side != 0 && ((Unit)units.elementAt(activeUnitIdx)).status == 0
							&& ((Unit)units.elementAt(activeUnitIdx)).hp > 0)
					{
						// The view follows each enemy as it takes its turn.
						centerOnUnit(activeUnitIdx);

						for (int row = 0; row < mapRows; row++)
							for (int col = 0; col < mapCols; col++)
								moveGrid[row][col] = 0;

						moveGrid[((Unit)units.elementAt(activeUnitIdx)).row][((Unit)units.elementAt(activeUnitIdx)).col] = ((Unit)units.elementAt(activeUnitIdx)).movement;
						// Side 1 makes units of every other side stop the spread.
						markCellsInRange(((Unit)units.elementAt(activeUnitIdx)).col, ((Unit)units.elementAt(activeUnitIdx)).row, ((Unit)units.elementAt(activeUnitIdx)).movement, 1);
						// After the fill the start cell is set to 1, so the unit can choose to
						// stay where it is.
						moveGrid[((Unit)units.elementAt(activeUnitIdx)).row][((Unit)units.elementAt(activeUnitIdx)).col] = 1;

						gameState = 11;
						break;
					}

					gameState = 13;
					break;

				case 11: // AI: choose where to stand and what to hit
				{
					// Short delay while searching.
					frameDelay = 10;
					int aimCol = 0;
					int aimRow = 0;
					int standCol = 0;
					int standRow = 0;
					bestScore = 0;

					for (int row = 0; row < mapRows; row++)
					{
						for (int col = 0; col < mapCols; col++)
						{
							// Every positive (reachable) cell is tried as a place to stand.
							if (moveGrid[row][col] > 0)
							{
								if (((Unit)units.elementAt(activeUnitIdx)).frame == 4)
								{
									// healer: look for the spot that restores the most hp
									for (int i = 0; i <= MIDMain.getSkillReach(((Unit)units.elementAt(activeUnitIdx)).skill); i++)
									{
										int targetRow = row + DIRS[i][1];
										int targetCol = col + DIRS[i][0];

										// Target cells already shifted by ±50 are skipped. Each
										// target is therefore scored once, for the first stand
										// cell in row order that reaches it.
										if (targetRow >= 0 && targetRow < mapRows && targetCol >= 0 && targetCol < mapCols && Math.abs(moveGrid[targetRow][targetCol]) < 50)
										{
											int score = 0;
											for (int j = 0; j <= MIDMain.getSkillArea(((Unit)units.elementAt(activeUnitIdx)).skill); j++)
											{
												int areaRow = targetRow + DIRS[j][1];
												int areaCol = targetCol + DIRS[j][0];

												if (areaRow >= 0 && areaRow < mapRows && areaCol >= 0 && areaCol < mapCols)
												{
													int occupant = unitGrid[areaRow][areaCol];
													if (occupant >= 0)
													{
														int missing = 0;
														// Only the missing hp of units not on the player's
														// side counts.
														if (((Unit)units.elementAt(occupant)).side != 0)
															missing = ((Unit)units.elementAt(occupant)).computeMaxHp() - ((Unit)units.elementAt(occupant)).hp;

														// These are the same weights the skill 25 heal uses
														// in state 32, capped by the missing hp, so the
														// score estimates the hp actually restored. Example:
														// rank 2 at the centre gives 50+5 = 55.
														if (j == 0)
															tempValue = 50;
														else if (j <= 4)
															tempValue = 40;
														else
															tempValue = 30;

														tempValue += (((Unit)units.elementAt(activeUnitIdx)).rank - 1) * tempValue / 10;
														if (missing > tempValue)
															missing = tempValue;

														score += missing;
													}
												}
											}

											// Strictly greater, so the first spot in row order
											// wins a tie.
											if (score > bestScore)
											{
												bestScore = score;
												aimRow = targetRow;
												aimCol = targetCol;
												standCol = col;
												standRow = row;
											}

											// Adding or subtracting 50 keeps the sign, so a marked
											// reachable cell is still tried as a stand cell later.
											if (moveGrid[targetRow][targetCol] > 0)
												moveGrid[targetRow][targetCol] += 50;
											else
												moveGrid[targetRow][targetCol] -= 50;
										}
									}
								}
								else
								{
									// fighter: look for the weakest player unit in reach
									for (int i = 1; i <= ((Unit)units.elementAt(activeUnitIdx)).attackReach; i++)
									{
										int targetRow = row + DIRS[i][1];
										int targetCol = col + DIRS[i][0];

										if (targetRow >= 0 && targetRow < mapRows && targetCol >= 0 && targetCol < mapCols)
										{
											// Blocked cells (-100) fail the < 50 test too, so they
											// are never targets.
											int occupant = unitGrid[targetRow][targetCol];
											// Uses the same once-only marking as the healer
											// branch: the first stand cell found for a target is
											// the one kept.
											if (Math.abs(moveGrid[targetRow][targetCol]) < 50 && occupant != -1)
											{
												if (((Unit)units.elementAt(occupant)).side == 0)
												{
													// A lower getDefence plus hp ranks a player unit as
													// weaker. The starting value of 1000 means nothing
													// has been found yet.
													int weakness = ((Unit)units.elementAt(occupant)).getDefence() + ((Unit)units.elementAt(occupant)).hp;
													// Example: defence 60 and hp 40 give 100, which
													// beats a unit with defence 70 and hp 50.
													if (weakness < lowestWeakness)
													{
														lowestWeakness = weakness;
														targetUnit = occupant;
														// drawX/drawY remember the stand cell for this
														// target; only a lower value replaces them, so ties
														// keep the first.
														drawY = row;
														drawX = col;
													}
												}

												if (moveGrid[targetRow][targetCol] > 0)
													moveGrid[targetRow][targetCol] += 50;
												else
													moveGrid[targetRow][targetCol] -= 50;
											}
										}
									}
								}
							}
						}
					}

					// 200-ms pause before the unit moves.
					frameDelay = 200;
					// With no heal worth doing and no player unit in reach, the unit only waits.
					if (bestScore <= 0 && lowestWeakness == 1000)
					{
						((Unit)units.elementAt(activeUnitIdx)).status = 1;
						// The unit counts as having acted, and the search moves to the next enemy.
						gameState = 13;
						break;
					}

					// A healing spot takes priority over an attack. The heal runs as currentSkill
					// 25.
					if (bestScore > 0)
					{
						// The heal is aimed at the best target cell, from the stand cell found
						// with it.
						aiTargetCol = aimCol;
						aiTargetRow = aimRow;
						drawX = standCol;
						drawY = standRow;
						currentSkill = 25;
					}
					else
					{
						// currentSkill 0 is a plain attack with no skill effects.
						currentSkill = 0;
						// The attack is aimed at the chosen player unit's cell.
						aiTargetCol = ((Unit)units.elementAt(targetUnit)).col;
						aiTargetRow = ((Unit)units.elementAt(targetUnit)).row;
					}

					// The old cell must be cleared before its row and col are
					// overwritten. drawX and drawY hold the chosen stand cell.
					unitGrid[((Unit)units.elementAt(activeUnitIdx)).row][((Unit)units.elementAt(activeUnitIdx)).col] = -1;
					((Unit)units.elementAt(activeUnitIdx)).col = (byte)drawX;
					((Unit)units.elementAt(activeUnitIdx)).row = (byte)drawY;
					// The unit now stands at drawX/drawY.
					unitGrid[drawY][drawX] = activeUnitIdx;

					gameState = 12;
					// 400 ms to show the move before the attack.
					frameDelay = 400;

					centerOnUnit(activeUnitIdx);
					break;
				}

				case 12: // AI attacks
					// State 30 draws markers and state 32 applies effects around the cursor, so it
					// moves onto the target.
					cursorCol = aiTargetCol;
					cursorRow = aiTargetRow;

					pulsePhase = 0;
					gameState = 30;
					frameDelay = 10;
					// Heals (25) skip onAttackStart, as in handleConfirm.
					if (currentSkill != 25)
						onAttackStart();
					break;

				case 13: // find the next enemy unit that can act
					frameDelay = 10;
					// State 20 sets activeUnitIdx to 0 and state 10 checks that unit first, so
					// incrementing here does not skip it.
					activeUnitIdx++;

					// Skips player units, units that already acted and fallen units. Running past
					// the end finishes the enemy phase.
					while (activeUnitIdx < units.size() && (((Unit)units.elementAt(activeUnitIdx)).side == 0 || ((Unit)units.elementAt(activeUnitIdx)).status != 0
							|| ((Unit)units.elementAt(activeUnitIdx)).hp <= 0))
						activeUnitIdx++;

					// Past the last unit, state 20 closes the enemy phase and starts a new day.
					if (activeUnitIdx >= units.size())
					{
						gameState = 20;
						break;
					}

					gameState = 10;
					break;

				case 20: // end of a side's turn
					// No pause between phases beyond the banner.
					frameDelay = 1;
					// currentSkill resets so no skill effect carries into the next phase.
					currentSkill = 0;

					// This state runs twice per day. The first time is when the player ends the
					// phase: enemyPhase is 0, and the autosave is followed by the enemy phase. The
					// second time is after the last enemy acts: turn limits are checked and a new
					// day starts.
					if (enemyPhase == 0)
					{
						// The enemy phase starts at unit 0; the banner leads to state 25
						// (autosave) and then to state 10.
						activeUnitIdx = 0;
						enemyPhase = 1;
						showTimedText("敌军行动", 1000, 25);
						break;
					}

					// Turn limits are checked before turnNumber advances, so a rule of 10 turns is
					// met at the end of day 10's enemy phase.
					tempValue = checkTurnLimits();
					// A met win rule plays the closing speeches; a met lose rule shows defeat
					// through mode 5.
					if (tempValue > 0)
					{
						gameState = 24;
						break;
					}

					if (tempValue < 0)
					{
						mode = 5;
						break;
					}

					// All units may act again and the weather is rerolled to 0 or 1; only nonzero
					// weather draws rain.
					for (int i = 0; i < units.size(); i++)
						((Unit)units.elementAt(i)).status = 0;

					// randomInt(2) gives 0 or 1.
					weather = (byte)randomInt(2);
					// The cursor and view move to the player's first living unit.
					selectFirstUnit();

					enemyPhase = 0;
					// The new day starts; turnNumber moves on only after the checks above.
					turnNumber++;

					// The day banner leads to state 22, which plays this day's speeches first.
					showTimedText(new StringBuffer().append("第 ").append(turnNumber).append(" 日 ").append(weather == 0 ? "晴" : "雨").toString(), 1000, 22);
					break;

				case 21: // message box
				case 47: // speech
					frameDelay = 100;

					// Ticks count down at 100 ms each.
					if (timerTicks > 0)
						timerTicks--;

					// Closes when the timer runs out or any key arrives.
					if (pendingKey == 0 && pendingKeyAct == 0 && timerTicks != 0)
						break;

					// pendingKey and both key acts are cleared, so the key that closed the wait
					// does nothing else.
					gameState = nextAfterScene;
					pendingKey = 0;
					pendingKeyAct = 0;
					heldKeyAct = 0;
					break;

				case 22: // player phase start
					// An entry with day t plays at the start of day t+1, because turnNumber has
					// already advanced. From day 101 on, no scheduled speech plays.
					if (speechIndex < speechTexts.length && speechDays[speechIndex] == turnNumber - 1 && turnNumber <= 100)
					{
						gameState = 45;
						break;
					}

					// With no speech left for this day, the player-phase banner leads to state 0.
					showTimedText("我军行动", 1000, 0);
					break;

				case 23: // turn banner
					// Entered from the battle set-up in mode 13: shows day 1 and the weather, then
					// state 22.
					showTimedText(new StringBuffer().append("第 ").append(turnNumber).append(" 日 ").append(weather == 0 ? "晴" : "雨").toString(), 1000, 22);
					break;

				case 24: // victory: play the remaining closing speeches
					// 255 marks the closing sequence. Entries with day -1 are the closing
					// speeches.
					turnNumber = 255;
					// Skips the remaining scheduled entries up to the first closing entry.
					while (speechIndex < speechTexts.length && speechDays[speechIndex] != -1)
						speechIndex++;

					if (speechIndex < speechTexts.length)
					{
						// Closing speeches play through states 45, 40 and 41 until the last one,
						// then mode 4.
						gameState = 45;
						break;
					}

					// With no closing speech, the victory of mode 4 follows at once.
					mode = 4;
					break;

				case 25: // autosave before the enemy turn
					frameDelay = 1;
					// saveGame writes into saveSlotLabels, so the labels must be loaded first.
					// Slot 0 is the autosave.
					loadSaveLabels();
					// The slot's label is rebuilt with the current title and day.
					saveGame(0);

					gameState = 10;
					// 500 ms gives a 5-tick pause in mode 19, after which mode 40 resumes with
					// gameState already 10.
					startTimedDialog(500, 40, false);
					break;

				case 30: // attack animation
				case 31:
					// updateFrame wraps pulsePhase from 4 back to 0, so the animation lasts five
					// frames.
					if (pulsePhase == 0)
						gameState = 32;
					break;

				case 32: // apply the attack or skill
				{
					// Clears the movement shadow; state 34 later marks fallen cells in the same
					// grid.
					for (int row = 0; row < mapRows; row++)
						for (int col = 0; col < mapCols; col++)
							moveGrid[row][col] = 0;

					int hits = 0;
					// killedCount is counted per action.
					killedCount = 0;

					// Counts allies around the target that can strike, the active unit included
					// when it stands in the area.
					if (currentSkill >= 1 && currentSkill <= 3)
					{
						// ambush: every ally around the target strikes it
						tempValue = 0;
						for (int i = 1; i <= MIDMain.getSkillArea(currentSkill); i++)
						{
							int row = cursorRow + DIRS[i][1];
							int col = cursorCol + DIRS[i][0];

							if (row >= 0 && row < mapRows && col >= 0 && col < mapCols)
							{
								tempIdx = unitGrid[row][col];
								if (tempIdx >= 0 && ((Unit)units.elementAt(tempIdx)).side == ((Unit)units.elementAt(activeUnitIdx)).side
										&& ((Unit)units.elementAt(tempIdx)).status != 10 && ((Unit)units.elementAt(tempIdx)).hp > 0)
									tempValue++;
							}
						}

						// With exactly one able ally around the target, the skill becomes a plain
						// attack by the active unit.
						if (tempValue == 1)
						{
							// currentSkill 0 gives the hit no skill multiplier; the skill point is
							// already spent.
							currentSkill = 0;
							hits += attackUnit(activeUnitIdx, targetUnit);
						}
						else
						{
							for (int i = 1; i <= MIDMain.getSkillArea(currentSkill); i++)
							{
								int row = cursorRow + DIRS[i][1];
								int col = cursorCol + DIRS[i][0];

								if (row >= 0 && row < mapRows && col >= 0 && col < mapCols)
								{
									tempIdx = unitGrid[row][col];
									if (tempIdx >= 0 && ((Unit)units.elementAt(tempIdx)).side == ((Unit)units.elementAt(activeUnitIdx)).side
											&& ((Unit)units.elementAt(tempIdx)).status != 10 && ((Unit)units.elementAt(tempIdx)).hp > 0)
										hits += attackUnit(tempIdx, targetUnit);
								}
							}
						}
					}
					else if (currentSkill >= 4 && currentSkill <= 6)
					{
						// strike every enemy around the attacker
						for (int i = 1; i <= MIDMain.getSkillArea(currentSkill); i++)
						{
							// For skills 4-6 the cursor stayed on the attacker, so this is the
							// attacker's surroundings.
							int row = cursorRow + DIRS[i][1];
							int col = cursorCol + DIRS[i][0];

							if (row >= 0 && row < mapRows && col >= 0 && col < mapCols)
							{
								tempIdx = unitGrid[row][col];
								if (tempIdx >= 0 && ((Unit)units.elementAt(tempIdx)).side != ((Unit)units.elementAt(activeUnitIdx)).side
										&& ((Unit)units.elementAt(tempIdx)).hp > 0)
									hits += attackUnit(activeUnitIdx, tempIdx);
							}
						}
					}
					else
					{
						// All other skills and the plain attack start at entry 0, the target cell
						// itself.
						for (int i = 0; i <= MIDMain.getSkillArea(currentSkill); i++)
						{
							int row = cursorRow + DIRS[i][1];
							int col = cursorCol + DIRS[i][0];

							if (row >= 0 && row < mapRows && col >= 0 && col < mapCols)
							{
								tempIdx = unitGrid[row][col];
								if (tempIdx >= 0)
								{
									if (currentSkill >= 22 && currentSkill <= 25)
									{
										if (((Unit)units.elementAt(tempIdx)).side == ((Unit)units.elementAt(activeUnitIdx)).side
												&& ((Unit)units.elementAt(tempIdx)).status != 10 && ((Unit)units.elementAt(tempIdx)).hp > 0)
										{
											// Skill 25 (the AI healer) uses 50/40/30. Skills 22-24
											// use 35/25/20 plus 10 per step. Entry 0 is the
											// centre, entries 1-4 the orthogonal ring, and the
											// rest the outer cells.
											if (currentSkill == 25)
											{
												if (i == 0)
													tempValue = 50;
												else if (i <= 4)
													tempValue = 40;
												else
													tempValue = 30;
											}
											else if (i == 0)
												tempValue = 35 + (currentSkill - 22) * 10;
											else if (i <= 4)
												tempValue = 25 + (currentSkill - 22) * 10;
											else
												tempValue = 20 + (currentSkill - 22) * 10;

											// Each rank above 1 adds 10%, then up to a further
											// tenth is added at random. Example: skill 23 at the
											// centre for a rank 3 unit gives 45+9 = 54, then
											// 54..59.
											tempValue += (((Unit)units.elementAt(activeUnitIdx)).rank - 1) * tempValue / 10;
											tempValue += randomInt(tempValue / 10 + 1);
											hits += applyHeal(tempIdx, tempValue);
										}
									}
									else if (((Unit)units.elementAt(tempIdx)).side != ((Unit)units.elementAt(activeUnitIdx)).side
											&& ((Unit)units.elementAt(tempIdx)).hp > 0)
										hits += attackUnit(activeUnitIdx, tempIdx);
								}
							}
						}
					}

					((Unit)units.elementAt(activeUnitIdx)).status = 1;
					// pulsePhase restarts so state 33 lasts a full five frames.
					pulsePhase = 0;
					// With no hits (for example, heals on units at full hp) the hp display and
					// experience are skipped.
					if (hits > 0)
					{
						// With hits, hp labels show for five frames in state 33.
						gameState = 33;
						break;
					}

					// Without hits the experience step is skipped; state 35 then passes to 34
					// unless exp is already 100 or more.
					gameState = 35;
					break;
				}

				case 33: // hp change display, then experience
					// Waits for pulsePhase to wrap, five frames after state 32.
					if (pulsePhase == 0)
					{
						// Only the player's heroes gain experience: 24 with a kill, 11 otherwise.
						if (((Unit)units.elementAt(activeUnitIdx)).kind < 100 && ((Unit)units.elementAt(activeUnitIdx)).side == 0)
						{
							if (killedCount > 0)
								((Unit)units.elementAt(activeUnitIdx)).exp += 24;
							else
								((Unit)units.elementAt(activeUnitIdx)).exp += 11;
						}

						// Level-up comes before the hp changes are applied in state 34.
						gameState = 35;
					}
					break;

				case 34: // apply hp changes and remove fallen units
				{
					// deaths counts every unit brought to 0 hp, generic ones included.
					int deaths = 0;
					// Pending hp changes are applied here, after level-up in state 35 has
					// already run.
					for (int i = 0; i < units.size(); i++)
					{
						// Units already at 0 hp are skipped.
						if (((Unit)units.elementAt(i)).hp > 0 && ((Unit)units.elementAt(i)).hpChange != 0)
						{
							((Unit)units.elementAt(i)).hp += ((Unit)units.elementAt(i)).hpChange;

							if (((Unit)units.elementAt(i)).hp <= 0)
							{
								deaths++;
								// A fallen unit leaves the grid at once. Generic units (kind 100)
								// have no last words.
								unitGrid[((Unit)units.elementAt(i)).row][((Unit)units.elementAt(i)).col] = -1;
								moveGrid[((Unit)units.elementAt(i)).row][((Unit)units.elementAt(i)).col] = 1;

								if (((Unit)units.elementAt(i)).kind != 100)
								{
									// deadUnitCodes has 10 entries, so at most 10 fallen heroes
									// can wait for last words per action.
									deadUnitCodes[deathCount] = ((Unit)units.elementAt(i)).kind;
									deathCount++;
								}
							}
							((Unit)units.elementAt(i)).hpChange = 0;
						}
					}

					// The cursor returns to the acting unit, recentring if it is outside the map
					// area.
					cursorCol = ((Unit)units.elementAt(activeUnitIdx)).col;
					cursorRow = ((Unit)units.elementAt(activeUnitIdx)).row;

					tempX = cursorCol * 24 + mapShiftX;
					tempY = cursorRow * 15 + mapShiftY;

					if (tempX < 0 || tempX + 24 > 176 || tempY < 0 || tempY + 15 > 150)
						centerOnUnit(activeUnitIdx);
					frameDelay = 1;

					// Last words play first. The battle-end check then runs in state 43.
					if (enemyPhase == 0)
					{
						// Player phase: last words first, then the battle-end check, then the next
						// player state. The enemy branch below continues with state 13 instead.
						hasRepaintFlag = true;
						if (deathCount > 0)
						{
							gameState = 46;
							break;
						}

						if (deaths > 0)
						{
							// 0 means the battle goes on, positive a win and negative a loss.
							tempValue = checkBattleEnd();
							if (tempValue == 0)
							{
								updateBattleState();
								break;
							}

							if (tempValue > 0)
							{
								gameState = 24;
								break;
							}

							mode = 5;
							break;
						}

						updateBattleState();
						break;
					}

					if (deathCount > 0)
					{
						hasRepaintFlag = true;
						gameState = 46;
						break;
					}

					if (deaths > 0)
					{
						tempValue = checkBattleEnd();
						if (tempValue == 0)
						{
							hasRepaintFlag = true;
							gameState = 13;
							break;
						}

						if (tempValue > 0)
						{
							gameState = 24;
							break;
						}

						mode = 5;
						break;
					}

					hasRepaintFlag = true;
					gameState = 13;
					break;
				}

				case 35: // level up
					// scanIndex counts levels gained, and innerIndex flags a newly learned skill
					// for the banner.
					scanIndex = 0;
					innerIndex = 0;

					// One level per 100 exp. Missing hp and skill points carry over the rank change.
					// Example: hp 70 of 100 with a new computeMaxHp of 110 gives hp 80.
					while (((Unit)units.elementAt(activeUnitIdx)).exp >= 100)
					{
						((Unit)units.elementAt(activeUnitIdx)).exp -= 100;
						tempValue = ((Unit)units.elementAt(activeUnitIdx)).computeMaxSkillPoints() - ((Unit)units.elementAt(activeUnitIdx)).skillPoints;
						tempIdx = ((Unit)units.elementAt(activeUnitIdx)).computeMaxHp() - ((Unit)units.elementAt(activeUnitIdx)).hp;
						((Unit)units.elementAt(activeUnitIdx)).rank++;
						((Unit)units.elementAt(activeUnitIdx)).skillPoints = (short)(((Unit)units.elementAt(activeUnitIdx)).computeMaxSkillPoints() - tempValue);
						((Unit)units.elementAt(activeUnitIdx)).hp = (short)(((Unit)units.elementAt(activeUnitIdx)).computeMaxHp() - tempIdx);

						// Skills come in families of three, and (skill-1)%3 is the tier. Rank 4
						// lifts tier 0 to 1. Rank 8 and above lifts one tier per level, up to 2.
						// Example: skill 7 becomes 8 at rank 4 and 9 at rank 8.
						if (((Unit)units.elementAt(activeUnitIdx)).rank >= 8)
						{
							if ((((Unit)units.elementAt(activeUnitIdx)).skill - 1) % 3 < 2)
							{
								((Unit)units.elementAt(activeUnitIdx)).skill++;
								innerIndex = 1;
							}
						}
						else if (((Unit)units.elementAt(activeUnitIdx)).rank >= 4 && (((Unit)units.elementAt(activeUnitIdx)).skill - 1) % 3 < 1)
						{
							((Unit)units.elementAt(activeUnitIdx)).skill++;
							innerIndex = 1;
						}

						scanIndex++;
					}

					if (scanIndex > 0)
					{
						// The banner names the hero and the new rank; several levels at once show
						// only the final rank.
						messageText = new StringBuffer().append(MIDMain.getHeroName(((Unit)units.elementAt(activeUnitIdx)).kind)).append("成为")
								.append(((Unit)units.elementAt(activeUnitIdx)).rank).append("级").toString();

						// A new skill goes on a second line of the same banner.
						if (innerIndex > 0)
						{
							messageText = new StringBuffer().append(messageText).append("\n学会").append(MIDMain.getSkillName(((Unit)units.elementAt(activeUnitIdx)).skill)).toString();
							// Either way the banner runs 1 s and leads to state 34.
							showTimedText(messageText, 1000, 34);
							break;
						}

						showTimedText(messageText, 1000, 34);
						break;
					}

					gameState = 34;
					break;

				case 40: // show a page of a speech
					// 40 ticks of 100 ms: a page stays 4 s unless a key closes it.
					frameDelay = 100;
					timerTicks = 40;
					nextAfterScene = 41;
					// State 47 waits, then returns to state 41.
					gameState = 47;
					break;

				case 41: // next page or next speech
					frameDelay = 1;

					// Each page shows two lines; if more remain, the next page follows.
					if (menuLines.size() - listScroll > 2)
					{
						// Next two lines of the same speech.
						listScroll += 2;
						gameState = 40;
						break;
					}

					// The speech is done; the next entry is checked.
					speechIndex++;
					// In the closing sequence (255) every remaining entry plays. Otherwise only
					// entries scheduled for this day play.
					if (speechIndex < speechTexts.length && (turnNumber == 255 || speechDays[speechIndex] == turnNumber - 1))
					{
						gameState = 45;
						break;
					}

					if (turnNumber == 255)
					{
						mode = 4;
						break;
					}

					// Back to state 22, which shows the player-phase banner.
					gameState = 22;
					break;

				case 42: // show a page of a last word
					frameDelay = 100;
					timerTicks = 40;
					nextAfterScene = 43;
					gameState = 47;
					break;

				case 43: // next page or next fallen unit
					frameDelay = 1;

					if (menuLines.size() - listScroll > 2)
					{
						listScroll += 2;
						gameState = 42;
						break;
					}

					// Next fallen unit.
					deadCursor++;

					// After the last fallen unit has spoken, the battle end is checked.
					if (deadCursor >= deathCount)
					{
						// All last words are done; the counters reset for the next action.
						deadCursor = 0;
						deathCount = 0;

						tempValue = checkBattleEnd();
						if (tempValue == 0)
						{
							hasRepaintFlag = true;
							if (enemyPhase == 0)
							{
								updateBattleState();
								break;
							}

							// The enemy phase continues with the next enemy.
							gameState = 13;
							break;
						}

						if (tempValue > 0)
						{
							gameState = 24;
							break;
						}

						mode = 5;
						break;
					}

					// The next fallen unit speaks.
					gameState = 46;
					break;

				case 45: // start a scripted speech
					frameDelay = 1;

					listScroll = 0;
					// The speaker's name and text are wrapped to 123 px, two lines per page.
					splitLines(new StringBuffer().append(MIDMain.getHeroName(speechSpeakers[speechIndex])).append(": ").append(speechTexts[speechIndex]).toString(), 123, smallFont);

					// State 40 shows the first page.
					gameState = 40;
					break;

				case 46: // start the last words of a fallen unit
					frameDelay = 1;

					listScroll = 0;
					// Last words come from MIDMain.getDialogue for the unit's kind.
					splitLines(new StringBuffer().append(MIDMain.getHeroName(deadUnitCodes[deadCursor])).append(":").append(MIDMain.getDialogue(deadUnitCodes[deadCursor])).toString(), 123, smallFont);

					gameState = 42;
					break;

				case 48: // win
					// Win: the party is trimmed and battle images dropped; mode 6 then picks the
					// next chapter or the ending.
					removeDeadUnits();
					releaseResources();
					frameDelay = 1;
					mode = 6;
					break;

				case 49: // lose
					// Loss: the same clean-up, then mode 7 shows the defeat text.
					removeDeadUnits();
					releaseResources();
					frameDelay = 1;
					mode = 7;
					break;

				default:
					break;
			}
		}
	}

	// column of a unit kind in the portrait sheet
	private static byte portraitColumn(byte kind)
	{
		// Kinds 1-49 map to columns 0-48 and 51-99 to columns 0-48 of the row picked by the kind >
		// 50 checks; 100 and up map to column 10. Example: 53 gives column 2.
		if (kind < 50)
			return (byte)(kind - 1);
		if (kind < 100)
			return (byte)(kind - 51);
		return 10;
	}

	/**
	 * Makes sure the "save" store holds six records, so setRecord and getRecord can use IDs 1-6.
	 * Errors are ignored; loading then reports a missing record.
	 */
	private static void ensureSaveRecords()
	{
		try
		{
			// Opening with true creates the store if it does not exist yet.
			RecordStore recordStore = RecordStore.openRecordStore("save", true);

			tempValue = recordStore.getNumRecords();
			// Creates one-byte placeholders up to six records so that setRecord finds an ID for
			// every slot. The labels treat records under 5 bytes as empty.
			if (tempValue < MAX_SAVE_SLOTS)
			{
				// Placeholders are one zero byte, below the 5-byte minimum loadSaveLabels accepts.
				byte[] defaultPart = new byte[1];
				for (loopIndex = tempValue; loopIndex < MAX_SAVE_SLOTS; loopIndex++)
					recordStore.addRecord(defaultPart, 0, 1);
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// negative: lose condition met, positive: win condition met
	private static int checkBattleEnd()
	{
		// Lose rules are checked before win rules, so a loss in the same action outranks a win.
		// COND_UNIT_DEFEATED arguments must already be unit indices from remapUnitRefs.
		for (scanIndex = 0; scanIndex < loseConditions.length; scanIndex++)
		{
			if (loseConditions[scanIndex][0] == COND_ALL_DEFEATED)
			{
				// Scans for a living player unit; finding none meets the rule.
				innerIndex = 0;
				while (innerIndex < units.size() && (((Unit)units.elementAt(innerIndex)).side != 0 || ((Unit)units.elementAt(innerIndex)).hp <= 0))
					innerIndex++;

				// Example: a met first rule returns -1.
				if (innerIndex >= units.size())
					return -(scanIndex + 1);
			}
			else if (loseConditions[scanIndex][0] == COND_UNIT_DEFEATED && ((Unit)units.elementAt(loseConditions[scanIndex][1])).hp <= 0)
				return -(scanIndex + 1);
		}

		// Win rules are scanned from last to first. The result is ±(index+1), so 0 always means
		// nothing was met.
		for (scanIndex = winConditions.length - 1; scanIndex >= 0; scanIndex--)
		{
			if (winConditions[scanIndex][0] == COND_ALL_DEFEATED)
			{
				// Scans for a living unit not on the player's side; finding none meets the rule.
				innerIndex = 0;
				while (innerIndex < units.size() && (((Unit)units.elementAt(innerIndex)).side == 0 || ((Unit)units.elementAt(innerIndex)).hp <= 0))
					innerIndex++;

				if (innerIndex >= units.size())
					return scanIndex + 1;
			}
			else if (winConditions[scanIndex][0] == COND_UNIT_DEFEATED && ((Unit)units.elementAt(winConditions[scanIndex][1])).hp <= 0)
				return scanIndex + 1;
		}

		return 0;
	}

	// turn limit conditions
	private static int checkTurnLimits()
	{
		// Turn limits: lose rules first, then win rules. The same ±(index+1) result applies.
		for (scanIndex = 0; scanIndex < loseConditions.length; scanIndex++)
			if (loseConditions[scanIndex][0] == COND_TURNS && turnNumber >= loseConditions[scanIndex][1])
				return -(scanIndex + 1);

		// Win turn rules are scanned first to last, unlike the last-to-first win scan in
		// checkBattleEnd.
		for (scanIndex = 0; scanIndex < winConditions.length; scanIndex++)
			if (winConditions[scanIndex][0] == COND_TURNS && turnNumber >= winConditions[scanIndex][1])
				return scanIndex + 1;

		return 0;
	}

	/**
	 * Returns the type of the met terrain rule (3 or 4), or 0; updateBattleState only tests it
	 * against 0.
	 */
	private static int findTerrainWin()
	{
		for (scanIndex = 0; scanIndex < winConditions.length; scanIndex++)
		{
			if (winConditions[scanIndex][0] == COND_REACH_VILLAGE || winConditions[scanIndex][0] == COND_REACH_BRIDGE)
			{
				// The condition's unit standing on terrain 9 meets COND_REACH_VILLAGE, and on 6 or
				// 7 meets COND_REACH_BRIDGE. The argument must be a remapped unit index.
				byte ground = terrain[((Unit)units.elementAt(winConditions[scanIndex][1])).row][((Unit)units.elementAt(winConditions[scanIndex][1])).col];

				if (winConditions[scanIndex][0] == COND_REACH_VILLAGE && ground == 9)
					return COND_REACH_VILLAGE;
				if (winConditions[scanIndex][0] == COND_REACH_BRIDGE && (ground == 6 || ground == 7))
					return COND_REACH_BRIDGE;
			}
		}

		return 0;
	}

	/**
	 * Reads the chapter's city script from /res/s.bin into cityData and returns 0, or -1 on a bad
	 * header, an out-of-range chapter or a read error. For an early failure cityData stays null,
	 * and mode 42 then goes straight on to the battle.
	 */
	private int loadCityData(int chapter)
	{
		menuLines = null;
		titleText = null;
		terrain = null;
		winConditions = null;
		loseConditions = null;
		winLoseText = null;
		speechSpeakers = null;
		speechDays = null;
		speechTexts = null;
		unitGrid = null;
		moveGrid = null;
		cityData = null;
		System.gc();

		byte[] header = new byte[4];

		try
		{
			InputStream is = getClass().getResourceAsStream("/res/s.bin");

			// First 4 header bytes.
			is.read(header, 0, 4);

			// Header byte 3 is the chapter count. A chapter beyond it returns -1.
			if (header[2] < 0)
			{
				is.close();
				return -1;
			}

			if (header[3] <= chapter)
				return -1;

			// skip the offset table entries of the earlier chapters
			if (chapter > 0)
			{
				// After the 4-byte header, the offset table holds 2 bytes per chapter. Entries n
				// and n+1, read as shorts, give the start and end offsets from the file start.
				byte[] skipped = new byte[chapter * 2];
				// Skips the offset entries of earlier chapters, so the next 4 bytes give this
				// chapter's start and the following one's.
				is.read(skipped, 0, skipped.length);
				header = new byte[4];
			}

			is.read(header, 0, 4);
			// Offsets are shorts from the file start, read by MIDMain.readShort.
			short start = MIDMain.readShort(header, 0);
			short end = MIDMain.readShort(header, 2);

			// The stream is now at chapter*2+8. Example: chapter 2 with a start of 40 skips 28
			// bytes.
			if (start > chapter * 2 + 8)
			{
				byte[] skipped = new byte[start - (chapter * 2 + 8)];
				is.read(skipped, 0, skipped.length);
			}

			// The script spans end - start bytes.
			cityData = new byte[end - start];
			is.read(cityData, 0, cityData.length);
			is.close();
		}
		catch (IOException e)
		{
			return -1;
		}

		return 0;
	}

	/**
	 * Restores a saved battle from the slot: header fields, the units, then the chapter's battle
	 * file without its units. Returns false for a missing or placeholder record or a map-size
	 * mismatch; units and winCount are already replaced by then.
	 */
	private boolean loadGame(int slot)
	{
		System.gc();

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("save", true);

			// Slot n lives in record n+1. A one-byte placeholder record makes the reads below
			// throw, and the method then returns false.
			byte[] body = recordStore.getRecord(slot + 1);

			recordStore.closeRecordStore();

			// Header: byte 0 weather, 2 winCount, 3 day, 4 and 5 map size, 6 title byte length.
			weather = body[0];
			winCount = body[2];
			byte savedTurn = body[3];
			byte savedCols = body[4];
			byte savedRows = body[5];
			// The old units are dropped before the saved ones are read.
			units = null;
			units = new Vector();

			// Skips the title: the header is 7 bytes and byte 6 holds the title's byte length.
			int index = body[6] + 7;
			// The unit count follows the title; each unit takes 20 bytes.
			byte unitCount = body[index++];
			for (int i = 0; i < unitCount; i++, index += 20)
			{
				Unit unit = new Unit();

				unit.fromBytes(body, index);
				units.addElement(unit);
			}

			// loadMode 1 reads the battle file but keeps the units just loaded.
			initBattle(1);

			// A save from another chapter has a different map size and is rejected.
			if (mapCols == savedCols && mapRows == savedRows)
			{
				turnNumber = savedTurn;
				speechIndex = 0;
				// Skips every scheduled entry with a day below turnNumber, stopping at the first
				// closing entry (day -1) or the end.
				while (speechIndex < speechTexts.length && speechDays[speechIndex] < turnNumber && speechDays[speechIndex] >= 0)
					speechIndex++;

				// Rebuilds the grid from the restored units; fallen heroes stay off the map.
				for (int row = 0; row < mapRows; row++)
					for (int col = 0; col < mapCols; col++)
						unitGrid[row][col] = -1;

				for (int i = 0; i < units.size(); i++)
					if (((Unit)units.elementAt(i)).hp > 0)
						unitGrid[((Unit)units.elementAt(i)).row][((Unit)units.elementAt(i)).col] = i;

				remapUnitRefs();
				// Centres on the first living player unit.
				selectFirstUnit();
				return true;
			}

			return false;
		}
		catch (Exception e)
		{
			return false;
		}
	}

	/**
	 * Map, object and unit sheets; releaseResources drops them again.
	 */
	private static void loadMapImages()
	{
		mapSprite = loadImage("/map.png");
		mapSprite2 = loadImage("/map2.png");
		manSprite = loadImage("/man.png");
	}

	/**
	 * Loads an image from /res plus file; any failure prints a message and returns null.
	 */
	private static Image loadImage(String file)
	{
		try
		{
			return Image.createImage(GameScreen.class.getResourceAsStream(new StringBuffer().append("/res").append(file).toString()));
		}
		catch (Exception e)
		{
			System.out.println("img error");
			return null;
		}
	}

	/**
	 * Reads the battle file /res/s<index>.bin: title, map, units, rules with their display text,
	 * and speeches. Returns -1 on a bad count or size or a read error, keeping the fields read so
	 * far. With loadMode 0, the file's units are merged into units.
	 */
	private int loadBattleData(int selectedIdx, int index, int loadMode)
	{
		menuLines = null;
		titleText = null;
		terrain = null;
		winConditions = null;
		loseConditions = null;
		winLoseText = null;
		speechSpeakers = null;
		speechDays = null;
		speechTexts = null;
		unitGrid = null;
		moveGrid = null;
		System.gc();

		byte[] header = new byte[4];

		try
		{
			InputStream is = getClass().getResourceAsStream(new StringBuffer().append("/res/s").append(index).append(".bin").toString());

			is.read(header, 0, 4);

			// Layout: a 4-byte header (byte 3 is the title length in chars) and the UTF-16 title.
			// Then columns and rows (0-40 each) and the terrain, row by row. Then the unit count
			// with 4 bytes per unit. Then win and lose rules, each as a count plus 2 bytes per
			// rule. Last come the speeches: a count, then speaker, day and length, followed by the
			// text.
			int titleLength = header[3] << 1;
			// Two bytes per char; a zero or negative length aborts.
			if (titleLength <= 0)
			{
				is.close();
				return -1;
			}

			byte[] titleBytes = new byte[titleLength];
			is.read(titleBytes, 0, titleLength);
			// readString takes an inclusive end.
			titleText = MIDMain.readString(titleBytes, 0, titleBytes.length - 1);

			byte[] mapSize = new byte[2];
			is.read(mapSize, 0, 2);

			mapCols = mapSize[0];
			mapRows = mapSize[1];
			if (mapCols < 0 || mapCols > 40 || mapRows < 0 || mapRows > 40)
			{
				is.close();
				return -1;
			}

			byte[] terrainBlock = new byte[mapCols * mapRows];
			is.read(terrainBlock, 0, terrainBlock.length);

			terrain = new byte[mapRows][mapCols];
			for (int row = 0; row < mapRows; row++)
				System.arraycopy(terrainBlock, row * mapCols, terrain[row], 0, mapCols);

			// terrainBlock is reused to read the one-byte unit count.
			is.read(terrainBlock, 0, 1);
			byte unitCount = terrainBlock[0];
			if (unitCount <= 0)
			{
				is.close();
				return -1;
			}

			byte[] unitBytes = new byte[4];
			for (int i = 0; i < unitCount; i++)
			{
				is.read(unitBytes, 0, 4);
				// In loadMode 1 the unit records are still read, to keep the stream aligned.
				if (loadMode != 1)
				{
					Unit unit = new Unit();

					// Unit.initFromTemplateStart builds the unit from its 4-byte record.
					unit.initFromTemplateStart(unitBytes);
					// A hero already in the party takes the record through loadState instead of
					// being added twice. Kind 100 units are always added.
					if (unit.kind != 100)
					{
						// heroes already in the party keep their state
						tempValue = units.size();
						int existing;
						// Looks for a unit of the same kind already in units, on any side.
						for (existing = 0; existing < tempValue && unit.kind != ((Unit)units.elementAt(existing)).kind; existing++)
						{
						}

						if (existing < tempValue)
						{
							((Unit)units.elementAt(existing)).loadState(unitBytes);
							continue;
						}
					}

					units.addElement(unit);
				}
			}

			is.read(unitBytes, 0, 1);
			// unitBytes is reused for the one-byte rule count.
			byte winRuleCount = unitBytes[0];
			if (winRuleCount <= 0)
			{
				is.close();
				return -1;
			}

			// sb collects the conditions text shown by the conditions dialog.
			StringBuffer sb = new StringBuffer("胜利条件:\n");
			byte[] rules = new byte[winRuleCount << 1];
			is.read(rules, 0, rules.length);

			winConditions = new int[winRuleCount][2];
			for (int i = 0; i < winRuleCount; i++)
			{
				// Rule bytes are signed, so arguments range -128..127.
				for (int j = 0; j < 2; j++)
					winConditions[i][j] = rules[(i << 1) + j];

				if (winConditions[i][0] == COND_UNIT_DEFEATED || winConditions[i][0] == COND_REACH_VILLAGE || winConditions[i][0] == COND_REACH_BRIDGE)
				{
					// A unit rule is listed only if a unit of that kind is loaded.
					for (int j = 0; j < units.size(); j++)
					{
						if (((Unit)units.elementAt(j)).kind == winConditions[i][1])
						{
							sb.append("  ");
							sb.append(i + 1);
							sb.append(".");
							sb.append(MIDMain.getHeroName(((Unit)units.elementAt(j)).kind));

							if (winConditions[i][0] == COND_UNIT_DEFEATED)
							{
								sb.append("撤退\n");
								break;
							}

							if (winConditions[i][0] == COND_REACH_VILLAGE)
							{
								sb.append("到达村庄\n");
								break;
							}

							sb.append("到达桥\n");
							break;
						}
					}
				}
				else if (winConditions[i][0] == COND_TURNS)
				{
					// A turn rule lists its day count.
					sb.append("  ");
					sb.append(i + 1);
					sb.append(".坚持");
					sb.append(winConditions[i][1]);
					sb.append("回合\n");
				}
				else
				{
					// Any other type is listed as the all-defeated rule.
					sb.append("  ");
					sb.append(i + 1);
					sb.append(".敌全灭\n");
				}
			}

			is.read(rules, 0, 1);
			byte loseRuleCount = rules[0];
			if (loseRuleCount <= 0)
			{
				is.close();
				return -1;
			}

			sb.append("失败条件:\n");
			byte[] loseRules = new byte[loseRuleCount << 1];
			is.read(loseRules, 0, loseRules.length);

			loseConditions = new int[loseRuleCount][2];
			for (int i = 0; i < loseRuleCount; i++)
			{
				for (int j = 0; j < 2; j++)
					loseConditions[i][j] = loseRules[(i << 1) + j];

				if (loseConditions[i][0] == COND_UNIT_DEFEATED)
				{
					for (int j = 0; j < units.size(); j++)
					{
						if (((Unit)units.elementAt(j)).kind == loseConditions[i][1])
						{
							sb.append("  ");
							sb.append(i + 1);
							sb.append(".");
							sb.append(MIDMain.getHeroName(((Unit)units.elementAt(j)).kind));
							sb.append("撤退\n");
							break;
						}
					}
				}
				else if (loseConditions[i][0] == COND_TURNS)
				{
					sb.append("  ");
					sb.append(i + 1);
					sb.append(".超过");
					sb.append(loseConditions[i][1]);
					sb.append("回合\n");
				}
				else
				{
					sb.append("  ");
					sb.append(i + 1);
					sb.append(".全军覆没\n");
				}
			}

			winLoseText = sb.toString();

			is.read(loseRules, 0, 1);
			// The speech count reuses loseRules.
			byte speechCount = loseRules[0];
			// Zero speeches is allowed. A negative count aborts.
			if (speechCount < 0)
			{
				is.close();
				return -1;
			}

			// Arrays are sized exactly; a count of 0 leaves them empty, and state 22 then shows
			// only the banner.
			speechSpeakers = new byte[speechCount];
			speechDays = new int[speechCount];
			speechTexts = new String[speechCount];
			for (int i = 0; i < speechCount; i++)
			{
				byte[] entry = new byte[3];
				is.read(entry, 0, 3);

				speechSpeakers[i] = entry[0];
				// Days are signed bytes, so -1 marks a closing speech.
				speechDays[i] = entry[1];

				// The text length is in chars, 2 bytes each.
				byte[] text = new byte[entry[2] << 1];
				is.read(text, 0, text.length);

				// Each text is decoded from its own buffer with an inclusive end.
				speechTexts[i] = MIDMain.readString(text, 0, text.length - 1);
			}

			is.close();
		}
		catch (IOException e)
		{
			return -1;
		}

		return 0;
	}

	/**
	 * Frees the background, city and map images and asks for a collection; the other sprites stay
	 * loaded for the next battle.
	 */
	private static void releaseResources()
	{
		System.out.println(new StringBuffer().append("exit").append(Runtime.getRuntime().freeMemory()).toString());

		backgroundSprite = null;
		cityBackground = null;

		mapSprite = null;
		mapSprite2 = null;

		manSprite = null;

		System.gc();
	}

	/**
	 * Writes the battle to slot (record slot+1) and updates its cached label. saveSlotLabels must
	 * be loaded first; a store error sets it to null, so the next list rereads the store.
	 */
	private static void saveGame(int slot)
	{
		// label shown in the save slot selector
		if (slot == 0)
			saveSlotLabels[slot] = new StringBuffer().append("A.").append(titleText).append(turnNumber).append("日").toString();
		else
			saveSlotLabels[slot] = new StringBuffer().append(slot).append(".").append(titleText).append(turnNumber).append("日").toString();

		int savedCount = 0;
		// Saved units are the living ones plus the player's fallen heroes (kind other than 100),
		// which stay in the party.
		for (int i = 0; i < units.size(); i++)
			if (((Unit)units.elementAt(i)).hp > 0 || ((Unit)units.elementAt(i)).kind != 100 && ((Unit)units.elementAt(i)).side == 0)
				savedCount++;

		// Layout: 7 header bytes, the UTF-16 title, a count byte, then 20 bytes per unit. Example:
		// a 4-char title and 3 units gives 7+8+1+60 = 76 bytes.
		byte[] tmpBytes = new byte[savedCount * 20 + (titleText.length() << 1) + 8];
		// Byte 1 is always 0.
		tmpBytes[0] = weather;
		tmpBytes[1] = 0;
		tmpBytes[2] = (byte)winCount;
		// Day and win count are stored as single bytes.
		tmpBytes[3] = (byte)turnNumber;
		tmpBytes[4] = (byte)mapCols;
		tmpBytes[5] = (byte)mapRows;
		// The length byte stores 2 bytes per char, so a title must stay under 64 chars to fit in a
		// signed byte.
		tmpBytes[6] = (byte)(titleText.length() << 1);

		// MIDMain.toUtf16Bytes gives the title bytes, of which tmpBytes[6] are copied.
		System.arraycopy(MIDMain.toUtf16Bytes(titleText), 0, tmpBytes, 7, tmpBytes[6]);

		int index = tmpBytes[6] + 7;
		tmpBytes[index++] = (byte)savedCount;

		for (int i = 0; i < units.size(); i++)
		{
			if (((Unit)units.elementAt(i)).hp > 0 || ((Unit)units.elementAt(i)).kind != 100 && ((Unit)units.elementAt(i)).side == 0)
			{
				// Unit.toBytes gives the unit's 20-byte record, the layout fromBytes reads in
				// loadGame.
				System.arraycopy(((Unit)units.elementAt(i)).toBytes(), 0, tmpBytes, index, 20);

				// a unit in the middle of its move is saved at its starting cell
				if (gameState != 0 && gameState != 25 && activeUnitIdx == i)
				{
					// Bytes 6 and 7 of a unit record hold its column and row.
					tmpBytes[index + 6] = (byte)moveStartCol;
					tmpBytes[index + 7] = (byte)moveStartRow;
				}

				index += 20;
			}
		}

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("save", true);
			// RMS record IDs start at 1, so slot n is record n+1.
			recordStore.setRecord(slot + 1, tmpBytes, 0, tmpBytes.length);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
			saveSlotLabels = null;
		}
	}

	/**
	 * Handles keys in the menu modes: back (-21/21), confirm (-20/20 and -22/22) and directions.
	 * Mode 11 is a unit list, 20 the main menu, 25 the battle menu, 30 and 31 the save and load
	 * lists.
	 */
	private void handleKeyAction()
	{
		if (pendingKey == -21 || pendingKey == 21) // back
		{
			switch (mode)
			{
				// Back in mode 11 runs the same enemy-level set-up as mode 13, then enters the
				// battle at state 23 without the conditions dialog.
				case 11:
				{
					// enemies get the average level of the party
					int rankSum = 0;
					int heroCount = 0;
					for (scanIndex = 0; scanIndex < units.size(); scanIndex++)
					{
						if (((Unit)units.elementAt(scanIndex)).side == 0 && ((Unit)units.elementAt(scanIndex)).kind < 100)
						{
							rankSum += ((Unit)units.elementAt(scanIndex)).rank;
							heroCount++;
						}
					}

					// Same half-up average rank as mode 13.
					int average = rankSum * 10 / heroCount;
					if (average % 10 >= 5)
						average += 10;
					int level = average / 10;

					for (scanIndex = 0; scanIndex < units.size(); scanIndex++)
					{
						if (((Unit)units.elementAt(scanIndex)).side != 0)
						{
							if (((Unit)units.elementAt(scanIndex)).kind < 100)
							{
								((Unit)units.elementAt(scanIndex)).rank = (byte)(level + 2);
								((Unit)units.elementAt(scanIndex)).frame = (byte)randomInt(3);
							}
							else
								((Unit)units.elementAt(scanIndex)).rank = (byte)(level + 1);

							((Unit)units.elementAt(scanIndex)).exp = 0;
							((Unit)units.elementAt(scanIndex)).updateHp();
							((Unit)units.elementAt(scanIndex)).updateSkillPoints();
						}
						else if (((Unit)units.elementAt(scanIndex)).kind == 100)
						{
							((Unit)units.elementAt(scanIndex)).rank = (byte)level;
							((Unit)units.elementAt(scanIndex)).exp = 0;
							((Unit)units.elementAt(scanIndex)).updateHp();
							((Unit)units.elementAt(scanIndex)).updateSkillPoints();
						}
					}

					listCursor = 0;
					blinkToggle = 0;
					menuCursor = 0;
					animFrame = 0;
					speechIndex = 0;
					hasRepaintFlag = true;
					gameState = 23;
					mode = 40;
					return;
				}

				// Back from the main menu shows the title again.
				case 20:
					mode = 2;
					break;

				case 25:
					mode = 40;
					break;

				case 30:
				case 31:
					if (inBattle)
					{
						menuCount = menuItemsA.length;
						// Back from save or load returns the cursor to the entry that opened it: 3
						// for save, 4 for load.
						menuCursor = mode == 30 ? 3 : 4;
						mode = 25;
						break;
					}

					menuCount = startMenuItems.length;
					// Back from a list outside battle returns to the main menu with load selected.
					menuCursor = 1;
					mode = 20;
					break;

				default:
					break;
			}
		}
		else if (pendingKey == -22 || pendingKey == 22 || pendingKey == -20 || pendingKey == 20) // confirm
		{
			switch (mode)
			{
				// Confirm in mode 11 advances the frame of the unit at menuCursorMirror.
				case 11:
					((Unit)units.elementAt(menuCursorMirror)).nextFrame();
					break;

				case 20: // main menu
					switch (menuCursor)
					{
						case 0: // new game
							// New game: ten units of kinds 0-9 from Unit.initKind and no wins yet.
							units = null;
							units = new Vector();
							winCount = 0;

							for (loopIndex = 0; loopIndex < 10; loopIndex++)
							{
								Unit unit = new Unit();

								unit.initKind(loopIndex);
								units.addElement(unit);
							}

							// A fixed text scrolls in mode 16, then mode 41 loads the script of
							// chapter 0.
							showMenuText("\u5546\u6c64\u5bbd\u4ec1\u5927\u5fb7\uff0c\u5728\u4f4d\u5341\u4e09\u5e74\u5d29\uff0c\u4eab\u5bff\u767e\u5c81\uff0c\u5929\u5b50\u4e4b\u4f4d\u5386\u7ecf29\u4f4d\u5e1d\u738b\uff0c\u4f20\u81f3\u7ea3\u738b\uff0c\u5efa\u90fd\u671d\u6b4c\uff0c\u5546\u56fd\u5883\u56db\u5468\u5206\u522b\u7531\uff0c\u4e1c\u4f2f\u5019\u59dc\u6853\u695a\uff0c\u5357\u4f2f\u5019\u9102\u5d07\u79b9\uff0c\u897f\u4f2f\u5019\u59ec\u660c\uff0c\u5317\u4f2f\u5019\u5d07\u4faf\u864e\uff0c\u7387\u9886\u516b\u767e\u9547\u8bf8\u4faf\uff0c\u81e3\u4fef\u4e8e\u5546\u3002", 41);
							break;

						case 1: // load game
							// Labels are read now so the list can show them.
							loadSaveLabels();

							// The load list shows all six slots, including the autosave.
							menuCount = saveSlotLabels.length;
							menuCursor = 0;
							listScroll = 0;

							mode = 31;
							break;

						case 2: // help
							showHelp();
							break;

						case 3: // skill help
							showSkillHelp();
							break;

						case 4: // exit
							// The MIDlet is destroyed and the platform notified.
							midlet.destroyApp(true);
							midlet.notifyDestroyed();
							break;

						default:
							break;
					}
					break;

				case 25: // battle menu
					switch (menuCursor)
					{
						case 0: // next unit that has not acted
							// Jumps to the first player unit that can act, other than the one
							// under the cursor; if none, recentres on the cursor's unit.
							if (gameState == 0)
							{
								for (loopIndex = 0; loopIndex < units.size(); loopIndex++)
								{
									if (((Unit)units.elementAt(loopIndex)).side == 0 && ((Unit)units.elementAt(loopIndex)).hp > 0
											&& ((Unit)units.elementAt(loopIndex)).status == 0 && loopIndex != unitGrid[cursorRow][cursorCol])
									{
										centerOnUnit(loopIndex);
										break;
									}
								}

								if (loopIndex >= units.size())
									centerOnUnit(unitGrid[cursorRow][cursorCol]);
							}

							mode = 40;
							break;

						case 1: // end turn
							// State 20 starts the enemy phase.
							mode = 40;
							gameState = 20;
							break;

						case 2: // win/lose conditions
							hasRepaintFlag = true;
							// The conditions dialog waits for a key and returns to the battle
							// menu.
							showDialog(titleText, winLoseText, -1, 25, false);
							break;

						case 3: // save game
							loadSaveLabels();

							menuCursor = 0;
							// The save list hides slot 0. Its rows are shifted by one in
							// paintListBox and in saveGame(menuCursor + 1).
							menuCount = saveSlotLabels.length - 1;
							listScroll = 0;
							mode = 30;
							break;

						case 4: // load game
							loadSaveLabels();

							menuCursor = 0;
							menuCount = saveSlotLabels.length;
							listScroll = 0;
							mode = 31;
							break;

						case 5: // help
							showHelp();
							break;

						case 6: // skill help
							showSkillHelp();
							break;

						case 7: // leave the battle
							// Leaving the battle frees its images and returns to the title screen.
							releaseResources();

							backgroundSprite = loadImage("/title.png");

							inBattle = false;
							mode = 2;
							break;

						default:
							break;
					}
					break;

				case 30: // confirm save
					// Labels are loaded again in case a failed save reset them.
					loadSaveLabels();

					saveGame(menuCursor + 1);
					menuCursor = 0;
					// After saving, the battle resumes directly.
					mode = 40;
					break;

				case 31: // confirm load
					// loadGame takes the row index directly, so row 0 is the autosave.
					if (loadGame(menuCursor))
					{
						// Map images are reloaded, since leaving a battle frees them.
						loadMapImages();
						mode = 40;
						menuCursor = 0;
						// Chooses the state from the loaded units and rules.
						updateBattleState();
						// A battle loaded in the player phase replays the phase start (speeches
						// and the day banner).
						if (gameState == 0)
							gameState = 22;
						break;
					}

					// A failure shows an error dialog for 1.5 s, then returns to the load list.
					showDialog("真封神榜", "记录不存在，或记录数据错误！", 1500, 31, false);
					break;

				default:
					break;
			}
		}
		else
		{
			// tempValue takes a fresh press or, while a key is held, every second frame.
			tempValue = 0;

			if (pendingKeyAct != 0)
			{
				tempValue = pendingKeyAct;
				pendingKeyAct = 0;
				keyRepeatCount = 0;
			}
			else if (heldKeyAct != 0)
			{
				// Menus repeat a held key every second frame.
				keyRepeatCount = keyRepeatCount + 1 & 1;
				if (keyRepeatCount == 0)
					tempValue = heldKeyAct;
			}

			// Up and left move back, down and right forward; mode 11 reacts only to left and
			// right.
			if (tempValue < 0)
			{
				if (mode == 11)
				{
					if (tempValue == -1)
					{
						listCursor--;
						if (listCursor < 0)
						{
							listCursor = menuCount - 1;
							// Wrapping to the end scrolls so the last menuVisibleRows rows show.
							popupY = listCursor - menuVisibleRows + 1;
						}
						else if (listCursor < popupY)
							popupY = listCursor;
					}
				}
				else
				{
					menuCursor--;
					if (menuCursor < 0)
						menuCursor = menuCount - 1;
				}
			}
			else if (tempValue > 0)
			{
				if (mode == 11)
				{
					if (tempValue == 1)
					{
						listCursor++;
						if (listCursor >= menuCount)
						{
							listCursor = 0;
							popupY = 0;
						}
						else if (listCursor >= popupY + menuVisibleRows)
							popupY = listCursor - menuVisibleRows + 1;
					}
				}
				else
				{
					menuCursor++;
					if (menuCursor >= menuCount)
						menuCursor = 0;
				}
			}

			// keep the cursor inside the visible slot rows
			if (mode >= 30)
			{
				// Keeps the slot list scrolled so menuCursor stays in view.
				if (menuCursor < listScroll)
					listScroll = menuCursor;
				else
				{
					tempIdx = visibleSlotRows;
					if (menuCursor >= listScroll + tempIdx)
						listScroll = menuCursor - tempIdx + 1;
				}
			}
		}
	}

	/**
	 * Stores the viewport that setClipRect intersects with; nothing is drawn here.
	 */
	private static void setViewport(int x, int y, int width, int height)
	{
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
	}

	/**
	 * Opens the help dialog built from two fixed texts; it waits for a key and returns to the
	 * battle or main menu.
	 */
	private static void showHelp()
	{
		String keyHelp = new String("\u64cd\u4f5c\u6309\u952e:\n  \u65b9\u5411--\u5bfc\u822a\u952e,2,4,6,8;\n  \u4e2d\u95f4\u786e\u8ba4\u952e--\u663e\u793a\u786e\u8ba4\uff0c\u6b66\u5c06\u79fb\u52a8\u7684\u8303\u56f4\u548c\u5730\u70b9;\n  \u5de6\u8f6f\u952e--\u8fd4\u56de\u83dc\u5355/\u64a4\u6d88\u524d\u4e00\u6b21\u64cd\u4f5c;\n  \u53f3\u8f6f\u952e--\u663e\u793a\u90e8\u961f\u4fe1\u606f");

		showDialog("客服说明",
				new StringBuffer()
				.append("\u771f\u5c01\u795e\u699c v1.0\n\u5ba2\u670d\u7535\u8bdd: \n(010)55501234\nEmail: \nservice@support.example\n\u6e38\u620f\u8bf4\u660e:\n  \u6218\u68cb\u7c7b\u6e38\u620f\uff0c\u8fd0\u7528\u5df1\u65b9\u7684\u4eba\u7269\u653b\u51fb\u654c\u4eba\uff0c\u6bcf\u4e2a\u4eba\u7269\u4f1a\u4e0d\u540c\u7684\u6cd5\u672f\u3002\n  \u4eba\u7269\u5728\u6218\u6597\u4e2d\u53ef\u4ee5\u83b7\u5f97\u7ecf\u9a8c\uff0c\u7ecf\u9a8c\u8fbe\u5230\u4e00\u5b9a\u7a0b\u5ea6\u5c31\u4f1a\u63d0\u5347\u7b49\u7ea7\uff0c\u540c\u65f6\u653b\u51fb\u529b\u3001\u9632\u5fa1\u529b\u7b49\u80fd\u529b\u4e5f\u83b7\u5f97\u63d0\u5347\u3002\u8fbe\u5230\u4e00\u5b9a\u7684\u7b49\u7ea7\u8fd8\u80fd\u5b66\u4e60\u66f4\u9ad8\u7ea7\u7684\u6cd5\u672f\u3002\n")
				.append(keyHelp).toString(), -1, inBattle ? 25 : 20, false);
	}

	/**
	 * With a message, opens the dialog of mode 18 with the title, lines wrapped to 115 px and a
	 * timer (negative waits for a key), returning to followMode. Otherwise goes straight to
	 * followMode.
	 */
	private static void showDialog(String title, String msg, int timerArg, int followMode, boolean transitionAfter)
	{
		if (msg != null && msg != "")
		{
			messageText = title;
			setMessageLines(msg);

			if (timerArg >= 0)
				timerTicks = timerArg / 100;
			else
				timerTicks = -1;

			mode = 18;
			listScroll = 0;
			returnMode = followMode;
			transitionAfterWait = transitionAfter;
			return;
		}

		mode = followMode;
	}

	// banner shown over the battle map; nextState follows when it closes
	private static void showTimedText(String msg, int timerArg, int nextState)
	{
		// Shows msg as a banner in state 21 over the battle, then continues with nextState.
		if (msg != null && msg != "")
		{
			splitLines(msg, panelWidth - 16, smallFont);

			// Ticks are 100 ms each: 1000 gives 10. Without a time it waits 6000 ticks (about 10
			// minutes) or a key.
			if (timerArg >= 0)
				timerTicks = timerArg / 100;
			else
				timerTicks = 6000;

			gameState = 21;
			nextAfterScene = nextState;
			return;
		}

		gameState = nextState;
	}

	/**
	 * Shows msg as scrolling text in mode 16, then goes to followMode.
	 */
	private static void showMenuText(String msg, int followMode)
	{
		if (msg != null && msg != "")
		{
			setMessageLines(msg);

			mode = 16;
			listScroll = 0;
			returnMode = followMode;
			return;
		}

		mode = followMode;
	}

	/**
	 * Opens the skill help dialog; it waits for a key and returns to the battle or main menu.
	 */
	private static void showSkillHelp()
	{
		showDialog("武将技说明",
				new String("\u6b66\u5c06\u6280\u5171\u52068\u4e2a\u7cfb\u5217\uff0c\u6bcf\u4e2a\u7cfb\u5217\u5747\u6709\u4e09\u79cd\u4e0d\u540c\u7ea7\u522b\u7684\u6280\u672f\uff0c\u968f\u7740\u6b66\u5c06\u7b49\u7ea7\u7684\u63d0\u9ad8\u80fd\u5b66\u5230\u9ad8\u7ea7\u522b\u7684\u6280\u672f\u3002\n\u56db\u9762\u57cb\u4f0f/\u516d\u9762\u57cb\u4f0f/\u5341\u9762\u57cb\u4f0f:\n  \u96c6\u5408\u76ee\u6807\u5468\u56f4\u7684\u5df1\u65b9\u90e8\u961f\u5171\u540c\u653b\u51fb\u76ee\u6807,\u6740\u4f24\u529b\u6709\u63d0\u5347,\u4e14\u5341\u9762\u57cb\u4f0f>\u516d\u9762\u57cb\u4f0f>\u56db\u9762\u57cb\u4f0f,\u96c6\u5408\u8303\u56f4\u662f\u5468\u56f48\u683c\u3002\n\u4ee5\u4e00\u5f53\u4e8c/\u4ee5\u4e00\u5f53\u5341/\u4ee5\u4e00\u5f53\u767e:\n  \u540c\u65f6\u653b\u51fb\u5468\u56f4\u654c\u4eba,\u5bf9\u6bcf\u4e2a\u654c\u4eba\u7684\u6740\u4f24\u529b\u4f1a\u51cf\u5c11\u4e00\u4e9b,\u6740\u4f24\u8303\u56f4\u662f\u5468\u56f48\u683c,\u4e14\u6740\u4f24\u529b\u4ee5\u4e00\u5f53\u767e>\u4ee5\u4e00\u5f53\u5341>\u4ee5\u4e00\u5f53\u4e8c\u3002\n\u594b\u529b\u65a9/\u5168\u529b\u65a9/\u593a\u547d\u65a9:\n  \u5168\u529b\u653b\u51fb\u654c\u4eba,\u6740\u4f24\u529b\u63d0\u5347,\u4f46\u6b66\u5c06\u4f1a\u51cf\u5c11\u4e00\u4e9b\u751f\u547d\u503c,\u653b\u51fb\u8303\u56f4\u5206\u522b\u662f\u5468\u56f44\u683c/8\u683c/12\u683c,\u6740\u4f24\u529b\u593a\u547d\u65a9>\u5168\u529b\u65a9>\u594b\u529b\u65a9\u3002\n\u9694\u5899\u6253\u725b/\u9694\u6797\u6253\u725b/\u9694\u5c71\u6253\u725b:\n  \u8fdc\u7a0b\u653b\u51fb\u654c\u4eba,\u6740\u4f24\u529b\u6709\u6240\u964d\u4f4e,\u653b\u51fb\u8303\u56f4\u5206\u522b\u662f\u5468\u56f412\u683c/24\u683c/40\u683c\u3002\n\u95ea\u96f7/\u6012\u96f7/\u6674\u5929\u9739\u96f3:\n  \u5229\u7528\u96f7\u7535\u653b\u51fb\u654c\u4eba\u3002\u4f5c\u7528\u8303\u56f4\u5206\u522b\u662f\u5468\u56f48\u683c/12\u683c/20\u683c\uff0c\u5206\u522b\u540c\u65f6\u653b\u51fb5\u683c/5\u683c/9\u683c\u3002\n\u70c8\u7130/\u65e0\u540d\u706b/\u4e09\u6627\u771f\u706b:\n  \u5229\u7528\u5927\u706b\u653b\u51fb\u654c\u4eba\uff0c\u653b\u51fb\u8303\u56f4\u5206\u522b\u662f8\u683c/12\u683c/20\u683c\uff0c\u5206\u522b\u540c\u65f6\u653b\u51fb5\u683c/5\u683c/9\u683c\u3002\n\u66b4\u96e8/\u6d2a\u6c34/\u51b0\u51bb\u4e09\u5c3a:\n  \u5229\u7528\u6d41\u6c34\u653b\u51fb\u654c\u4eba\uff0c\u653b\u51fb\u8303\u56f4\u5206\u522b\u662f8\u683c/12\u683c/20\u683c\uff0c\u5206\u522b\u540c\u65f6\u653b\u51fb5\u683c/5\u683c/9\u683c\u3002\n\u6551\u52a9/\u6551\u63f4/\u6551\u547d:\n  \u63d0\u5347\u76ee\u6807\u53cb\u519b\u7684\u751f\u547d\u503c,\u4f5c\u7528\u8303\u56f4\u5206\u522b\u662f12\u683c/12\u683c/20\u683c\uff0c\u5206\u522b\u540c\u65f6\u6551\u52a95\u683c/5\u683c/9\u683c\uff0c\u63d0\u5347\u6548\u679c\u6551\u547d>\u6551\u63f4>\u6551\u52a9\u3002\n"),
				-1, inBattle ? 25 : 20, false);
	}

	// starts the block transition; with reopen set it opens again after closing
	private static void startTransition(boolean reopen)
	{
		// 8 ticks per phase, 5 size steps and 35-px blocks.
		transitionLength = 8;
		transitionSteps = 5;
		transitionBlock = 35;

		// The timer starts full; run counts it down one per tick.
		transitionTimer = transitionLength;
		transitionAfterWait = false;
		transitionReopens = reopen;
	}

	/**
	 * Ends any transition and restores the full viewport.
	 */
	private static void resetTransition()
	{
		transitionLength = 0;
		transitionTimer = 0;
		setViewport(offsetX, offsetY, 176, 208);

		transitionReopens = false;
	}

	/**
	 * Runs one step of the current mode. Most modes set frameDelay and the next mode; mode 40
	 * hands the frame to updateFrame.
	 */
	private void updateState()
	{
		System.out.println(new StringBuffer().append("state = ").append(mode).append("gamestate").append(gameState).toString());

		switch (mode)
		{
			case 0: // startup
				// The first visit only records the mode; the set-up runs on the next frame.
				if (lastMode != 0)
				{
					lastMode = 0;
					frameDelay = 1;
					break;
				}

				// Example with a 13-px font: (208-26)/17 = 10 list rows and 120/14 = 8 dialog
				// lines.
				visibleSlotRows = (208 - fontLineHeight - 13) / (fontLineHeight + 4);
				visibleDialogLines = 120 / (fontLineHeight + 1);
				menuVisibleRows = 6;
				noopUpdate();
				hasRepaintFlag = false;
				menuCursor = 0;
				menuCount = startMenuItems.length;
				saveSlotLabels = null;
				// Room for 10 last-word entries and 20 rain drops.
				deadUnitCodes = new byte[10];
				particleDrawX = new short[20];
				particleDrawY = new short[20];
				particleX = new short[20];
				particleLife = new short[20];
				particleAge = new short[20];
				pendingKey = 0;
				soundEnabled = true;
				vibrationEnabled = true;
				musicEnabled = true;
				// Defaults are set first, and loadSettings keeps them when no record exists.
				loadSettings();
				stubInit();
				backgroundSprite = loadImage("/logo.png");
				// Creates the six save records if needed.
				ensureSaveRecords();
				mode = 1;
				progressValue = 0;
				// The logo stays for 2500 ms.
				frameDelay = 2500;
				break;

			case 1:
				frameDelay = 1;
				// The next frame starts loading in mode 100.
				mode = 100;
				lastMode = 1;
				break;

			case 2:
				lastMode = 2;
				// Mode 2 sets lastMode to 2 and moves to mode 3, which takes that as its cue to
				// wait for a key.
				mode = 3;
				break;

			case 3: // title screen, waits for a key
				// The title polls every 100 ms; run updates this mode even while a transition
				// counts.
				frameDelay = 100;

				// Entering from mode 2 sets waitingForKey. The first key press clears it and opens
				// the menu.
				if (lastMode == 2)
					waitingForKey = true;
				else if (!waitingForKey)
				{
					// After the key, the main menu opens on its first entry.
					mode = 20;
					menuCursor = 0;
					menuCount = startMenuItems.length;
					frameDelay = 1;
				}
				lastMode = 3;
				break;

			case 4: // victory
				// winCount rises before the clean-up, so mode 6 sees the new total and loads the
				// next chapter by it.
				winCount++;
				mode = 40;
				// 5000 ms gives a 50-tick banner, then state 48.
				showTimedText("我军胜利！", 5000, 48);
				break;

			case 5: // defeat
				mode = 40;
				showTimedText("我军失败...", 5000, 49);
				// The battle ends here, so help and menus return to the main menu.
				inBattle = false;
				break;

			case 6: // after a won battle
				// After 8 won battles the ending text plays and the game returns to the title.
				if (winCount >= 8)
				{
					inBattle = false;
					// messageText is emptied because it is appended after the ending text.
					messageText = "";
					backgroundSprite = loadImage("/title.png");
					// The ending scrolls in mode 16, then mode 2 shows the title.
					showMenuText(new StringBuffer()
							.append("\u95fb\u592a\u5e08\u5175\u8d25\u8eab\u4ea1\u540e\uff0c\u6258\u68a6\u4e8e\u7ea3\u738b\uff0c\u529d\u5176\u6094\u6539\uff0c\u5948\u4f55\u7ea3\u738b\u4e0d\u542c\uff0c\u53c8\u6d3e\u5175\u5f81\u8ba8......\n\n\u6e2d\u6c34\u6ed4\u6ed4\u65e5\u591c\u6d41\uff0c\u897f\u5c90\u5f81\u6218\u51e0\u65f6\u4f11\uff1b\u6f2b\u8a00\u864e\u8c79\u79bb\u7a74\uff0c\u53c8\u89c1\u8c94\u8c85\u6811\u654c\u697c\u3002\u4fee\u5fb7\u6bcf\u6101\u7cdc\u767d\u9aa8\uff0c\u8352\u6deb\u53cd\u81ea\u548f\u91d1\u74ef\uff1b\u5c82\u77e5\u5929\u610f\u591a\u98a0\u5012\uff0c\u53d6\u6b21\u5e72\u6208\u4e0d\u65ad\u5934\u3002")
							.append(messageText).toString(), 2);
					break;
				}

				// Otherwise the next chapter's script follows; the chapter number is winCount.
				mode = 41;
				// The next chapter's script starts in mode 41 with chapter winCount.
				frameDelay = 1;
				break;

			case 7: // after a lost battle
				inBattle = false;
				backgroundSprite = loadImage("/title.png");
				// The defeat text scrolls, then the title returns.
				showMenuText("\u867d\u7136\u59dc\u5b50\u7259\u7b49\u4eba\u4ed8\u51fa\u4e86\u6781\u5927\u7684\u52aa\u529b\uff0c\u4f46\u662f\u4ecd\u7136\u6ca1\u80fd\u63a8\u7ffb\u66b4\u541b\u7684\u7edf\u6cbb......", 2);
				break;

			case 10: // battle title
				lastMode = 10;
				frameDelay = 1;
				// 5000 ms gives 50 ticks, then setup in mode 13.
				startTimedDialog(5000, 13, false);
				break;

			case 12: // unit info panel
				// The info panel keeps the blink running while open.
				animFrame++;
				if (animFrame > 1073741823)
					animFrame = 0;
				if ((animFrame & 3) == 0)
				{
					blinkToggle = (short)(blinkToggle + 1 & 1);
					hasRepaintFlag = true;
				}

				// Any command key closes the panel; directions are ignored.
				if (pendingKey != -21 && pendingKey != 21 && pendingKey != 22 && pendingKey != -22 && pendingKey != -20 && pendingKey != 20)
					break;

				mode = 40;
				pendingKey = 0;
				pendingKeyAct = 0;
				keyRepeatCount = 0;
				break;

			case 13: // battle setup: enemies get the average level of the party
			{
				// Runs once per battle, after the battle title's pause.
				frameDelay = 1;
				int rankSum = 0;
				int heroCount = 0;
				for (scanIndex = 0; scanIndex < units.size(); scanIndex++)
				{
					if (((Unit)units.elementAt(scanIndex)).side == 0 && ((Unit)units.elementAt(scanIndex)).kind < 100)
					{
						rankSum += ((Unit)units.elementAt(scanIndex)).rank;
						heroCount++;
					}
				}

				// Enemies get the party's average rank, rounded half up. Example: ranks 3, 4, 4
				// give 110/3 = 36, then 46, so level 4. Enemy heroes get level+2, enemy generic
				// units level+1, own generic units level.
				int average = rankSum * 10 / heroCount;
				if (average % 10 >= 5)
					average += 10;
				int level = average / 10;

				for (scanIndex = 0; scanIndex < units.size(); scanIndex++)
				{
					if (((Unit)units.elementAt(scanIndex)).side != 0)
					{
						if (((Unit)units.elementAt(scanIndex)).kind < 100)
						{
							((Unit)units.elementAt(scanIndex)).rank = (byte)(level + 2);
							((Unit)units.elementAt(scanIndex)).frame = (byte)randomInt(3);
						}
						else
							((Unit)units.elementAt(scanIndex)).rank = (byte)(level + 1);

						((Unit)units.elementAt(scanIndex)).exp = 0;
						((Unit)units.elementAt(scanIndex)).updateHp();
						((Unit)units.elementAt(scanIndex)).updateSkillPoints();
					}
					else if (((Unit)units.elementAt(scanIndex)).kind == 100)
					{
						((Unit)units.elementAt(scanIndex)).rank = (byte)level;
						((Unit)units.elementAt(scanIndex)).exp = 0;
						((Unit)units.elementAt(scanIndex)).updateHp();
						((Unit)units.elementAt(scanIndex)).updateSkillPoints();
					}
				}

				listCursor = 0;
				blinkToggle = 0;
				menuCursor = 0;
				animFrame = 0;
				speechIndex = 0;
				hasRepaintFlag = true;
				gameState = 23;
				// Map sheets are loaded before the battle is drawn.
				loadMapImages();
				listCursor = 0;
				popupY = 0;
				// The conditions dialog waits for a key, then mode 40 begins at state 23.
				showDialog(titleText, winLoseText, -1, 40, false);
				break;
			}

			case 16: // scrolling story text
				lastMode = mode;
				// A down press or hold adds 4 px to this frame's 2.
				if (pendingKeyAct == 2 || heldKeyAct == 2)
				{
					listScroll += 4;
					pendingKeyAct = 0;
				}

				// Story text advances every 125 ms.
				frameDelay = 125;
				listScroll += 2;
				// listScroll counts pixels here. The text starts 115 px below the window top and
				// moves up 2 px per 125-ms frame (6 while down is held). It ends when the last
				// line has passed the top, or on back.
				if (listScroll - 115 < menuLines.size() * (fontLineHeight + 1) && pendingKey != -21 && pendingKey != 21)
					break;

				mode = returnMode;
				waitingForKey = false;
				frameDelay = 1;
				listScroll = 0;
				pendingKey = 0;
				break;

			case 18: // text dialog
				frameDelay = 100;
				// Entering the dialog arms waitingForKey; the next key press clears it.
				if (lastMode != 18)
					waitingForKey = true;
				lastMode = 18;

				if (timerTicks > 0)
					timerTicks--;

				// Up and down scroll one line per frame, bounded by the lines that fit.
				if (pendingKeyAct >= 0 && heldKeyAct >= 0)
				{
					// Down scrolls forward while lines remain hidden; up scrolls back toward 0.
					if ((pendingKeyAct > 0 || heldKeyAct > 0) && listScroll + visibleDialogLines < menuLines.size())
						listScroll++;
				}
				else if (listScroll > 0)
					listScroll--;

				// A pressed direction counts once.
				pendingKeyAct = 0;
				// Closes when the timer runs out or a key press has cleared waitingForKey. A timer
				// of -1 waits for a key only.
				if (timerTicks != 0 && waitingForKey)
					break;

				waitingForKey = false;
				frameDelay = 1;
				mode = returnMode;
				listScroll = 0;
				pendingKey = 0;
				pendingKeyAct = 0;
				// A requested transition starts once the dialog closes.
				if (transitionAfterWait)
					startTransition(true);
				heldKeyAct = 0;
				break;

			case 19: // timed pause
				frameDelay = 100;
				// Entering the pause arms waitingForKey, so a key ends it early.
				if (lastMode != 19)
					waitingForKey = true;
				lastMode = 19;

				if (timerTicks > 0)
					timerTicks--;

				if (timerTicks != 0 && waitingForKey)
					break;

				waitingForKey = false;
				frameDelay = 1;
				mode = returnMode;
				pendingKey = 0;
				pendingKeyAct = 0;
				heldKeyAct = 0;
				if (transitionAfterWait)
					startTransition(true);
				break;

			case 20:
			case 25:
			case 30:
			case 31: // menus
				// Menus animate the arrow and handle one key per frame.
				animFrame++;
				if (animFrame > 1073741823)
					animFrame = 0;
				frameDelay = 120;
				lastMode = mode;
				// pendingKey is cleared after each menu frame.
				handleKeyAction();
				pendingKey = 0;
				break;

			case 40:
				updateFrame();
				break;

			case 41: // load the city script of the chapter
				lastMode = 41;
				frameDelay = 1;
				menuLines = null;

				// Fresh portrait slots for the chapter's script.
				portraitSlots = null;
				portraitSlots = new byte[4];

				// The chapter is winCount. If loading fails before any script is read, cityData
				// stays null and the next frame moves on to the battle.
				loadCityData(winCount);

				scriptPos = 0;
				// -1 never equals an upper nibble, so the first record always starts the
				// transition.
				lastSpeakerGroup = -1;
				mode = 42;

				// The title background is dropped; the city image replaces it.
				backgroundSprite = null;
				cityBackground = loadImage("/city.png");
				break;

			case 42: // play the city script
				lastMode = 42;
				frameDelay = 1;

				// A long text shows two lines per page before the next record is read. Narration
				// with opcode 202 scrolls in mode 16 instead.
				if (menuLines != null && menuLines.size() - listScroll > 2 && currentOpcode != OP_PAGE_TEXT)
				{
					// Next page of the current record, shown in mode 43.
					listScroll += 2;
					mode = 43;
					break;
				}

				// A record with empty text shows nothing, and the next frame reads the following
				// record.
				if (cityData != null && scriptPos < cityData.length)
				{
					// Drops the previous record's lines before reading the next.
					menuLines = null;
					messageText = null;
					messageText = readScriptText();

					if (messageText != null && messageText.compareTo("") != 0)
					{
						listScroll = 0;

						if (currentOpcode == OP_PAGE_TEXT)
						{
							// Opcode 202 scrolls as story text and returns to mode 42.
							showMenuText(messageText, 42);
							break;
						}

						if (currentOpcode == OP_NARRATION)
							splitLines(messageText, 100, smallFont);
						else
							splitLines(messageText, 120, smallFont);
						// Mode 43 shows the page and pauses 4 s.
						mode = 43;
					}
					break;
				}

				// The script is over, so the city image is dropped.
				cityBackground = null;
				// Once the script ends, the battle of the same chapter loads. Conditions get unit
				// indices before any check runs.
				initBattle(0);
				// Every battle starts with weather 1, which draws rain.
				weather = 1;
				remapUnitRefs();
				selectFirstUnit();
				hasRepaintFlag = true;

				// The battle title opens with a transition.
				startTransition(true);
				// Mode 10 shows the battle title for 5 s, then mode 13 sets up the enemies.
				mode = 10;
				break;

			case 43:
				// 4000 ms gives 40 ticks per page; a key skips ahead.
				startTimedDialog(4000, 42, false);
				break;

			case 100: // loading
				// The first pass loads the sprites with progress steps. The second switches to the
				// title.
				if (lastMode != 100)
				{
					lastMode = 100;
					// loadSprites paints the bar at 45, 55, 80 and 90 percent; 100 follows here.
					loadSprites();
					waitFrame(100);
					frameDelay = 1;
					break;
				}

				backgroundSprite = null;
				backgroundSprite = loadImage("/title.png");
				animFrame = 0;
				mode = 2;
				break;

			default:
				break;
		}
	}

	public static void onAttackStart()
	{
	}

	/**
	 * Returns a value from 0 to exclusive-1. Example: randomInt(10) + 5 gives 5..14.
	 */
	private static int randomInt(int exclusive)
	{
		return Math.abs(random.nextInt()) % exclusive;
	}

	/**
	 * Called when the canvas is hidden; the loop thread sees the flag and returns.
	 */
	public void hideNotify()
	{
		paused = true;
	}

	private void noopUpdate()
	{
	}

	/**
	 * Records a key for the loop thread. MIDMain.minisoyoKeyConvert maps the device code; command
	 * keys go to pendingKey, directions to both pendingKeyAct and heldKeyAct.
	 */
	public void keyPressed(int keyCode)
	{
		int key = MIDMain.minisoyoKeyConvert(keyCode);

		// While waitingForKey is set, a dialog, pause or the title is waiting. The key is swallowed
		// and clears the flag, which ends the wait. In mode 18, up and down scroll instead.
		if (waitingForKey)
		{
			if (mode == 18)
			{
				// In a dialog, up and down scroll it and any other key closes it.
				int action = MIDMain.minisoyoGameAction(key);

				if (action != Canvas.UP && key != Canvas.KEY_NUM2)
				{
					if (action != Canvas.DOWN && key != Canvas.KEY_NUM8)
						waitingForKey = false;
					else
					{
						heldKeyAct = 2;
						pendingKeyAct = 2;
					}
				}
				else
				{
					heldKeyAct = -2;
					pendingKeyAct = -2;
				}
			}
			else
				waitingForKey = false;

			// A key that ends a wait does nothing else.
			return;
		}

		// -20..-22 and 20..22 are command keys and go to pendingKey. Any other key is read as a
		// direction.
		if (key != -22 && key != 22 && key != -20 && key != -21 && key != 21 && key != 20)
		{
			// Directions count only in these modes: -2 up, -1 left, 1 right, 2 down.
			if (mode >= 7 && mode <= 40 || mode >= 60)
			{
				// Game actions are tried first; if none matches, the number keys 2, 4, 6 and 8 map
				// to the four directions.
				switch (MIDMain.minisoyoGameAction(key))
				{
					case Canvas.UP:
						heldKeyAct = -2;
						pendingKeyAct = -2;
						break;

					case Canvas.LEFT:
						heldKeyAct = -1;
						pendingKeyAct = -1;
						break;

					case Canvas.RIGHT:
						heldKeyAct = 1;
						pendingKeyAct = 1;
						break;

					case Canvas.DOWN:
						heldKeyAct = 2;
						pendingKeyAct = 2;
						break;

					default:
						switch (key)
						{
							case Canvas.KEY_NUM2:
								heldKeyAct = -2;
								pendingKeyAct = -2;
								break;

							case Canvas.KEY_NUM4:
								heldKeyAct = -1;
								pendingKeyAct = -1;
								break;

							case Canvas.KEY_NUM6:
								heldKeyAct = 1;
								pendingKeyAct = 1;
								break;

							case Canvas.KEY_NUM8:
								heldKeyAct = 2;
								pendingKeyAct = 2;
								break;

							default:
								break;
						}
						break;
				}
			}
		}
		else
			pendingKey = key;
	}

	/**
	 * The converted code is not needed: any release stops the repeat.
	 */
	public void keyReleased(int keyCode)
	{
		MIDMain.minisoyoKeyConvert(keyCode);
		// Releasing any key stops the auto-repeat.
		heldKeyAct = 0;
	}

	/**
	 * Fills saveSlotLabels from the "save" store: the slot letter or number, then the title and
	 * day of each record, or the empty-slot text for records under 5 bytes. If the store fails,
	 * entries from the failing slot on stay null.
	 */
	private static void loadSaveLabels()
	{
		// Labels are read once and cached. saveGame updates the cached entry itself, and mode 0
		// or a failed save resets the cache to null.
		if (saveSlotLabels != null)
			return;

		// All six labels are rebuilt.
		saveSlotLabels = new String[MAX_SAVE_SLOTS];

		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("save", true);

			for (int i = 0; i < MAX_SAVE_SLOTS; i++)
			{
				StringBuffer stringBuffer = new StringBuffer();

				if (i == 0)
					stringBuffer.append("A");
				else
					stringBuffer.append(i);

				// Slot i is record i+1.
				byte[] buff = recordStore.getRecord(i + 1);

				// Placeholder records are one byte long.
				if (buff.length < 5)
					stringBuffer.append(".无记录");
				else
				{
					// Byte 3 is the day and byte 6 the title byte length, as written by saveGame.
					byte day = buff[3];
					byte titleBytes = buff[6];

					stringBuffer.append(".");
					// readString takes an inclusive end here as in every other call: bytes 7 to
					// 6+length. Example: 8 title bytes span 7..14.
					stringBuffer.append(MIDMain.readString(buff, 7, titleBytes + 6));
					stringBuffer.append(day);
					stringBuffer.append("日");
				}

				saveSlotLabels[i] = stringBuffer.toString();
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loads the shared sprites and paints the progress bar between groups; also sets the centring
	 * offsets that centerOnUnit adds.
	 */
	private void loadSprites()
	{
		// offsets that centre a unit on the screen
		centerOffsetX = 7;
		// 7 is odd, giving -(176-168)/2 = -4. 13 gives -((208-195)>>1) = -6. centerOnUnit uses
		// both values.
		if ((centerOffsetX & 1) == 0)
			centerOffsetX = 24 - (176 - centerOffsetX * 24 & 0xFE) >> 1;
		else
			centerOffsetX = -(176 - centerOffsetX * 24 >> 1);

		centerOffsetY = 13;
		if ((centerOffsetY & 1) == 0)
			centerOffsetY = 15 - (208 - centerOffsetY * 15 & 0xFE) >> 1;
		else
			centerOffsetY = -(208 - centerOffsetY * 15 >> 1);

		// Sprites loaded here stay for the whole run; releaseResources does not free them.
		heroSprite = loadImage("/hero.png");
		selectSprite = loadImage("/sel.png");
		yesNoSprite = loadImage("/yesno.png");
		infoSprite = loadImage("/info.png");
		numberSprite = loadImage("/num.png");
		fightSprite = loadImage("/fight.png");
		waitFrame(45);
		smallNumberSprite = loadImage("/snum.png");
		shadowSprite = loadImage("/shadow.png");
		arrowSprite = loadImage("/arrow.png");
		waitFrame(55);
		frameSprite = loadImage("/bd.png");
		waitFrame(80);
		effectSprite = loadImage("/e.png");
		titleBackSprite = loadImage("/tback.png");
		waitFrame(90);
	}

	/**
	 * Loads the battle of chapter winCount and rebuilds the grids and battle counters. loadMode 0
	 * merges the file's units, 1 keeps those just loaded from a save. The rules still hold kinds
	 * afterwards, so remapUnitRefs must follow.
	 */
	private void initBattle(int loadMode)
	{
		loadBattleData(0, winCount, loadMode);

		// Both grids are new, sized for the map just read.
		unitGrid = new int[mapRows][mapCols];
		moveGrid = new int[mapRows][mapCols];
		for (int row = 0; row < mapRows; row++)
		{
			for (int col = 0; col < mapCols; col++)
			{
				unitGrid[row][col] = -1;
				moveGrid[row][col] = 0;
			}
		}

		// Only living units are placed on the grid.
		for (int i = 0; i < units.size(); i++)
			if (((Unit)units.elementAt(i)).hp > 0)
				unitGrid[((Unit)units.elementAt(i)).row][((Unit)units.elementAt(i)).col] = i;

		System.gc();
		inBattle = true;
		// Each battle starts on day 1 with the view at the top-left; selectFirstUnit recentres
		// later.
		turnNumber = 1;
		mapShiftY = 0;
		mapShiftX = 0;
		blinkToggle = 0;
		animFrame = 0;
		pulsePhase = 0;
		enemyPhase = 0;
		cursorRow = 0;
		cursorCol = 0;
		heldKeyAct = 0;
		// No last words are pending at the start.
		deathCount = 0;
		deadCursor = 0;

		// Ages are randomised so the drops do not fall in step.
		for (int i = 0; i < particleLife.length; i++)
		{
			particleLife[i] = (short)(randomInt(10) + 5);
			particleAge[i] = (short)randomInt(particleLife[i]);
			particleX[i] = (short)randomInt(264);
			particleDrawY[i] = (short)(150 * particleAge[i] / particleLife[i]);
			particleDrawX[i] = (short)(particleX[i] - (particleDrawY[i] >> 1));
		}
	}

	/**
	 * Draws the frame the loop asked for, then clears repaintPending so the loop can sleep.
	 */
	protected void paint(Graphics g)
	{
		// While paused, paint returns before clearing repaintPending. The waiting loop then ends
		// through its paused check. A paint the loop did not ask for (repaintPending clear), such
		// as the host's when the canvas is shown again, returns too: the loop may be updating.
		if (paused || !repaintPending)
			return;

		// A transition in either direction draws blocks; otherwise the mode's screen is drawn.
		if (transitionTimer == 0 && transitionLength <= 0)
			paintScreen(g);
		else
			paintTransition(g);

		// The title screen adds a fixed line of text near the bottom, coloured from creditShade.
		if (mode == 3)
		{
			g.setClip(offsetX, offsetY, 176, 208);
			g.setColor((255 - creditShade >> 1) + 48, creditShade, 255 - creditShade);
			g.drawString("\u793a\u4f8b\u6e38\u620f", offsetX + 88, offsetY + 190, Graphics.BOTTOM | Graphics.HCENTER);
		}

		repaintPending = false;
	}

	/**
	 * Reads the settings byte from record 1 of "para"; any error leaves the defaults set by mode
	 * 0.
	 */
	private static void loadSettings()
	{
		// Only byte 0 of the 9-byte record is used.
		byte[] param = new byte[9];

		try
		{
			// Opening with true creates the store on first use.
			RecordStore recordStore = RecordStore.openRecordStore("para", true);
			// Until saveSettings has run, record 1 does not exist and getRecord throws.
			try
			{
				recordStore.getRecord(1, param, 0);
			}
			finally
			{
				recordStore.closeRecordStore();
			}

			// Bit 0 is music, bit 1 vibration, bit 2 sound. On failure the caller's defaults stay.
			musicEnabled = (param[0] & 1) > 0;
			vibrationEnabled = (param[0] & 2) > 0;
			soundEnabled = (param[0] & 4) > 0;
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Loop thread: each pass advances the transition or runs updateState, then waits for paint and
	 * sleeps out frameDelay. It returns, setting threadStopped, as soon as it sees paused.
	 */
	public void run()
	{
		System.out.println(mapRows);

		mainLoop:
		while (true)
		{
			// Hiding the canvas ends this thread. showNotify starts a new one once threadStopped
			// is set. Both decide under the same lock, so a show that comes while this thread
			// stops still finds threadStopped set.
			synchronized (this)
			{
				if (paused)
				{
					threadStopped = true;
					return;
				}
			}

			// Frame start, used for the sleep below.
			lastFrameTime = System.currentTimeMillis();

			// When the timer reaches 0, a closing transition with transitionReopens turns into an
			// opening one; otherwise it ends. Each tick takes 90 ms, so closing and opening take 8
			// ticks each.
			if (transitionTimer == 0 && mode != 3 && transitionLength != 0)
			{
				if (transitionLength > 0 && transitionReopens)
				{
					transitionLength = -transitionLength;
					transitionTimer = transitionLength;
				}
				else
					resetTransition();

				// Each switch between closing and opening takes one 90-ms tick of its own.
				frameDelay = 90;
			}
			else
			{
				// tempValue keeps the timer before this tick, to decide whether the state updates.
				tempValue = transitionTimer;
				if (transitionTimer != 0)
				{
					if (transitionTimer > 0)
						transitionTimer--;
					else
						transitionTimer++;
				}

				// No state update runs while the transition is counting, except on the title
				// screen (mode 3).
				if (mode != 3 && tempValue != 0)
					frameDelay = 90;
				else
					updateState();
			}

			synchronized (this)
			{
				if (paused)
				{
					threadStopped = true;
					return;
				}
			}

			// The update thread waits for paint to clear repaintPending, then sleeps out the rest
			// of frameDelay. Example: with 120 ms and 30 ms spent, it sleeps 90.
			repaintPending = true;
			// serviceRepaints makes the pending paint run before it returns.
			repaint();
			serviceRepaints();

			// Polls until paint has cleared repaintPending or the canvas is hidden.
			do
			{
				if (!repaintPending)
				{
					synchronized (this)
					{
						if (paused)
						{
							threadStopped = true;
							return;
						}
					}

					if (System.currentTimeMillis() - lastFrameTime < frameDelay)
					{
						try
						{
							// Sleeps the rest of frameDelay; a frame that took longer starts the
							// next at once.
							Thread.sleep(frameDelay - (System.currentTimeMillis() - lastFrameTime));
						}
						catch (Exception e)
						{
						}
					}

					// Starts the next frame.
					continue mainLoop;
				}
			}
			while (!paused);

			synchronized (this)
			{
				if (paused)
				{
					threadStopped = true;
					return;
				}
			}
		}
	}

	/**
	 * Packs the three flags into byte 0 of a 9-byte record 1 in "para", in the bits loadSettings
	 * reads.
	 */
	private static void saveSettings()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("para", true);
			byte[] param = new byte[9];

			param[0] = 0;
			param[0] |= (byte)(musicEnabled ? 1 : 0);
			param[0] |= (byte)(vibrationEnabled ? 1 : 0) << 1;
			param[0] |= (byte)(soundEnabled ? 1 : 0) << 2;
			try
			{
				// setRecord fails with InvalidRecordIDException until record 1 exists. addRecord
				// then creates it as the first record.
				recordStore.setRecord(1, param, 0, 9);
			}
			catch (InvalidRecordIDException e1)
			{
				try
				{
					recordStore.addRecord(param, 0, 9);
				}
				catch (Exception e)
				{
				}
			}
			catch (Exception e1)
			{
			}

			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Scrolls the map so the unit sits near the middle of the 176x150 map area, clamps to the map
	 * edges, and puts the cursor on the unit.
	 */
	private static void centerOnUnit(int unitIndex)
	{
		Unit unit = (Unit)units.elementAt(unitIndex);

		// Example: column 5 gives 76-120-4 = -48, drawing the unit at x 72..96. The result is
		// clamped to the map edges.
		mapShiftX = 76 - unit.col * 24 + centerOffsetX;
		// Example: row 6 gives 67 - 90 - 6 = -29, so the row is drawn at y 61.
		mapShiftY = 67 - unit.row * 15 + centerOffsetY;

		if (mapShiftX > 0)
			mapShiftX = 0;
		else if (mapShiftX < 176 - mapCols * 24)
			mapShiftX = 176 - mapCols * 24;

		if (mapShiftY > 0)
			mapShiftY = 0;
		else if (mapShiftY < 150 - mapRows * 15)
			mapShiftY = 150 - mapRows * 15;

		// The cursor always follows the unit, even when clamping kept it off centre.
		cursorCol = unit.col;
		cursorRow = unit.row;
		hasRepaintFlag = true;
	}

	public static void stubInit()
	{
	}

	/**
	 * Centres on the first living player unit; does nothing if none is alive.
	 */
	private static void selectFirstUnit()
	{
		for (loopIndex = 0; loopIndex < units.size(); loopIndex++)
		{
			if (((Unit)units.elementAt(loopIndex)).side == 0 && ((Unit)units.elementAt(loopIndex)).hp > 0)
			{
				centerOnUnit(loopIndex);
				return;
			}
		}
	}

	// clip to the given rectangle intersected with the current viewport
	private static void setClipRect(Graphics g, int x, int y, int width, int height)
	{
		// Example: viewport (0,0,176,208) and rect (-10,5,30,10) give a clip of (0,5,20,10). With
		// no overlap the clip is empty and nothing draws.
		if (x + width >= clipX && clipX + clipWidth >= x && y + height >= clipY && clipY + clipHeight >= y)
		{
			if (x < clipX)
			{
				width = width + x - clipX;
				if (width > clipWidth)
					width = clipWidth;
				x = clipX;
			}
			else if (clipWidth + clipX < width + x)
				width = clipWidth + clipX - x;

			if (y < clipY)
			{
				height -= clipY - y;
				if (height > clipHeight)
					height = clipHeight;
				y = clipY;
			}
			else if (clipHeight + clipY < height + y)
				height = clipHeight + clipY - y;

			g.setClip(x, y, width, height);
		}
		else
			g.setClip(0, 0, 0, 0);
	}

	/**
	 * Called when the canvas is shown. While paused, runs the start-up step of the current mode,
	 * then clears paused and starts a loop thread if the previous one has returned.
	 */
	public void showNotify()
	{
		if (paused)
		{
			// Runs the same start-up steps as updateState cases 0, 1 and 100, once per resume
			// while paused.
			switch (mode)
			{
				// On the first show, mode 0 only sets lastMode, so the loop's first updateState
				// runs the full set-up.
				case 0:
					if (lastMode != 0)
					{
						lastMode = 0;
						frameDelay = 1;
						break;
					}

					visibleSlotRows = (208 - fontLineHeight - 13) / (fontLineHeight + 4);
					visibleDialogLines = 120 / (fontLineHeight + 1);
					menuVisibleRows = 6;
					noopUpdate();
					hasRepaintFlag = false;
					menuCursor = 0;
					menuCount = startMenuItems.length;
					saveSlotLabels = null;
					deadUnitCodes = new byte[10];
					particleDrawX = new short[20];
					particleDrawY = new short[20];
					particleX = new short[20];
					particleLife = new short[20];
					particleAge = new short[20];
					pendingKey = 0;
					soundEnabled = true;
					vibrationEnabled = true;
					musicEnabled = true;
					loadSettings();
					stubInit();
					backgroundSprite = loadImage("/logo.png");
					ensureSaveRecords();
					mode = 1;
					progressValue = 0;
					frameDelay = 2500;
					break;

				case 1:
					frameDelay = 1;
					mode = 100;
					lastMode = 1;
					break;

				case 100:
					if (lastMode != 100)
					{
						lastMode = 100;
						loadSprites();
						waitFrame(100);
						frameDelay = 1;
						break;
					}

					backgroundSprite = null;
					backgroundSprite = loadImage("/title.png");
					animFrame = 0;
					mode = 2;
					break;

				default:
					break;
			}

			// A timed pause interrupted by hiding ends at the next update.
			if (mode == 19)
				waitingForKey = false;

			// The lock is shared with run, which sets threadStopped under it before returning.
			synchronized (this)
			{
				paused = false;
				// Only one loop thread exists, because a new one starts only after the old one has
				// returned.
				if (threadStopped)
				{
					System.gc();
					threadStopped = false;
					// Keys pressed while hidden are dropped.
					heldKeyAct = 0;
					pendingKeyAct = 0;
					pendingKey = 0;
					// The new thread runs run() on this canvas.
					new Thread(this).start();
				}
			}
		}
	}
}
