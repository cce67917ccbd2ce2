/*
 * Starts chapter 1, covers the canvas with a Form, and checks that animFrame stops once
 * threadStopped is set. It then reshows the canvas and checks that frames advance and the cursor
 * still moves.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Test;

// Hiding the canvas stops the loop; showing it again resumes where it was.
public class PauseTest
{
	@Test
	public void loopStopsWhileHidden()
	{
		Phone.newGame(0);
		MIDMain.display.setCurrent(new Form("other"));
		Phone.waitUntil(() -> ((Boolean)Phone.get("threadStopped")).booleanValue());
		int frame = Phone.i("animFrame");
		Phone.sleep(600);
		assertEquals(frame, Phone.i("animFrame"));

		MIDMain.display.setCurrent(MIDMain.game);
		Phone.waitUntil(() -> Phone.i("animFrame") > frame + 2);
		assertTrue(Phone.battle(0));
		Phone.cursor(2, 9);
	}
}
