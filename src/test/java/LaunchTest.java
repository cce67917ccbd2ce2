import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

// J1: the trial check, logo and loading lead to the title; a key opens the main menu.
public class LaunchTest
{
	@Test
	public void startReachesTitleAndMainMenu() throws Exception
	{
		Phone.start();
		Phone.waitUntil(() -> GameScreen.mode == 1);
		Phone.waitUntil(() -> GameScreen.mode == 3);
		Phone.titleKey();

		RecordStore trial = RecordStore.openRecordStore("trial", false);
		assertEquals(1, trial.getRecord(1)[0]);
	}
}
