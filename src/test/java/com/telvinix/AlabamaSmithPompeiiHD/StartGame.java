package com.telvinix.AlabamaSmithPompeiiHD;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

// Starts the game as Android would and prints what reached the engine: mvn -q test -Dtest=StartGame
@RunWith(RobolectricTestRunner.class)
public class StartGame
{
	@Test
	public void start()
	{
		GameHost.launch();
		GameHost.waitFor("game", "first frame");
		// Stop comes before end, so the printed log ends with the engine's stopped line.
		MainActivity.gameThread.stopGame();
		GameHost.waitFor("game", "stopped");
		GameHost.end();
		// Printed after end, once the game thread has gone.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("game"))
			System.out.println("game: " + item.msg);
	}
}
