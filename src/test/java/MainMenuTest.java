/*
 * From the main menu, opens entries 2 and 3, each a mode 18 dialog that SELECT closes back to the
 * menu's mode 20. It then picks entry 4 and checks that the emulator no longer runs MIDMain.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

// The main menu's two help dialogs, and exit.
public class MainMenuTest
{
	@Test
	public void helpDialogsAndExit()
	{
		Phone.toMainMenu();
		String[] titles = { "客服说明", "武将技说明" };
		for (int n = 0; n < 2; n++)
		{
			Phone.pick(2 + n);
			Phone.waitUntil(() -> GameScreen.mode == 18);
			assertEquals(titles[n], Phone.get("messageText"));
			Phone.key(Phone.SELECT);
			Phone.waitUntil(() -> GameScreen.mode == 20);
		}
		Phone.pick(4);
		Phone.waitUntil(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MIDMain));
		Phone.sleep(500);
		assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MIDMain);
	}
}
