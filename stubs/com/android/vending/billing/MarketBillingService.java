// Stand-in for Google Play's billing service (the market): answers the game's requests and
// never takes payment; a purchase it is asked for comes back canceled.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class MarketBillingService extends IMarketBillingService.Stub
{
	private static final int RESULT_OK = 0, RESULT_DEVELOPER_ERROR = 5, CANCELED = 1;
	private final Context context;

	public MarketBillingService(Context context)
	{
		this.context = context;
	}

	@Override
	public Bundle sendBillingRequest(Bundle request)
	{
		String method = request.getString("BILLING_REQUEST");
		Log.i("market", method + " from " + request.getString("PACKAGE_NAME"));
		Bundle response = new Bundle();
		response.putInt("RESPONSE_CODE", RESULT_OK);
		if ("REQUEST_PURCHASE".equals(method))
		{
			// Every purchase comes back canceled with an empty signature, while the market shows
			// its checkout and sends signed order data.
			String order = "{\"orders\":[{\"productId\":\"" + request.getString("ITEM_ID") + "\",\"purchaseState\":" + CANCELED + "}]}";
			Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED")
					.setPackage(request.getString("PACKAGE_NAME"))
					.putExtra("inapp_signed_data", order)
					.putExtra("inapp_signature", "");
			response.putParcelable("PURCHASE_INTENT", PendingIntent.getBroadcast(context, 0, intent,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
		}
		else if (!"CHECK_BILLING_SUPPORTED".equals(method) && !"GET_PURCHASE_INFORMATION".equals(method)
				&& !"RESTORE_TRANSACTIONS".equals(method) && !"CONFIRM_NOTIFICATIONS".equals(method))
		{
			response.putInt("RESPONSE_CODE", RESULT_DEVELOPER_ERROR);
		}
		return response;
	}
}
