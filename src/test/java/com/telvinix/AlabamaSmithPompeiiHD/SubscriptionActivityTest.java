/*
 * Opens the subscription screen through SubscriptionActivity.start while the game runs, builds
 * that activity from the intent the game started, and clicks one of its buttons by label.
 * Subscribe should open a page whose address carries the game name as a query parameter, and Close
 * should open none. Either button should finish the screen.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// The subscription screen as the engine opens it while the game runs.
@RunWith(RobolectricTestRunner.class)
public class SubscriptionActivityTest
{
	@After
	public void end()
	{
		GameHost.end();
	}

	// opens the screen as the engine does and presses one of its buttons
	private SubscriptionActivity press(String label)
	{
		MainActivity game = GameHost.launch().get();
		SubscriptionActivity.start();
		shadowOf(Looper.getMainLooper()).idle();
		// The intent that start() launched is taken from the game activity and replayed to build
		// the screen.
		Intent intent = shadowOf(game).getNextStartedActivity();
		SubscriptionActivity screen = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup().get();
		ViewGroup main = (ViewGroup)((ViewGroup)screen.findViewById(android.R.id.content)).getChildAt(0);
		ViewGroup panel = (ViewGroup)main.getChildAt(0);
		// Three children are expected: the prompt text and the two buttons.
		assertEquals(3, panel.getChildCount());
		for (int i = 0; i < panel.getChildCount(); i++)
			if (panel.getChildAt(i) instanceof Button && label.equals(((Button)panel.getChildAt(i)).getText()))
				panel.getChildAt(i).performClick();
		assertTrue(screen.isFinishing());
		return screen;
	}

	@Test
	public void subscribeOpensTheGamesPageAndCloses()
	{
		Intent page = shadowOf(press("Subscribe")).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, page.getAction());
		// The spaces in the game name are expected as %20 in the query.
		assertEquals("http://localhost/subscribe?game=Alabama%20Smith%20Pompeii", page.getDataString());
	}

	@Test
	public void closeClosesWithoutAPage()
	{
		assertNull(shadowOf(press("Close")).getNextStartedActivity());
	}
}
