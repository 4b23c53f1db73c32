/*
 * Stand-in for Google Play billing's inventory (the store is not rebuilt here): the purchases the
 * user owns, by SKU.
 */
package com.googlesdk.iab.util;

import java.util.HashMap;
import java.util.Map;

public class Inventory
{
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

    public Purchase getPurchase(String sku)
    {
        return purchases.get(sku);
    }
}
