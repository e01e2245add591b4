/*
 * Dispatches the market's three billing broadcasts, told apart by their action, to the
 * InAppBilling held in the static field, passing on each intent's extras. While that field is null
 * every broadcast is dropped.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

// Receives the market's broadcasts and hands them to the running billing.
public class BillingReceiver extends BroadcastReceiver
{
    static InAppBilling billing;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // Reading the static once means the null check and the call below see the same object even
        // if the field changes meanwhile.
        InAppBilling target = billing;
        if (target == null)
            return;
        String action = intent.getAction();
        // Any other action falls through and is ignored; a missing request id or response code
        // arrives as -1.
        if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
            target.onInAppNotify(intent.getStringExtra("notification_id"));
        else if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
            target.onPurchaseStateChanged(intent.getStringExtra("inapp_signed_data"), intent.getStringExtra("inapp_signature"));
        else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
            target.onResponseCode(intent.getLongExtra("request_id", -1), intent.getIntExtra("response_code", -1));
    }
}
