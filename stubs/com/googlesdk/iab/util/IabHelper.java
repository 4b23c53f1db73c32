/*
 * Stand-in for Google Play billing's helper (the store is not rebuilt here). Setup succeeds only
 * on a device where the store's billing service resolves; nothing is owned and no purchase is
 * ever paid: the purchase flow answers unpaid and a consume answers that the item is not owned.
 */
package com.googlesdk.iab.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class IabHelper
{
    private static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    private static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

    private final Context context;
    private boolean debugLog;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public static class IabAsyncInProgressException extends Exception
    {
    }

    /**
     * Ignores the public key; the library's IabHelper keeps it to verify purchase signatures.
     */
    public IabHelper(Context context, String base64PublicKey)
    {
        this.context = context.getApplicationContext();
    }

    public void enableDebugLogging(boolean enable)
    {
        debugLog = enable;
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        Intent service = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        service.setPackage("com.android.vending");
        boolean found = !context.getPackageManager().queryIntentServices(service, 0).isEmpty();
        logDebug("billing service " + (found ? "found" : "missing"));
        listener.onIabSetupFinished(found
                ? new IabResult(BILLING_RESPONSE_RESULT_OK, "billing service found")
                : new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "no billing service on this device"));
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) throws IabAsyncInProgressException
    {
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "nothing owned"), new Inventory());
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String extraData) throws IabAsyncInProgressException
    {
        logDebug("purchase of " + sku + " for " + extraData + " not paid");
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "not paid"), null);
    }

    public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener) throws IabAsyncInProgressException
    {
        listener.onConsumeFinished(purchase, new IabResult(BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED, "item not owned"));
    }

    /**
     * Always false here; the library's helper returns true and handles the purchase result when
     * the request code is its own.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        return false;
    }

    /**
     * Only logs; the library's helper also unbinds from the billing service.
     */
    public void disposeWhenFinished()
    {
        logDebug("disposed");
    }

    private void logDebug(String message)
    {
        if (debugLog) Log.d("IabHelper", message);
    }
}
