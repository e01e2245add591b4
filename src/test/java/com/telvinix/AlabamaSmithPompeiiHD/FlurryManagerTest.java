/*
 * Checks that the launcher activity's analytics session, followed through the log, starts with the
 * key from the manifest metadata and ends on stop. When that key is removed, only an error is
 * logged and the game still reaches its first frame.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

// The Flurry session follows the launcher activity's start and stop.
@RunWith(RobolectricTestRunner.class)
public class FlurryManagerTest
{
	@After
	public void end()
	{
		GameHost.end();
	}

	@Test
	public void sessionStartsWithTheManifestsKeyAndEndsOnStop()
	{
		ActivityController<MainActivity> controller = GameHost.launch();
		assertTrue(GameHost.logged("FlurryAgent", "session started with key FLURRY_API_KEY_PLACEHOLDER"));
		controller.stop();
		assertTrue(GameHost.logged("FlurryAgent", "session ended"));
	}

	@Test
	public void missingKeyIsLoggedAndTheGameStillStarts()
	{
		Context app = RuntimeEnvironment.getApplication();
		// The key is removed from the package's own metadata before launch, so the lookup at
		// session start fails.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
				.applicationInfo.metaData.remove("FLURRY_SDK_API_KEY");
		GameHost.launch();
		assertTrue(GameHost.logged(app.getPackageName(), "FLURRY_SDK_API_KEY not found in AndroidManifest.xml"));
		GameHost.waitFor("game", "first frame");
	}
}
