/*
 * Robolectric tests of GoogleIInAppBillingUtils through setup, restore of owned purchases,
 * payment, consume and activity teardown. Each test resets the singleton and its two static
 * purchase lists, then drives it with either the plain IabHelper, which never pays, or
 * PaidIabHelper, whose owned purchases, payments and consumes the test controls. What reaches the
 * game is read back as JSON messages logged under GameSdkJniCallback, analytics under IgawAdbrix.
 * Purchases belong to a player through a developerPayload of zone and uid, such as 3_42 after init
 * with 3 and 42.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.googlesdk.iab.util.IabHelper;
import com.googlesdk.iab.util.IabResult;
import com.googlesdk.iab.util.Inventory;
import com.googlesdk.iab.util.Purchase;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BillingTest
{
    /**
     * Opening of a pay request without its closing brace; each test appends its own index field
     * and the brace.
     */
    private static final String ZONE_3_UID_42 = "{\"zoneId\":3,\"uid\":42";

    /**
     * Payload 1_1 belongs to a player set up with init(..., 1, 1); the other two share 3_42,
     * matching storeSetUp's init with 3 and 42.
     */
    private final Purchase otherKey = purchase("GPA.1", "sd5500", "1_1");
    private final Purchase first = purchase("GPA.2", "sd11000", "3_42");
    private final Purchase second = purchase("GPA.3", "sd33000", "3_42");

    private GoogleIInAppBillingUtils billing;
    private ActivityController<AppActivity> controller;

    @Before
    public void resetSingleton() throws Exception
    {
        // The singleton and both static lists are cleared so no helper or purchase carries over
        // from an earlier test.
        Field field = GoogleIInAppBillingUtils.class.getDeclaredField("googleIInAppBillingUtils");
        field.setAccessible(true);
        field.set(null, null);
        GoogleIInAppBillingUtils.inventory_list.clear();
        GoogleIInAppBillingUtils.curInventory_list.clear();
        billing = GoogleIInAppBillingUtils.getInstance();
        controller = Robolectric.buildActivity(AppActivity.class).setup();
    }

    @Test
    public void restoreReportsFirstPendingPurchaseOfCurrentKey() throws Exception
    {
        restoreWithPendingPurchases();

        // Two pending purchases match 3_42, but only the first in list order is reported while
        // both stay queued; list equality is order-sensitive and Purchase defines no equals, so
        // these compare the same objects.
        List<JSONObject> results = nativeResults();
        assertEquals(1, results.size());
        assertEquals(0, results.get(0).getInt("ret"));
        assertEquals("3", results.get(0).getString("productId"));
        assertEquals(first.getOriginalJson(), results.get(0).getString("originalJson"));
        assertEquals(Arrays.asList(first, second), GoogleIInAppBillingUtils.curInventory_list);
    }

    @Test
    public void laterInitWithOtherKeyReportsThatKeysPurchase() throws Exception
    {
        restoreWithPendingPurchases();

        // Re-initialising with key 1_1 reports that key's purchase, sku sd5500, as productId 2,
        // and the queue then holds only it.
        billing.init(null, 1, 1);

        List<JSONObject> results = nativeResults();
        assertEquals(2, results.size());
        assertEquals("2", results.get(1).getString("productId"));
        assertEquals(Arrays.asList(otherKey), GoogleIInAppBillingUtils.curInventory_list);
    }

    @Test
    public void paidPurchaseAnswersOneBasedProductId() throws Exception
    {
        storeSetUp();
        // Replaced after storeSetUp so the paying helper handles the purchase.
        billing.mHelper = new PaidIabHelper(controller.get());

        // Index 1003 is expected to come back as productId 3.
        billing.startPay(ZONE_3_UID_42 + ",\"index\":1003}");

        JSONObject result = nativeResults().get(0);
        assertEquals(0, result.getInt("ret"));
        assertEquals("3", result.getString("productId"));
        assertEquals(2, result.getInt("payChannel"));
        assertEquals("signature of GPA.paid", result.getString("signature"));
        // PaidIabHelper copies extraData into the payload, so this checks that startPay passed the
        // zone and uid as 3_42.
        assertEquals("3_42", new JSONObject(result.getString("originalJson")).getString("developerPayload"));
    }

    @Test
    public void startPayRefusesBadDataPendingSkuAndUnpaidStore() throws Exception
    {
        storeSetUp();
        // Traced in order: the plain helper refuses payment, giving Error purchasing; indices 1025
        // and 1000 and the unparsable text each give productId unavailable; the first paid 1001
        // succeeds with no reason, read as an empty string; the repeat of 1001 finds that purchase
        // pending and gives already have order.
        billing.startPay(ZONE_3_UID_42 + ",\"index\":1001}");
        billing.mHelper = new PaidIabHelper(controller.get());
        billing.startPay(ZONE_3_UID_42 + ",\"index\":1025}");
        billing.startPay(ZONE_3_UID_42 + ",\"index\":1000}");
        billing.startPay("not json");
        billing.startPay(ZONE_3_UID_42 + ",\"index\":1001}");
        billing.startPay(ZONE_3_UID_42 + ",\"index\":1001}");

        assertEquals(Arrays.asList("Error purchasing", "productId unavailable", "productId unavailable",
                "productId unavailable", "", "already have order"), reasons());
    }

    @Test
    public void phoneWithoutStoreAnswersServiceError() throws Exception
    {
        // Without storeSetUp no billing service resolves, so setup fails and a later startPay
        // answers service error.
        billing.init(controller.get(), 3, 42);

        billing.startPay(ZONE_3_UID_42 + ",\"index\":1001}");

        assertEquals(Arrays.asList("service error"), reasons());
    }

    @Test
    public void payendConsumesSendsAnalyticsOnceThenConsumesNextPending() throws Exception
    {
        PaidIabHelper helper = restoreWithPendingPurchases();

        // payend is expected to consume every pending 3_42 purchase in order, leave only the 1_1
        // purchase in inventory_list, and send the analytics calls once, not once per consume.
        billing.payend();

        assertEquals(Arrays.asList("GPA.2", "GPA.3"), helper.consumed);
        assertEquals(Arrays.asList(otherKey), GoogleIInAppBillingUtils.inventory_list);
        assertTrue(GoogleIInAppBillingUtils.curInventory_list.isEmpty());
        assertEquals(Arrays.asList("retention 11000", "retention Purchase_Complete",
                "purchase orerdID_21 productID_21 360금화 11000.0 0.0 x1 KR_KRW MobilePayment"),
                logs("IgawAdbrix"));
    }

    @Test
    public void failedConsumeAnswersEmptyReason() throws Exception
    {
        restoreWithPendingPurchases();
        // The plain helper answers every consume with item not owned, so the game gets ret 1 with
        // an empty reason and the queue is kept.
        billing.mHelper = new IabHelper(controller.get(), "key");

        billing.payend();

        JSONObject result = nativeResults().get(1);
        assertEquals(1, result.getInt("ret"));
        assertEquals("", result.getString("reason"));
        assertEquals(Arrays.asList(first, second), GoogleIInAppBillingUtils.curInventory_list);
    }

    @Test
    public void activityForwardsResultAndDestroyDisposesHelper() throws Exception
    {
        storeSetUp();
        PaidIabHelper helper = new PaidIabHelper(controller.get());
        billing.mHelper = helper;

        // 10001 travels through AppActivity.onActivityResult to the helper; destroy must dispose
        // the helper and null mHelper.
        controller.get().onActivityResult(10001, Activity.RESULT_OK, new Intent());
        controller.pause().stop().destroy();

        assertEquals(Arrays.asList(10001), helper.results);
        assertTrue(helper.disposed);
        assertNull(billing.mHelper);
    }

    /* Sets up with the store, then owns three purchases: one of key 1_1 and two of key 3_42. */
    private PaidIabHelper restoreWithPendingPurchases()
    {
        storeSetUp();
        PaidIabHelper helper = new PaidIabHelper(controller.get());
        // owned is keyed by sku, so the three purchases need distinct skus.
        helper.owned.put(otherKey.getSku(), otherKey);
        helper.owned.put(first.getSku(), first);
        helper.owned.put(second.getSku(), second);
        billing.mHelper = helper;
        // PaidIabHelper answers queryInventoryAsync at once, so the restore finishes before this
        // returns.
        billing.queryInventory();
        return helper;
    }

    private void storeSetUp()
    {
        // Registers a service for the BIND action under the store's package, which
        // IabHelper.startSetup queries; without it setup fails as in
        // phoneWithoutStoreAnswersServiceError.
        ComponentName service = new ComponentName("com.android.vending", "InAppBillingService");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addServiceIfNotPresent(service);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForService(service, new IntentFilter("com.android.vending.billing.InAppBillingService.BIND"));
        billing.init(controller.get(), 3, 42);
        assertTrue(logs("GPIInAppBilling").contains("Setup success."));
    }

    private static List<String> logs(String tag)
    {
        List<String> messages = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            messages.add(item.msg);
        }
        return messages;
    }

    private static List<JSONObject> nativeResults() throws JSONException
    {
        List<JSONObject> results = new ArrayList<JSONObject>();
        // Each message logged under GameSdkJniCallback must parse as one JSON object.
        for (String json : logs("GameSdkJniCallback")) {
            results.add(new JSONObject(json));
        }
        return results;
    }

    private static List<String> reasons() throws JSONException
    {
        List<String> reasons = new ArrayList<String>();
        for (JSONObject result : nativeResults()) {
            // optString gives an empty string when a result has no reason, such as a successful
            // one.
            reasons.add(result.optString("reason"));
        }
        return reasons;
    }

    private static Purchase purchase(String orderId, String sku, String payload)
    {
        try {
            return new Purchase("inapp", "{\"orderId\":\"" + orderId + "\",\"productId\":\"" + sku
                    + "\",\"developerPayload\":\"" + payload + "\"}", "signature of " + orderId);
        } catch (JSONException e) {
            // Wraps the checked exception so purchase() can initialise fields.
            throw new AssertionError(e);
        }
    }

    /* A store where the user pays, owns what the test puts in, and may consume it. */
    static class PaidIabHelper extends IabHelper
    {
        final Map<String, Purchase> owned = new HashMap<String, Purchase>();
        final List<String> consumed = new ArrayList<String>();
        final List<Integer> results = new ArrayList<Integer>();
        boolean disposed;

        PaidIabHelper(Context context)
        {
            super(context, "key");
        }

        @Override
        public void queryInventoryAsync(QueryInventoryFinishedListener listener)
        {
            // Answers synchronously with success code 0; the anonymous Inventory looks each sku up
            // in owned, giving null for anything not put in.
            listener.onQueryInventoryFinished(new IabResult(0, "owned"), new Inventory() {
                @Override
                public Purchase getPurchase(String sku)
                {
                    return owned.get(sku);
                }
            });
        }

        @Override
        public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
                OnIabPurchaseFinishedListener listener, String extraData)
        {
            // Always pays, with orderId GPA.paid and the extraData startPay passed as the payload.
            listener.onIabPurchaseFinished(new IabResult(0, "paid"), purchase("GPA.paid", sku, extraData));
        }

        @Override
        public void consumeAsync(Purchase purchase, OnConsumeFinishedListener listener)
        {
            consumed.add(purchase.getOrderId());
            // Records the orderId before answering success, so consumed shows the order and count
            // of consumes.
            listener.onConsumeFinished(purchase, new IabResult(0, "consumed"));
        }

        @Override
        public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
        {
            // Records the code and claims the result, where the plain IabHelper returns false.
            results.add(requestCode);
            return true;
        }

        @Override
        public void disposeWhenFinished()
        {
            disposed = true;
        }
    }
}
