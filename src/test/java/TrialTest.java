/*
 * Runs the headless host five times as child processes that share one temporary user.home with a
 * file record store. Each run must reach the title before it is ended. A sixth launch in this JVM
 * then uses the same store, and the test checks that the trial Form is current and mode stayed
 * below 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;

import org.junit.Test;

// Once the stand-in's launches are used up, the trial screen shows and the title never does.
public class TrialTest
{
	@Test
	public void usedUpTrialStopsBeforeTheTitle() throws Exception
	{
		File home = Files.createTempDirectory("home").toFile();
		for (int launch = 0; launch < 5; launch++)
		{
			// The child inherits this test's class path, and its user.home puts the store's files
			// in the temporary folder.
			Process p = new ProcessBuilder("java", "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
					"org.microemu.app.Headless", "--rms", "file", "--appclassloader", "system", "MIDMain").redirectErrorStream(true).start();
			// a launch that never reaches the title is ended after 60 s, and readLine then sees the end
			new Thread(() ->
			{
				try
				{
					if (!p.waitFor(60, TimeUnit.SECONDS))
						p.destroy();
				}
				catch (InterruptedException e)
				{
				}
			}).start();
			BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream(), "UTF-8"));
			String line;
			// A line starting "state = 3" means the child reached the title; null means its output
			// ended first.
			while ((line = out.readLine()) != null && !line.startsWith("state = 3"))
			{
			}
			p.destroy();
			p.waitFor();
			assertTrue("launch " + launch + " reached the title", line != null);
		}

		System.setProperty("user.home", home.getPath());
		Phone.start("--rms", "file");
		Phone.sleep(5000);
		assertTrue(MIDMain.display.getCurrent() instanceof Form);
		assertEquals("Trial over", ((Form)MIDMain.display.getCurrent()).getTitle());
		assertTrue(GameScreen.mode < 2);
	}
}
