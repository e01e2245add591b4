/*
 * Connects the game's native code to the market in-app billing service through a bound remote
 * interface. onActivityStart binds the service and publishes this object through
 * BillingReceiver.billing. When the connection arrives, the service is asked whether billing is
 * supported, and if so native code is told on the game thread. Purchases, restores and delivery
 * confirmations are sent as request Bundles built by makeBillingRequestBundle, while onInAppNotify
 * and onPurchaseStateChanged fetch and decode order states. Each outcome reaches native code as an
 * item id plus one of four event codes posted to the game thread.
 */
package com.telvinix.AlabamaSmithPompeiiHD;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IMarketBillingService;

import java.security.SecureRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InAppBilling
{
    /**
     * Single shared instance, created in the static initializer, so self() returns it as soon as
     * the class is loaded.
     */
    private static InAppBilling self = null;

    public static InAppBilling self()
    {
        return self;
    }

    /** The service connection to the remote MarketBillingService. */
    private IMarketBillingService mService;
    /**
     * One generator supplies the nonce for every GET_PURCHASE_INFORMATION request.
     */
    private static final SecureRandom RANDOM;

    static
    {
        self = new InAppBilling();
        RANDOM = new SecureRandom();
    }

    /**
     * Raw ints handed to onPurchaseEvent, so the native side must use the same numbering from 0 to
     * 3.
     */
    final int PURCHASE_EVENT = 0;
    final int REFUND_EVENT = 1;
    final int CANCEL_EVENT = 2;
    final int ERROR_EVENT = 3;

    /**
     * billingSupported is set by the connection callback, while serviceAvailable records only
     * whether bindService accepted the bind. Both start false, so requestPurchase refuses until
     * binding and the support check have succeeded.
     */
    private boolean billingSupported = false;
    private boolean serviceAvailable = false;

    private static native void onBillingSupported();
    private static native void onPurchaseEvent(String itemId, int eventId);

    /**
     * Native callbacks run on the game thread, not the caller's thread. If gameThread is null, the
     * event is dropped with no other report.
     */
    private void postPurchaseEventToGameThread(final String itemId, final int eventId)
    {
        if (MainActivity.gameThread != null) {
            MainActivity.gameThread.post(new Runnable() {
                public void run() {
                    InAppBilling.onPurchaseEvent(itemId, eventId);
                }
            });
        }
    }

    public boolean isServiceConnected()
    {
        synchronized (this)
        {
            return mService != null;
        }
    }

    public boolean isBillingSupported()
    {
        synchronized (this)
        {
            return billingSupported;
        }
    }

    public boolean isServiceAvailable()
    {
        synchronized (this)
        {
            return this.serviceAvailable;
        }
    }

    /**
     * A notification carries only an id; it is turned into a GET_PURCHASE_INFORMATION request, and
     * the reply checked here only says whether the request was accepted.
     */
    public void onInAppNotify(String inNotifyId)
    {
        requestPurchaseInformation(inNotifyId);
    }

    public void onPurchaseStateChanged(String signedData, String signature)
    {
        try {
            JSONObject jObject = new JSONObject(signedData);
            // optJSONArray gives null when "orders" is absent, which counts as zero orders, so no
            // event is posted.
            JSONArray jTransactionsArray = jObject.optJSONArray("orders");
            int numTransactions = jTransactionsArray == null ? 0 : jTransactionsArray.length();
            for (int i = 0; i < numTransactions; i++)
            {
                JSONObject jElement = jTransactionsArray.getJSONObject(i);
                int response = jElement.getInt("purchaseState");
                // Each order yields exactly one event. Any state other than PURCHASED, REFUNDED or
                // CANCELED becomes ERROR_EVENT.
                MarketConstants.PurchaseState purchaseState = MarketConstants.PurchaseState.valueOf(response);
                String productId = jElement.getString("productId");

                if (purchaseState == MarketConstants.PurchaseState.PURCHASED)
                {
                    postPurchaseEventToGameThread(productId, PURCHASE_EVENT);
                }
                else if (purchaseState == MarketConstants.PurchaseState.REFUNDED)
                {
                    postPurchaseEventToGameThread(productId, REFUND_EVENT);
                }
                else if (purchaseState == MarketConstants.PurchaseState.CANCELED)
                {
                    postPurchaseEventToGameThread(productId, CANCEL_EVENT);
                }
                else
                {
                    postPurchaseEventToGameThread(productId, ERROR_EVENT);
                }
            }
        }
        catch (JSONException e)
        {
            // A parse failure stops the loop partway. Events already posted for earlier orders
            // stand, and one ERROR_EVENT with a null item id follows.
            postPurchaseEventToGameThread(null, ERROR_EVENT);
        }
    }

    public void onResponseCode(long requestId, int responseCodeIndex)
    {
        // Codes are compared by enum ordinal, so the integer from the service must match the
        // declaration order of MarketConstants.ResponseCode. Only failures post an event, with a
        // null item id.
        if (responseCodeIndex != MarketConstants.ResponseCode.RESULT_OK.ordinal())
        {
            postPurchaseEventToGameThread(null, ERROR_EVENT);
        }
    }

    /**
     * Requests more information about a purchase.
     * 
     * @param notificationId the notification ID corresponding to the purchase
     */
    void requestPurchaseInformation(String notificationId)
    {
        // This implements the client side of the
        // GET_PURCHASE_INFORMATION protocol, sending a random nonce.
        Bundle request = makeBillingRequestBundle("GET_PURCHASE_INFORMATION");
        // A random 64-bit nonce goes with each request, drawn from the shared SecureRandom.
        request.putLong("NONCE", RANDOM.nextLong());
        request.putStringArray("NOTIFY_IDS", new String[] {
            notificationId
        });
        
        Bundle response;
        try {
            response = mService.sendBillingRequest(request);
        } 
        catch (RemoteException e) 
        {
            // A failed remote call reports ERROR_EVENT keyed by the notification id, not by a
            // product id.
            postPurchaseEventToGameThread(notificationId, ERROR_EVENT);
            return;
        }
        int responseCode = response.getInt("RESPONSE_CODE");
        if (responseCode != MarketConstants.ResponseCode.RESULT_OK.ordinal())
        {
            postPurchaseEventToGameThread(notificationId, ERROR_EVENT);
        }
    }


    /**
     * Creates a Bundle with the specified billing service request
     * 
     * @param method the method to call for BILLING_REQUEST
     * @return the Bundle with the assigned values of the method call
     */
    private Bundle makeBillingRequestBundle(String method) 
    {
        Bundle request = new Bundle();
        request.putString("BILLING_REQUEST", method);
        request.putInt("API_VERSION", 1);
        // The package name comes from MainActivity.self(), so that activity must exist before any
        // request is built.
        request.putString("PACKAGE_NAME", MainActivity.self().getPackageName());
        return request;
    }

    /**
     * Handles service connection to the remote MarketBillingService and
     * check for billing support.
     */
    private final class BillingServiceConnection implements ServiceConnection 
    {
        /**
         * Runs once binding completes and sends CHECK_BILLING_SUPPORTED synchronously before
         * returning.
         */
        public void onServiceConnected(ComponentName name, IBinder service) 
        {
            mService = IMarketBillingService.Stub.asInterface(service);
            // A null interface leaves billing unsupported, and no native callback is made.
            if (mService == null)
            {
                billingSupported = false;
                return;
            }
            
            Bundle request = makeBillingRequestBundle("CHECK_BILLING_SUPPORTED");
            Bundle response;
            try {
                response = mService.sendBillingRequest(request);
            } 
            catch (RemoteException e) 
            {
                billingSupported = false;
                return;
            }
            
            int responseCode = response.getInt("RESPONSE_CODE");
            // billingSupported becomes true only on RESULT_OK, and only then is onBillingSupported
            // posted to native code.
            billingSupported = (responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal());
            if (billingSupported)
            {
                if (MainActivity.gameThread != null)
                    MainActivity.gameThread.post(new Runnable()
                    {
                        public void run()
                        {
                            onBillingSupported();
                        }
                    });
            }
        }

        public void onServiceDisconnected(ComponentName name)
        {
            // Clearing mService makes isServiceConnected, requestPurchase and restoreTransactions
            // treat the service as gone until the next onServiceConnected.
            mService = null;
        }
    }


    private BillingServiceConnection connection;

    void onActivityStart()
    {
        // A new connection object is made on each start, and onActivityStop unbinds this same
        // object.
        connection = new BillingServiceConnection();
        
        Intent intent = new Intent("com.android.vending.billing.MarketBillingService.BIND");        
        // Limiting the intent to the market package keeps another app's service from answering the
        // bind.
        intent.setPackage("com.android.vending");
        boolean result = com.telvinix.sf.MainActivity.self().bindService(intent, connection, Context.BIND_AUTO_CREATE);        
        if (result)
            Log.i("s14", "Service bind successful.");
        else
            Log.e("s14", "Could not bind to the MarketBillingService.");
        // Records only that the bind was accepted; the connection itself arrives later through
        // BillingServiceConnection.
        serviceAvailable = result;
        
        BillingReceiver.billing = this;
    }

    void onActivityStop()
    {
        com.telvinix.sf.MainActivity.self().unbindService(connection);
        BillingReceiver.billing = null;
    }

    /**
     * Returns false at once unless the bind was accepted, the service is connected, billing is
     * supported and a network is up. Otherwise it returns true as soon as the work is queued, and
     * the real outcome arrives later as events.
     */
    public boolean requestPurchase(final String itemId)
    {
        // check billing supported
        if (!serviceAvailable || mService == null || billingSupported == false || isOnline() == false)
            return false;
        
        // The request runs in a Runnable handed to MainActivity.post, so the return value says
        // nothing about the request's result.
        MainActivity.post(new Runnable()
        {
            public void run()
            {
                Bundle request = makeBillingRequestBundle("REQUEST_PURCHASE");
                request.putString("ITEM_ID", itemId);

                Bundle response;
                try 
                {
                    response = mService.sendBillingRequest(request);
                } 
                catch (RemoteException e) 
                {
                    postPurchaseEventToGameThread(itemId, ERROR_EVENT);
                    return;
                }
                
                int responseCode = response.getInt("RESPONSE_CODE");
                if (responseCode != MarketConstants.ResponseCode.RESULT_OK.ordinal())
                {
                    postPurchaseEventToGameThread(itemId, ERROR_EVENT);
                    return;
                }
                
                // launch the market purchase UI
                try 
                {
                    // The reply's PURCHASE_INTENT is a PendingIntent whose IntentSender opens the
                    // market purchase screen. The empty Intent and zero flags add nothing to it.
                    PendingIntent pintent = (PendingIntent) response.getParcelable("PURCHASE_INTENT");
                    com.telvinix.sf.MainActivity.self().startIntentSender(pintent.getIntentSender(), new Intent(), 0, 0, 0);                
                } 
                catch (IntentSender.SendIntentException e) 
                {
                    // A launch failure reports ERROR_EVENT for the item; RESULT_OK from the
                    // service alone posts no event.
                    postPurchaseEventToGameThread(itemId, ERROR_EVENT);
                }                
            }
        });        
        return true;
    }

    /**
     * Replays every transaction the market knows about.
     */
    public boolean restoreTransactions(String itemId) 
    {
        boolean result = false;
        // Returns false with no event if the service is not ready. It returns true only when the
        // service answers RESULT_OK.
        if (serviceAvailable && mService != null && billingSupported)
        {
            Bundle request = makeBillingRequestBundle("RESTORE_TRANSACTIONS");
            Bundle response;
            try 
            {
                response = mService.sendBillingRequest(request);
            } 
            catch (RemoteException e) 
            {
                // itemId is used only to key this error event; the request itself carries no item.
                postPurchaseEventToGameThread(itemId, ERROR_EVENT);
                return false;
            }
            
            int responseCode = response.getInt("RESPONSE_CODE");
            result = (responseCode == MarketConstants.ResponseCode.RESULT_OK.ordinal());
        }
        return result;
    }

    public boolean sendPurchaseDelivered(final String itemId)
    {
        // notify market of delivery (so it doesn't keep sending us the same notification again).
        MainActivity.post(new Runnable()
        {
            public void run()
            {
                Bundle request = makeBillingRequestBundle("CONFIRM_NOTIFICATIONS");
                // The string given is sent as the single NOTIFY_IDS entry. Remote failures are
                // ignored, and the method returns true whatever happens.
                request.putStringArray("NOTIFY_IDS", new String[] { itemId });
                try 
                {
                    mService.sendBillingRequest(request);
                } 
                catch (RemoteException e) 
                {                    
                }
            }
        });    
        return true;
    }

    public boolean isOnline()
    {
        ConnectivityManager cm = (ConnectivityManager)MainActivity.self().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting counts a network that is still connecting as online; no active
        // network means offline.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

}
