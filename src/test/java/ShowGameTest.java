/*
 * Hides the canvas from the main menu and calls MIDMain.showGame(5) once the loop has stopped. It
 * checks the game resumes at the title with the game canvas current.
 */
import static org.junit.Assert.assertSame;

import org.junit.Test;

// MIDMain.showGame shows the game canvas at the title.
public class ShowGameTest
{
	@Test
	public void showGameReturnsToTitle()
	{
		Phone.toMainMenu();
		MIDMain.display.setCurrent(new javax.microedition.lcdui.Form("other"));
		Phone.waitUntil(() -> ((Boolean)Phone.get("threadStopped")).booleanValue());
		MIDMain.showGame(5);
		Phone.waitUntil(() -> GameScreen.mode == 3);
		assertSame(MIDMain.game, MIDMain.display.getCurrent());
		Phone.titleKey();
	}
}
