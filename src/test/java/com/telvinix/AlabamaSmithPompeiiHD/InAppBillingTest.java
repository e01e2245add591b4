/*
 * Launches the game with GameHost's market binder and waits until the engine logs billing
 * supported. Billing is then driven through InAppBilling calls and through broadcasts addressed to
 * this package. Results are read from the log lines of the market and of the engine.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Billing through the launcher activity, the market stand-in, BillingReceiver and the engine's log.
@RunWith(RobolectricTestRunner.class)
public class InAppBillingTest
{
	private static final String ACTION = "com.android.vending.billing.";
	private MainActivity activity;

	@After
	public void end()
	{
		GameHost.end();
	}

	private void launch()
	{
		activity = GameHost.launch().get();
		GameHost.waitFor("game", "billing supported");
	}

	private void broadcast(Intent intent)
	{
		// setPackage keeps delivery inside this app, and idling the main looper lets
		// BillingReceiver run before the next step.
		activity.sendBroadcast(intent.setPackage(activity.getPackageName()));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void purchaseStateChanged(String signedData)
	{
		broadcast(new Intent(ACTION + "PURCHASE_STATE_CHANGED").putExtra("inapp_signed_data", signedData)
				.putExtra("inapp_signature", ""));
	}

	private static String order(String item, int state)
	{
		// order("shield", 0) gives {"orders":[{"productId":"shield","purchaseState":0}]}.
		return "{\"orders\":[{\"productId\":\"" + item + "\",\"purchaseState\":" + state + "}]}";
	}

	@Test
	public void requestPurchaseComesBackCanceledFromTheMarket()
	{
		launch();
		assertTrue(InAppBilling.self().requestPurchase("sword"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameHost.logged("market", "REQUEST_PURCHASE"));
		// The market is expected to answer the request so that the engine logs event 2 for the
		// item.
		GameHost.waitFor("game", "purchase sword event 2");
	}

	@Test
	public void purchaseStatesBecomeEngineEvents()
	{
		launch();
		// States 0 and 2 are expected as events 0 and 1. State 7 has no PurchaseState, since
		// valueOf(7) is null for three values, and is expected as event 3.
		purchaseStateChanged(order("shield", 0));
		purchaseStateChanged(order("helmet", 2));
		purchaseStateChanged(order("boots", 7));
		GameHost.waitFor("game", "purchase shield event 0");
		GameHost.waitFor("game", "purchase helmet event 1");
		GameHost.waitFor("game", "purchase boots event 3");
		// Data that does not parse is also expected as event 3, with the item logged as (none).
		purchaseStateChanged("not json");
		GameHost.waitFor("game", "purchase (none) event 3");
	}

	@Test
	public void responseCodeOtherThanOkIsAnError()
	{
		launch();
		// Code 0 is RESULT_OK's ordinal and should add no event, while code 4 is expected to give
		// event 3 with no item.
		broadcast(new Intent(ACTION + "RESPONSE_CODE").putExtra("request_id", 1L).putExtra("response_code", 0));
		broadcast(new Intent(ACTION + "RESPONSE_CODE").putExtra("request_id", 2L).putExtra("response_code", 4));
		GameHost.waitFor("game", "purchase (none) event 3");
	}

	@Test
	public void notifyRestoreAndDeliveredReachTheMarket()
	{
		launch();
		// The notify broadcast is expected to reach the market as GET_PURCHASE_INFORMATION as soon
		// as the receiver runs.
		broadcast(new Intent(ACTION + "IN_APP_NOTIFY").putExtra("notification_id", "n1"));
		assertTrue(GameHost.logged("market", "GET_PURCHASE_INFORMATION"));
		assertTrue(InAppBilling.self().restoreTransactions("sword"));
		assertTrue(GameHost.logged("market", "RESTORE_TRANSACTIONS"));
		assertTrue(InAppBilling.self().sendPurchaseDelivered("sword"));
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(GameHost.logged("market", "CONFIRM_NOTIFICATIONS"));
		// None of these calls may produce a purchase event in the engine.
		assertFalse(GameHost.logged("game", "event"));
	}

	@Test
	public void noPurchaseOfflineOrWithoutTheMarket()
	{
		launch();
		ConnectivityManager connectivity = (ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, requestPurchase is expected to refuse.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		assertFalse(InAppBilling.self().requestPurchase("sword"));
		GameHost.end();
		// Relaunching with a null binder leaves billing unsupported; the test waits for the first
		// frame because billing supported is never logged.
		activity = GameHost.launch(null).get();
		GameHost.waitFor("game", "first frame");
		assertFalse(InAppBilling.self().isBillingSupported());
		assertFalse(InAppBilling.self().requestPurchase("sword"));
	}
}
