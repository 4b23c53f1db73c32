/*
 * Wraps the Play in-app billing helper as a lazily created singleton that buys, reports and
 * consumes products for one game user at a time. That user is keyed as "zoneId_uid". init starts
 * the helper once, and after setup succeeds it queries owned purchases, keeps those whose
 * developer payload matches the key, and reports the first one to native code. startPay launches a
 * purchase with the key as payload, and the purchase listener records and reports the result. The
 * native side then calls payend, which consumes the last reported order; the consume listener
 * drops it, sends analytics and consumes the user's next pending order.
 */
package org.cocos2dx.cpp;

import android.content.Intent;
import android.util.Log;

import com.googlesdk.iab.util.IabHelper;
import com.googlesdk.iab.util.IabResult;
import com.googlesdk.iab.util.Inventory;
import com.googlesdk.iab.util.Purchase;
import com.igaworks.adbrix.IgawAdbrix;
import com.igaworks.commerce.IgawCommerce;
import com.igaworks.commerce.IgawCommerceProductModel;
import com.sdk.GameSdkJniCallback;

import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleIInAppBillingUtils
{

    /**
     * Created once in init and set to null by onDestory; onActivityResult checks it for null
     * before use.
     */
    public IabHelper mHelper; // 구글 유틸리티 처리
    private static GoogleIInAppBillingUtils googleIInAppBillingUtils;

    // 구글 구입완료된 아이템을 저장하기 위한 벡터
    public static Vector<Purchase> inventory_list = new Vector<Purchase>();
    /**
     * Subset of inventory_list whose developer payload equals nCurZoneId; its first element is the
     * order reported and consumed next.
     */
    public static Vector<Purchase> curInventory_list = new Vector<Purchase>();
    private final String base64EncodedPublicKey = 
            "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    private String TAG = "GPIInAppBilling";
    /**
     * Parallel to productName_Array and productPrice_Array by index: position i is reported to
     * native code as i+1, and startPay maps its request index back to position i.
     */
    private final String[] productID_Array = { "sd3300", "sd5500", "sd11000", "sd33000", "sd55000", "sd77000", "sd110000", "sd165000", "sd275000",  "sdm1", "sdm2", "sd1", "sd2", "sd3", "sd4", "sd5", "sd6", "sd7", "sd8", "ev1", "ev2", "ev3", "ev4", "ev5"  };

    private final String[] productName_Array = { "110금화", "180금화", "360금화", "1100금화", "1800금화", "2500금화", "3600금화", "5400금화", "9000금화", "70금화꾸러미","150금화꾸러미", "pack1", "pack2", "pack3", "pack4", "pack5", "pack6", "pack7", "pack8", "event1", "event2", "event3", "event4", "event5" };
    /**
     * Prices are strings in KRW that the consume listener parses to Double for the purchase
     * analytics event.
     */
    private final String[] productPrice_Array = { "3300", "5500", "11000", "33000", "55000", "77000", "110000", "165000", "275000", "5500", "11000", "1100", "3300", "5500", "11000", "33000", "55000", "77000", "110000", "1100", "3300", "5500", "11000", "33000" };
    private final String strPayChannel = "google";
    private String mCurOrderId = ""; //用于记录最后一个需要消费的订单

    /**
     * Set by paySuccess to the array position of the reported SKU, or -1 if the SKU is not listed;
     * reset to -1 after analytics, so each consume sends analytics at most once.
     */
    private int nCurProductIndex = -1;
    /**
     * User key in the form zoneId_uid, e.g. zone 3 and uid 42 give "3_42"; it is compared with
     * each purchase's developer payload.
     */
    private String nCurZoneId = "";

    /**
     * Creates the instance on the first call and returns that same instance afterwards.
     */
    static public GoogleIInAppBillingUtils getInstance()
    {
        if (googleIInAppBillingUtils == null)
            googleIInAppBillingUtils = new GoogleIInAppBillingUtils();
        return googleIInAppBillingUtils;
    }
	
	private final int RC_REQUEST = 10001; // pay request Code
    /**
     * Starts true, so calls made before setup completes are not rejected; only a failed setup sets
     * it to false.
     */
    private boolean isInitSuccess = true;
    private AppActivity mActivity = null;

    private GoogleIInAppBillingUtils() {
    }

    /**
     * The first call builds and starts the helper; later calls only switch the user key and
     * re-filter the purchases already loaded, without a new setup.
     */
    public void init(AppActivity activity, int zoneId, int uid) {
        
        if(mActivity != null){
            nCurZoneId = zoneId + "_" + uid;

            // The new key is already stored, so a later setup or query filters for this user even
            // when this call returns early.
            if (mHelper == null || !isInitSuccess)return;
            Log.d(TAG, "queryInventory. list." + inventory_list);
            if (inventory_list.size() > 0)
            {
                curInventory_list.clear();
                for (int i = 0; i < inventory_list.size(); i++)
                {
                    //这里检查一下是不是当前的用户
                    String     payloadZoneId = inventory_list.elementAt(i).getDeveloperPayload();
                    if(payloadZoneId.equals(nCurZoneId))
                    {
                        Log.e(TAG,"zoneId " + payloadZoneId + "nCurZoneId" +nCurZoneId);
                        curInventory_list.addElement(inventory_list.elementAt(i));
                    }
                }
                if (curInventory_list.size() > 0)
                {
                    mCurOrderId = curInventory_list.elementAt(0).getOrderId();
                    // Only the first matching purchase is reported; the rest wait until the
                    // consume listener chains through them.
                    paySuccess(curInventory_list.elementAt(0));
                }
            }
            
            return;
        }
        
        mActivity = activity;

        nCurZoneId = zoneId + "_" + uid;
        
        mHelper = new IabHelper(activity, base64EncodedPublicKey.trim());
        if (mHelper == null)
            return;
        mHelper.enableDebugLogging(true);
        // Setup runs asynchronously; the inventory query starts only from this callback once setup
        // has succeeded.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    Log.d(TAG, "Setup fail.");
                    isInitSuccess = false;
                    return;
                }

                if (mHelper == null){
                    Log.d(TAG, "Setup fail.");
                    isInitSuccess = false;
                }else{
                    Log.d(TAG, "Setup success.");
                    queryInventory();
                }
            }
        });
    }

    public void queryInventory() {
        Log.e(TAG, "Query inventory start");
        try
        {
            // If another asynchronous helper operation is running, the exception is only logged
            // and the query is not retried.
            mHelper.queryInventoryAsync(mGotInventoryListener);
        }
        catch (IabHelper.IabAsyncInProgressException e)
        {
            e.printStackTrace();
        }
    }

    

    IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
            new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result,
                                             Inventory inventory) {
            Log.e(TAG, "Query inventory finished.");
            if (result.isFailure()) {
                // handle error
                Log.e(TAG, "Failed to query inventory: " + result);
                return;
            }
            // Purchases are looked up only for SKUs in productID_Array, so owned items with any
            // other SKU are ignored.
            for (int i = 0; i < productID_Array.length; i++)
            {
                Purchase purchase = inventory.getPurchase(productID_Array[i].trim());
                if (purchase != null)
                {
                    inventory_list.addElement(purchase);
                }
            }

            Log.d(TAG, "queryInventory. list." + inventory_list);
            if (inventory_list.size() > 0)
            {
                curInventory_list.clear();
                for (int i = 0; i < inventory_list.size(); i++)
                {
                    //这里检查一下是不是当前的用户
                    String     zoneId = inventory_list.elementAt(i).getDeveloperPayload();
                    Log.e(TAG,"zoneId " + zoneId + "nCurZoneId" + nCurZoneId);
                    if(zoneId.equals(nCurZoneId))
                    {
                        curInventory_list.addElement(inventory_list.elementAt(i));
                    }
                }
                if (curInventory_list.size() > 0)
                {
                    mCurOrderId = curInventory_list.elementAt(0).getOrderId();
                    paySuccess(curInventory_list.elementAt(0));
                }
            }
        }
    };

    // 消耗和分配消费物品，必须是异步的。
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
            new IabHelper.OnConsumeFinishedListener() {
        // On success, removes the consumed order from both lists by order id, sends retention and
        // purchase analytics if a product index is recorded, then consumes the user's next pending
        // order.
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);
            if (result.isSuccess()) {
                Log.d(TAG, "Consumption successful. Provisioning.");
                Log.d(TAG, "Consumption successful. list." + inventory_list);
                for (int i = 0; i < inventory_list.size(); i++)
                {
                    if (purchase.getOrderId().equals(inventory_list.elementAt(i).getOrderId()))
                    {
                        inventory_list.remove(i);
                        mCurOrderId = "";
                        if( nCurProductIndex >= 0 )
                        {
                            IgawAdbrix.retention(productPrice_Array[nCurProductIndex]);
                            IgawAdbrix.retention("Purchase_Complete");

                            // For nCurProductIndex 2 this gives order id "orerdID_21" and product
                            // id "productID_21", with name "360금화" and price 11000.0 KRW.
                            String orderId = "orerdID_"+nCurProductIndex +"1";
                            String ProductId = "productID_"+nCurProductIndex + "1";
                            String ProductName = productName_Array[nCurProductIndex];
                            Double price = Double.valueOf(productPrice_Array[nCurProductIndex]);
                            IgawAdbrix.purchase(mActivity, orderId,
                                    IgawCommerceProductModel.create(ProductId, ProductName, price, 0.0, 1, IgawCommerce.Currency.KR_KRW, null, null),
                                    IgawCommerce.IgawPaymentMethod.MobilePayment);
                            nCurProductIndex = -1;
                        }
                        Log.d(TAG, "Consumption successful. Removeing." + "mCurOrderId:" + mCurOrderId );
                        break;
                    }
                }

                for (int i = 0; i < curInventory_list.size(); i++)
                {
                    if (purchase.getOrderId().equals(curInventory_list.elementAt(i).getOrderId()))
                    {
                        curInventory_list.remove(i);
                    }
                }

                // 继续消耗当前用户剩余的未消耗订单
                mActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {

                        // Runs on the GL thread; ConsumeOrder then posts the actual consume call
                        // to the UI thread.
                        if (curInventory_list.size() > 0)
                        {
                            String zoneId = curInventory_list.elementAt(0).getDeveloperPayload();

                            Log.e(TAG,"zoneId " + zoneId + "nCurZoneId" +nCurZoneId);
                            if(zoneId.equals(nCurZoneId))
                            {
                                mCurOrderId = curInventory_list.elementAt(0).getOrderId();
                                ConsumeOrder(mCurOrderId);
                            }

                        }
                    }
                });

            }else {
                Log.d(TAG, "Error while consuming: " + result);
                // A failed consume is reported to native code as a payment failure with an empty
                // reason.
                payFailed("");
            }
        }
    };

    // 购买监听
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
            new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            if (result.isFailure()) {
                Log.d(TAG, "Error purchasing: " + result);
                payFailed("Error purchasing");
                return;
            }

            Log.d(TAG, "Purchase successful.");
            // Added to both lists so that ConsumeOrder can find the order by id when native code
            // later calls payend.
            inventory_list.addElement(purchase);
            curInventory_list.addElement(purchase);
            Log.d(TAG, "purchase successful. list." + curInventory_list);
            paySuccess(purchase);
        }
    };

    // 消耗通过购买和返回成功
    private void ConsumeOrder(String mCurOrderId) {
        // Finds the order id in curInventory_list and posts consumeAsync for the first match to
        // the UI thread; ids not in that list cause no request.
        if (!isInitSuccess) return;

        if (mCurOrderId == "") return;
        
        for (int i = 0; i < curInventory_list.size(); i++)
        {
            if (mCurOrderId.equals(curInventory_list.elementAt(i).getOrderId()))
            {
                // Only the position is captured; the runnable reads the list when it runs on the
                // UI thread.
                final int index = i;
                mActivity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        Log.d(TAG, "send to google cosume request");
                        try {
                            mHelper.consumeAsync(curInventory_list.elementAt(index), mConsumeFinishedListener);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                    }
                });
                break;
            }
        }
    }

    // 支付成功
    private void paySuccess (Purchase purchase){
        // productId is the 1-based position of the SKU as a string: "sd11000" at position 2 gives
        // "3"; an unlisted SKU leaves it empty and the index at -1.
        JSONObject buyResult = new JSONObject();
        String productId = "";
        int nindex = -1;
        for (int i = 0; i < productID_Array.length; i++)
        {
            if (purchase.getSku().equals(productID_Array[i]))
            {
                productId = (i+1) + "";
                nindex = i;
                break;
            }
        }

        Log.d(TAG, "paySuccess." + productId);
        try {
            buyResult.put("ret", 0);
            buyResult.put("originalJson",  purchase.getOriginalJson());
            buyResult.put("signature",  purchase.getSignature());
            buyResult.put("productId",   productId);
            buyResult.put("payChannel", 2);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "paySuccess." + buyResult.toString());
        // Records the order and product position so payend consumes this order and the consume
        // listener can send analytics for it.
        mCurOrderId = purchase.getOrderId();
        nCurProductIndex = nindex;
        GameSdkJniCallback.nativePurchasedResult(buyResult.toString());
        // 支付成功，要告诉给客户
    }

    // 支付失败
    private void payFailed(String strFailed){
        // Sends ret 1 and the reason string to native code through the same callback that
        // paySuccess uses.
        JSONObject buyResult = new JSONObject();
        try {
            buyResult.put("ret", 1);
            buyResult.put("reason", strFailed);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // 支付失败，要告诉给客户
        GameSdkJniCallback.nativePurchasedResult(buyResult.toString());
    }

    /**
     * Called once native code has handled a success result; consumes the last recorded order on
     * the GL thread.
     */
    public void payend(){
        mActivity.runOnGLThread( new Runnable() {
            @Override
            public void run() {
                Log.i(TAG, "payend" + mCurOrderId);
                ConsumeOrder(mCurOrderId);
            }
        });
    }

    public void startPay(String data) {
        if (!isInitSuccess) {
            payFailed("service error");
            return;
        }
        JSONObject info = null;
        int productType = -1;
		String zoneId = "-1";
		String uid = "-1";
        try {
            info = new JSONObject(data);
            info.optString("extraData");
            // The product position is index modulo 1000 minus one, e.g. index 1003 gives 2
            // ("sd11000"); a missing index reads as 0 and becomes -1, which the range check
            // rejects.
            productType = info.optInt("index")%1000 - 1;
            zoneId = info.optInt("zoneId") + "";
            uid = info.optInt("uid")+ "";
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // If parsing fails, productType stays -1 and the request is rejected here.
        if (productType < 0 || productType >= productID_Array.length)
        {
            Log.i(TAG,"商品id错误");
            payFailed("productId unavailable");
            return;
        }


        final String payProductID  = productID_Array[productType];
		Log.i(TAG,payProductID);

        String nPayZoneId = zoneId+"_"+uid;
		// Only for the same user, a SKU that still has an unconsumed pending order for that user
		// is refused.
		if(nPayZoneId.equals(nCurZoneId)){
			for (int i = 0; i < curInventory_list.size(); i++)
            {
                if (payProductID.equals(curInventory_list.elementAt(i).getSku()))
                {
                    Log.i(TAG,"订单已拥有++");
                    payFailed("already have order");
                    return;
                }
            }
			
		}

        // The key is replaced before launch, so the purchase payload and later inventory filters
        // use the requesting user.
        nCurZoneId = nPayZoneId;
        final String extraInfo = nCurZoneId;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("","向google发送消费请求。。");
                try {
                    // The user key goes as developer payload; the purchase result arrives only
                    // through onActivityResult forwarding.
                    mHelper.launchPurchaseFlow(mActivity, payProductID, RC_REQUEST, mPurchaseFinishedListener, extraInfo);
                } catch (IabHelper.IabAsyncInProgressException e) {
                    e.printStackTrace();
                    payFailed("error");
                }
            }
        });
    }

    /**
     * The activity must forward its results here, or the helper never completes the flow started
     * with RC_REQUEST.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mHelper == null) return;
        mHelper.handleActivityResult(requestCode, resultCode, data);
    }
	
    /**
     * Disposes the helper after any running operation and clears the field; onActivityResult then
     * returns without doing anything.
     */
    public void onDestory(){
        if (mHelper != null) {
        	mHelper.disposeWhenFinished();
        	mHelper = null;
        }
    }
}
