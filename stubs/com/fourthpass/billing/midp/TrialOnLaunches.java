/*
 * Stand-in for the trial check of an outside billing SDK that no package registry serves. It is
 * not that SDK: it counts the MIDlet's launches in a record store, and once LAUNCHES are used it
 * puts a plain "trial over" screen on the MIDlet's display. It never reports a purchase.
 */
package com.fourthpass.billing.midp;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class TrialOnLaunches
{
	private static final int LAUNCHES = 5;
	private static final String STORE = "trial";

	// true once the launches are used up; the trial screen is then current
	public static boolean expirationOnLaunches(MIDlet midlet)
	{
		if (usedLaunches() < LAUNCHES)
			return false;

		Form form = new Form("Trial over");
		form.append("The trial's " + LAUNCHES + " launches are used up.");
		Display.getDisplay(midlet).setCurrent(form);
		return true;
	}

	// counts this launch
	public static void setIsCheckedExpiration()
	{
		byte[] count = { (byte)(usedLaunches() + 1) };

		try
		{
			RecordStore store = RecordStore.openRecordStore(STORE, true);
			if (store.getNumRecords() == 0)
				store.addRecord(count, 0, 1);
			else
				store.setRecord(1, count, 0, 1);
			store.closeRecordStore();
		}
		catch (Exception e)
		{
		}
	}

	// a store that can't be read counts as used up. It is tried twice: on a first launch the
	// game's loop may be creating the record stores' folder at the same moment, and one of the two
	// creations fails; by the second try the folder is there.
	private static int usedLaunches()
	{
		for (int attempt = 0; attempt < 2; attempt++)
		{
			try
			{
				RecordStore store = RecordStore.openRecordStore(STORE, true);
				int used = store.getNumRecords() == 0 ? 0 : store.getRecord(1)[0];
				store.closeRecordStore();
				return used;
			}
			catch (Exception e)
			{
			}
		}
		return LAUNCHES;
	}
}
