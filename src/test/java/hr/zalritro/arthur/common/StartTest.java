/*
 * Launches the app again and checks that startup unpacks its files into baseDir and starts the
 * engine, and that an attached surface leads to a window, input processing and painting.
 */
package hr.zalritro.arthur.common;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	@Test
	public void startUnpacksStartsTheEngineAndRunsFrames() throws Exception
	{
		Natives.exit(); // ends the engine that an earlier test in this JVM started
		App app = Start.launch(new Intent(Intent.ACTION_MAIN));
		for (int i = 0; i < 200 && app.glView == null; i++)
		{
			Start.idle(100);
		}
		// readme.txt serves as the sign that the unpack ran.
		assertTrue(new File(AppRunner.getInstance().service.baseDir, "readme.txt").exists());
		Start.attachSurface(app.glView);
		Start.idle(200);
		String log = String.join("\n", Start.engineLog());
		assertTrue(log, log.contains("init(first=" + AppRunner.getInstance().service.baseDir));
		assertTrue(log, log.contains("createWindow("));
		assertTrue(log, log.contains("processInputs()"));
		assertTrue(log, log.contains("paintFrame(displayID=1"));
	}
}
