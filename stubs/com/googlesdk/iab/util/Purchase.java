/*
 * Stand-in for Google Play billing's purchase (the store is not rebuilt here), read from the
 * store's purchase JSON.
 */
package com.googlesdk.iab.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    private final String itemType;
    private final String orderId;
    private final String sku;
    private final String developerPayload;
    private final String originalJson;
    private final String signature;

    /**
     * Reads only orderId, productId and developerPayload; the library's Purchase also reads
     * package name, purchase time, state and token.
     */
    public Purchase(String itemType, String json, String signature) throws JSONException
    {
        this.itemType = itemType;
        JSONObject object = new JSONObject(json);
        this.orderId = object.optString("orderId");
        this.sku = object.optString("productId");
        this.developerPayload = object.optString("developerPayload");
        this.originalJson = json;
        this.signature = signature;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public String getSku()
    {
        return sku;
    }

    public String getDeveloperPayload()
    {
        return developerPayload;
    }

    public String getOriginalJson()
    {
        return originalJson;
    }

    public String getSignature()
    {
        return signature;
    }

    @Override
    public String toString()
    {
        return "Purchase(" + itemType + "): " + originalJson;
    }
}
