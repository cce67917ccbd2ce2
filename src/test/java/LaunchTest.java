/*
 * Launches the MIDlet in the headless host and hides and reshows the canvas twice during the
 * logo's mode 1. It then waits for the title at mode 3, keys into the main menu, and checks that
 * the trial store counted this launch.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Form;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

// The trial check, logo and loading lead to the title, also when the canvas is hidden and shown
// again on the way; a key opens the main menu.
public class LaunchTest
{
	@Test
	public void startReachesTitleAndMainMenu() throws Exception
	{
		Phone.start();
		Phone.waitUntil(() -> GameScreen.mode == 1);
		// While the logo's pause runs, two hides and shows: the second show runs the loading step
		// itself, still paused.
		for (int i = 0; i < 2; i++)
		{
			MIDMain.display.setCurrent(new Form("other"));
			Phone.waitUntil(() -> ((Boolean)Phone.get("paused")).booleanValue());
			MIDMain.display.setCurrent(MIDMain.game);
			Phone.waitUntil(() -> GameScreen.mode != 1);
		}
		Phone.waitUntil(() -> GameScreen.mode == 3);
		Phone.titleKey();

		RecordStore trial = RecordStore.openRecordStore("trial", false);
		// Record 1 holds the launch count as a single byte.
		assertEquals(1, trial.getRecord(1)[0]);
	}
}
